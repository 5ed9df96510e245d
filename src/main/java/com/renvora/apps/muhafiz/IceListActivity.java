/*
 * Shows the contact list saved under the "ICE_LIST" shared preference, lets the user edit each
 * contact's email and relation or remove it, and uploads the list to Constants.WEBSERVICE_URL.
 * Edits change only the in-memory selectedContacts until UpdateIceListTask saves that list to
 * preferences and posts IceVO copies. Each onResume starts GetTrackerListTask, which on success
 * resets the tracker lists in Constants, and the add button can also start UserResponceTask to
 * post Constants.trackerNewList. All three tasks pass their result through
 * Constants.ERROR_CODE_VALUE, written in doInBackground and read in onPostExecute. Back navigation
 * is refused until the saved list holds at least two contacts.
 */
package com.renvora.apps.muhafiz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IceListActivity extends AppCompatActivity {

    /**
     * The list the screen shows and edits; the first adapter wraps this same object, and its
     * changes reach preferences and the server only when UpdateIceListTask runs.
     */
    private ArrayList<ContactVO> selectedContacts;
    /**
     * Found in showIceList, so it stays null and gets no click handler when the stored list is too
     * short for showIceList to be called.
     */
    private Button updateSelectedContacts;
    private ListView listViewSelectedContacts;
    /**
     * Spinner shared by GetTrackerListTask and UserResponceTask; each assigns a new dialog in
     * onPreExecute, and each onPostExecute dismisses the dialog the field holds at that moment.
     */
    ProgressDialog progress;
    /**
     * Created in showIceList; the tracker tasks call notifyDataSetChanged on it and check it for
     * null first, since it is never created when the stored list is empty.
     */
    SelectedContactsAdapter selectedContactsAdapter;
    /**
     * These two hold views of the details dialog opened last by showRelationEmailDialog;
     * showRelationDialog writes to textViewRelation, so it must only run after that dialog has
     * been built.
     */
    EditText editTextEmail;
    Button textViewRelation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ice_list);

        selectedContacts = new ArrayList<>();
        String contactJsonString = CommonUtils.getSharedPreferenceValue(IceListActivity.this, "ICE_LIST");
        Log.e("IceLise_", String.valueOf(contactJsonString.length()));
        // Stored text of two characters or fewer holds no contacts; for example an empty list
        // saved through Gson by UpdateIceListTask is "[]", length 2, so only the empty toast shows
        // and no list handlers are attached.
        if (contactJsonString.length() > 2) {
            selectedContacts = ContactsUtils.getInstance().getContactListFromJson(contactJsonString);
            showIceList(selectedContacts);
        } else {
            Toast.makeText(IceListActivity.this, getResources().getString(R.string.ICE_List_is_empty), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Sets an adapter over contacts and attaches three handlers: a long press removes a contact, a
     * tap edits its details, and the button uploads. An exception while finding views or setting
     * listeners is logged and the remaining setup is skipped.
     */
    private void showIceList(ArrayList<ContactVO> contacts) {
        // The adapter wraps the same list object as selectedContacts, so changes made to its
        // elements show after the next redraw.
        selectedContactsAdapter = new SelectedContactsAdapter(IceListActivity.this, R.layout.email_relation_view, contacts);
        try {
            updateSelectedContacts = findViewById(R.id.iceListAddBtn);
            listViewSelectedContacts = findViewById(R.id.listViewIceContacts);
            listViewSelectedContacts.setAdapter(selectedContactsAdapter);
            listViewSelectedContacts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    // The row's ContactVO is read from the tag stored on its name view, so the
                    // removal acts on the object the row displays.
                    final ContactVO contact = (ContactVO) view.findViewById(R.id.textViewSelectedContactName).getTag();
                    TextView message = new TextView(IceListActivity.this);
                    message.setText(getResources().getString(R.string.Remove_from_ICE_List));

                    AlertDialog.Builder confirmationIceRemove = new AlertDialog.Builder(IceListActivity.this, AlertDialog.THEME_HOLO_DARK)
                            .setMessage(getResources().getString(R.string.Remove_from_ICE_List))
                            .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removes the contact from the in-memory list only; the saved
                                    // preference keeps it until the list is uploaded again. A
                                    // fresh adapter over the same list is then set to redraw the
                                    // rows.
                                    selectedContacts.remove(contact);
                                    SelectedContactsAdapter adapter = new SelectedContactsAdapter(IceListActivity.this, R.layout.email_relation_view, selectedContacts);
                                    listViewSelectedContacts.setAdapter(adapter);
                                    // An empty list only gets a toast here; the upload button
                                    // still refuses it because fewer than two contacts remain.
                                    if (selectedContacts.size() == 0) {
                                        Toast.makeText(IceListActivity.this, getResources().getString(R.string.ICE_List_is_empty), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            });
                    confirmationIceRemove.show();
                    return true;
                }
            });

            // A tap opens the details dialog for that row's contact.
            listViewSelectedContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showRelationEmailDialog(view);
                }
            });
            updateSelectedContacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedContacts != null) {
                        // At least two contacts are needed to upload; with one or none only the
                        // min_ice_contacts toast shows and no upload task starts.
                        if (selectedContacts.size() < 2) {
                            Toast.makeText(IceListActivity.this, getResources().getString(R.string.min_ice_contacts), Toast.LENGTH_LONG).show();
                        } else {
                            // A new task object is made on every click because an AsyncTask
                            // instance can be executed only once.
                            new UpdateIceListTask().execute();
                        }
                    } else {
                        Toast.makeText(IceListActivity.this, getResources().getString(R.string.min_ice_contacts), Toast.LENGTH_LONG).show();
                    }
                    /*********Update tracker**************/
                    if(Constants.trackerNewList != null && Constants.trackerNewList.size()>0){
                        // Reached whatever the size check decided, so pending tracker changes in
                        // Constants.trackerNewList are posted even when the contact upload is
                        // refused; a null or empty list sends nothing.
                        if (InternetServiceUtils.getInstance(IceListActivity.this).isInternetAvailable()) {
                            // Wraps the serialized list in one JSON object: a list serializing to
                            // [{...}] gives {"TRACKING_LIST":[{...}]}, which UserResponceTask
                            // sends as its last parameter.
                            String param ="{\"TRACKING_LIST\":"+new Gson().toJson(Constants.trackerNewList)+"}";
                            new UserResponceTask().execute(param);

                        } else {
                            Toast.makeText(IceListActivity.this, getResources().getString(R.string.INET_MSG_000001), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

        } catch (Exception ex) {
            ExceptionBase.writeLog("IceListActivity", ex);
        }
    }

    /**
     * Builds the five request parameters for the upload call in this order: call type "ICE_LST",
     * the registered API key from preferences, the session id held in
     * Constants.GENERATED_SESSION_ID, the user number from preferences, and the wrapped contact
     * JSON. paramValue must already be JSON text, since it is inserted without quoting.
     */
    private List<URLParamVO> getIceListPostUrlParams(String paramValue) {

        List<URLParamVO> urlParamsList = new ArrayList<>();
        URLParamVO urlParamVO;

        /**************************************Request type value*******************************************/
        urlParamVO = new URLParamVO();
        urlParamVO.setParamKey("API_CALL_TYPE");
        urlParamVO.setParamValue("ICE_LST");
        urlParamsList.add(urlParamVO);

        /**************************************API key value*******************************************/
        urlParamVO = new URLParamVO();
        urlParamVO.setParamKey("X-API-KEY");
        urlParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(IceListActivity.this, "X_API_KEY_REGISTERED_VALUE"));
        urlParamsList.add(urlParamVO);
        /*************************************Session Id*******************************************/
        urlParamVO = new URLParamVO();
        urlParamVO.setParamKey("EIL_RUI_SSI_001");
        urlParamVO.setParamValue(Constants.GENERATED_SESSION_ID);
        urlParamsList.add(urlParamVO);

        /**************************************User Number value*******************************************/
        urlParamVO = new URLParamVO();
        urlParamVO.setParamKey("EIL_RUI_UNB_002");
        urlParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(IceListActivity.this, "USER_NUMBER"));
        urlParamsList.add(urlParamVO);

        /**************************************Key Data value*******************************************/
        urlParamVO = new URLParamVO();
        urlParamVO.setParamKey("EIL_RUI_ICL_003");
        // ContactList is already converted to a Json string,
        // so it is wrapped with ICE as key
        String iceList = "{\"USER_ICE_LIST\": " + "{\"ICE\":" + paramValue + "}}";
        urlParamVO.setParamValue(iceList);
        urlParamsList.add(urlParamVO);

        return urlParamsList;
    }

    /**
     * Lists the relation strings as choices; a pick is written both to the details dialog's
     * relation view and straight to selectedContact, so it stays on the contact even if the
     * details dialog is then cancelled. Cancel only closes this list.
     */
    public void showRelationDialog(final String[] selectRelation, final ContactVO selectedContact) {
        AlertDialog.Builder builder = new AlertDialog.Builder(IceListActivity.this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(getResources().getString(R.string.choose_relation));
        builder.setItems(selectRelation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the tapped item in selectRelation.
                textViewRelation.setText(selectRelation[which]);
                selectedContact.setContactRelation(selectRelation[which]);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Opens a details dialog for the tapped row's contact showing its name and number, and
     * prefills email and relation when they are non-empty; otherwise those views keep the layout's
     * defaults. The views are kept in fields for the confirm handler and showRelationDialog.
     */
    private void showRelationEmailDialog(View view) {
        final ContactVO contact = (ContactVO) view.findViewById(R.id.textViewSelectedContactName).getTag();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.ice_list_email_relation_popup, null);
        ((TextView) layout.findViewById(R.id.textViewName)).setText(contact.getContactName());
        ((TextView) layout.findViewById(R.id.textViewNumber)).setText(contact.getContactNumber());
        editTextEmail = layout.findViewById(R.id.editTextEmail);
        if(contact.getContactEmail().length()<1){
            Log.d("Selected Email ET","is Empty");
        }else {
            editTextEmail.setText(contact.getContactEmail());
        }

        textViewRelation = layout.findViewById(R.id.textViewRelation);
        if(contact.getContactRelation().length()<1){
            Log.d("Selected Relation ET","is Empty");
        }else {
            textViewRelation.setText(contact.getContactRelation());
        }

        // Tapping the relation view opens the chooser built from R.array.relations_array for the
        // same contact.
        textViewRelation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] selectRelation = CommonUtils.getArrayFromResource(IceListActivity.this, R.array.relations_array);
                showRelationDialog(selectRelation, contact);
            }
        });

        // Confirm writes accepted values into the contact object itself, which is an element of
        // selectedContacts, so they are sent with the next upload.
        new AlertDialog.Builder(IceListActivity.this, AlertDialog.THEME_HOLO_DARK)
                .setTitle(getResources().getString(R.string.contact_details))
                .setView(layout)
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String email = editTextEmail.getText().toString();
                        String relation = textViewRelation.getText().toString();
                        // The email is kept only when non-empty and accepted by
                        // CommonUtils.validateEmailAddress; otherwise the contact's old email
                        // stays and no message is shown.
                        if (email.length() >= 1 &&  CommonUtils.validateEmailAddress(email) ) {
                            contact.setContactEmail(email);
                        }
                        // The relation is kept unless it is empty or still one of the two
                        // placeholder texts, compared ignoring case: "select relation" as a
                        // literal and Tap_to_select_relation through the string resource.
                        if (relation.length()>=1 && !relation.equalsIgnoreCase("select relation") && !relation.equalsIgnoreCase(getResources().getString(R.string.Tap_to_select_relation))){
                            contact.setContactRelation(relation);
                        }

                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        String contactJsonString = CommonUtils.getSharedPreferenceValue(IceListActivity.this, "ICE_LIST");
        // Example: a saved "[]" passes this test with length 2, parses to an empty list, and is
        // then refused by the size test below.
        if(contactJsonString.equals("") || contactJsonString.length()<=1){
            Toast.makeText(IceListActivity.this, getResources().getString(R.string.ice_list_required), Toast.LENGTH_LONG).show();
        }else {
            ArrayList<ContactVO> selContacts = ContactsUtils.getInstance().getContactListFromJson(contactJsonString);
            if(selContacts.size()<2){
                Toast.makeText(IceListActivity.this, getResources().getString(R.string.ice_list_required), Toast.LENGTH_LONG).show();
            }else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground, so tracker data is fetched again each time;
        // without network only a toast shows.
        if (InternetServiceUtils.getInstance(IceListActivity.this).isInternetAvailable()) {
            new GetTrackerListTask().execute();

        } else {
            Toast.makeText(this, getResources().getString(R.string.INET_MSG_000001), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Fetches the tracker list with call type "GET_ICE" plus the API key, session id and user
     * number from preferences, and keeps the reply's ICE_LIST array in Constants. Its spinner
     * cannot be cancelled by the user and stays until onPostExecute.
     */
    protected class GetTrackerListTask extends AsyncTask<String, Void, Void> {
        /**
         * Raw reply, written on the worker thread and read in onPostExecute; it stays "" when no
         * request is made.
         */
        String response = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(IceListActivity.this, AlertDialog.THEME_HOLO_DARK);
            progress.setMessage(getResources().getString(R.string.please_wait));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            List<URLParamVO> urlParamsList = new ArrayList<>();
            try {
                URLParamVO urlParamVO;

                /**************************************Request type value*******************************************/
                urlParamVO = new URLParamVO();
                urlParamVO.setParamKey("API_CALL_TYPE");
                urlParamVO.setParamValue("GET_ICE");
                urlParamsList.add(urlParamVO);

                /**************************************Security Token value*******************************************/
                urlParamVO = new URLParamVO();
                urlParamVO.setParamKey("X-API-KEY");
                urlParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(IceListActivity.this, "X_API_KEY_REGISTERED_VALUE"));
                urlParamsList.add(urlParamVO);

                /**************************************Session Id value*******************************************/
                urlParamVO = new URLParamVO();
                urlParamVO.setParamKey("USR_ICE_LST_001");
                urlParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(IceListActivity.this,"SESSION_ID"));
                urlParamsList.add(urlParamVO);

                /**************************************User Number value*******************************************/
                urlParamVO = new URLParamVO();
                urlParamVO.setParamKey("USR_ICE_LST_002");
                urlParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(IceListActivity.this,"USER_NUMBER"));

                urlParamsList.add(urlParamVO);

                if (InternetServiceUtils.getInstance(IceListActivity.this).isInternetAvailable()) {
                    response = HTTPPostHandler.getInstance(IceListActivity.this).sendHTTPRequest(urlParamsList, Constants.WEBSERVICE_URL);
                    // A bare "0" reply is recorded as code "0" without parsing; any other reply is
                    // parsed as JSON and its ERROR_CODE value, as text, becomes the shared code.
                    if (response.equals("0")) {
                        Constants.ERROR_CODE_VALUE = "0";
                    } else {
                        JSONObject jsonObject = new JSONObject(response);
                        Constants.ERROR_CODE_VALUE = jsonObject.get("ERROR_CODE").toString();
                    }
                } else {
                    // NETWORK_CONNECTION_ERROR does not match "0", so onPostExecute only closes
                    // the spinner.
                    Constants.ERROR_CODE_VALUE = "NETWORK_CONNECTION_ERROR";
                }
            } catch (Exception ex) {
                ExceptionBase.writeLog("TrackingEnableGPSActivity", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progress.isShowing()) {
                progress.dismiss();
            }
            // Using "0" as a pattern accepts only the exact text "0". On success the ICE_LIST
            // array is kept as JSON text in Constants.trackerICEList and both pending tracker
            // lists are replaced with empty ones before the adapter redraws.
            if (Constants.ERROR_CODE_VALUE.matches("0")) {
                Log.e("Responce: ",response);
                if(response != null && response.length()>0) {
                    try {
                        // A reply without an ICE_LIST array throws JSONException, which is
                        // printed, and the Constants lists are left unchanged.
                        JSONObject jsonObject = new JSONObject(response);
                        Constants.trackerICEList = jsonObject.getJSONArray("ICE_LIST").toString();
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
    /**
     * Saves selectedContacts to the "ICE_LIST" preference, then uploads copies through
     * getIceListPostUrlParams and records the server's code for onPostExecute.
     */
    protected class UpdateIceListTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        ProgressDialog updatingIceListProgressDialog = null;

        @Override
        protected Void doInBackground(Void... params) {
            if (selectedContacts.size() > 0 && selectedContacts != null) {
                // The preference is written before any network step, so the local list is saved
                // even when the upload fails or the device is offline, and onBackPressed then sees
                // the new count.
                CommonUtils.putSharedPreferenceValue(IceListActivity.this, "ICE_LIST", new Gson().toJson(selectedContacts));

                List<IceVO> iceVOList = new ArrayList();

                if (selectedContacts.size() > 0 && selectedContacts != null) {

                    // Each ContactVO becomes an IceVO carrying name, number, relation and email;
                    // only these copies are changed and sent.
                    for (ContactVO cntctVoList : selectedContacts) {
                        IceVO iceVO = new IceVO();
                        iceVO.setIceName(cntctVoList.getContactName());
                        iceVO.setIceNumber(cntctVoList.getContactNumber());
                        iceVO.setRelation(cntctVoList.getContactRelation());
                        iceVO.setEmailAddress(cntctVoList.getContactEmail());
                        iceVOList.add(iceVO);

                    }

                    try {
                        // Only a server reply replaces this, so an offline or failed upload is not
                        // reported with the status an earlier call left.
                        Constants.ERROR_CODE_VALUE = "SERVER_FAILED";
                        if (iceVOList.size() > 0) {
                            if (InternetServiceUtils.getInstance(IceListActivity.this).isInternetAvailable()) {

                                for (int i = 0; i < iceVOList.size(); i++) {
                                    // Drops the plus sign of each number before sending. For
                                    // example, "+96512345678" becomes "96512345678", and a number
                                    // in local form keeps all its digits. The change is made on the
                                    // IceVO copies, so the stored ContactVO numbers keep the sign.
                                    iceVOList.get(i).setIceNumber(iceVOList.get(i).getIceNumber().replace("+", ""));
                                }
                                String contactList = CommonUtils.convertObjectToJson(iceVOList);
                                // Sends the five parameters from getIceListPostUrlParams to
                                // Constants.WEBSERVICE_URL; here a bare "0" reply counts as
                                // failure, unlike in the two tracker tasks.
                                String response = HTTPPostHandler.getInstance(IceListActivity.this).sendHTTPRequest(getIceListPostUrlParams(contactList), Constants.WEBSERVICE_URL);
                                if (response.equals("0")) {
                                    Constants.ERROR_CODE_VALUE = "SERVER_FAILED";
                                } else {
                                    // Otherwise the ERROR_CODE field read from the JSON reply
                                    // becomes the shared code onPostExecute checks.
                                    Constants.ERROR_CODE_VALUE = CommonUtils.getValueFromJSON(response, "ERROR_CODE");
                                }
                            } else {
                                // doInBackground runs on a worker thread, so the toast is posted
                                // to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(IceListActivity.this, getResources().getString(R.string.INET_MSG_000006), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } catch (Exception ex) {
                        ExceptionBase.writeLog("IceListActivity", ex);
                    }
                }
            } else {
                Toast.makeText(IceListActivity.this, getResources().getString(R.string.contact_list_is_empty), Toast.LENGTH_LONG).show();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (updatingIceListProgressDialog != null) {
                updateSelectedContacts = null;
            }
            // Shown without a cancel option until onPostExecute dismisses it.
            updatingIceListProgressDialog = new ProgressDialog(IceListActivity.this, ProgressDialog.THEME_HOLO_DARK);
            updatingIceListProgressDialog.setMessage(getResources().getString(R.string.please_wait));
            updatingIceListProgressDialog.setCancelable(false);
            updatingIceListProgressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            updatingIceListProgressDialog.dismiss();
            // Without network, or when the upload fails, ERROR_CODE_VALUE stays SERVER_FAILED.
            if (Constants.ERROR_CODE_VALUE.equals("0")) {
                Toast.makeText(IceListActivity.this, getResources().getString(R.string.ice_list_updated), Toast.LENGTH_LONG).show();
            } else if (Constants.ERROR_CODE_VALUE.matches("SERVER_FAILED")) {
                Toast.makeText(IceListActivity.this, getResources().getString(R.string.INET_MSG_000001), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(IceListActivity.this, getResources().getString(R.string.INET_MSG_000004), Toast.LENGTH_LONG).show();
            }
        }
    }
    /***
     *  This task for tracker facility*/

    protected class UserResponceTask extends AsyncTask< String, Void, Void > {
        String response = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(IceListActivity.this , ProgressDialog.THEME_HOLO_DARK);
            progress.setMessage(getResources().getString(R.string.please_wait));
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.show();
        }

        /**
         * Posts the tracking payload given as params[0] with call type "TRK_CRP", plus the API
         * key, session id and user number from preferences.
         */
        @Override
        protected Void doInBackground(String... params) {
            List<URLParamVO> urlParamsList = new ArrayList<>();
            try {
                URLParamVO urlParamVO;

                /**************************************Request type value*******************************************/
                urlParamVO = new URLParamVO();
                urlParamVO.setParamKey("API_CALL_TYPE");
                urlParamVO.setParamValue("TRK_CRP");
                urlParamsList.add(urlParamVO);

                /**************************************Security Token value*******************************************/
                urlParamVO = new URLParamVO();
                urlParamVO.setParamKey("X-API-KEY");
                urlParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(IceListActivity.this, "X_API_KEY_REGISTERED_VALUE"));
                urlParamsList.add(urlParamVO);

                /**************************************Session Id value*******************************************/
                urlParamVO = new URLParamVO();
                urlParamVO.setParamKey("USR_TRK_CNT_001");
                urlParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(IceListActivity.this, "SESSION_ID"));
                urlParamsList.add(urlParamVO);

                /**************************************User Number value*******************************************/
                urlParamVO = new URLParamVO();
                urlParamVO.setParamKey("USR_TRK_CNT_002");
                urlParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(IceListActivity.this, "USER_NUMBER"));
                urlParamsList.add(urlParamVO);

                /**************************************Key Data Value*******************************************/
                urlParamVO = new URLParamVO();
                urlParamVO.setParamKey("USR_TRK_CNT_003");
                // params[0] is the {"TRACKING_LIST":...} text built by the add button handler; a
                // call with no argument throws here and is handled by the catch below.
                urlParamVO.setParamValue(params[0]);
                urlParamsList.add(urlParamVO);

                if (InternetServiceUtils.getInstance(IceListActivity.this).isInternetAvailable()) {
                    response = HTTPPostHandler.getInstance(IceListActivity.this).sendHTTPRequest(urlParamsList, Constants.WEBSERVICE_URL);
                    // In this task a bare "0" reply counts as success.
                    if(response.equals("0")){
                        Constants.ERROR_CODE_VALUE = "0";
                    }else{
                        JSONObject jsonObject  = new JSONObject(response);
                        Constants.ERROR_CODE_VALUE = jsonObject.get("ERROR_CODE").toString();
                    }

                } else {
                    // NETWORK_CONNECTION_ERROR does not match "0", so onPostExecute only closes
                    // the spinner.
                    Constants.ERROR_CODE_VALUE = "NETWORK_CONNECTION_ERROR";
                }
            } catch (Exception ex) {
                // A reply that is not JSON, or has no ERROR_CODE, must not pass as success.
                Constants.ERROR_CODE_VALUE = "SERVER_FAILED";
                ExceptionBase.writeLog("TrackingEnableGPSActivity", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (progress.isShowing()) {
                progress.dismiss();
            }
            // On success, pending entries in Constants.trackerNewICEList become the new tracker
            // list text, the service flag is checked against them, and the pending list is emptied
            // before the adapter redraws.
            if (Constants.ERROR_CODE_VALUE.matches("0")) {

                Log.e("Responce: ",response);
                if(Constants.trackerNewICEList != null && Constants.trackerNewICEList.size()>0){
                    Constants.trackerICEList = new Gson().toJson(Constants.trackerNewICEList);
                    checkForCheckBoxLeft(Constants.trackerNewICEList);
                    Constants.trackerNewICEList = new ArrayList<>();
                    if(selectedContactsAdapter!=null){
                        selectedContactsAdapter.notifyDataSetChanged();
                    }
                }

            }
        }
    }

    /**
     * Sets the "TRACKER_SERVICE_ENABLE_FLAG" preference to "FALSE" when no entry has IS_TRACKING
     * equal to "TRUE", including a null or empty list; it never writes "TRUE", so a tracking entry
     * leaves the flag as it was. Example: entries FALSE, TRUE stop the loop at index 1 and keep
     * the flag; FALSE, FALSE set it to "FALSE".
     */
    private void checkForCheckBoxLeft(ArrayList<TrackerICEVO> trackerNewICEList) {
        if(trackerNewICEList!=null && trackerNewICEList.size()>0){
            boolean checkboxLeft = true;
            for (int i=0;i<trackerNewICEList.size();i++){
                // The comparison is case-sensitive, so "true" counts as not tracking.
                if(trackerNewICEList.get(i).getIS_TRACKING().equals("TRUE")){
                    checkboxLeft = false;
                    break;
                }
            }
            if(checkboxLeft){
                CommonUtils.putSharedPreferenceValue(IceListActivity.this,"TRACKER_SERVICE_ENABLE_FLAG",
                        "FALSE");
            }
        }else {
            CommonUtils.putSharedPreferenceValue(IceListActivity.this,"TRACKER_SERVICE_ENABLE_FLAG",
                    "FALSE");
        }
    }
}
