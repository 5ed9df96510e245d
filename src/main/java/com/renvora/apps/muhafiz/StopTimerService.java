/*
 * Ends a repeating timer. It removes the notification with id 9, cancels the repeating alarm
 * through a new AlarmReceiver, then stops itself, and does this once for each start request.
 */
package com.renvora.apps.muhafiz;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class StopTimerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onStart(Intent intent, int startid)
    {
        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(9);
        AlarmReceiver al = new AlarmReceiver();
        al.cancelRepeatingAlarm(getApplicationContext());
        Log.e("StopAlarmSer", "Stoped");
        stopSelf();
    }
}
