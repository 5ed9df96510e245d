package com.renvora.apps.muhafiz;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Sends the alert SMS to every number in the "NUMBER" extra and to Constants.LOCAL_AUTH_ARRAY,
 * then shows a toast for the first send result and stops.
 */
public class MessageService extends Service {

    int alert_type;

    BroadcastReceiver sentIntents_BroadcastReceiver;
    BroadcastReceiver deliveryIntents_BroadcastReceiver;

    String result = "";

    public MessageService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onStart(Intent intent, int startId) {

        if (intent != null && intent.getExtras() != null) {
            ArrayList<String> phoneNumbers = intent.getExtras().getStringArrayList("NUMBER");
            // "TYPE" must be a numeric string; a missing or non-numeric value throws here, outside
            // the try below.
            alert_type = Integer.parseInt(intent.getStringExtra("TYPE"));

            if (phoneNumbers != null && phoneNumbers.size() > 0) {
                String msg = intent.getStringExtra("BODY");

                // The returned value is not used.
                CommonUtils.getSharedPreferenceValue(this, "USER_NUMBER");

                try {

                    //Set up the intents to be used in the sending/delivery process
                    String SENT = "SMS_SENT";
                    String DELIVERED = "SMS_DELIVERED";
                    Intent sentIntent = new Intent(SENT);
                    // Request code 0 and flags 0 make every start reuse the same PendingIntent for
                    // "SMS_SENT".
                    PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent, 0);
                    Intent deliveryIntent = new Intent(DELIVERED);
                    PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0, deliveryIntent, 0);

                    ArrayList<PendingIntent> _SentPIArray = new ArrayList<>();

                    // alert_type is read from the field when the result arrives, so a later start
                    // can change which toast an earlier send shows.
                    if (sentIntents_BroadcastReceiver != null) {
                        unregisterReceiver(sentIntents_BroadcastReceiver);
                    }
                    sentIntents_BroadcastReceiver = new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context intentContext, Intent intent) {
                            switch (getResultCode()) {
                                case Activity.RESULT_OK:
                                    showDeliveryDetails(alert_type, "RESULT_OK");
                                    break;

                                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                    showDeliveryDetails(alert_type, "RESULT_ERROR_GENERIC_FAILURE");
                                    break;

                                case SmsManager.RESULT_ERROR_NO_SERVICE:
                                    showDeliveryDetails(alert_type, "RESULT_ERROR_NO_SERVICE");
                                    break;

                                case SmsManager.RESULT_ERROR_NULL_PDU:
                                    showDeliveryDetails(alert_type, "RESULT_ERROR_NULL_PDU");
                                    break;

                                case SmsManager.RESULT_ERROR_RADIO_OFF:
                                    showDeliveryDetails(alert_type, "RESULT_ERROR_RADIO_OFF");
                                    break;

                                default:

                                    break;
                            }
                        }
                    };
                    // Registered on every start with a new object, in place of an earlier one still
                    // registered; only the latest one is kept in the field and later unregistered.
                    registerReceiver(sentIntents_BroadcastReceiver, new IntentFilter(SENT));
                    // One sent intent for every multipart send, so the result covers only the
                    // first part, and the receiver fires once per recipient.
                    _SentPIArray.add(sentPI);

                    //SEND EMERGENCY MESSAGES (SMS) TO SPECIFIED CONTACTS(NUMBERS)
                    for (int i = 0; i < phoneNumbers.size(); i++) {
                        SmsManager smsMgr = SmsManager.getDefault();
                        ArrayList<String> parts = smsMgr.divideMessage(msg);
                        // Both branches make the same call, so the country code does not change
                        // how messages go out.
                        if ("PK".toLowerCase().equals(Constants.COUNTRY_CODE.toLowerCase())) {
                            smsMgr.sendMultipartTextMessage(phoneNumbers.get(i).trim(), null, parts, _SentPIArray, null);
                        } else {
                            smsMgr.sendMultipartTextMessage(phoneNumbers.get(i).trim(), null, parts, _SentPIArray, null);
                        }
                    }
                    if (Constants.LOCAL_AUTH_ARRAY != null && Constants.LOCAL_AUTH_ARRAY.length > 0) {
                        for (int a = 0; a < Constants.LOCAL_AUTH_ARRAY.length; a++) {
                            SmsManager smsAuth = SmsManager.getDefault();
                            ArrayList<String> parts = smsAuth.divideMessage(msg);
                            // Sent with no status intents, so these sends never reach the receiver
                            // or show a toast.
                            smsAuth.sendMultipartTextMessage(Constants.LOCAL_AUTH_ARRAY[a], null, parts, null, null);
                        }
                    }

                } catch (Exception ex) {
                    ExceptionBase.writeLog("MessageService", ex);
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ice_list_not_defined), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The first send result to arrive shows a toast, then unregisters the receiver and stops the
     * service, so results for later recipients are not shown.
     */
    private void showDeliveryDetails(final int alert_type, String result) {

        switch (result) {

            case "RESULT_OK":
                // Types 0 to 3 map to panic, emergency, notification and test toasts; any other
                // type shows nothing on success.
                if (alert_type == 0) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.panic_alert_toast), Toast.LENGTH_LONG).show();
                } else if (alert_type == 1) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.emergency_alert_toast), Toast.LENGTH_LONG).show();
                } else if (alert_type == 2) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.notification_sms_toast), Toast.LENGTH_LONG).show();
                } else if (alert_type == 3) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.test_sms_toast), Toast.LENGTH_LONG).show();
                }
                break;

            case "RESULT_ERROR_GENERIC_FAILURE":
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SMS_SENDING_FAILED_GENERAL), Toast.LENGTH_LONG).show();
                break;

            case "RESULT_ERROR_NO_SERVICE":
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SMS_SENDING_FAILED_NO_SERVICE), Toast.LENGTH_LONG).show();
                break;

            case "RESULT_ERROR_NULL_PDU":
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SMS_SENDING_FAILED_NULL_PDU), Toast.LENGTH_LONG).show();
                break;

            case "RESULT_ERROR_RADIO_OFF":
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SMS_SENDING_FAILED_RADIO_OFF), Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }
        try {
            // A second call throws since the receiver is already gone; the exception is logged and
            // stopSelf is skipped that time.
            unregisterReceiver(sentIntents_BroadcastReceiver);
            sentIntents_BroadcastReceiver = null;
            stopSelf();
        } catch (Exception ex) {
            ExceptionBase.writeLog("MessageService sentIntents_BroadcastReceiver ", ex);
        }

    }
}
