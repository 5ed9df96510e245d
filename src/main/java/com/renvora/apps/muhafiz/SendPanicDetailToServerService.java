/*
 * Sends one emergency report to the web service from a started service. onStartCommand checks
 * connectivity and passes the message, id and priority extras to a background task, which builds
 * the parameters with getEmergencyPostUrlParams, posts them and records the outcome in the shared
 * static Constants.ERROR_CODE_VALUE. onPostExecute reads that value on the main thread to log the
 * result, copies EMR_ID from the JSON reply into DashBoard.emrid, and stops the service. When
 * offline the service stops at once and nothing is sent.
 */
package com.renvora.apps.muhafiz;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SendPanicDetailToServerService extends Service {

    @Override
    public void onCreate() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The service ends either here when offline or at the end of the task. START_NOT_STICKY keeps
     * the system from recreating it after it is killed unless new intents are pending.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.e("SndCAlertSer", "Service Started.");
        Toast.makeText(this, "ONSTARTCOMMAND", Toast.LENGTH_LONG).show();
        if (InternetServiceUtils.getInstance(SendPanicDetailToServerService.this).isInternetAvailable()) {
            // Argument order must match doInBackground's params: index 0 is the message, 1 the id
            // and 2 the priority. Missing extras arrive as null.
            new SendPanicDetailTask().execute
                    (
                            intent.getStringExtra("EMR_MSG"),
                            intent.getStringExtra("EMR_ID"),
                            intent.getStringExtra("EMR_PRIO")
                    );
        } else {
            stopSelf();
        }

        return START_NOT_STICKY;

    }

    protected class SendPanicDetailTask extends AsyncTask<String, Void, Void> {
        /**
         * Raw server reply, written on the background thread and read in onPostExecute. It stays
         * null if the request throws before assigning it.
         */
        String jsonCallBackString = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // params: message, emergency id, priority
            try {
                // Rebuilt from string resources on every run and stored in the shared static,
                // which is then passed as the target of the post.
                Constants.WEBSERVICE_URL = CommonUtils
                        .getWebServiceCompleteURL(
                                getApplicationContext().getResources().getString(R.string.webservice_url),
                                getApplicationContext().getResources().getString(R.string.webservice_port),
                                getApplicationContext().getResources().getString(R.string.webservice_folder_path));
                jsonCallBackString = HTTPPostHandler.getInstance(SendPanicDetailToServerService.this).sendHTTPRequest(
                        getEmergencyPostUrlParams
                                (
                                        params[0],
                                        params[1],
                                        params[2]
                                ),
                        Constants.WEBSERVICE_URL);

                Log.e("RECORD EMERGENCY ", jsonCallBackString);
                // A reply of exactly "0" is recorded as SERVER_FAILED, and any other reply is
                // parsed for its ERROR_CODE field. If an earlier step throws, neither branch runs
                // and ERROR_CODE_VALUE keeps whatever value it held before.
                if (jsonCallBackString.equals("0"))
                    Constants.ERROR_CODE_VALUE = "SERVER_FAILED";
                else
                    Constants.ERROR_CODE_VALUE = CommonUtils.getValueFromJSON(jsonCallBackString, "ERROR_CODE");

            } catch (Exception e) {

                // Failures only reach the log, and onPostExecute still runs and stops the service.
                ExceptionBase.writeLog("Sndpanicdetailstoserver", e.toString());

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // An ERROR_CODE of "0" means success. matches with a pattern of plain letters and
            // underscores acts as a whole-string equality test. Any other code is logged together
            // with the raw reply.
            if (Constants.ERROR_CODE_VALUE.equals("0")) {
                Log.e("SendLocServ", "Loc Updated");
                Log.e("SendLocServ lat", String.valueOf(Constants.LAST_KNOWN_LATITUDE));
                Log.e("SendLocServ lon", String.valueOf(Constants.LAST_KNOWN_LONGITUDE));
            } else if (Constants.ERROR_CODE_VALUE.matches("SERVER_FAILED")) {
                Log.e("SendLocServ", "Internet Error");
            } else {
                Log.e("SendLocServ", "Server Error " + jsonCallBackString + " .");
            }
            Log.e("HTTP String: ", String.valueOf(jsonCallBackString));
            // EMR_ID is copied only when the reply parses as a JSON object holding that key.
            // Otherwise the exception is swallowed and DashBoard.emrid keeps its earlier value.
            try {
                JSONObject jo = new JSONObject(jsonCallBackString);
                DashBoard.emrid = jo.getString("EMR_ID");
            } catch (Exception exp) {
            }
            this.cancel(true);
            stopSelf();
        }

    }

    /**
     * Builds the form parameters in a fixed order: the call type ECO_RQT, the API key and user
     * number from shared preferences, the emergency id, the priority, the last known latitude and
     * longitude from Constants as String.valueOf text, and finally the message.
     */
    private List<URLParamVO> getEmergencyPostUrlParams(String emergencyMessage, String emergencyId, String emergencyPriority) {
        List<URLParamVO> urlParams = new ArrayList<URLParamVO>();

        URLParamVO urlParam = new URLParamVO();
        urlParam.setParamKey("API_CALL_TYPE");
        urlParam.setParamValue("ECO_RQT");
        urlParams.add(urlParam);

        URLParamVO urlParamApiKey = new URLParamVO();
        urlParamApiKey.setParamKey("X-API-KEY");
        urlParamApiKey.setParamValue(CommonUtils.getSharedPreferenceValue(SendPanicDetailToServerService.this, "X_API_KEY_REGISTERED_VALUE"));
        urlParams.add(urlParamApiKey);

        URLParamVO urlParamUserNumber = new URLParamVO();
        urlParamUserNumber.setParamKey("ECR_REL_UNB_002");
        urlParamUserNumber.setParamValue(CommonUtils.getSharedPreferenceValue(SendPanicDetailToServerService.this, "USER_NUMBER"));
        urlParams.add(urlParamUserNumber);

        URLParamVO urlParamEmergencyId = new URLParamVO();
        urlParamEmergencyId.setParamKey("ECR_REL_EMC_003");
        urlParamEmergencyId.setParamValue(emergencyId);
        urlParams.add(urlParamEmergencyId);

        URLParamVO urlParamPriority = new URLParamVO();
        urlParamPriority.setParamKey("ECR_REL_PRL_004");
        urlParamPriority.setParamValue(emergencyPriority);
        urlParams.add(urlParamPriority);

        URLParamVO urlParamLatitude = new URLParamVO();
        urlParamLatitude.setParamKey("ECR_REL_LAT_005");
        urlParamLatitude.setParamValue(String.valueOf(Constants.LAST_KNOWN_LATITUDE));
        urlParams.add(urlParamLatitude);

        URLParamVO urlParamLongitude = new URLParamVO();
        urlParamLongitude.setParamKey("ECR_REL_LOG_006");
        urlParamLongitude.setParamValue(String.valueOf(Constants.LAST_KNOWN_LONGITUDE));
        urlParams.add(urlParamLongitude);

        URLParamVO urlParamMessage = new URLParamVO();
        urlParamMessage.setParamKey("ECR_REL_LOG_007");
        urlParamMessage.setParamValue(emergencyMessage);
        urlParams.add(urlParamMessage);

        return urlParams;
    }
}
