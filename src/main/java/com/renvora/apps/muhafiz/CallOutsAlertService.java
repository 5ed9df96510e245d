/*
 * Sends an emergency alert with the device position once a start command arrives with extras.
 * onStartCommand turns the stored ICE_LIST JSON into the iceNumbersList field and runs
 * GetLocationTask. That task starts LocationCoordinatesService when no fix is held and waits up to
 * 40 s in the background. It then calls sendEmergencyMessage on the main thread. That method
 * builds the text with a map link, starts the upload services and MessageService, stores the text
 * and stops the service. The fix and the last known position live in static Constants fields
 * shared with other components.
 */
package com.renvora.apps.muhafiz;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import java.util.ArrayList;

public class CallOutsAlertService extends Service {
    /**
     * Emergency id copied from the "emrg_id" extra, 0 when the extra is absent.
     */
    int emid;
    /**
     * Set only when onPreExecute starts the location service. onPostExecute stops that service
     * through it.
     */
    private Intent locationIntent;
    /**
     * Rebuilt on every start command before the task runs, so onPostExecute sends to the list from
     * the latest command.
     */
    private ArrayList<String> iceNumbersList;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without extras sends nothing and leaves the service running.
        if (intent.getExtras() != null) {
            String ice_json = CommonUtils.getSharedPreferenceValue(this,"ICE_LIST");
            ArrayList<ContactVO> icelist = new ArrayList<>();
            // If the JSON cannot be parsed, the error is logged and icelist stays empty. A null
            // result is caught by the check below, so iceNumbersList is then empty.
            try {
                icelist = ContactsUtils.getInstance().getContactListFromJson(ice_json);
            } catch (Exception e) {
                ExceptionBase.writeLog("ListFromJson", e);
            }
            iceNumbersList = new ArrayList<String>();
            if (icelist!= null && icelist.size() > 0) {
                for (int i = 0; i < icelist.size(); i++) {
                    iceNumbersList.add(icelist.get(i).getContactNumber());
                }
            }
            emid = intent.getIntExtra("emrg_id" , 0);
            // The id travels as the task parameter, comes back unchanged from doInBackground, and
            // reaches sendEmergencyMessage as com_id, a string resource id. A missing extra gives
            // 0.
            new GetLocationTask(this).execute(intent.getIntExtra("emrg_id" , 0));
        }
        // The system will not recreate the service with a null intent after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Replaces "-T-" in the emergency_message resource with the string whose resource id is
     * com_id, prefixed by the stored profile name.
     */
    public void sendEmergencyMessage(ArrayList<String> numbers , int com_id) {

        String emr_message = "";
        // For English, the name and the message share one line. Any other language, including an
        // unset one, puts a newline between them.
        if(CommonUtils.getSharedPreferenceValue(this,"LANGUAGE").equalsIgnoreCase("English")) {
             emr_message = CommonUtils.getSharedPreferenceValue(this, "USER_PROFILE_NAME") + " " + getResources().getString(R.string.emergency_message).replace("-T-", getResources().getString(com_id));
        }else{
             emr_message = CommonUtils.getSharedPreferenceValue(this, "USER_PROFILE_NAME") + "\n" + getResources().getString(R.string.emergency_message).replace("-T-", getResources().getString(com_id));
        }

        // Both coordinates must be positive; a fix with a negative latitude or longitude takes the
        // no-location branch, which sends that link, or the last known position when no fix
        // arrived (zero), and resets.
        if(Constants.SELECTED_LONGITUDE>0 && Constants.SELECTED_LATITUDE>0) {
            emr_message += "\n" + "Location : " + "http://maps.google.com/maps?z=18&q=" + Constants.SELECTED_LATITUDE + "," + Constants.SELECTED_LONGITUDE;
            // Saved as the last known position so that a later alert without a fix can reuse it.
            Constants.LAST_KNOWN_LATITUDE = Constants.SELECTED_LATITUDE;
            Constants.LAST_KNOWN_LONGITUDE = Constants.SELECTED_LONGITUDE;
            Intent intent1 = new Intent(this, SendLocToServerService.class);
            startService(intent1);
            // Panic details go out only when this preference equals "TRUE", ignoring case. They
            // carry the message, the resolved com_id text and priority "1".
            if (CommonUtils.getSharedPreferenceValue(this, "IS_CITIZEN_PANIC_ALERT_SER_TO_SERVER_ACTIVATED").equalsIgnoreCase("TRUE")) {
                Intent intent2 = new Intent(this, SendPanicDetailToServerService.class);
                intent2.putExtra("EMR_MSG", emr_message + "\n\n");
                intent2.putExtra("EMR_ID", getResources().getString(com_id));
                intent2.putExtra("EMR_PRIO", "1");
                startService(intent2);
            }
            // Resetting to 0 makes the next alert's onPreExecute start the location service again,
            // and lets the wait loop run.
            Constants.SELECTED_LATITUDE = 0.0;
            Constants.SELECTED_LONGITUDE = 0.0;
        }else{
            Toast.makeText(this,getResources().getString(R.string.loc_not_available),Toast.LENGTH_LONG).show();
            // Without a fix (zero) the link carries the last known position, 0.0,0.0 only when
            // none is known yet.
            if (Constants.SELECTED_LATITUDE == 0) {
                Constants.SELECTED_LATITUDE = Constants.LAST_KNOWN_LATITUDE;
                Constants.SELECTED_LONGITUDE = Constants.LAST_KNOWN_LONGITUDE;
            }
            emr_message += "\n" + "Location : " + "http://maps.google.com/maps?z=18&q=" + Constants.SELECTED_LATITUDE + "," + Constants.SELECTED_LONGITUDE;
            Constants.LAST_KNOWN_LATITUDE = Constants.SELECTED_LATITUDE;
            Constants.LAST_KNOWN_LONGITUDE = Constants.SELECTED_LONGITUDE;
            Intent intent1 = new Intent(this, SendLocToServerService.class);
            startService(intent1);
            if (CommonUtils.getSharedPreferenceValue(this, "IS_CITIZEN_PANIC_ALERT_SER_TO_SERVER_ACTIVATED").equalsIgnoreCase("TRUE")) {
                Intent intent2 = new Intent(this, SendPanicDetailToServerService.class);
                intent2.putExtra("EMR_MSG", emr_message + "\n\n");
                intent2.putExtra("EMR_ID", getResources().getString(com_id));
                intent2.putExtra("EMR_PRIO", "1");
                startService(intent2);
            }
            Constants.SELECTED_LATITUDE = 0.0;
            Constants.SELECTED_LONGITUDE = 0.0;
        }

        // The text sent to the contacts and the one stored get the same two trailing newlines that
        // were added to the server copy.
        emr_message += "\n\n";

        Intent intent1 = new Intent(this, MessageService.class);
        intent1.putExtra("NUMBER" , numbers);
        intent1.putExtra("BODY" , emr_message);
        intent1.putExtra("TYPE" , "1");

        // MessageService starts only when there is at least one number. The text is still stored
        // and the service still stops when the list is empty.
        if(numbers!= null && numbers.size() > 0) {
            startService(intent1);
        }
        CommonUtils.putSharedPreferenceValue(this,"IN_EMERGENCY_TEXT",emr_message);
        stopSelf();
    }


    public void pendingalertssave(){}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on a single alert: the UI-thread setup, the background wait, then the send back on the
     * UI thread.
     */
    public class GetLocationTask  extends AsyncTask<Integer, Void, Integer> {
        LocationManager locationManager;
        Context context;
        NetworkInfo wifiNetwork, mobileNetwork;
        ConnectivityManager connectionManager;

        GetLocationTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(CallOutsAlertService.this,getResources().getString(R.string.waiting_for_location), Toast.LENGTH_LONG).show();
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // The network state is read once here. The wait loop tests these objects rather than
            // querying the connectivity manager again.
            wifiNetwork = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            mobileNetwork = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // When a fix is already held, no location service is started and the loop below exits
            // at once.
            if (Constants.SELECTED_LATITUDE == 0) {
                locationIntent = new Intent(CallOutsAlertService.this, LocationCoordinatesService.class);
                startService(locationIntent);
            }
        }

        @Override
        protected Integer doInBackground(Integer... id) {

            long time = System.currentTimeMillis();
            long wt=40000;
            // For example, a start time t gives a deadline of t + 40000 ms.
            long end_time=time+wt;
            // Busy-wait up to 40 s for a location fix while any provider or network is available
            while (Constants.SELECTED_LATITUDE == 0  && System.currentTimeMillis() <= end_time && ((wifiNetwork != null && wifiNetwork.isConnected()) || (mobileNetwork != null && mobileNetwork.isConnected()) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
            }
            // The loop ends when the latitude becomes nonzero, the deadline passes, or when wifi
            // and mobile are both down and GPS is off. In that last case it ends at once.
            return id[0];

        }

        @Override
        protected void onPostExecute(Integer id) {
            // Stops the location service before the message reads and resets the coordinates.
            if (locationIntent != null) {
                stopService(locationIntent);
            }
            sendEmergencyMessage(iceNumbersList , id);
            pendingalertssave();
        }
    }


}
