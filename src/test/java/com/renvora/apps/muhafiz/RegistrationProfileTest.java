package com.renvora.apps.muhafiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.HostRunner;
import stubs.WebServiceStandIn;

@RunWith(HostRunner.class)
public class RegistrationProfileTest {

    /**
     * Eleven digits; the refused number below is this one with the last digit dropped.
     */
    private static final String NUMBER = "03001234567";

    private Application app;
    private WebServiceStandIn standIn;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        standIn = WebServiceStandIn.start();
        // Reset before each test, because the checks on requests() and profile() expect no traffic
        // left over from earlier tests.
        standIn.reset();
        Resources res = app.getResources();
        // WEBSERVICE_URL is static and outlives the test, so it is rebuilt here rather than
        // relying on whatever an earlier test left in it.
        Constants.WEBSERVICE_URL = CommonUtils.getWebServiceCompleteURL(res.getString(R.string.webservice_url),
                res.getString(R.string.webservice_port), res.getString(R.string.webservice_folder_path));
    }

    @Test
    public void validNumberIsRegisteredAndOpensProfile() {
        PhoneNoRegistration screen = Robolectric.buildActivity(PhoneNoRegistration.class,
                new Intent(app, PhoneNoRegistration.class)).setup().get();
        ((EditText) screen.findViewById(R.id.phoneNumberEDT)).setText(NUMBER);
        screen.findViewById(R.id.registerBTN).performClick();

        // Registration finishes asynchronously, so the looper is pumped until the screen closes
        // itself; the assertions below only hold after that.
        waitFor(screen::isFinishing);
        assertNotNull(standIn.apiKey(NUMBER));
        assertEquals(NUMBER, CommonUtils.getSharedPreferenceValue(app, "USER_NUMBER"));
        assertEquals(standIn.sessionId(NUMBER), CommonUtils.getSharedPreferenceValue(app, "SESSION_ID"));
        assertEquals(Constants.GENERATED_SESSION_ID, standIn.sessionId(NUMBER));
        assertEquals(standIn.apiKey(NUMBER), CommonUtils.getSharedPreferenceValue(app, "X_API_KEY_REGISTERED_VALUE"));
        assertEquals("YES", CommonUtils.getSharedPreferenceValue(app, "IS_USER_REGISTERED"));
        // getNextStartedActivity pops the first intent the application started since the last
        // call.
        assertEquals(InitialProfileActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void invalidNumberIsRefusedWithoutPost() {
        PhoneNoRegistration screen = Robolectric.buildActivity(PhoneNoRegistration.class).setup().get();
        ((EditText) screen.findViewById(R.id.phoneNumberEDT)).setText("0300123456");
        screen.findViewById(R.id.registerBTN).performClick();
        // Lets the toast posted by the click be shown before it is read.
        ShadowLooper.idleMainLooper();

        assertEquals(app.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
        // An empty request list means the refusal happened before anything was posted.
        assertTrue(standIn.requests().isEmpty());
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void filledProfileIsSavedUploadedAndReadBack() {
        // A Wi-Fi-only device: no mobile network info at all.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // TYPE_MOBILE has no network info at all while TYPE_WIFI is connected, and saving must
        // still succeed.
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        registeredUser();
        InitialProfileActivity screen = openProfile();
        fillForm(screen);
        ((CheckBox) screen.findViewById(R.id.rescueMohafizVolunteerCB)).setChecked(true);
        ((EditText) screen.findViewById(R.id.cnicEDT)).setText("3520212345671");
        ((Spinner) screen.findViewById(R.id.districtSP)).setSelection(6); // Lahore
        screen.findViewById(R.id.ok).performClick();

        waitFor(screen::isFinishing);
        assertEquals("TRUE", CommonUtils.getSharedPreferenceValue(app, "IS_MOHAFIZ_VOLUNTEER"));
        assertEquals("Sana Malik", CommonUtils.getSharedPreferenceValue(app, "USER_PROFILE_NAME"));
        assertTrue(CommonUtils.getSharedPreferenceValue(app, "USER_PROFILE").contains("\"FULLNAME\":\"Sana Malik\""));
        String uploaded = standIn.profile(NUMBER);
        // The spinner shows "Lahore", but the uploaded CITY is upper case; the message shows the
        // whole upload if the check fails.
        assertTrue(uploaded, uploaded.contains("\"CITY\":\"LAHORE\"") && uploaded.contains("\"CNIC\":\"3520212345671\""));
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(TabBarContactActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("PopUpActivity", picker.getStringExtra("FROM_CLASS"));

        // A fresh activity has to rebuild every field from what was saved and uploaded.
        InitialProfileActivity again = openProfile();
        assertEquals("Sana Malik", text(again, R.id.PersonFullName));
        // updateDate(1991, 2, 5) uses DatePicker's zero-based month, so 2 is March, and the field
        // shows it without zero padding: "1991-3-5".
        assertEquals("1991-3-5", text(again, R.id.PersonDOB));
        assertTrue(checked(again, R.id.femaleCheckbox));
        assertFalse(checked(again, R.id.maleCheckbox));
        assertEquals("A+", selected(again, R.id.bloodGroupSP));
        assertEquals("Doctor", selected(again, R.id.ProfessionSP));
        assertEquals("Lahore", selected(again, R.id.citiesSP));
        assertTrue(checked(again, R.id.donorCB));
        assertTrue(checked(again, R.id.rescueMohafizVolunteerCB));
        assertEquals("3520212345671", text(again, R.id.cnicEDT));
        assertEquals("Lahore", selected(again, R.id.districtSP));
        assertEquals(View.VISIBLE, again.findViewById(R.id.rescueMohafizVolunteerLL).getVisibility());
    }

    /**
     * A profile missing the donor, professional, habit and volunteer values is uploaded straight
     * through HTTPPostHandler with UPD_PRF. The screen must fill in the values it finds and leave
     * the missing checkboxes unchecked.
     */
    @Test
    public void storedProfileLackingKeysIsReadBack() throws Exception {
        registeredUser();
        List<URLParamVO> upload = new ArrayList<>();
        for (String[] param : new String[][]{{"API_CALL_TYPE", "UPD_PRF"}, {"SESSION_ID", "session-4"},
                {"X-API-KEY", standIn.apiKey(NUMBER)}, {"USER_NUMBER", NUMBER}, {"USER_PROFILE", "{\"PROFILE\":{"
                + "\"PERSONAL\":{\"FULLNAME\":\"Sana Malik\"},\"MEDICAL\":{\"BLOODGROUP\":\"A+\"},"
                + "\"PROFESSIONAL\":{},\"HABITS\":{},\"RESCUE_1122\":{}}}"}}) {
            URLParamVO vo = new URLParamVO();
            vo.setParamKey(param[0]);
            vo.setParamValue(param[1]);
            upload.add(vo);
        }
        HTTPPostHandler.getInstance(app).sendHTTPRequest(upload, Constants.WEBSERVICE_URL);

        InitialProfileActivity screen = openProfile();
        assertEquals("Sana Malik", text(screen, R.id.PersonFullName));
        assertEquals("A+", selected(screen, R.id.bloodGroupSP));
        assertFalse(checked(screen, R.id.donorCB));
        assertFalse(checked(screen, R.id.rescueMohafizVolunteerCB));
    }

    @Test
    public void incompleteProfilesAreRefused() {
        registeredUser();
        InitialProfileActivity screen = openProfile();
        fillForm(screen);

        ((EditText) screen.findViewById(R.id.PersonFullName)).setText("");
        // An empty name is refused with info_required.
        screen.findViewById(R.id.ok).performClick();
        assertEquals(app.getString(R.string.info_required), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.PersonFullName)).setText("Sana Malik");
        ((CheckBox) screen.findViewById(R.id.rescueMohafizVolunteerCB)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.districtSP)).setSelection(6);
        ((EditText) screen.findViewById(R.id.cnicEDT)).setText("352021234567");
        // A volunteer whose CNIC has 12 digits, one fewer than the 13 accepted in the save test,
        // gets info_required_new instead.
        screen.findViewById(R.id.ok).performClick();
        assertEquals(app.getString(R.string.info_required_new), ShadowToast.getTextOfLatestToast());

        // After pending work runs, the screen is still open, nothing was uploaded, USER_PROFILE is
        // still empty, and every request is the CHK_USR sent while the screen opened.
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        assertNull(standIn.profile(NUMBER));
        assertEquals("", CommonUtils.getSharedPreferenceValue(app, "USER_PROFILE"));
        for (Map<String, String> request : standIn.requests()) {
            assertEquals("CHK_USR", request.get("API_CALL_TYPE"));
        }
    }

    private void registeredUser() {
        String apiKey = standIn.registerUser(NUMBER, "session-4");
        CommonUtils.putSharedPreferenceValue(app, "USER_NUMBER", NUMBER);
        CommonUtils.putSharedPreferenceValue(app, "SESSION_ID", "session-4");
        CommonUtils.putSharedPreferenceValue(app, "X_API_KEY_REGISTERED_VALUE", apiKey);
    }

    /** Opens the profile screen as registration does and waits for its CHK_USR answer. */
    private InitialProfileActivity openProfile() {
        InitialProfileActivity screen = Robolectric.buildActivity(InitialProfileActivity.class,
                new Intent(app, InitialProfileActivity.class)).setup().get();
        // The progress dialog stays up until the CHK_USR answer arrives off the main thread.
        waitFor(() -> !screen.getProfileProgressDialog().isShowing());
        // One more idle runs the UI updates the answer posted after the dialog closed.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** A complete non-volunteer profile: date picker, gender box, spinners, donor consent, city search. */
    private void fillForm(InitialProfileActivity screen) {
        ((EditText) screen.findViewById(R.id.PersonFullName)).setText("Sana Malik");
        screen.findViewById(R.id.PersonDOB).performClick();
        // Clicking the date field opens a DatePickerDialog, and its positive button writes the
        // date into the field.
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(1991, 2, 5);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.findViewById(R.id.femaleCheckbox).performClick();
        ((Spinner) screen.findViewById(R.id.bloodGroupSP)).setSelection(1); // A+
        ((Spinner) screen.findViewById(R.id.ProfessionSP)).setSelection(3); // Doctor
        // Lets callbacks posted by the two spinner selections run before the donor box is clicked.
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.donorCB).performClick();
        // Clicking the donor box opens a consent dialog, and accepting it is what leaves the box
        // checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The volunteer section stays hidden until a city is chosen, then shows once Lahore is
        // picked.
        assertEquals(View.GONE, screen.findViewById(R.id.rescueMohafizVolunteerLL).getVisibility());
        screen.findViewById(R.id.citiesSP).performClick();
        AlertDialog cityDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The city dialog's view is a search layout: child 0 is the filter text, child 1 the
        // result list.
        LinearLayout search = (LinearLayout) shadowOf(cityDialog).getView();
        ((EditText) search.getChildAt(0)).setText("Laho");
        ListView cities = (ListView) search.getChildAt(1);
        // Filtering finishes asynchronously, so the test waits until "Laho" leaves exactly one
        // row, then picks position 0.
        waitFor(() -> cities.getAdapter().getCount() == 1);
        cities.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(cityDialog.isShowing());
        assertEquals("Lahore", selected(screen, R.id.citiesSP));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rescueMohafizVolunteerLL).getVisibility());
    }

    private static String text(InitialProfileActivity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private static boolean checked(InitialProfileActivity screen, int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    private static String selected(InitialProfileActivity screen, int id) {
        return ((Spinner) screen.findViewById(id)).getSelectedItem().toString();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 000 ms of wall time with a 50 ms sleep each round, so about 200
        // rounds at most. A condition that already holds returns at once without idling.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached within 10 s");
            }
            ShadowLooper.idleMainLooper();
            try {
                // The sleep gives background threads time to post their results to the main
                // looper.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Interruption becomes an AssertionError so the test fails rather than continuing
                // silently.
                throw new AssertionError(e);
            }
        }
    }
}
