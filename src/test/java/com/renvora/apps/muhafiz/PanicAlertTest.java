package com.renvora.apps.muhafiz;

import static com.renvora.apps.muhafiz.EmergencyTestSupport.ICE_1;
import static com.renvora.apps.muhafiz.EmergencyTestSupport.ICE_2;
import static com.renvora.apps.muhafiz.EmergencyTestSupport.USER;
import static com.renvora.apps.muhafiz.EmergencyTestSupport.gpsFix;
import static com.renvora.apps.muhafiz.EmergencyTestSupport.locationManager;
import static com.renvora.apps.muhafiz.EmergencyTestSupport.runNextService;
import static com.renvora.apps.muhafiz.EmergencyTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.HostRunner;
import stubs.WebServiceStandIn;

/** The panic alert and the call-outs alert, from DashBoard's button to the SMS and the web service. */
@RunWith(HostRunner.class)
@Config(shadows = RecordingSmsManager.class)
public class PanicAlertTest {

    private Application app;
    /**
     * Records the locations and emergencies that the alerts report for USER, so the tests can read
     * back what reached the web service.
     */
    private WebServiceStandIn standIn;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        standIn = EmergencyTestSupport.registeredUserWithIceList();
        // The recorded list is static and shared by all tests, so it is cleared here; otherwise
        // the SMS indices asserted below would shift.
        RecordingSmsManager.sent.clear();
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void panicButtonTextsEachIceContactTheFixAndReportsTheEmergency() {
        DashBoard dashBoard = Robolectric.buildActivity(DashBoard.class).setup().get();
        dashBoard.findViewById(R.id.relpan).performClick();

        // A tap first opens ShowNearbyonEmergency and then queues the panic service with extra
        // "at" set to "ice".
        assertEquals(ShowNearbyonEmergency.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ice", runNextService(PowerButtonPanicAlertService.class).getStringExtra("at"));
        runAlertWithFix();

        // The link puts the simulated fix into the query with zoom 18, so 31.5204, 74.3587 becomes
        // q=31.5204,74.3587.
        String link = "http://maps.google.com/maps?z=18&q=31.5204,74.3587";
        // There is one SMS per ICE contact, in list order: ICE_1 at index 0 and ICE_2 at index 1.
        assertEquals(2, RecordingSmsManager.sent.size());
        assertSmsTo(ICE_1, 0, link);
        assertSmsTo(ICE_2, 1, link);
        // The panic text comes right after a fixed name prefix at the start of the body.
        assertTrue(RecordingSmsManager.sent.get(0)[1].startsWith("Sana " + app.getString(R.string.panic_messages)));
        assertEquals("y", CommonUtils.getSharedPreferenceValue(app, "IN_EMERGENCY"));
        Map<String, String> location = standIn.lastLocation(USER);
        assertEquals("31.5204", location.get("LATITUDE"));
        assertEquals("74.3587", location.get("LONGITUDE"));
        List<Map<String, String>> emergencies = standIn.emergencies(USER);
        assertEquals(1, emergencies.size());
        assertTrue(emergencies.get(0).get("MESSAGE").contains(link));
        assertEquals("31.5204", emergencies.get(0).get("LATITUDE"));
        assertEquals(emergencies.get(0).get("EMR_ID"), DashBoard.emrid);
    }

    @Test
    public void panicButtonWithoutIceListOpensThePicker() {
        CommonUtils.putSharedPreferenceValue(app, "ICE_LIST", "");
        DashBoard dashBoard = Robolectric.buildActivity(DashBoard.class).setup().get();
        dashBoard.findViewById(R.id.relpan).performClick();

        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(TabBarContactActivity.class.getName(), picker.getComponent().getClassName());
        // The picker is told which flow opened it, so a list chosen there can lead back to the
        // panic alert.
        assertEquals("PowerButtonPanicAlertService", picker.getStringExtra("FROM_CLASS"));
        assertEquals(app.getString(R.string.ice_list_not_defined), ShadowToast.getTextOfLatestToast());
        // The panic service must not start without contacts.
        assertNull(shadowOf(app).getNextStartedService());

        // A stored list that does not parse is taken as no list.
        CommonUtils.putSharedPreferenceValue(app, "ICE_LIST", "{not a list");
        dashBoard.findViewById(R.id.relpan).performClick();
        assertEquals(TabBarContactActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void callOutSendsTheChosenTypeInTheSmsAndToTheWebService() {
        DashBoard dashBoard = Robolectric.buildActivity(DashBoard.class).setup().get();
        // A long press opens the call-out picker instead of sending the panic alert.
        dashBoard.findViewById(R.id.relpan).performLongClick();
        Intent callOuts = shadowOf(app).getNextStartedActivity();
        assertEquals(CallOutsActivity.class.getName(), callOuts.getComponent().getClassName());
        CallOutsActivity screen = Robolectric.buildActivity(CallOutsActivity.class, callOuts).setup().get();
        screen.findViewById(R.id.medicalBTN).performClick();

        assertEquals(ShowNearbyonEmergency.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The chosen button's string resource id travels as "emrg_id", and the type text itself is
        // only looked up later.
        assertEquals(R.string.medical, runNextService(CallOutsAlertService.class).getIntExtra("emrg_id", 0));
        runAlertWithFix();

        String type = app.getString(R.string.medical);
        String link = "http://maps.google.com/maps?z=18&q=31.5204,74.3587";
        assertEquals(2, RecordingSmsManager.sent.size());
        assertSmsTo(ICE_1, 0, link);
        assertSmsTo(ICE_2, 1, link);
        // The "-T-" placeholder in the emergency message is replaced by the chosen type's text,
        // here the medical string.
        assertTrue(RecordingSmsManager.sent.get(0)[1].contains(
                app.getString(R.string.emergency_message).replace("-T-", type)));
        List<Map<String, String>> emergencies = standIn.emergencies(USER);
        assertEquals(1, emergencies.size());
        assertEquals(type, emergencies.get(0).get("EMERGENCY"));
        assertEquals(emergencies.get(0).get("EMR_ID"), DashBoard.emrid);
    }

    @Test
    public void withoutAFixTheLinkCarriesTheLastKnownPositionAndTheUserIsTold() {
        // No Wi-Fi radio, mobile network down and GPS off: the alerts stop waiting at once.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null Wi-Fi entry and a disconnected mobile network, there is no network to fall
        // back on once GPS is off.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.DISCONNECTED));
        // Where an earlier alert found the user.
        Constants.LAST_KNOWN_LATITUDE = 31.5204;
        Constants.LAST_KNOWN_LONGITUDE = 74.3587;
        String lastKnownLink = "http://maps.google.com/maps?z=18&q=31.5204,74.3587";

        // Started directly, with no extras, instead of through DashBoard.
        Robolectric.buildService(PowerButtonPanicAlertService.class).create().startCommand(0, 1);
        // The panic alert reports the missing fix with this fixed toast text, and the call-out
        // below uses a string resource instead.
        waitFor("the panic alert", () -> "Location Unavailable".equals(ShadowToast.getTextOfLatestToast()));
        runNextService(MessageService.class);
        // Index 1 is the panic alert's SMS to ICE_2, and its link is built from the last known
        // position.
        assertSmsTo(ICE_2, 1, lastKnownLink);

        Intent callOut = new Intent(app, CallOutsAlertService.class).putExtra("emrg_id", R.string.fire);
        Robolectric.buildService(CallOutsAlertService.class, callOut).create().startCommand(0, 1);
        waitFor("the call-out", () -> app.getString(R.string.loc_not_available).equals(ShadowToast.getTextOfLatestToast()));
        runNextService(MessageService.class);
        // Indices 0 and 1 hold the panic SMS, so the call-out's two messages are at 2 and 3, with
        // ICE_2 last.
        assertSmsTo(ICE_2, 3, lastKnownLink);
    }

    @Test
    public void locationServiceStartedTwiceKeepsNoGpsListenerOnceDestroyed() {
        // Two starts followed by destroy checks that a second start does not leave an extra GPS
        // listener that destroy misses.
        Robolectric.buildService(LocationCoordinatesService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void messageServiceToastsTheSendResultByAlertType() throws Exception {
        // The array index is the alert type sent as "TYPE": 0 for panic, 1 for emergency, 2 for
        // notification and 3 for test.
        int[] okToasts = {R.string.panic_alert_toast, R.string.emergency_alert_toast,
                R.string.notification_sms_toast, R.string.test_sms_toast};
        for (int type = 0; type < okToasts.length; type++) {
            sendSmsAndReport(String.valueOf(type), Activity.RESULT_OK);
            assertEquals(app.getString(okToasts[type]), ShadowToast.getTextOfLatestToast());
        }
        // A failed send shows the same radio-off message whatever the type, so only type "0" is
        // checked.
        sendSmsAndReport("0", SmsManager.RESULT_ERROR_RADIO_OFF);
        assertEquals(app.getString(R.string.SMS_SENDING_FAILED_RADIO_OFF), ShadowToast.getTextOfLatestToast());

        // An empty number list gets the same missing-ICE-list toast as the panic button.
        Intent noNumbers = new Intent(app, MessageService.class)
                .putStringArrayListExtra("NUMBER", new ArrayList<>()).putExtra("BODY", "help").putExtra("TYPE", "0");
        Robolectric.buildService(MessageService.class, noNumbers).create().startCommand(0, 1);
        assertEquals(app.getString(R.string.ice_list_not_defined), ShadowToast.getTextOfLatestToast());
    }

    /** Runs the location service, hands it a GPS fix, then runs what the alert starts. */
    private void runAlertWithFix() {
        // The fix is simulated only after the location service is running, so its listener
        // receives it.
        runNextService(LocationCoordinatesService.class);
        shadowOf(locationManager()).simulateLocation(gpsFix(31.5204, 74.3587));
        // The alert goes out only after the fix arrives, so the test waits until a service is
        // queued before running the three below in the order they were started.
        waitFor("the alert to go out", () -> shadowOf(app).peekNextStartedService() != null);
        runNextService(SendLocToServerService.class);
        runNextService(SendPanicDetailToServerService.class);
        runNextService(MessageService.class);
        // Both conditions are needed because the location and the emergency report finish
        // separately.
        waitFor("the location and the emergency at the web service",
                () -> standIn.lastLocation(USER) != null && !DashBoard.emrid.isEmpty());
    }

    /**
     * Each recorded SMS is an array holding the number at [0] and the body at [1]; the body is
     * also the failure message.
     */
    private void assertSmsTo(String number, int index, String text) {
        String[] sms = RecordingSmsManager.sent.get(index);
        assertEquals(number, sms[0]);
        assertTrue(sms[1], sms[1].contains(text));
    }

    /** Sends one SMS through MessageService and reports the given send result to the app. */
    private void sendSmsAndReport(String type, int resultCode) throws Exception {
        Intent intent = new Intent(app, MessageService.class)
                .putStringArrayListExtra("NUMBER", new ArrayList<>(List.of(ICE_1)))
                .putExtra("BODY", "help").putExtra("TYPE", type);
        Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The first sent-intent is fired with the chosen result code, standing in for the radio's
        // report on the send.
        sms.getLastSentMultipartTextMessageParams().getSentIntents().get(0).send(app, resultCode, null);
        // The main looper is run so the app handles the report and posts its toast before the
        // caller reads it.
        ShadowLooper.idleMainLooper();
    }
}
