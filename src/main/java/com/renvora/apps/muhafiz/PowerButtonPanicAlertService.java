/*
 * Sends a panic alert once a location arrives or a 30-second wait runs out. onCreate shows a toast
 * and runs GetLocationTask: its onPreExecute starts LocationCoordinatesService when no latitude is
 * set, its background step waits, and its onPostExecute stops that service and calls
 * callMsgService. callMsgService picks a contact list by the type that onStart read from the "at"
 * extra. It then builds a map-link message from the shared Constants coordinates, starts
 * SendLocToServerService, SendPanicDetailToServerService when enabled, and MessageService for the
 * numbers, and stops the service. The coordinate fields in Constants and DashBoard.ispanic are
 * shared with other classes.
 */
package com.renvora.apps.muhafiz;

import android.app.Service;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class PowerButtonPanicAlertService extends Service {
	/**
	 * Static, so the last parsed contact list outlives each service instance; callMsgService and
	 * checkIceList both overwrite it.
	 */
	private static ArrayList<ContactVO>	selectedContacts					= new ArrayList<ContactVO>();
	/**
	 * Empty until onStart sets it; any value other than friends, family, neighbours or general
	 * makes callMsgService fall back to ICE_LIST.
	 */
	String								type								= "";
	private String						jsonIceList;
	/**
	 * Set only when onPreExecute starts LocationCoordinatesService, so onPostExecute stops that
	 * service only if this run started it.
	 */
	private Intent						locIntent;

	public PowerButtonPanicAlertService() {

	}

	@Override
	public void onCreate() {
		super.onCreate();
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.sending_panic_alert),
				Toast.LENGTH_LONG).show();
		// Only the location wait starts here; the list choice that depends on type happens later,
		// in callMsgService from onPostExecute.
		new GetLocationTask().execute();
	}

	@Override
	public void onStart(Intent intent, int id) {
		super.onStart(intent, id);
		try {
			// If the intent or its extras are null, the thrown exception is caught and the ICE
			// list is used.
			type = intent.getExtras().getString("at");
		} catch (Exception e) {
			type = "ice";
		}
		Log.e("Power button", "Panic Alert Service");

	}

	/**
	 * It shows a toast and starts services, so it is called from onPostExecute on the main thread
	 * rather than from doInBackground.
	 */
	private void callMsgService() {
		String alertMessage = "";
		ArrayList<String> selectedNumbers = new ArrayList<String>();

		// For example, type "family" reads FAMILY_LIST, while "ice" or any unknown value reads
		// ICE_LIST.
		if (type.equals("friends")) {
			jsonIceList = CommonUtils.getSharedPreferenceValue(this, "FRIENDS_LIST");
		} else {
			if (type.equals("family")) {
				jsonIceList = CommonUtils.getSharedPreferenceValue(this, "FAMILY_LIST");
			} else {
				if (type.equals("neighbours")) {
					jsonIceList = CommonUtils.getSharedPreferenceValue(this, "NEIGHBOURS_LIST");
				} else {
					if (type.equals("general")) {
						jsonIceList = CommonUtils.getSharedPreferenceValue(this, "GENERAL_LIST");
					} else {
						jsonIceList = CommonUtils.getSharedPreferenceValue(this, "ICE_LIST");
					}
				}
			}

		}

		selectedContacts = ContactsUtils.getInstance().getContactListFromJson(jsonIceList);
		for (int i = 0; i < selectedContacts.size(); i++)
			selectedNumbers.add(selectedContacts.get(i).getContactNumber());

		String panicMessage = "";
		if (CommonUtils.getSharedPreferenceValue(PowerButtonPanicAlertService.this, "LANGUAGE")
				.equalsIgnoreCase("English")) {
			panicMessage = CommonUtils.getSharedPreferenceValue(this, "USER_PROFILE_NAME") + " "
					+ getResources().getString(R.string.panic_messages);
		} else {
			panicMessage = CommonUtils.getSharedPreferenceValue(this, "USER_PROFILE_NAME") + " "
					+ getResources().getString(R.string.panic_messages);

		}

		// A zero or negative coordinate counts as no fix. When none arrived (zero), the else branch
		// sends the last known position instead, 0,0 only when none is known yet.
		if (Constants.SELECTED_LONGITUDE > 0 && Constants.SELECTED_LATITUDE > 0) {
			// With a latitude of 24.86 and a longitude of 67.01, the link ends in q=24.86,67.01 at
			// zoom level 18.
			alertMessage = panicMessage + "\nLocation : http://maps.google.com/maps?z=18&q=" + Constants.SELECTED_LATITUDE + ","
					+ Constants.SELECTED_LONGITUDE;

			// SendLocToServerService sends LAST_KNOWN_LATITUDE and LAST_KNOWN_LONGITUDE, so they
			// are updated before it is started.
			Constants.LAST_KNOWN_LATITUDE = Constants.SELECTED_LATITUDE;
			Constants.LAST_KNOWN_LONGITUDE = Constants.SELECTED_LONGITUDE;

			Intent sendLocationStartIntent = new Intent(PowerButtonPanicAlertService.this, SendLocToServerService.class);
			startService(sendLocationStartIntent);

			// Panic details go to the server only when this preference reads "TRUE" in any letter
			// case.
			if (CommonUtils.getSharedPreferenceValue(PowerButtonPanicAlertService.this,
					"IS_CITIZEN_PANIC_ALERT_SER_TO_SERVER_ACTIVATED").equalsIgnoreCase("TRUE")) {
				Intent sendPanicDetailsIntent = new Intent(PowerButtonPanicAlertService.this,
						SendPanicDetailToServerService.class);
				sendPanicDetailsIntent.putExtra("EMR_MSG", alertMessage + "\n\n");
				// The label reflects ispanic as it stood before this alert; setting it true
				// afterwards marks every later alert from here as PANIC ALERT.
				if(DashBoard.ispanic)
					sendPanicDetailsIntent.putExtra("EMR_ID", "PANIC ALERT");
				else
					sendPanicDetailsIntent.putExtra("EMR_ID", "GENERAL ALERT");
				sendPanicDetailsIntent.putExtra("EMR_PRIO", "1");
				startService(sendPanicDetailsIntent);
				DashBoard.ispanic=true;
			}

			// Clearing the coordinates makes the next run's onPreExecute start
			// LocationCoordinatesService again, and the wait loop then waits for a fresh value
			// instead of reusing this one.
			Constants.SELECTED_LATITUDE = 0;
			Constants.SELECTED_LONGITUDE = 0;

		} else {
			Toast.makeText(this, "Location Unavailable", Toast.LENGTH_LONG).show();
			// Only an exact zero is replaced with the last known position. A negative coordinate,
			// such as latitude -33.9 with longitude 18.4, fails the positive test above but is
			// kept and sent as is.
			if (Constants.SELECTED_LATITUDE == 0) {
				Constants.SELECTED_LATITUDE = Constants.LAST_KNOWN_LATITUDE;
				Constants.SELECTED_LONGITUDE = Constants.LAST_KNOWN_LONGITUDE;
			}

			alertMessage = panicMessage + "\nLocation : http://maps.google.com/maps?z=18&q=" + Constants.SELECTED_LATITUDE + ","
					+ Constants.SELECTED_LONGITUDE;

			// Copies back whatever was used, so the value in the message also becomes the last
			// known position.
			Constants.LAST_KNOWN_LATITUDE = Constants.SELECTED_LATITUDE;
			Constants.LAST_KNOWN_LONGITUDE = Constants.SELECTED_LONGITUDE;

			Intent sendLocationStartIntent = new Intent(PowerButtonPanicAlertService.this, SendLocToServerService.class);
			startService(sendLocationStartIntent);

			if (CommonUtils.getSharedPreferenceValue(PowerButtonPanicAlertService.this,
					"IS_CITIZEN_PANIC_ALERT_SER_TO_SERVER_ACTIVATED").equalsIgnoreCase("TRUE")) {
				Intent sendPanicDetailsIntent = new Intent(PowerButtonPanicAlertService.this,
						SendPanicDetailToServerService.class);
				sendPanicDetailsIntent.putExtra("EMR_MSG", alertMessage + "\n\n");
				if(DashBoard.ispanic)
					sendPanicDetailsIntent.putExtra("EMR_ID", "PANIC ALERT");
				else
					sendPanicDetailsIntent.putExtra("EMR_ID", "GENERAL ALERT");
				// Here ispanic is set before EMR_PRIO and the service start, unlike the branch
				// above; the label is already chosen either way.
				DashBoard.ispanic=true;
				sendPanicDetailsIntent.putExtra("EMR_PRIO", "1");
				startService(sendPanicDetailsIntent);
			}

			Constants.SELECTED_LATITUDE = 0;
			Constants.SELECTED_LONGITUDE = 0;

		}

		// An empty contact list sends no SMS, but the message is still saved below.
		if (selectedNumbers.size() > 0) {
			alertMessage += "\n\n";

			Intent emergencyAlertStartIntent = new Intent(PowerButtonPanicAlertService.this, MessageService.class);
			emergencyAlertStartIntent.putExtra("NUMBER", selectedNumbers);
			emergencyAlertStartIntent.putExtra("BODY", alertMessage);
			emergencyAlertStartIntent.putExtra("TYPE", "0");
			startService(emergencyAlertStartIntent);
		}

		// Stored whether or not any number was messaged, and includes the two trailing line breaks
		// when one was.
		CommonUtils.putSharedPreferenceValue(this, "IN_EMERGENCY_TEXT", alertMessage);

		// The service stops itself here, and onPostExecute also calls stopService on this class
		// afterwards.
		stopSelf();
	}

	/*
	 * Check that the selected contact list exists; otherwise open the contact screen.
	 */
	private boolean checkIceList() {
		// Unlike callMsgService, there is no general branch here, so "general" checks ICE_LIST.
		try {
			if (type.equals("friends")) {
				jsonIceList = CommonUtils.getSharedPreferenceValue(this, "FRIENDS_LIST");
			} else {
				if (type.equals("family")) {
					jsonIceList = CommonUtils.getSharedPreferenceValue(this, "FAMILY_LIST");
				} else {
					if (type.equals("neighbours")) {
						jsonIceList = CommonUtils.getSharedPreferenceValue(this, "NEIGHBOURS_LIST");
					} else {
						jsonIceList = CommonUtils.getSharedPreferenceValue(this, "ICE_LIST");
					}
				}
			}

			selectedContacts = ContactsUtils.getInstance().getContactListFromJson(jsonIceList);
			// size() is never negative, so any non-null parsed list returns true; only a null list
			// leads to TabBarContactActivity.
			if (selectedContacts != null && selectedContacts.size() >= 0) {
				return true;
			} else {
				// FROM_CLASS carries the type, or this class's name for the ICE list.
				Intent intent = new Intent(this, TabBarContactActivity.class);
				if (type.equals("friends")) {
					intent.putExtra("FROM_CLASS", "friends");
					
				} else {
					if (type.equals("family")) {
						intent.putExtra("FROM_CLASS", "family");
					} else {
						if (type.equals("neighbours")) {
							intent.putExtra("FROM_CLASS", "neighbours");
						} else {
							intent.putExtra("FROM_CLASS", "PowerButtonPanicAlertService");
						}
					}
				}
				startActivity(intent);
				if (type.equals("friends")) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.friends_list_not_defined),
							Toast.LENGTH_LONG).show();
				} else {
					if (type.equals("family")) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.family_list_not_defined),
								Toast.LENGTH_LONG).show();
					} else {
						if (type.equals("neighbours")) {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.neighbours_list_not_defined),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.ice_list_not_defined),
									Toast.LENGTH_LONG).show();
						}
					}
				}
				return false;
			}

		} catch (Exception e) {
			// Any exception returns false without opening the contact screen or showing a toast.
			return false;
		}

	}

	/**
	 * Its fields are filled in onPreExecute on the main thread and only read afterwards in
	 * doInBackground.
	 */
	public class GetLocationTask
			extends AsyncTask<Void, Void, Void> {
		ConnectivityManager connectionManager;
		NetworkInfo wifiNetwork;
		NetworkInfo mobileNetwork;
		LocationManager locationManager;

		@Override
		protected void onPreExecute() {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			connectionManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			// Network state is captured once here, and the wait loop keeps reading these same
			// objects, while GPS is rechecked on each pass.
			wifiNetwork = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			mobileNetwork = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// Start Location Services
			if (Constants.SELECTED_LATITUDE == 0) {
				locIntent = new Intent(PowerButtonPanicAlertService.this, LocationCoordinatesService.class);
				startService(locIntent);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The deadline is 30000 ms, or 30 seconds, counted from when the background step
			// begins.
			long end = System.currentTimeMillis() + 30000;

			// Wait up to 30 seconds for a location fix while a network or GPS is available
			while (Constants.SELECTED_LATITUDE == 0 && (System.currentTimeMillis() <= end) && ((wifiNetwork != null && wifiNetwork.isConnected())
					|| (mobileNetwork != null && mobileNetwork.isConnected()) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
				// Do nothing here
			}

			// Reached once latitude is non-zero, the deadline passes, or neither network nor GPS
			// is on; the loop body is empty, so the thread spins the whole time.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// locIntent is null when a latitude was already set before the task began.
				if (locIntent != null) {
					stopService(locIntent);
				}
				// Any exception in these steps is swallowed with no log.
				callMsgService();
				pendingalertssave();
				Intent intent = new Intent(PowerButtonPanicAlertService.this, PowerButtonPanicAlertService.class);
				stopService(intent);
			} catch (Exception e) {

			}
		}
	}

	public void pendingalertssave() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only runs when started.
		return null;
	}
}
