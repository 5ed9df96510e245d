/*
 * Drives ShowNearbyonEmergency under Robolectric with a registered user, granted permissions and a
 * GPS position near central Lahore. A shadow geocoder answers Lahore for any point, so the screen
 * looks up that city's responders. Map callbacks are fed by hand with a map from MapStandIn, and
 * background work is awaited with waitFor, which polls the main looper. The resolve helper opens
 * the end-emergency dialog from the menu and confirms it. The last two tests compare the outcome
 * for an emergency the server created with the outcome for an id the server does not know.
 */
package com.renvora.apps.muhafiz;

import static com.renvora.apps.muhafiz.EmergencyTestSupport.USER;
import static com.renvora.apps.muhafiz.EmergencyTestSupport.gpsFix;
import static com.renvora.apps.muhafiz.EmergencyTestSupport.locationManager;
import static com.renvora.apps.muhafiz.EmergencyTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.HostRunner;
import stubs.MapStandIn;
import stubs.WebServiceStandIn;

/** ShowNearbyonEmergency: the city's responders on the map, the nearest buttons, resolving. */
@RunWith(HostRunner.class)
@Config(shadows = EmergencyScreenTest.LahoreGeocoder.class)
public class EmergencyScreenTest {

    /** The platform geocoder, which places every point in Lahore (ShadowGeocoder answers per instance only). */
    @Implements(Geocoder.class)
    public static class LahoreGeocoder {
        /**
         * Every call returns a new one-element list whose Address has only the locality set,
         * whatever the coordinates or maxResults.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setLocality("Lahore");
            List<Address> addresses = new ArrayList<>();
            addresses.add(address);
            return addresses;
        }
    }

    private Application app;
    private WebServiceStandIn standIn;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Resets the server, stores the user's number, session, key and ICE list, and zeroes the
        // static location fields so no earlier position carries over.
        standIn = EmergencyTestSupport.registeredUserWithIceList();
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Near Anarkali, Lahore.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsFix(31.5700, 74.3100));
    }

    @Test
    public void cityRespondersAreMarkedAndEachNearestButtonShowsTheNearestOfItsType() {
        ShowNearbyonEmergency screen = Robolectric.buildActivity(ShowNearbyonEmergency.class).setup().get();
        GoogleMap map = MapStandIn.newMap();
        // The test calls the map-ready callback itself with its own map, so markers and camera
        // moves land where MapStandIn can read them.
        screen.onMapReady(map);
        // Advances the main looper's clock by two seconds so that delayed posts run before the
        // marker polling starts.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Twelve markers means the whole responder list has been placed; the first marker's title,
        // snippet and position are checked next.
        waitFor("the responders", () -> MapStandIn.markers().size() == 12);

        Marker mayo = MapStandIn.markers().get(0);
        assertEquals("Name : Mayo Hospital", mayo.getTitle());
        assertEquals("Phone # : 042-99211100\nAddress : Hospital Road, Anarkali, Lahore", mayo.getSnippet());
        assertEquals(new LatLng(31.5711, 74.3117), mayo.getPosition());
        // Each nearest button should move the camera to the closest responder of its kind from
        // 31.5700, 74.3100. The ambulance target, 31.5339, lies well south of the others.
        assertNearest(screen, R.id.nearpolice, new LatLng(31.5680, 74.3090));
        assertNearest(screen, R.id.nearfb, new LatLng(31.5728, 74.3050));
        assertNearest(screen, R.id.nearamb, new LatLng(31.5339, 74.3187));
        assertNearest(screen, R.id.nearhospital, new LatLng(31.5711, 74.3117));

        // A responder whose address has digits: the dialog calls the phone line's number only.
        Marker clinic = map.addMarker(new MarkerOptions().position(new LatLng(31.5600, 74.3000))
                .title("Name : Clinic").snippet("Phone # : 042-3512\nAddress : Street 12, Lahore"));
        // The info window is built before it is clicked, which is the order in which a user meets
        // them.
        MapStandIn.listener(GoogleMap.InfoWindowAdapter.class).getInfoContents(clinic);
        MapStandIn.listener(GoogleMap.OnInfoWindowClickListener.class).onInfoWindowClick(clinic);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // From "042-3512" the hyphen is dropped, giving 0423512, and the 12 from the street
        // address is not appended.
        assertEquals("tel:0423512", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void screenOpensWithoutAnIceList() {
        // As after a call-out by a user who has no ICE list yet.
        CommonUtils.putSharedPreferenceValue(app, "ICE_LIST", "");
        assertFalse(Robolectric.buildActivity(ShowNearbyonEmergency.class).setup().get().isFinishing());
    }

    @Test
    public void resolvingTheEmergencyRecordsItAndClearsInEmergency() {
        // An open emergency, reported the way the alert services report it.
        Intent report = new Intent(app, SendPanicDetailToServerService.class)
                .putExtra("EMR_MSG", "help").putExtra("EMR_ID", "PANIC ALERT").putExtra("EMR_PRIO", "1");
        // Runs the service once, as the system would, so it reports the emergency and the server's
        // id reaches DashBoard.emrid.
        Robolectric.buildService(SendPanicDetailToServerService.class, report).create().startCommand(0, 1);
        waitFor("the emergency id", () -> !DashBoard.emrid.isEmpty());
        // Marks the user as being in an emergency, as the call-out buttons do, so that the
        // clearing can be seen.
        CommonUtils.putSharedPreferenceValue(app, "IN_EMERGENCY", "y");

        ShowNearbyonEmergency screen = resolve("safe now");
        waitFor("the screen to close", screen::isFinishing);

        assertEquals("", CommonUtils.getSharedPreferenceValue(app, "IN_EMERGENCY"));
        Map<String, String> emergency = standIn.emergencies(USER).get(0);
        // The first emergency recorded for the user must now carry the resolved status and the
        // typed remarks.
        assertEquals("resolved", emergency.get("STATUS"));
        assertEquals("safe now", emergency.get("COMMENTS"));
    }

    @Test
    public void resolvingAnUnknownEmergencyIsRefused() {
        // The setup reset left no emergency on the server, so 999 matches nothing.
        DashBoard.emrid = "999";
        CommonUtils.putSharedPreferenceValue(app, "IN_EMERGENCY", "y");

        ShowNearbyonEmergency screen = resolve("");
        waitFor("the refusal", () -> "Server Error Occured".equals(ShadowToast.getTextOfLatestToast()));

        // A refused resolve keeps the flag set and leaves the screen open.
        assertEquals("y", CommonUtils.getSharedPreferenceValue(app, "IN_EMERGENCY"));
        assertFalse(screen.isFinishing());
    }

    private void assertNearest(ShowNearbyonEmergency screen, int button, LatLng nearest) {
        screen.findViewById(button).performClick();
        assertEquals(nearest, MapStandIn.cameraTarget());
    }

    /** Opens the screen, picks "end emergency" in its menu and confirms with the remarks. */
    private ShowNearbyonEmergency resolve(String remarks) {
        ShowNearbyonEmergency screen = Robolectric.buildActivity(ShowNearbyonEmergency.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.action_endem);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etComments)).setText(remarks);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return screen;
    }
}
