/*
 * Runs a repeating timer driven by AlarmManager, with shared preferences as the only state it
 * keeps. After a reboot it sets the alarm again if the stored flag allows it. When an alarm fires,
 * it may start an alert service chosen by a stored id, then posts an ongoing notification.
 * setRepeatingAlarm and cancelRepeatingAlarm build equal intents with the same request code, so
 * cancel finds the alarm that set made.
 */
package com.renvora.apps.muhafiz;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarm intents from setRepeatingAlarm carry no action, so a null action marks an alarm
        // firing.
        if (intent.getAction() != null) {
            Log.e("AlarmReceiver", "Action" + intent.getAction());
            if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                // Set the alarm here.
                if (CommonUtils.getSharedPreferenceValue(context, "IS_TIME_INTERVAL_SER_ACTIVATED").equalsIgnoreCase("true")){
                    setRepeatingAlarm(context);
                }
            }
        }else{
            Log.e("AlarmReceiver","Triggered");
            // The alert service starts only if the flag is "true" and a nonzero id is stored. With
            // zero, the service is skipped but the notification below is still shown.
            if (CommonUtils.getSharedPreferenceValue(context, "IS_TIME_INTERVAL_SER_ACTIVATED").equalsIgnoreCase("true")&& CommonUtils.getSharedPrefereneIntValue(context, "PRV_EMRG_NAME")!=0){
                // Stored id 9 goes to PowerButtonPanicAlertService with no extras. Any other
                // nonzero id, for example 4, goes to CallOutsAlertService as the "emrg_id" extra.
                if (CommonUtils.getSharedPrefereneIntValue(context, "PRV_EMRG_NAME")==9){
                    context.startService(new Intent(context, PowerButtonPanicAlertService.class));
                }else {
                    Intent intent1 =new Intent(context, CallOutsAlertService.class);
                    intent1.putExtra("emrg_id", CommonUtils.getSharedPrefereneIntValue(context, "PRV_EMRG_NAME"));
                    context.startService(intent1);
                }
            }
            showTimerServiceNotification(context);

        }
    }
    /**
     * Fires now and then every interval, waking the device; the "onetime" extra plays no part in
     * matching the PendingIntent.
     */
    public void setRepeatingAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("onetime", Boolean.FALSE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1142, intent, 0);

        // The stored interval is in minutes.
        int interval= Integer.parseInt(CommonUtils.getSharedPreferenceValue(context, "TIME_INTERVAL"));
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                (interval* 60*1000), alarmIntent);
    }
    public void cancelRepeatingAlarm(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("onetime", Boolean.FALSE);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The class and request code 1142 match setRepeatingAlarm, so cancel removes that
        // schedule.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1142, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmMgr.cancel(alarmIntent);
    }

    /**
     * Notification id 9 makes each firing replace the last notification instead of stacking;
     * tapping it or its button starts StopTimerService.
     */
    private void showTimerServiceNotification(Context context){
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(20);
        Intent delIntent= new Intent(context, StopTimerService.class);
        PendingIntent delPendingIntent=PendingIntent.getService(context, 0, delIntent, 0);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setTicker(context.getResources().getString(R.string.time_int_noty_ticker))
                        .setContentTitle(context.getResources().getString(R.string.time_int_noty_title))
                        .setContentText(context.getResources().getString(R.string.time_int_noty_content))
                        .setContentIntent(delPendingIntent)
                        .addAction(R.drawable.ic_launcher, context.getResources().getString(R.string.time_int_noty_action_btn),
                                delPendingIntent)
                        .setContentIntent(delPendingIntent)
                        .setOngoing(true);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(9, builder.build());
    }
}
