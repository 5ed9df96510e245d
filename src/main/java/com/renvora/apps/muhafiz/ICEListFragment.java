/*
 * Shows the contacts stored under the ICE_LIST preference in a list, lets the user remove one with
 * a long press or edit its email and relation with a tap, and on the button press saves the list
 * and posts it to Constants.WEBSERVICE_URL. The dialogs change the ContactVO objects inside
 * selectedContacts in place, so UpdateIceListTask serializes the edited values. Three AsyncTasks
 * run the network calls off the main thread and hand their outcome back through the static
 * Constants.ERROR_CODE_VALUE, which each onPostExecute reads on the main thread. onResume fetches
 * the tracker ICE list each time the fragment shows, and the button press may also post
 * Constants.trackerNewList.
 */
package com.renvora.apps.muhafiz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ICEListFragment extends Fragment {

    private ListView listViewSelectedContacts;
    private Button updateSelectedContacts;
    /**
     * Working list of contacts; it starts empty and is replaced by the parsed preference. The
     * adapter, both dialogs and UpdateIceListTask all use this same list object.
     */
    private ArrayList<ContactVO> selectedContacts;
    /**
     * editTextEmail and textViewRelation point at the views of the most recently opened details
     * popup; showRelationDialog writes into textViewRelation, so it must run only after
     * showRelationEmailDialog has set it.
     */
    EditText editTextEmail;
    Button textViewRelation;
    /**
     * Null until showIceList runs, which happens only when the stored list has entries, so both
     * tracker tasks check it before notifyDataSetChanged.
     */
    SelectedContactsAdapter selectedContactsAdapter;
    /**
     * Assigned by the onPreExecute of UserResponceTask and GetTrackerListTask and dismissed in
     * their onPostExecute; each task reassigns it when it starts.
     */
    ProgressDialog progress;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.activity_ice_list, container, false);

        updateSelectedContacts = rootView.findViewById(R.id.iceListAddBtn);
        listViewSelectedContacts = rootView.findViewById(R.id.listViewIceContacts);

        // Stays an empty list unless the stored JSON holds at least one contact.
        selectedContacts = new ArrayList<ContactVO>();
        //Check if there is any selected contacts stored in Shared Preference, if yes fetch it and show to user
        String iceList = CommonUtils.getSharedPreferenceValue(getActivity(), "ICE_LIST");
        Log.e("IceLise_", String.valueOf(iceList.length()));
        // The stored value is Gson output of an ArrayList, so an empty list is saved as [] with
        // length 2; only a longer string such as [{...}] holds a contact.
        if (iceList.length() > 2) {
            // The parsed list replaces the empty one and is then passed to the adapter, so both
            // refer to the same list.
            selectedContacts = ContactsUtils.getInstance().getContactListFromJson(iceList);
            showIceList(selectedContacts);
        }else{
            // With nothing stored only this toast shows; showIceList is not called, so none of its
            // listeners are attached.
            Toast.makeText(getActivity(),getResources().getString(R.string.ICE_List_is_empty),Toast.LENGTH_LONG).show();
        }

        return rootView;
    }

    /**
     * Binds the given list to the ListView and attaches the long-press, tap and update-button
     * listeners.
     */
    private void showIceList(ArrayList<ContactVO> selectedContactList) {

        selectedContactsAdapter = new SelectedContactsAdapter(getActivity(), R.layout.email_relation_view, selectedContactList);
        try {
            listViewSelectedContacts.setAdapter(selectedContactsAdapter);
        /* On Long Press full delete of contact. */
            listViewSelectedContacts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent,
                                               View selectedView, int position, long id) {
                    // The row's ContactVO is read from the tag of its name view, not looked up by
                    // position.
                    ContactVO selectedContact = (ContactVO) selectedView
                            .findViewById(R.id.textViewSelectedContactName)
                            .getTag();

                    TextView messageTextView = new TextView(getActivity());
                    messageTextView.setText(getResources().getString(R.string.Remove_from_ICE_List));

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
                    builder.setMessage(getResources().getString(R.string.Remove_from_ICE_List))
                            .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // ArrayList.remove(Object) drops the first element equal to
                                    // the tagged contact. The change is in memory only: ICE_LIST
                                    // is rewritten only by UpdateIceListTask, so a removal is lost
                                    // unless the user then presses the update button.
                                    selectedContacts.remove(selectedContact);
                                    // A fresh adapter over the same list is set so the rows redraw
                                    // without the removed contact.
                                    SelectedContactsAdapter selectedContactsAdapter = new SelectedContactsAdapter(getActivity(), R.layout.email_relation_view, selectedContacts);
                                    listViewSelectedContacts.setAdapter(selectedContactsAdapter);
                                    // Removing down to zero keeps an empty list; pressing update
                                    // then shows min_ice_contacts, since the size is below 2.
                                    if (selectedContacts.size() == 0) {
                                        Toast.makeText(getActivity(),getResources().getString(R.string.ICE_List_is_empty),Toast.LENGTH_LONG).show();
                                    }
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    //Did Nothing
                                }
                            });
                    builder.show();
                    // Returning true consumes the long press, so the item click that opens the
                    // details popup does not also fire.
                    return true;
                }
            });
            listViewSelectedContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Passes the row view so showRelationEmailDialog can read the contact from its
                    // tag.
                    showRelationEmailDialog(view);
                }
            });
            updateSelectedContacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // At least two contacts are required before saving; for example, with one
                    // contact only the toast shows and no task starts. The null test comes first,
                    // so size() is never called on null.
                    if (selectedContacts == null || selectedContacts.size() < 2) {
                        Toast.makeText(getActivity(),getResources().getString(R.string.min_ice_contacts), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A new task is made per click, as an AsyncTask instance can be executed
                        // only once.
                        UpdateIceListTask updateIceListTask = new UpdateIceListTask();
                        updateIceListTask.execute();
                    }
                    // This runs whatever the check above decided, so the tracking list is posted
                    // even when the ICE update was refused.
                    if (Constants.trackerNewList != null && Constants.trackerNewList.size() > 0) {
                        if(InternetServiceUtils.getInstance(getActivity()).isInternetAvailable()) {
                            // The payload wraps the Gson array of trackerNewList, e.g.
                            // {"TRACKING_LIST":[...]}, and UserResponceTask sends it unchanged as
                            // USR_TRK_CNT_003.
                            new UserResponceTask().execute("{\"TRACKING_LIST\":" + new Gson().toJson(Constants.trackerNewList) + "}");
                        } else {
                            Toast.makeText(getActivity(),getResources().getString(R.string.INET_MSG_000001), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // An exception here is logged, and any listener after the failing call stays unset.
            ExceptionBase.writeLog("IceListActivity", e);
        }
    }


    /**
     * Saves selectedContacts to the ICE_LIST preference, turns them into IceVO objects and posts
     * them; doInBackground returns null, so the outcome reaches onPostExecute only through
     * Constants.ERROR_CODE_VALUE.
     */
    protected class UpdateIceListTask extends AsyncTask<Void,Void,Void>{

        /**
         * Made per task instance; onPreExecute creates and shows it and onPostExecute dismisses
         * it.
         */
        ProgressDialog updatingIceListProgressDialog = null;
        @Override
        protected Void doInBackground(Void... voids) {
            if (selectedContacts.size() > 0 && selectedContacts != null) {
                // Runs on the background thread and calls getActivity(), so the fragment must
                // still be attached to its activity here and in the later calls.
                CommonUtils.putSharedPreferenceValue(getActivity(), "ICE_LIST",
                        new Gson().toJson(selectedContacts));

                // Each ContactVO becomes a new IceVO with name, number, relation and email; the
                // plus-sign trim below changes these copies, not the ContactVOs.
                ArrayList<IceVO> iceList = new ArrayList<IceVO>();
                if (selectedContacts.size() > 0 && selectedContacts != null) {
                    for (ContactVO contact : selectedContacts) {
                        IceVO iceVO = new IceVO();
                        iceVO.setIceName(contact.getContactName());
                        iceVO.setIceNumber(contact.getContactNumber());
                        iceVO.setRelation(contact.getContactRelation());
                        iceVO.setEmailAddress(contact.getContactEmail());
                        iceList.add(iceVO);
                    }
                }
                try {
                    // Only a server reply replaces this, so an offline or failed upload is not
                    // reported with the status an earlier call left.
                    Constants.ERROR_CODE_VALUE = "SERVER_FAILED";
                    if (iceList != null && iceList.size() > 0) {
                        if (InternetServiceUtils.getInstance(getActivity()).isInternetAvailable()) {
                            // Drop the plus sign of each number before sending
                            for (int i = 0; i < iceList.size(); i++) {
                                // This changes the IceVO objects in place; a number in local form
                                // keeps all its digits. The ICE_LIST preference was saved above
                                // before this trim, so the stored numbers keep their full form.
                                iceList.get(i).setIceNumber(iceList.get(i).getIceNumber().replace("+", ""));
                            }

                            // convertObjectToJson gives the IceVO array, which
                            // getIceListPostUrlParams then wraps.
                            String jsonString = CommonUtils.convertObjectToJson(iceList);

                            List<URLParamVO> urlParamList = getIceListPostUrlParams(jsonString);
                            String response = HTTPPostHandler.getInstance(getActivity()).sendHTTPRequest(urlParamList, Constants.WEBSERVICE_URL);
                            // A bare 0 reply counts as failure here, while UserResponceTask and
                            // GetTrackerListTask read the same reply as success.
                            if (response.equals("0")) {
                                Constants.ERROR_CODE_VALUE = "SERVER_FAILED";
                            } else {
                                // Otherwise the ERROR_CODE field of the JSON reply is copied;
                                // onPostExecute shows ice_list_updated for 0, INET_MSG_000001 for
                                // SERVER_FAILED and INET_MSG_000004 for any other code.
                                Constants.ERROR_CODE_VALUE = CommonUtils.getValueFromJSON(response, "ERROR_CODE");
                            }
                        } else {
                            // Toasts need the main thread, so the offline message goes through
                            // runOnUiThread; ERROR_CODE_VALUE stays SERVER_FAILED, so
                            // onPostExecute then also shows INET_MSG_000001.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.INET_MSG_000006), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // An exception is logged and the status keeps what the try last set, at least
                    // SERVER_FAILED, so onPostExecute reports the failure message.
                    ExceptionBase.writeLog("IceListActivity", e);
                }
            } else {
                // Empty-list path: nothing is saved or sent, and the toast is posted to the main
                // thread since this runs in the background.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(),getResources().getString(R.string.contact_list_is_empty),Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(updatingIceListProgressDialog!=null){
                // updatingIceListProgressDialog is always null here because each task instance is
                // new, so this branch is never taken.
                updateSelectedContacts = null;
            }
            // The dialog blocks the screen, so the update cannot be started twice.
            updatingIceListProgressDialog=new ProgressDialog(getActivity(),AlertDialog.THEME_HOLO_DARK);
            updatingIceListProgressDialog.setMessage(getResources().getString(R.string.please_wait));
            updatingIceListProgressDialog.setCancelable(false);
            updatingIceListProgressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread, so the dialog can be dismissed and the toast
            // shown directly.
            updatingIceListProgressDialog.dismiss();
            // ERROR_CODE_VALUE is a shared global. Only on the empty-list path does this task
            // leave it unset, so the toast then reflects whatever the last task left there.
            if (Constants.ERROR_CODE_VALUE.equals("0")) {
                Toast.makeText(getActivity(),getResources().getString(R.string.ice_list_updated),Toast.LENGTH_LONG).show();
            }
            else if(Constants.ERROR_CODE_VALUE.matches("SERVER_FAILED")){
                Toast.makeText(getActivity(),getResources().getString(R.string.INET_MSG_000001),Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(getActivity(),getResources().getString(R.string.INET_MSG_000004),Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds the five parameters of the ICE_LST call: call type, the stored API key, the session
     * id, the user number and the wrapped contact list.
     */
    private List<URLParamVO> getIceListPostUrlParams(String jsonString) {
        List<URLParamVO> paramList = new ArrayList<>();

        URLParamVO apiCallTypeURLParamVO = new URLParamVO();
        apiCallTypeURLParamVO.setParamKey("API_CALL_TYPE");
        apiCallTypeURLParamVO.setParamValue("ICE_LST");
        paramList.add(apiCallTypeURLParamVO);

        URLParamVO apiXKeyURLParamVO = new URLParamVO();
        apiXKeyURLParamVO.setParamKey("X-API-KEY");
        apiXKeyURLParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(getActivity(),
                "X_API_KEY_REGISTERED_VALUE"));
        paramList.add(apiXKeyURLParamVO);

        URLParamVO sessionURLParamVO = new URLParamVO();
        sessionURLParamVO.setParamKey("EIL_RUI_SSI_001");
        // The session id comes from Constants.GENERATED_SESSION_ID, whereas the two tracker calls
        // read the SESSION_ID preference.
        sessionURLParamVO.setParamValue(Constants.GENERATED_SESSION_ID);
        paramList.add(sessionURLParamVO);

        URLParamVO userNumberURLParamVO = new URLParamVO();
        userNumberURLParamVO.setParamKey("EIL_RUI_UNB_002");
        userNumberURLParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(getActivity(), "USER_NUMBER"));
        paramList.add(userNumberURLParamVO);

        URLParamVO selectedICEListURLParamVO = new URLParamVO();
        selectedICEListURLParamVO.setParamKey("EIL_RUI_ICL_003");
        // Wraps the array, so [{...},{...}] becomes {"USER_ICE_LIST": {"ICE":[{...},{...}]}}.
        jsonString = "{\"USER_ICE_LIST\": {\"ICE\":" + jsonString + "}}";
        selectedICEListURLParamVO.setParamValue(jsonString);
        paramList.add(selectedICEListURLParamVO);
        return paramList;
    }

    /**
     * Lists relationArr as choices; a pick is written both into the popup's textViewRelation and
     * straight into the contact, so the relation is kept even if the details popup is then
     * cancelled.
     */
    public void showRelationDialog(final String[] relationArr, final ContactVO selectedContact) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                getActivity(), AlertDialog.THEME_HOLO_DARK);
        alertDialog.setTitle(getResources().getString(R.string.choose_relation));
        alertDialog.setItems(relationArr,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        textViewRelation.setText(relationArr[which]);
                        selectedContact.setContactRelation(relationArr[which]);
                        dialog.dismiss();
                    }
                });
        alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.create().show();
    }

    /**
     * Builds the details popup for the tapped row; the email and relation fields start from the
     * contact's values, and the contact changes on confirm or through a pick in
     * showRelationDialog.
     */
    private void showRelationEmailDialog(final View selectedView) {
        final ContactVO selectedContact = (ContactVO) selectedView
                .findViewById(R.id.textViewSelectedContactName).getTag();
        LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent since the AlertDialog hosts the view through setView.
        View popupView = layoutInflater.inflate(R.layout.ice_list_email_relation_popup, null);

        TextView textViewName = popupView.findViewById(R.id.textViewName);
        textViewName.setText(selectedContact.getContactName());
        TextView textViewNumber = popupView.findViewById(R.id.textViewNumber);
        textViewNumber.setText(selectedContact.getContactNumber());

        editTextEmail = popupView.findViewById(R.id.editTextEmail);
        // getContactEmail must not return null, as length() is called on it; an empty email leaves
        // the field with its layout text and only a non-empty one is copied in.
        if (selectedContact.getContactEmail().length() < 1) {
            Log.d("Selected Email ET", "is Empty");
        } else {
            editTextEmail.setText(selectedContact.getContactEmail());
        }


        textViewRelation = popupView.findViewById(R.id.textViewRelation);
        // An empty relation leaves the layout text in place; the confirm handler skips empty text,
        // select relation and the Tap_to_select_relation string, so placeholder text is never
        // saved.
        if (selectedContact.getContactRelation().length() < 1) {
            Log.d("Selected Relation ET", "is Empty");
        } else {
            textViewRelation.setText(selectedContact.getContactRelation());
        }

        textViewRelation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choices are read from the relations_array resource each time the label is
                // tapped.
                String[] relationArr = CommonUtils
                        .getArrayFromResource(
                                getActivity(),
                                R.array.relations_array);
                showRelationDialog(relationArr, selectedContact);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(getResources().getString(R.string.contact_details))
                .setView(popupView)
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Both values are read at confirm time from the fields, which point at
                        // this popup's views.
                        String email = editTextEmail.getText().toString();
                        String relation = textViewRelation.getText().toString();
                        // An empty email keeps the stored one; a non-empty email replaces it only
                        // if validateEmailAddress accepts it, otherwise the old value stays
                        // without notice.
                        if (email.length() < 1) {
                        } else {
                            if (CommonUtils.validateEmailAddress(email)) {
                                selectedContact.setContactEmail(email);
                            }
                        }
                        // Placeholders are compared ignoring case, so for example "Select
                        // Relation" is also skipped.
                        if ((relation.length() < 1) ||
                                (relation.equalsIgnoreCase("select relation")) ||
                                (relation.equalsIgnoreCase(getResources().getString(R.string.Tap_to_select_relation)))) {

                        } else {
                            // Changes only the in-memory contact; the preference and the server
                            // receive it when the update button runs UpdateIceListTask.
                            selectedContact.setContactRelation(relation);
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }



    /**
     * Runs each time the fragment returns to the foreground, so the tracker list is fetched again
     * on every resume; offline, only the toast shows.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!InternetServiceUtils.getInstance(getActivity()).isInternetAvailable()) {
            Toast.makeText(getActivity(),getResources().getString(R.string.INET_MSG_000001), Toast.LENGTH_LONG).show();
        } else {
            new GetTrackerListTask().execute();
        }
    }

    /**
     * Posts the tracking list given in args[0] as call type TRK_CRP; on a 0 status it moves
     * Constants.trackerNewICEList into trackerICEList and updates the tracking flag.
     */
    protected class UserResponceTask extends AsyncTask<String,Void,Void> {

        String response = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reassigns the shared progress field; onPostExecute dismisses whichever dialog
            // progress refers to by then.
            progress = new ProgressDialog(getActivity(),AlertDialog.THEME_HOLO_DARK);
            progress.setMessage(getResources().getString(R.string.please_wait)); // Setting Message
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Progress Dialog Style Spinner
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.show(); // Display Progress Dialog
        }

        @Override
        protected Void doInBackground(String... args) {
            List<URLParamVO> paramList = new ArrayList<>(); //List for hold multiple params
            try {
                // args[0] is the TRACKING_LIST JSON built by the button handler.
                String jsonString = args[0];
                URLParamVO urlParam = new URLParamVO();
                urlParam.setParamKey("API_CALL_TYPE");
                urlParam.setParamValue("TRK_CRP");
                paramList.add(urlParam);

                urlParam = new URLParamVO();
                urlParam.setParamKey("X-API-KEY");
                urlParam.setParamValue(CommonUtils.getSharedPreferenceValue(getActivity(), "X_API_KEY_REGISTERED_VALUE"));
                paramList.add(urlParam);
                

                urlParam = new URLParamVO();
                urlParam.setParamKey("USR_TRK_CNT_001");
                urlParam.setParamValue(CommonUtils.getSharedPreferenceValue(getActivity(), "SESSION_ID"));
                paramList.add(urlParam);

                urlParam = new URLParamVO();
                urlParam.setParamKey("USR_TRK_CNT_002");
                urlParam.setParamValue(CommonUtils.getSharedPreferenceValue(getActivity(), "USER_NUMBER"));
                paramList.add(urlParam);

                urlParam = new URLParamVO();
                urlParam.setParamKey("USR_TRK_CNT_003");
                urlParam.setParamValue(jsonString);
                paramList.add(urlParam);

                if (InternetServiceUtils.getInstance(getActivity()).isInternetAvailable()) {
                    response = HTTPPostHandler.getInstance(getActivity()).sendHTTPRequest(paramList, Constants.WEBSERVICE_URL);

                    // A bare 0 reply counts as success here.
                    if (response.equals("0")) {
                        Constants.ERROR_CODE_VALUE = "0";
                    } else {
                        // A response that is not JSON, or has no ERROR_CODE, throws. The catch
                        // then marks the upload as failed.
                        Constants.ERROR_CODE_VALUE = new JSONObject(response).get("ERROR_CODE").toString();
                    }
                } else {
                    // NETWORK_CONNECTION_ERROR is not 0, so onPostExecute only closes the dialog
                    // and shows nothing for an offline run.
                    Constants.ERROR_CODE_VALUE = "NETWORK_CONNECTION_ERROR";
                }
            } catch (Exception e) {
                Constants.ERROR_CODE_VALUE = "SERVER_FAILED";
                ExceptionBase.writeLog("TrackingEnableGPSActivity", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismiss the progress dialog
            if (progress.isShowing()) {
                progress.dismiss();
            }
            // Only a 0 status acts; any other code ends after the dialog closes.
            if (Constants.ERROR_CODE_VALUE.matches("0")) {
                Log.e("Responce: ", response);
                if (Constants.trackerNewICEList != null && Constants.trackerNewICEList.size() > 0) {
                    // trackerNewICEList is serialized into the trackerICEList string, checked for
                    // any entry still tracking, then replaced by a new empty list for the next
                    // round.
                    Constants.trackerICEList = new Gson().toJson(Constants.trackerNewICEList);
                    checkForCheckBoxLeft(Constants.trackerNewICEList);
                    Constants.trackerNewICEList = new ArrayList<TrackerICEVO>();
                    if (selectedContactsAdapter != null) {
                        // Redraws the rows only if showIceList has already created the adapter.
                        selectedContactsAdapter.notifyDataSetChanged();
                    }
                }

            }
        }
    }


    /**
     * Writes TRACKER_SERVICE_ENABLE_FLAG as FALSE when no entry has IS_TRACKING equal to TRUE, or
     * when the list is null or empty; it never writes TRUE. For entries FALSE then TRUE, the loop
     * stops at the second with the counter at 1 and the flag is left alone.
     */
    private void checkForCheckBoxLeft(ArrayList<TrackerICEVO> trackerNewICEList) {
        int trackEnabledCounter = 0;
        if (trackerNewICEList != null && trackerNewICEList.size() > 0) {
            for (int i = 0; i < trackerNewICEList.size(); i++) {
                // equals is case-sensitive, so "true" does not count, and getIS_TRACKING must not
                // return null.
                if (trackerNewICEList.get(i).getIS_TRACKING().equals("TRUE")) {
                    //Atleast One Enabled for tracking.
                    trackEnabledCounter++;
                    // One match is enough, so the loop stops and the counter never exceeds 1.
                    break;
                }
            }
            //None of them is enabled for tracking, disable tracking flag
            if (trackEnabledCounter == 0) {
                // When at least one entry tracks, the flag is left with whatever value was stored
                // before.
                CommonUtils.putSharedPreferenceValue(getActivity(), "TRACKER_SERVICE_ENABLE_FLAG",
                        "FALSE");
            }
        } else {
            CommonUtils.putSharedPreferenceValue(getActivity(), "TRACKER_SERVICE_ENABLE_FLAG",
                    "FALSE");
        }
    }

    /**
     * Fetches the user's tracker ICE list with call type GET_ICE; on a 0 status it stores the
     * ICE_LIST array as JSON text in Constants.trackerICEList and resets both pending lists.
     */
    protected class GetTrackerListTask extends AsyncTask<String, Void, Void> {
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(getActivity(),AlertDialog.THEME_HOLO_DARK);
            progress.setMessage(getResources().getString(R.string.please_wait)); // Setting Message
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Progress Dialog Style Spinner
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.show(); // Display Progress Dialog
        }

        @Override
        protected Void doInBackground(String... params) {
            List<URLParamVO> paramList = new ArrayList<>(); //List for hold multiple params
            try {
                URLParamVO urlParam = new URLParamVO();
                urlParam.setParamKey("API_CALL_TYPE");
                urlParam.setParamValue("GET_ICE");
                paramList.add(urlParam);

                urlParam = new URLParamVO();
                urlParam.setParamKey("X-API-KEY");
                urlParam.setParamValue(CommonUtils.getSharedPreferenceValue(getActivity(), "X_API_KEY_REGISTERED_VALUE"));
                paramList.add(urlParam);

                urlParam = new URLParamVO();
                urlParam.setParamKey("USR_ICE_LST_001");
                urlParam.setParamValue(CommonUtils.getSharedPreferenceValue(getActivity(), "SESSION_ID"));
                paramList.add(urlParam);

                urlParam = new URLParamVO();
                urlParam.setParamKey("USR_ICE_LST_002");
                urlParam.setParamValue(CommonUtils.getSharedPreferenceValue(getActivity(), "USER_NUMBER"));
                paramList.add(urlParam);

                if (InternetServiceUtils.getInstance(getActivity()).isInternetAvailable()) {
                    response = HTTPPostHandler.getInstance(getActivity()).sendHTTPRequest(paramList, Constants.WEBSERVICE_URL);

                    // A bare 0 reply sets status 0 but leaves response as "0", which then fails
                    // the JSON parse in onPostExecute and is only printed.
                    if (response.equals("0")) {
                        Constants.ERROR_CODE_VALUE = "0";
                    } else {
                        Constants.ERROR_CODE_VALUE = new JSONObject(response).get("ERROR_CODE").toString();
                    }
                } else {
                    Constants.ERROR_CODE_VALUE = "NETWORK_CONNECTION_ERROR";
                }
            } catch (Exception e) {
                ExceptionBase.writeLog("TrackingEnableGPSActivity", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismiss the progress dialog
            if (progress.isShowing()) {
                progress.dismiss();
            }
            if (Constants.ERROR_CODE_VALUE.matches("0")) {
                Log.e("Responce: ", response);
                // response starts as an empty string, so a run that got no reply keeps it empty
                // and skips the parse.
                if (response != null && response.length() > 0) {
                    try {
                        // Only the ICE_LIST array is kept, as text; a reply without that key
                        // throws JSONException before any assignment, so the Constants fields keep
                        // their earlier values.
                        Constants.trackerICEList = new JSONObject(response).getJSONArray("ICE_LIST").toString();
                        // Both pending lists are reset after a fetch, so a later button press
                        // posts no tracking list until something adds to trackerNewList.
                        Constants.trackerNewList = new ArrayList<>();
                        Constants.trackerNewICEList = new ArrayList<>();
                        if (selectedContactsAdapter != null) {
                            selectedContactsAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
