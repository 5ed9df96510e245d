/*
 * Reports the last known location to the server once per service instance. onCreate starts
 * SendLocTask only when InternetServiceUtils reports a connection; otherwise the service stops at
 * once. The task builds the webservice URL from string resources and posts the parameters from
 * getLocationPostUrlParams through HTTPPostHandler. It records the outcome in
 * Constants.ERROR_CODE_VALUE, logs it and stops the service. Callers set
 * Constants.LAST_KNOWN_LATITUDE and LAST_KNOWN_LONGITUDE before starting it, since those are the
 * values sent.
 */
package com.renvora.apps.muhafiz;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Send user id and location to the server.
 */
public class SendLocToServerService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		// onCreate runs only when a new instance is made, so another startService while a send is
		// running does not trigger a second send.
		if(InternetServiceUtils.getInstance(this).isInternetAvailable()) {
			new SendLocTask().execute();
		}
		else {
			stopSelf();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system does not restart the service after its process is killed; onStartCommand
		// itself does no work.
		return START_NOT_STICKY;
	}
	
	/*
	 * getLocationPostUrlParams : prepare location update params to call webservice.
	 */
	private List<URLParamVO> getLocationPostUrlParams() {
		// Parameters are sent in this order: call type UPD_LKL, API key, session id, user number,
		// latitude, longitude, then the stored registration id.
		List<URLParamVO> paramList = new ArrayList<URLParamVO>();
		
		URLParamVO paramURLParamVO = new URLParamVO();
		paramURLParamVO.setParamKey("API_CALL_TYPE");
		paramURLParamVO.setParamValue("UPD_LKL");
		paramList.add(paramURLParamVO);

		paramURLParamVO = new URLParamVO();
		paramURLParamVO.setParamKey("X-API-KEY");
		paramURLParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(this, "X_API_KEY_REGISTERED_VALUE"));
		paramList.add(paramURLParamVO);
		
		paramURLParamVO = new URLParamVO();
		paramURLParamVO.setParamKey("UPD_USR_LKL_001");
		paramURLParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(this, "SESSION_ID"));
		paramList.add(paramURLParamVO);
		
		paramURLParamVO = new URLParamVO();
		paramURLParamVO.setParamKey("UPD_USR_LKL_002");
		paramURLParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(this, "USER_NUMBER"));
		paramList.add(paramURLParamVO);
		
		paramURLParamVO = new URLParamVO();
		paramURLParamVO.setParamKey("UPD_USR_LKL_003");
		paramURLParamVO.setParamValue(String.valueOf(Constants.LAST_KNOWN_LATITUDE));
		paramList.add(paramURLParamVO);
		
		paramURLParamVO = new URLParamVO();
		paramURLParamVO.setParamKey("UPD_USR_LKL_004");
		paramURLParamVO.setParamValue(String.valueOf(Constants.LAST_KNOWN_LONGITUDE));
		paramList.add(paramURLParamVO);
		
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("ahm_firebase", Context.MODE_PRIVATE);
	    // regId is null when nothing has been saved under "regId" in ahm_firebase, and it is
	    // passed on unchanged.
	    String regId = prefs.getString("regId", null);
	    
	    paramURLParamVO = new URLParamVO();
		paramURLParamVO.setParamKey("UPD_USR_LKL_005");
		paramURLParamVO.setParamValue(regId);
		paramList.add(paramURLParamVO);

		return paramList;
	}
	
	/*
	 * SendLocTask : Async task to send the last known location to the server.
	 */
	protected class SendLocTask extends AsyncTask<Void, Void, Void> {
		String jsonCallBackString;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The complete URL is rebuilt on each send and also left in the shared
				// Constants.WEBSERVICE_URL.
				Constants.WEBSERVICE_URL = CommonUtils.getWebServiceCompleteURL(getApplicationContext().getResources().getString(R.string.webservice_url), 
						getApplicationContext().getResources().getString(R.string.webservice_port), 
						getApplicationContext().getResources().getString(R.string.webservice_folder_path));
				
				jsonCallBackString = HTTPPostHandler.getInstance(SendLocToServerService.this).sendHTTPRequest(getLocationPostUrlParams(), Constants.WEBSERVICE_URL);
				
				// A reply of exactly "0" is recorded as SERVER_FAILED; any other reply is parsed
				// as JSON for its ERROR_CODE field.
				if(jsonCallBackString.equals("0")) {
					Constants.ERROR_CODE_VALUE = "SERVER_FAILED";
				}
				else {
					Constants.ERROR_CODE_VALUE = CommonUtils.getValueFromJSON(jsonCallBackString, "ERROR_CODE");
				}
			}
			catch(Exception exception) {
				// On an exception, ERROR_CODE_VALUE keeps whatever an earlier call left there, and
				// onPostExecute reports from that value.
				ExceptionBase.writeLog("SndLocToSeSer", exception);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// There are three outcomes: "0" means the update was accepted, SERVER_FAILED means the
			// request failed, and anything else is logged together with the raw reply.
			if(Constants.ERROR_CODE_VALUE.equals("0")) {
				Log.e("SendLocServ" , "Loc Updated");
				Log.e("SendLocServ lat" , String.valueOf(Constants.LAST_KNOWN_LATITUDE));
				Log.e("SendLocServ lon" , String.valueOf(Constants.LAST_KNOWN_LONGITUDE));
			}
			else {
				if(Constants.ERROR_CODE_VALUE.matches("SERVER_FAILED")) {
					Log.e("SendLocServ" , "Internet Error");
				}
				else {
					Log.e("SendLocServ" , "Server Error " + jsonCallBackString);
				}				
			}
			SendLocTask.this.cancel(true);
			// The service stops after every attempt, whatever the outcome.
			SendLocToServerService.this.stopSelf();
		}
	}
}
