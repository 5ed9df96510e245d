package com.renvora.apps.muhafiz;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubs.WebServiceStandIn;

/**
 * Shared setup of the emergency tests: a registered user with an ICE list, the GPS fix, and
 * running the services the app starts (Robolectric only records them).
 */
final class EmergencyTestSupport {

    static final String USER = "03001234567";
    static final String ICE_1 = "03211111111";
    static final String ICE_2 = "03332222222";

    private EmergencyTestSupport() {
    }

    /** A registered user at the stand-in, ICE list stored, permissions granted, no fix held. */
    static WebServiceStandIn registeredUserWithIceList() {
        Application app = RuntimeEnvironment.getApplication();
        WebServiceStandIn standIn = WebServiceStandIn.start();
        standIn.reset();
        CommonUtils.putSharedPreferenceValue(app, "USER_NUMBER", USER);
        CommonUtils.putSharedPreferenceValue(app, "SESSION_ID", "s-1");
        CommonUtils.putSharedPreferenceValue(app, "X_API_KEY_REGISTERED_VALUE", standIn.registerUser(USER, "s-1"));
        CommonUtils.putSharedPreferenceValue(app, "USER_PROFILE_NAME", "Sana");
        // Same shape as ContactVO's Gson form, whose field names are the JSON keys.
        CommonUtils.putSharedPreferenceValue(app, "ICE_LIST", "["
                + "{\"contactName\":\"Ali\",\"contactNumber\":\"" + ICE_1 + "\",\"contactRelation\":\"Brother\",\"contactEmail\":\"\",\"selected\":true},"
                + "{\"contactName\":\"Hina\",\"contactNumber\":\"" + ICE_2 + "\",\"contactRelation\":\"Sister\",\"contactEmail\":\"\",\"selected\":true}]");
        // Location, SMS and calling are granted up front so no test stops at a permission check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE);
        // Zero means no fix. These fields are static and outlive a test, so each test starts
        // without one.
        Constants.SELECTED_LATITUDE = 0;
        Constants.SELECTED_LONGITUDE = 0;
        Constants.LAST_KNOWN_LATITUDE = 0;
        Constants.LAST_KNOWN_LONGITUDE = 0;
        // Static as well: no emergency id is held at the start.
        DashBoard.emrid = "";
        DashBoard.ispanic = true;
        return standIn;
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A fresh, accurate GPS fix. */
    static Location gpsFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        // Wall and elapsed clocks both set to now, so the fix's age is zero in either time base.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Runs, as the system would, the next service of that type the app started; services of
     * other types started before it are passed over.
     */
    static Intent runNextService(Class<? extends Service> type) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Fails once the queue is empty rather than looping.
            assertNotNull("no " + type.getSimpleName() + " started", intent);
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        // Flags 0 and start id 1, as for a first start.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        return intent;
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    static void waitFor(String what, BooleanSupplier condition) {
        // Fifteen seconds in all, checking about every 50 ms.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idles before each check so results posted back from background threads are
            // delivered.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and goes on polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }
}
