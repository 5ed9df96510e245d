/*
 * Exercises the ICE contact flow end to end under Robolectric. A contacts provider is seeded with
 * eight numbers, Splash runs once to cache the phone book, and a user is registered. The tab
 * screen, ContactListActivity and IceListActivity then drive real saves and uploads against
 * standIn. Helpers pick rows through the relation dialog, edit emails through the row popup, count
 * server requests by API_CALL_TYPE, and poll the main looper while background tasks finish. Each
 * test starts from setUp, so the server, the provider and the static Constants fields begin empty.
 */
package com.renvora.apps.muhafiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.ContactsStandInProvider;
import stubs.HostRunner;
import stubs.WebServiceStandIn;

/** Picking, saving and reviewing ICE contacts (ContactsFragment, ICEListFragment and their screens). */
@RunWith(HostRunner.class)
@Config(shadows = RecordingSmsManager.class)
public class IceContactsTest {

    /**
     * The user's own number, in international form with a leading +.
     */
    private static final String USER = "+923331234567";
    /**
     * Already in alphabetical order, so after sorting by name, row i of the phone book list is
     * NAMES[i] with number(i).
     */
    private static final String[] NAMES = {"Ali", "Bilal", "Danish", "Farah", "Hina", "Imran", "Kamran", "Nadia"};

    private Application app;
    private WebServiceStandIn standIn;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        standIn = WebServiceStandIn.start();
        standIn.reset();
        // The provider is cleared before seeding, so contacts from an earlier test do not add
        // rows.
        ContactsStandInProvider.clear();
        for (int i = 0; i < NAMES.length; i++) {
            ContactsStandInProvider.addContact(NAMES[i], number(i));
        }
        // Registering under ContactsContract.AUTHORITY routes the app's contacts queries to this
        // provider.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        // These Constants fields are static and would otherwise carry a status or a tracking list
        // over from an earlier test.
        Constants.ERROR_CODE_VALUE = "";
        Constants.trackerICEList = "";
        // A new user's start: Splash loads the settings and caches the phone book (LOAD_CONTACTS).
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        Robolectric.buildActivity(Splash.class).setup();
        // Then registration and the profile, as their screens leave them.
        String apiKey = standIn.registerUser(USER, "sess-1");
        CommonUtils.putSharedPreferenceValue(app, "USER_NUMBER", USER);
        CommonUtils.putSharedPreferenceValue(app, "SESSION_ID", "sess-1");
        CommonUtils.putSharedPreferenceValue(app, "X_API_KEY_REGISTERED_VALUE", apiKey);
        // The in-memory session id is set to match the stored one, as registration leaves both.
        Constants.GENERATED_SESSION_ID = "sess-1";
        CommonUtils.putSharedPreferenceValue(app, "USER_PROFILE_NAME", "Sana Iqbal");
        CommonUtils.putSharedPreferenceValue(app, "USER_PROFILE",
                "{\"PROFILE\":{\"PERSONAL\":{\"FULLNAME\":\"Sana Iqbal\",\"GENDER\":\"Female\"}}}");
    }

    @Test
    public void newUserPicksThreeContactsWithRelationsAndSaves() throws Exception {
        FragmentActivity screen = openTabBar().get();
        ListView phoneBook = screen.findViewById(R.id.listViewContacts);
        assertEquals(NAMES.length, phoneBook.getAdapter().getCount());

        // Three relations that map to three stored lists: Family to FAMILY_LIST, Friend to
        // FRIENDS_LIST and Colleague to GENERAL_LIST, as asserted below.
        pick(phoneBook, 0, "Family");
        pick(phoneBook, 1, "Friend");
        pick(phoneBook, 2, "Colleague");
        screen.findViewById(R.id.buttonContacts).performClick();
        // The save finishes asynchronously, so started activities are collected until DashBoard
        // appears among them.
        Intent dashBoard = waitForStartedActivity(DashBoard.class);

        assertEquals(DashBoard.class.getName(), dashBoard.getComponent().getClassName());
        assertEquals(app.getString(R.string.ice_list_saved), ShadowToast.getTextOfLatestToast());
        List<ContactVO> saved = iceListPref();
        assertEquals(3, saved.size());
        // The saved order follows the pick order, so the second pick holds Friend.
        assertEquals("Friend", saved.get(1).getContactRelation());
        assertTrue(CommonUtils.getSharedPreferenceValue(app, "FAMILY_LIST").contains(number(0)));
        assertTrue(CommonUtils.getSharedPreferenceValue(app, "FRIENDS_LIST").contains(number(1)));
        assertTrue(CommonUtils.getSharedPreferenceValue(app, "GENERAL_LIST").contains(number(2)));
        // Uploaded without the leading "+", with the relations.
        String uploaded = standIn.iceList(USER);
        // number(2) is +923001000002, so the upload must hold ICE_NUMBER 923001000002.
        assertTrue(uploaded, uploaded.contains("\"ICE_NUMBER\":\"" + number(2).substring(1) + "\"")
                && uploaded.contains("\"RELATION\":\"Colleague\""));
        // The three new contacts are texted.
        Intent sms = shadowOf(app).getNextStartedService();
        assertEquals(MessageService.class.getName(), sms.getComponent().getClassName());
        // Only the newly picked numbers, in pick order, are handed to MessageService.
        assertEquals(Arrays.asList(number(0), number(1), number(2)), sms.getStringArrayListExtra("NUMBER"));
        // RecordingSmsManager.sent is static, so it is emptied before this run's messages are
        // counted.
        RecordingSmsManager.sent.clear();
        Robolectric.buildService(MessageService.class, sms).create().startCommand(0, 1);
        assertEquals(3, RecordingSmsManager.sent.size());
        // Each sent record starts with the destination; the third message goes to the third pick.
        assertEquals(number(2), RecordingSmsManager.sent.get(2)[0]);
        // A new user is then offered a test SMS to the whole stored list.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.test_sms_dialog_text_initial), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent test = shadowOf(app).getNextStartedService();
        // Accepting the offer starts the service with TYPE 3 and the whole stored list.
        assertEquals("3", test.getStringExtra("TYPE"));
        assertEquals(Arrays.asList(number(0), number(1), number(2)), test.getStringArrayListExtra("NUMBER"));
    }

    @Test
    public void iceListTabShowsListFetchesTrackingAndUploadsEditAndRemoval() throws Exception {
        storeIceList(contact(0, "Family"), contact(1, "Friend"), contact(2, "Other"));
        ActivityController<TabBarContactActivity> controller = openTabBar();
        ((TabLayout) controller.get().findViewById(R.id.tabs)).getTabAt(1).select();
        ListView iceList = controller.get().findViewById(R.id.listViewIceContacts);
        assertEquals(3, iceList.getAdapter().getCount());

        editEmail(iceList, 0, "ali@example.com");
        View row = iceList.getAdapter().getView(2, null, iceList);
        // A long press on the third row asks whether to remove it; confirming drops that contact
        // before the upload.
        iceList.getOnItemLongClickListener().onItemLongClick(iceList, row, 2, 0);
        confirmLatestDialog();
        controller.get().findViewById(R.id.iceListAddBtn).performClick();
        // The upload runs in the background, and the updated toast marks its end.
        waitUntil(() -> app.getString(R.string.ice_list_updated).equals(ShadowToast.getTextOfLatestToast()));

        String uploaded = standIn.iceList(USER);
        assertTrue(uploaded, uploaded.contains("\"EMAIL_ADDRESS\":\"ali@example.com\""));
        // The removed number, 923001000002, no longer appears, and two contacts remain stored.
        assertFalse(uploaded, uploaded.contains(number(2).substring(1)));
        assertEquals(2, iceListPref().size());
        // Back on the screen, the tracking list now comes from the uploaded list.
        controller.pause().resume();
        waitUntil(() -> Constants.trackerICEList.contains(number(1).substring(1)));
    }

    @Test
    public void callListTabsFollowFromClass() {
        // With FROM_CLASS "a" the picker tab comes first; with "p" the first tab reads "Call List"
        // and the ICE list fragment leads.
        assertTabs("a", "Select Contacts", ContactsFragment.class, ICEListFragment.class);
        assertTabs("p", "Call List", ICEListFragment.class, ContactsFragment.class);
    }

    @Test
    public void contactListActivityPicksAndSavesTheSameWay() throws Exception {
        // The single-screen picker, with the same rows and relation dialog as the tab.
        ContactListActivity screen = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        ListView phoneBook = screen.findViewById(R.id.listViewContacts);
        pick(phoneBook, 3, "Neighbour");
        pick(phoneBook, 4, "Family");
        screen.findViewById(R.id.buttonContacts).performClick();
        waitUntil(() -> app.getString(R.string.ice_list_saved).equals(ShadowToast.getTextOfLatestToast()));
        // The first save offers the test SMS; "No" closes the screen.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.test_sms_dialog_text_initial), shadowOf(offer).getMessage().toString());
        // Declining closes the picker. The started service still carries only the two picked
        // numbers, from rows 3 and 4.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(screen.isFinishing());
        assertEquals(2, iceListPref().size());
        assertTrue(standIn.iceList(USER).contains("\"RELATION\":\"Neighbour\""));
        assertEquals(Arrays.asList(number(3), number(4)),
                shadowOf(app).getNextStartedService().getStringArrayListExtra("NUMBER"));
    }

    @Test
    public void pickRulesDuplicatesAndInvalidEmail() throws Exception {
        // Two saved ICE contacts that are in the phone book too show once each.
        storeIceList(contact(0, "Family"), contact(1, "Friend"));
        FragmentActivity screen = openTabBar().get();
        ListView phoneBook = screen.findViewById(R.id.listViewContacts);
        // Still eight rows, although the first two contacts are both saved and in the phone book.
        assertEquals(NAMES.length, phoneBook.getAdapter().getCount());

        // Fewer than two picks are refused.
        phoneBook.getAdapter().getView(0, null, phoneBook).performClick();
        // One tap leaves one selected contact, which is below the minimum of two.
        assertEquals(1, ContactsFragment.selectedContacts.size());
        screen.findViewById(R.id.buttonContacts).performClick();
        assertEquals(app.getString(R.string.min_ice_contacts), ShadowToast.getTextOfLatestToast());
        // An eighth pick is refused.
        for (int row = 2; row < 8; row++) {
            pick(phoneBook, row, "Other");
        }
        assertEquals(7, ContactsFragment.selectedContacts.size());
        // A further tap on row 0 at seven is refused with the maximum message and changes nothing.
        phoneBook.getAdapter().getView(0, null, phoneBook).performClick();
        assertEquals(app.getString(R.string.max_ice_contacts), ShadowToast.getTextOfLatestToast());
        assertEquals(7, ContactsFragment.selectedContacts.size());
        // None of the refused saves reached the server.
        assertEquals(0, calls("ICE_LST"));

        // An invalid email is not stored.
        ListView iceList = screen.findViewById(R.id.listViewIceContacts);
        // "ali@example" is expected to fail the email check. The update is still uploaded once,
        // with the stored email left empty.
        editEmail(iceList, 0, "ali@example");
        screen.findViewById(R.id.iceListAddBtn).performClick();
        waitUntil(() -> calls("ICE_LST") == 1);
        assertEquals("", iceListPref().get(0).getContactEmail());
    }

    @Test
    public void searchWidensAgainAndACancelledPickIsNotKept() throws Exception {
        ContactListActivity screen = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        ListView phoneBook = screen.findViewById(R.id.listViewContacts);
        // Tapping a row opens the relation dialog; cancelling it must leave the row unselected.
        phoneBook.getAdapter().getView(0, null, phoneBook).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(((ContactVO) phoneBook.getAdapter().getItem(0)).isSelected());

        // A changed query searches the whole phone book, not the previous matches.
        EditText search = screen.findViewById(R.id.searchBar);
        search.setText("Fa");
        // Only one seeded name contains "Fa". "Da" must then match a different name, which is
        // found only if the whole phone book is searched again.
        waitUntil(() -> phoneBook.getAdapter().getCount() == 1);
        search.setText("Da");
        waitUntil(() -> "Danish".equals(((ContactVO) phoneBook.getAdapter().getItem(0)).getContactName()));
    }

    @Test
    public void phoneBookReadsForPakistanAndAnEmptyBook() {
        // With country "PK" every contact is read, and numbers already in +92 form come back
        // unchanged.
        List<ContactVO> pakistan = ContactsUtils.getInstance().fetchPhoneBookContactList(app, "PK");
        assertEquals(NAMES.length, pakistan.size());
        assertEquals(number(0), pakistan.get(0).getContactNumber());
        ContactsStandInProvider.clear();
        // With no contacts left, the last contact id is the empty string.
        assertEquals("", ContactsUtils.getInstance().lastContactID(app));
    }

    @Test
    public void emptyCachedPhoneBookIsBuiltOnRefreshAndLocalNumbersKeepTheirDigits() throws Exception {
        // The phone book was empty when Splash cached it; a contact in local form is added later.
        CommonUtils.putSharedPreferenceValue(app, "LOAD_CONTACTS", "[]");
        ContactsStandInProvider.addContact("Zara", "03001234567");
        ActivityController<ContactListActivity> controller = Robolectric.buildActivity(ContactListActivity.class).setup();
        // Opening the add-contact screen sets the flag that makes the next resume fetch the phone
        // book again.
        controller.get().findViewById(R.id.addContactBTN).performClick();
        controller.pause().resume();
        // Nine rows are expected: the eight seeded names plus the added one.
        waitUntil(() -> {
            ListView list = controller.get().findViewById(R.id.listViewContacts);
            return list.getAdapter() != null && list.getAdapter().getCount() == NAMES.length + 1;
        });

        ListView phoneBook = controller.get().findViewById(R.id.listViewContacts);
        pick(phoneBook, 0, "Family");
        // The added name sorts after all eight seeded names, so it is the last row, at index 8.
        pick(phoneBook, NAMES.length, "Friend");
        controller.get().findViewById(R.id.buttonContacts).performClick();
        waitUntil(() -> standIn.iceList(USER) != null);
        // The local number 03001234567 is uploaded digit for digit, with no country code added.
        assertTrue(standIn.iceList(USER), standIn.iceList(USER).contains("\"ICE_NUMBER\":\"03001234567\""));
    }

    @Test
    public void offlineUpdatesAndSavesAreNotReportedAsDone() throws Exception {
        storeIceList(contact(0, "Family"), contact(1, "Friend"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The mobile network is reported as disconnected, so every screen below should find no
        // connection.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.DISCONNECTED));
        FragmentActivity tabs = Robolectric.buildActivity(TabBarContactActivity.class,
                new Intent(app, TabBarContactActivity.class).putExtra("FROM_CLASS", "PopUpActivity")).setup().get();
        IceListActivity review = Robolectric.buildActivity(IceListActivity.class).setup().get();
        ContactListActivity picker = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        // Lets the three screens finish their opening work before the taps.
        ShadowLooper.idleMainLooper();

        // An update on either ICE list screen answers INET_MSG_000001, and INET_MSG_000006 is
        // shown as well. A save on the picker answers INET_MSG_000003.
        tapAfterASuccess(tabs.findViewById(R.id.iceListAddBtn), R.string.INET_MSG_000001);
        tapAfterASuccess(review.findViewById(R.id.iceListAddBtn), R.string.INET_MSG_000001);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.INET_MSG_000006)));
        tapAfterASuccess(picker.findViewById(R.id.buttonContacts), R.string.INET_MSG_000003);
        // No ICE_LST request was made while offline.
        assertEquals(0, calls("ICE_LST"));
    }

    // ---- helpers ----

    /** Taps an update or save button while an earlier call's success is still the status. */
    private void tapAfterASuccess(View button, int message) throws Exception {
        // A leftover "0" from an earlier call would read as success if a screen went by it, so
        // getting the expected message proves the offline path was taken.
        Constants.ERROR_CODE_VALUE = "0";
        ShadowToast.reset();
        button.performClick();
        // Waits for any of the three outcomes and then checks that it was the expected failure, so
        // a wrong success fails at once instead of timing out.
        List<String> results = Arrays.asList(app.getString(R.string.ice_list_updated),
                app.getString(R.string.ice_list_saved), app.getString(message));
        waitUntil(() -> results.contains(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static String number(int i) {
        // Eight distinct numbers; for example, number(3) is +923001000003.
        return "+92300100000" + i;
    }

    private static ContactVO contact(int i, String relation) {
        ContactVO contact = new ContactVO();
        contact.setContactName(NAMES[i]);
        contact.setContactNumber(number(i));
        contact.setContactRelation(relation);
        // Marked as selected, as the stored lists in these tests are.
        contact.setSelected(true);
        return contact;
    }

    private void storeIceList(ContactVO... contacts) {
        // Gson writes ContactVO's field names as keys, which is the form the app reads back from
        // ICE_LIST.
        CommonUtils.putSharedPreferenceValue(app, "ICE_LIST", new Gson().toJson(Arrays.asList(contacts)));
    }

    private List<ContactVO> iceListPref() {
        return ContactsUtils.getInstance().getContactListFromJson(CommonUtils.getSharedPreferenceValue(app, "ICE_LIST"));
    }

    private ActivityController<TabBarContactActivity> openTabBar() throws Exception {
        // FROM_CLASS is set the way the app's callers set it.
        ActivityController<TabBarContactActivity> screen = Robolectric.buildActivity(TabBarContactActivity.class,
                new Intent(app, TabBarContactActivity.class).putExtra("FROM_CLASS", "PopUpActivity")).setup();
        // The tab screen asks the server for the ICE list once when it opens; waiting for that
        // call lets the fetch finish before the test acts.
        waitUntil(() -> calls("GET_ICE") == 1);
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Taps a phone book row and chooses the relation in the adapter's relation dialog. */
    private void pick(ListView phoneBook, int row, String relation) {
        phoneBook.getAdapter().getView(row, null, phoneBook).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner relations = dialog.findViewById(R.id.edit1);
        // Selects the spinner position that holds the relation's text in relations_array.
        relations.setSelection(Arrays.asList(app.getResources().getStringArray(R.array.relations_array)).indexOf(relation));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps an ICE list row and confirms its details popup with the given email. */
    private void editEmail(ListView iceList, int row, String email) {
        View view = iceList.getAdapter().getView(row, null, iceList);
        // performItemClick opens the row's details popup, whose email field is then filled in.
        iceList.performItemClick(view, row, 0);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextEmail)).setText(email);
        confirmLatestDialog();
    }

    private void confirmLatestDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the confirm button.
        ShadowLooper.idleMainLooper();
    }

    private void assertTabs(String fromClass, String firstTab, Class<?> first, Class<?> second) {
        CallTabContactActivity screen = Robolectric.buildActivity(CallTabContactActivity.class,
                new Intent(app, CallTabContactActivity.class).putExtra("FROM_CLASS", fromClass)).setup().get();
        ShadowLooper.idleMainLooper();
        TabLayout tabs = screen.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(firstTab, tabs.getTabAt(0).getText());
        // Both fragments exist at the same time, in tab order.
        List<Fragment> pages = screen.getSupportFragmentManager().getFragments();
        assertEquals(2, pages.size());
        assertEquals(first, pages.get(0).getClass());
        assertEquals(second, pages.get(1).getClass());
    }

    private int calls(String type) {
        int count = 0;
        // Counts every request seen by standIn whose API_CALL_TYPE matches; for example, one
        // GET_ICE after the tab screen opens.
        for (Map<String, String> request : standIn.requests()) {
            if (type.equals(request.get("API_CALL_TYPE"))) {
                count++;
            }
        }
        return count;
    }

    private Intent waitForStartedActivity(Class<?> activity) throws Exception {
        List<Intent> seen = new ArrayList<>();
        waitUntil(() -> {
            Intent next;
            // Drains all started activities on each poll, since other screens may be started
            // before or after the one wanted.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                seen.add(next);
            }
            return seen.stream().anyMatch(i -> i.getComponent().getClassName().equals(activity.getName()));
        });
        return seen.stream().filter(i -> i.getComponent().getClassName().equals(activity.getName())).findFirst().get();
    }

    /** Runs the main looper and waits (up to 10 s) for background tasks until the condition holds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Idles once before the first check, so a condition that already holds returns without
        // sleeping. On timeout, the latest toast goes into the failure message.
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; latest toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
