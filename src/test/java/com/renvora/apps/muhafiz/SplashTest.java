package com.renvora.apps.muhafiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.ContactsStandInProvider;
import stubs.HostRunner;

@RunWith(HostRunner.class)
public class SplashTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing first restarts contact ids at 1 and makes TOTAL_CONTACTS exactly 1.
        ContactsStandInProvider.clear();
        ContactsStandInProvider.addContact("Ayesha Khan", "03001234567");
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void newUserWhoGrantsContactsGetsPhoneBookCachedAndReachesRegistration() throws Exception {
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        // Splash asks for the permission during setup, and its request code is handed back in the
        // result callback.
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // The grant is recorded before the callback, so a later permission check by Splash also
        // passes.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The phone book is read off the main thread; registration opens 3 s after it is cached.
        for (long end = System.currentTimeMillis() + 10_000;
                !controller.get().isFinishing() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Each round advances the main looper clock by 3 s, then sleeps 50 ms for the
            // background read. The loop stops once Splash finishes or 10 s of wall time pass.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        }
        assertTrue(CommonUtils.getSharedPreferenceValue(app, "LOAD_CONTACTS").contains("03001234567"));
        assertEquals(1, CommonUtils.getSharedPrefereneIntValue(app, "TOTAL_CONTACTS"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PhoneNoRegistration.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void registeredUserGoesStraightToDashBoard() {
        // These three preferences mark a registered user with an activated panic-alert service.
        CommonUtils.putSharedPreferenceValue(app, "IS_USER_REGISTERED", "YES");
        CommonUtils.putSharedPreferenceValue(app, "IS_CITIZEN_PANIC_ALERT_SER_TO_SERVER_ACTIVATED", "TRUE");
        CommonUtils.putSharedPreferenceValue(app, "SESSION_ID", "s-1");

        Robolectric.buildActivity(Splash.class).setup();

        assertEquals(DashBoard.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("s-1", Constants.GENERATED_SESSION_ID);
        // Splash also sets the static service URL, here built from resources as a local https
        // address.
        assertTrue(Constants.WEBSERVICE_URL.startsWith("https://localhost:"));
    }

    @Test
    public void deniedContactsPermissionClosesSplash() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(splash.isFinishing());
        // An empty LOAD_CONTACTS shows that no phone book was cached.
        assertEquals("", CommonUtils.getSharedPreferenceValue(app, "LOAD_CONTACTS"));
    }
}
