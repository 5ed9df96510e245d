/*
 * Tests the interval alarm end to end. setUp turns the interval service on with a five-minute
 * interval in shared preferences, and tapping a call-out then schedules a repeating alarm. Each
 * test fires AlarmReceiver by hand, since the alarm never goes off by itself here. The first test
 * follows the alarm to CallOutsAlertService and the ongoing notification with id 9, then runs the
 * StopTimerService held in that notification and checks that it clears both the notification and
 * the alarm. The second test checks which service the receiver starts, depending on the stored
 * type.
 */
package com.renvora.apps.muhafiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.HostRunner;

/** The interval alarm: a call-out with the interval service on, the alarm, and StopTimerService. */
@RunWith(HostRunner.class)
public class IntervalAlarmTest {

    private Application app;
    /**
     * Shadows let the tests read scheduled alarms and posted notifications straight from the
     * framework.
     */
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Both values are stored as strings; the interval is in minutes, as the 5 * 60 * 1000
        // check below shows.
        CommonUtils.putSharedPreferenceValue(app, "IS_TIME_INTERVAL_SER_ACTIVATED", "true");
        CommonUtils.putSharedPreferenceValue(app, "TIME_INTERVAL", "5");
    }

    @Test
    public void alarmSendsTheStoredCallOutWithNotificationNineAndStopTimerServiceEndsIt() {
        CallOutsActivity screen = Robolectric.buildActivity(CallOutsActivity.class).setup().get();
        screen.findViewById(R.id.fireBTN).performClick();

        // With the interval service on, the tap only schedules, so no service start may be queued
        // yet.
        assertNull("the alarm sends it, not the tap", shadowOf(app).getNextStartedService());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // "5" minutes becomes 5 × 60 × 1000 = 300000 ms between repeats.
        assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
        // The receiver is called with the intent saved in the alarm's PendingIntent, which is the
        // same intent the system would deliver.
        new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());

        Intent callOut = shadowOf(app).getNextStartedService();
        assertEquals(CallOutsAlertService.class.getName(), callOut.getComponent().getClassName());
        assertEquals(R.string.fire, callOut.getIntExtra("emrg_id", 0));
        Notification ongoing = notifications.getNotification(9);
        assertNotNull(ongoing);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The notification's tap action is the way to stop, so its saved intent is started as a
        // service instead of simulating a click.
        Intent stop = shadowOf(ongoing.contentIntent).getSavedIntent();
        assertEquals(StopTimerService.class.getName(), stop.getComponent().getClassName());
        Robolectric.buildService(StopTimerService.class, stop).create().startCommand(0, 1);
        assertNull(notifications.getNotification(9));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void alarmStartsThePanicServiceForNineAndNothingWithoutAStoredType() {
        // With no stored type, the receiver starts nothing but still posts notification 9.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(notifications.getNotification(9));

        // Once the type is stored as 9, the same call starts the panic service.
        CommonUtils.putSharedPreferenceIntValue(app, "PRV_EMRG_NAME", 9);
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        assertEquals(PowerButtonPanicAlertService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
