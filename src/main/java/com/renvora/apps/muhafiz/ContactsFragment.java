/*
 * Shows the phone's contacts merged with the saved ICE list, lets the user search them, and saves
 * the chosen ICE contacts. onCreateView reads the cached phonebook JSON and the ICE list from
 * shared preferences. It drops phonebook entries whose number matches an ICE entry, appends the
 * ICE entries and hands the result to displayContact. UpdateContactsTask reloads the phonebook on
 * a swipe, on return from the add-contact screen, or when the device contact count differs from
 * the stored one, and then refreshes the same adapter. The save button runs SaveIceList, which
 * texts new contacts, posts the list when online, stores selectedContacts as the ICE list and ends
 * the screen.
 */
package com.renvora.apps.muhafiz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactsFragment extends Fragment {

    private Button addContacts;
    private ListView listViewContacts;
    /**
     * Set to the hosting activity on every onCreateView; being static, it holds the activity of
     * the most recently created view.
     */
    static Context activity;
    private EditText searchBar;
    /**
     * Created by displayContact; updateContactListView refills this same adapter instead of making
     * a new one.
     */
    public static ContactsAdapter contactsAdapter;
    /**
     * Filled in onCreateView from the ICE list key, or set to an empty list when none is saved;
     * SaveIceList texts, posts and stores these contacts, and the save button needs at least two.
     */
    public static ArrayList<ContactVO> selectedContacts;
    /**
     * True when no ICE list was saved; it skips the count-based reload in displayContact and makes
     * SaveIceList offer a test SMS instead of closing at once.
     */
    private boolean isNewUser;

    SwipeRefreshLayout swipeContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_contact_list, container, false);
        addContacts = rootView.findViewById(R.id.buttonContacts);
        listViewContacts = rootView.findViewById(R.id.listViewContacts);
        searchBar = rootView.findViewById(R.id.searchBar);
        activity = getActivity();
        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        isNewUser = false;
        String loadedContactList = "";
        ArrayList<ContactVO> loadedContactArr = new ArrayList<>();
        ArrayList<ContactVO> iceContactArr = new ArrayList<>();

        // Phonebook JSON cached by UpdateContactsTask; requiring a length over 2 skips an empty
        // JSON array such as "[]" as well as a missing value.
        loadedContactList = CommonUtils.getSharedPreferenceValue(getActivity(), "LOAD_CONTACTS");

        if(!loadedContactList.equals("") && loadedContactList.length() > 2)
        {
            loadedContactArr = ContactsUtils.getInstance().getContactListFromJson(loadedContactList);

            String iceContacts = CommonUtils.getSharedPreferenceValue(getActivity(),
                    "ICE_LIST");


            if (!iceContacts.equals("") && iceContacts.length() > 1) {

                iceContactArr = ContactsUtils.getInstance().getContactListFromJson(iceContacts);
                // From here selectedContacts and iceContactArr are the same list object.
                selectedContacts = iceContactArr;

                if(selectedContacts != null && selectedContacts.size() > 0) {
                    for(int i = 0; i < selectedContacts.size(); i++) {
                        if(loadedContactArr != null && loadedContactArr.size() > 0) {
                            for (int j = 0; j < loadedContactArr.size(); j++) {
                                if (selectedContacts.get(i).getContactNumber().equals(loadedContactArr.get(j).getContactNumber())) {
                                    // The j-- keeps the index on the element that slid into the
                                    // removed slot; with phonebook numbers [A, B, B] and an ICE
                                    // number B, both copies of B go, leaving [A].
                                    loadedContactArr.remove(j--);
                                }
                            }
                        }
                    }
                }

                // ICE entries are appended only after their phonebook duplicates are gone, so each
                // ICE number shows once, as the ICE entry.
                loadedContactArr.addAll(selectedContacts);

            } else {

                selectedContacts = new ArrayList<ContactVO>();
                isNewUser = true;
            }

            if (loadedContactArr != null && loadedContactArr.size() > 0)
                displayContact(loadedContactArr);
            else
                Toast.makeText(getActivity(), getResources().getString(R.string.contact_list_is_empty), Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(getActivity(), getResources().getString(R.string.contact_list_is_empty), Toast.LENGTH_LONG).show();
        }

        // The phonebook is read and serialised on the UI thread when the gesture fires; only the
        // caching and merge run in the task.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new UpdateContactsTask(new Gson().toJson
                        (ContactsUtils.getInstance().fetchPhoneBookContactListContentProvider(getActivity(), Constants.COUNTRY_CODE))).execute();
            }
        });

        rootView.findViewById(R.id.addContactBTN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addContactsIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                startActivity(addContactsIntent);
                // Raised after the insert screen is launched so that onResume, when the user comes
                // back, reloads the phonebook.
                Constants.CALLBACKADDCONTACT = true;
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(Constants.CALLBACKADDCONTACT) {

            new UpdateContactsTask(new Gson().toJson
                    (ContactsUtils.getInstance().fetchPhoneBookContactListContentProvider(getActivity(), Constants.COUNTRY_CODE))).execute();
            // Cleared after starting the task so the reload happens once per return from the
            // add-contact screen.
            Constants.CALLBACKADDCONTACT = false;
        }
    }

    private void updateContactListView(ArrayList<ContactVO> arrayList) {
        // A screen opened with no cached phonebook set up no list, so it is built again from the
        // phonebook just stored.
        if (listViewContacts.getAdapter() == null) {
            getActivity().recreate();
            return;
        }
        // Sorting is needed here because UpdateContactsTask returns its list unsorted, with the
        // ICE entries appended at the end.
        Collections.sort(arrayList, ContactVO.contactNameComparator);
        ContactsFragment.contactsAdapter.clear();
        ContactsFragment.contactsAdapter.addAll(arrayList);

        // onPostExecute already runs on the UI thread, so this only queues the redraw and the
        // clearing of the search text; clearing non-empty text also fires the TextWatcher with an
        // empty query.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ContactsFragment.contactsAdapter.notifyDataSetChanged();
                searchBar.getText().clear();
                Log.e("ContactListView", "runOnUiThread");
            }
        });
        Log.e("ContactListView", "Updated");
    }

    /**
     * Sorts the given list by name, shows it through a new adapter, wires the save button and the
     * search filter, and starts a reload when the phonebook size has changed.
     */
    public void displayContact(ArrayList<ContactVO> contactVOArrayList) {

        Collections.sort(contactVOArrayList, ContactVO.contactNameComparator);

        contactsAdapter = new ContactsAdapter(getActivity(), R.layout.contact_view, contactVOArrayList);
        try {
            listViewContacts.setTextFilterEnabled(true);
            listViewContacts.setAdapter(contactsAdapter);
            // The save button gets its listener only here, so it does nothing until a non-empty
            // list has been shown.
            addContacts.setOnClickListener(addSelectedContacts);
            searchBar.requestFocus();


            searchBar.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {


                    // count below before means characters were removed, e.g. "abc" to "ab" gives
                    // before 1 and count 0, so resetData runs before the shorter query is
                    // filtered.
                    if (count < before) {
                        contactsAdapter.resetData();
                    }
                    contactsAdapter.getFilter().filter(s.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // The live phonebook count is compared with the count stored by the last
            // UpdateContactsTask; any change, such as 250 stored against 251 now, starts a reload.
            // New users skip this check.
            if(!isNewUser && ContactsUtils.getInstance().getTotalContactsCount(getActivity()) != CommonUtils.getSharedPrefereneIntValue(getActivity(),
                    "TOTAL_CONTACTS")) {

                new UpdateContactsTask(new Gson().toJson
                        (ContactsUtils.getInstance().fetchPhoneBookContactListContentProvider(getActivity(), Constants.COUNTRY_CODE))).execute();
            }
        }
        catch (Exception e)
        {
            // Any exception while wiring the list is only logged, which can leave the list partly
            // set up.
            ExceptionBase.writeLog("displayContact", e);
        }
    }

    /**
     * Takes a phonebook snapshot as JSON, caches it, merges it with the ICE list in the background
     * and redraws the list when done. It also writes the ICE list back with Pakistani-form numbers
     * rewritten.
     */
    protected class UpdateContactsTask extends AsyncTask<Void, Void, ArrayList<ContactVO>> {

        ProgressDialog updatingContactListProgressDialog = null;
        String loadContactJSON;

        public UpdateContactsTask(String loadContactJSON) {
            this.loadContactJSON = loadContactJSON;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactVO> contactVOArrayList) {

            super.onPostExecute(contactVOArrayList);

            if (this.updatingContactListProgressDialog != null) {

                updatingContactListProgressDialog.dismiss();
            }

            if (swipeContainer.isRefreshing()) {
                swipeContainer.setRefreshing(false);
            }

            // The count is stored even when the merge gave nothing; it is the value displayContact
            // compares against on the next open.
            CommonUtils.putSharedPreferenceIntValue(getActivity(), "TOTAL_CONTACTS", ContactsUtils.getInstance().getTotalContactsCount(getActivity()));

            // An empty result leaves the visible list as it was.
            if (contactVOArrayList != null && contactVOArrayList.size() > 0)
                updateContactListView(contactVOArrayList);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            if (this.updatingContactListProgressDialog != null) {

                updatingContactListProgressDialog = null;
            }

            // A swipe already shows the layout's spinner, so the blocking dialog is made only for
            // reloads started by code; onPostExecute dismisses it only when one exists.
            if (!swipeContainer.isRefreshing()) {
                updatingContactListProgressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_DARK);
                updatingContactListProgressDialog.setMessage(getResources().getString(R.string.updating_contact_list));
                updatingContactListProgressDialog.setCancelable(false);
                updatingContactListProgressDialog.show();
            }
        }

        @Override
        protected ArrayList<ContactVO> doInBackground(Void... params) {

            ArrayList<ContactVO> loadedContactArr = new ArrayList<>();
            ArrayList<ContactVO> savedContactArr = new ArrayList<>();

            try {

                // The snapshot is cached first, even when empty, so the next onCreateView starts
                // from it.
                CommonUtils.putSharedPreferenceValue(getActivity(), "LOAD_CONTACTS", loadContactJSON);

                if(!loadContactJSON.equals("") && loadContactJSON.length() > 2) {

                    loadedContactArr = ContactsUtils.getInstance().getContactListFromJson(loadContactJSON);

                    if (loadedContactArr != null && loadedContactArr.size() > 0) {

                        String savedContactList = CommonUtils.getSharedPreferenceValue(getActivity(),
                                "ICE_LIST");

                        if (!savedContactList.equals("") && savedContactList.length() > 1) {

                            savedContactArr = ContactsUtils.getInstance().getContactListFromJson(savedContactList);

                            if(savedContactArr != null && savedContactArr.size() > 0) {

                                for (int i = 0; i < savedContactArr.size(); i++) {

                                    // When the country code is "PK", a leading "92" or a leading
                                    // "0" is replaced by "+" and the country's phone code, e.g.
                                    // "03001234567" becomes "+", the code, then "3001234567". A
                                    // number changed by the first rule starts with "+", so the
                                    // second never also applies.
                                    if (savedContactArr.get(i).getContactNumber().startsWith("92") && Constants.COUNTRY_CODE.equalsIgnoreCase("PK")) {
                                        StringBuilder strBuild = new StringBuilder(Constants.COUNTRY_DETAILS_VO.getCountryPhoneCode());
                                        savedContactArr.get(i).setContactNumber("+" + strBuild.append(savedContactArr.get(i).getContactNumber().substring(2)).toString());
                                    }

                                    if (savedContactArr.get(i).getContactNumber().startsWith("0") && Constants.COUNTRY_CODE.equalsIgnoreCase("PK")) {
                                        StringBuilder strBuild = new StringBuilder(Constants.COUNTRY_DETAILS_VO.getCountryPhoneCode());
                                        // Only this rule also strips spaces from the result.
                                        savedContactArr.get(i).setContactNumber("+" + strBuild.append(savedContactArr.get(i).getContactNumber().substring(1)).toString().replace(" ", ""));
                                    }

                                    // Matching uses the rewritten ICE number, so only phonebook
                                    // numbers in exactly that text are dropped; j-- keeps the scan
                                    // on the shifted element.
                                    for (int j = 0; j < loadedContactArr.size(); j++) {
                                        if (savedContactArr.get(i).getContactNumber().equals(loadedContactArr.get(j).getContactNumber())) {
                                            loadedContactArr.remove(j--);
                                        }
                                    }
                                }
                            }

                            // Rewritten numbers are stored back, so the next onCreateView merge
                            // compares the same forms.
                            loadedContactArr.addAll(savedContactArr);
                            CommonUtils.putSharedPreferenceValue(getActivity(), "ICE_LIST",
                                    new Gson().toJson(savedContactArr));
                        }
                    }
                }

            } catch (Exception e) {
                // After an exception the return value is whatever had been built by then, which
                // may be empty or the phonebook without its ICE entries.
                ExceptionBase.writeLog("UpdateContactsTask", e);
            }
            return loadedContactArr;
        }
    }

    /**
     * Builds the ordered key/value pairs for the ICE list call: call type, the API key and user
     * number from preferences, the session id, and the list. iceList must be JSON array text, as
     * it is spliced raw into the wrapper object; "[]" gives {"USER_ICE_LIST": {"ICE":[]}}.
     */
    private List<URLParamVO> getIceListPostUrlParams(String iceList) {

        List<URLParamVO> lstURLParams = new ArrayList<URLParamVO>();

        URLParamVO urlAPICallTypeVO = new URLParamVO();
        urlAPICallTypeVO.setParamKey("API_CALL_TYPE");
        urlAPICallTypeVO.setParamValue("ICE_LST");

        lstURLParams.add(urlAPICallTypeVO);

        URLParamVO urlXApiKeyVO = new URLParamVO();
        urlXApiKeyVO.setParamKey("X-API-KEY");
        urlXApiKeyVO.setParamValue(CommonUtils.getSharedPreferenceValue(getActivity(), "X_API_KEY_REGISTERED_VALUE"));
        lstURLParams.add(urlXApiKeyVO);

        URLParamVO urlSessionId = new URLParamVO();
        urlSessionId.setParamKey("EIL_RUI_SSI_001");
        urlSessionId.setParamValue(Constants.GENERATED_SESSION_ID);
        lstURLParams.add(urlSessionId);

        URLParamVO urlNumberVO = new URLParamVO();
        urlNumberVO.setParamKey("EIL_RUI_UNB_002");
        urlNumberVO.setParamValue(CommonUtils.getSharedPreferenceValue(getActivity(), "USER_NUMBER"));
        lstURLParams.add(urlNumberVO);

        URLParamVO urlIceListVO = new URLParamVO();
        urlIceListVO.setParamKey("EIL_RUI_ICL_003");
        urlIceListVO.setParamValue("{\"USER_ICE_LIST\": {\"ICE\":" + iceList + "}}");

        lstURLParams.add(urlIceListVO);

        return lstURLParams;
    }

    private View.OnClickListener addSelectedContacts = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Saving requires at least two selected contacts; with fewer, or no list at all, only
            // a toast is shown.
            if (selectedContacts != null && selectedContacts.size() >= 2) {

                SaveIceList saveIceList = new SaveIceList();
                saveIceList.execute();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.min_ice_contacts), Toast.LENGTH_LONG).show();
            }
            return;
        }
    };

    /**
     * Builds a test message to every number in the saved ICE list, which SaveIceList has just
     * replaced, tags it TYPE "3" for MessageService and asks before sending. With no saved list it
     * closes the screen and shows a toast.
     */
    private void testSmsPreparation() {

        String iceContacts = CommonUtils.getSharedPreferenceValue(getActivity(),
                "ICE_LIST");

        ArrayList<ContactVO> iceContactArr = new ArrayList<>();
        ArrayList<String> numbers = new ArrayList<>();

        try {
            // A parse failure is logged and leaves the empty list, so the finish-with-toast branch
            // runs.
            iceContactArr = ContactsUtils.getInstance().getContactListFromJson(iceContacts);
        } catch (Exception e) {
            ExceptionBase.writeLog("ListFromJson", e);
        }

        if (iceContactArr != null && iceContactArr.size() > 0) {

            for (int i = 0; i < iceContactArr.size(); i++) {

                numbers.add(iceContactArr.get(i).getContactNumber());
            }


            // The body is the profile name and test text, a blank line, then the signature and
            // download link on one line.
            String msgBody = CommonUtils.getSharedPreferenceValue(getActivity(), "USER_PROFILE_NAME")
                    + " " + getResources().getString(R.string.test_message) +
                    "\n\n" + getResources().getString(R.string.message_signature) + " " + getResources().getString(R.string.Mohafiz_Download_Link);

            Intent msgIntent = new Intent(getActivity(), MessageService.class);
            msgIntent.putExtra("NUMBER", numbers);
            msgIntent.putExtra("BODY", msgBody);
            msgIntent.putExtra("TYPE", "3");

            buildAlertMessageTestSms(msgIntent);
        } else {
            getActivity().finish();
            Toast.makeText(getActivity(), getResources().getString(R.string.ice_list_not_defined), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Every outcome, yes, no or a cancel by back or outside touch, finishes the activity; only yes
     * starts MessageService first.
     */
    private void buildAlertMessageTestSms(final Intent intentService) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ProgressDialog.THEME_HOLO_DARK);
        builder.setMessage(getResources().getString(R.string.test_sms_dialog_text_initial))
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.cancel();
                        getActivity().finish();
                    }
                })

                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        getActivity().startService(intentService);
                        getActivity().finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        getActivity().finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Saves selectedContacts: writes per-relation keys, texts numbers missing from the old ICE
     * list, posts the list when online, stores it as the ICE list and leaves the screen. The post
     * outcome reaches onPostExecute through the static Constants.ERROR_CODE_VALUE.
     */
    protected class SaveIceList extends AsyncTask<Void, Void, Void> {

        ProgressDialog savingIceListProgressDialog = null;
        @Override
        protected Void doInBackground(Void... voids) {

            String iceContacts = CommonUtils.getSharedPreferenceValue(getActivity(),
                    "ICE_LIST");

            // The old saved list is read once before the loop, so the "Other" branch below
            // rewriting ICE_LIST does not change this comparison.
            ArrayList<ContactVO> arrayList = ContactsUtils.getInstance().getContactListFromJson(iceContacts);

            ArrayList<String> numbers = new ArrayList<>();
            ArrayList<IceVO> iceListarr = new ArrayList<IceVO>();
            for (ContactVO contactVO : selectedContacts) {

                boolean isNumberExists = false;

                ArrayList<ContactVO> modifiedArrayList = new ArrayList<>();

                ContactVO tempContact= new ContactVO();
                IceVO modifiedContact = new IceVO();

                modifiedContact.setIceName(contactVO.getContactName());

                modifiedContact.setIceNumber(contactVO.getContactNumber());

                modifiedContact.setRelation(contactVO.getContactRelation());
                modifiedContact.setEmailAddress(contactVO.getContactEmail());

                tempContact.setContactName(contactVO.getContactName());
                tempContact.setContactEmail(contactVO.getContactEmail());
                tempContact.setContactNumber(contactVO.getContactNumber());
                tempContact.setContactRelation(contactVO.getContactRelation());

                modifiedArrayList.add(tempContact);

                // Each relation key is overwritten with a one-element list per contact, so with
                // two "Family" contacts only the later one stays under FAMILY_LIST. A relation
                // outside these five writes no key, and the "Other" write is replaced by the full
                // list at the end.
                if(contactVO.getContactRelation().equalsIgnoreCase("Family")){
                    CommonUtils.putSharedPreferenceValue(getActivity(), "FAMILY_LIST",
                            new Gson().toJson(modifiedArrayList));
                }else if(contactVO.getContactRelation().equalsIgnoreCase("Friend")){
                    CommonUtils.putSharedPreferenceValue(getActivity(), "FRIENDS_LIST",
                            new Gson().toJson(modifiedArrayList));
                }else if(contactVO.getContactRelation().equalsIgnoreCase("Colleague")){
                    CommonUtils.putSharedPreferenceValue(getActivity(), "GENERAL_LIST",
                            new Gson().toJson(modifiedArrayList));
                }else if(contactVO.getContactRelation().equalsIgnoreCase("Neighbour")){
                    CommonUtils.putSharedPreferenceValue(getActivity(), "NEIGHBOURS_LIST",
                            new Gson().toJson(modifiedArrayList));
                }else if(contactVO.getContactRelation().equalsIgnoreCase("Other")){
                    CommonUtils.putSharedPreferenceValue(getActivity(), "ICE_LIST",
                            new Gson().toJson(modifiedArrayList));
                }

                // Only numbers absent from the old list are texted, e.g. old [A, B] and selected
                // [B, C] texts C alone; with no old list, every selected number is texted.
                // Comparison is on exact text.
                if (arrayList != null && arrayList.size() > 0) {

                    for (ContactVO contactNum : arrayList) {
                        if (contactNum.getContactNumber().contentEquals(contactVO.getContactNumber())) {
                            isNumberExists = true;
                            break;
                        }
                    }
                    if (!isNumberExists) {
                        numbers.add(contactVO.getContactNumber());
                    }
                }
                else
                {
                    numbers.add(contactVO.getContactNumber());
                }
                iceListarr.add(modifiedContact);

            }

            try {

                String phoneNumber = CommonUtils.getSharedPreferenceValue(getActivity(), "USER_NUMBER");

                String profileDetails=CommonUtils.getSharedPreferenceValue(getActivity(), "USER_PROFILE");

                Type type = new TypeToken<UserProfileVO>() {
                }.getType();

                // The stored profile JSON is read as UserProfileVO; its gender, upper-cased, picks
                // the wording through getGenderBasedString.
                UserProfileVO tempUserProfileVO = new Gson().fromJson(profileDetails, type);

                String text=getStringResources(R.string.ice_notification_message);
                String finalText= CommonUtils.getGenderBasedString(text,tempUserProfileVO.getProfile().getPersonal().getGender().toUpperCase());

                // The body is the name with the user's own number in brackets, the notice, a blank
                // line, then signature and link on separate lines.
                String msgBody=CommonUtils.getSharedPreferenceValue(getActivity(), "USER_PROFILE_NAME") + " (" + phoneNumber + ")" + "\n"
                        +finalText;


                    msgBody= msgBody + "\n\n" + getStringResources(R.string.message_signature) + "\n" + getStringResources(R.string.Mohafiz_Download_Link);

                Intent msgIntent = new Intent(getActivity(),MessageService.class);
                msgIntent.putExtra("NUMBER", numbers);
                msgIntent.putExtra("BODY", msgBody);
                msgIntent.putExtra("TYPE", "2");

                // With no new numbers no message goes out, but the list is still posted and
                // stored.
                if (numbers != null && numbers.size() > 0)
                    getActivity().startService(msgIntent);

                if (InternetServiceUtils.getInstance(getActivity()).isInternetAvailable()) {

                    // Drop the plus sign of each ICE number
                    for(int i=0;i<iceListarr.size();i++)
                    {
                        // The plus sign is removed only when the internet is reachable, so
                        // "+923001234567" becomes "923001234567" and a number in local form keeps
                        // all its digits. This changes iceListarr only, not selectedContacts.
                        iceListarr.get(i).setIceNumber(iceListarr.get(i).getIceNumber().replace("+", ""));
                    }

                    // A reply of "0" from the handler counts as a failed call; any other reply is
                    // read as JSON and its ERROR_CODE is kept. Offline, ERROR_CODE_VALUE keeps
                    // whatever an earlier call left there.
                    String returnResponse = HTTPPostHandler.getInstance(getActivity()).sendHTTPRequest(getIceListPostUrlParams(CommonUtils.convertObjectToJson(iceListarr)), Constants.WEBSERVICE_URL);
                    if (returnResponse.equals("0"))
                        Constants.ERROR_CODE_VALUE = "SERVER_FAILED";
                    else
                        Constants.ERROR_CODE_VALUE = CommonUtils.getValueFromJSON(returnResponse, "ERROR_CODE");
                }
            } catch (Exception e) {
                // An exception in messaging or posting is only logged; the list is still stored
                // below.
                ExceptionBase.writeLog("ContactListActivity", e);
            }
            // Stores the whole selection, replacing any "Other" write made in the loop.
            CommonUtils.putSharedPreferenceValue(getActivity(), "ICE_LIST",
                    new Gson().toJson(selectedContacts));

            // New users are offered a test SMS to the list just stored, on the UI thread; every
            // answer closes the screen. Otherwise this finishes the activity from the background
            // thread, before onPostExecute shows its toast.
            if (isNewUser)
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        testSmsPreparation();
                    }
                });
            else
                getActivity().finish();
            return null;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            if (this.savingIceListProgressDialog != null) {

                savingIceListProgressDialog = null;
            }
            // The dialog cannot be cancelled, so it holds the screen until onPostExecute dismisses
            // it.
            savingIceListProgressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_DARK);
            savingIceListProgressDialog.setMessage(getResources().getString(R.string.saving_ice_list));
            savingIceListProgressDialog.setCancelable(false);
            savingIceListProgressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);

            savingIceListProgressDialog.dismiss();

            // Only the code "0" counts as saved and opens DashBoard.
            if (Constants.ERROR_CODE_VALUE.equals("0")) {

                Toast.makeText(getActivity(), getResources().getString(R.string.ice_list_saved), Toast.LENGTH_LONG).show();

                Intent dashBoardIntent = new Intent(getActivity(), DashBoard.class);
                startActivity(dashBoardIntent);

            } else if (Constants.ERROR_CODE_VALUE.matches("SERVER_FAILED")) {
                // SERVER_FAILED is the marker set when the handler returned "0"; matches with this
                // literal pattern behaves like equals.
                Toast.makeText(getActivity(), getResources().getString(R.string.INET_MSG_000003), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.INET_MSG_000004), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Resource lookup used from SaveIceList's background work to build the notice text.
     */
    public String getStringResources(int resourceId) {
        return getResources().getString(resourceId);
    }
}
