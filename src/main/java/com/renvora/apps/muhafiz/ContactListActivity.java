/*
 * Shows the phone book merged with the stored ICE (emergency contact) list, lets the user pick
 * entries, then saves that choice. onCreate reads the cached phone book ("LOAD_CONTACTS") and ICE
 * list ("ICE_LIST") from shared preferences. It drops phone book rows whose number matches an ICE
 * entry, appends the ICE entries and hands the result to displayContact, which sets up a
 * name-sorted, searchable adapter. UpdateContactsTask stores a fresh phone book snapshot and
 * repeats the merge in the background; a swipe, a return from the add-contact screen or a changed
 * contact count starts it. SaveIceList messages newly chosen numbers through MessageService, posts
 * the list to the server when online and stores the selection. State is shared through static
 * fields (selectedContacts, contactsAdapter, activity) and flags in Constants.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The static fields expose the selection, the adapter and the current instance to other classes;
 * onCreate and displayContact replace them each time they run.
 */
public class ContactListActivity extends AppCompatActivity {

	private ListView listViewContacts;
	private Button addContacts;
	private EditText searchBar;
	/**
	 * onCreate assigns this only when a cached phone book exists, and then it is the same list
	 * object as ContactsFragment.selectedContacts; SaveIceList reads it as the user's choice and
	 * stores it as the ICE list.
	 */
	public static ArrayList<ContactVO> selectedContacts;
	/**
	 * True when no stored ICE list was found at creation; it skips the count check in
	 * displayContact and makes SaveIceList offer a test SMS instead of finishing.
	 */
	private boolean isNewUser;
	/**
	 * Rebuilt by every displayContact call; updateContactListView and the search watcher refill or
	 * filter whichever instance is current.
	 */
	public static ContactsAdapter contactsAdapter;
	/**
	 * Set to the latest created instance in onCreate and returned by getClassInstance.
	 */
	static Context activity;

	/**
	 * Saving runs through SaveIceList, which shows its own progress dialog.
	 */
	private View.OnClickListener addSelectedContacts = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new SaveIceList().execute();
		}
	};

	SwipeRefreshLayout swipeContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);
		activity = this;

		swipeContainer = findViewById(R.id.swipeContainer);

		isNewUser = false;
		ArrayList<ContactVO> contactList;
		ArrayList<ContactVO> iceContactSelectedList;
		// The cached phone book is JSON; an empty value or one of two characters or fewer (such as
		// "[]") is treated as no contacts, and no list view is set up.
		String loadContactsJSON = CommonUtils.getSharedPreferenceValue(this, "LOAD_CONTACTS");
		if (loadContactsJSON.equals("") || (loadContactsJSON.length() <= 2)) {
			Toast.makeText(this, getResources().getString(R.string.contact_list_is_empty), Toast.LENGTH_LONG).show();
		} else {
			contactList = ContactsUtils.getInstance().getContactListFromJson(loadContactsJSON);

			String iceListJSON = CommonUtils.getSharedPreferenceValue(this, "ICE_LIST");
			// Here the threshold is one character, so a stored two-character value goes to the
			// else branch and the user is not marked new.
			if (iceListJSON.equals("") || (iceListJSON.length() <= 1)) {
				// Both static fields point at one new list, so changes made through either field
				// are seen through the other.
				selectedContacts = ContactsFragment.selectedContacts = new ArrayList<ContactVO>();
				isNewUser = true;
			} else {
				iceContactSelectedList = ContactsUtils.getInstance().getContactListFromJson(iceListJSON);
				selectedContacts = ContactsFragment.selectedContacts = iceContactSelectedList;

				// Drop phone book entries already in the ICE list; the ICE entries are appended below
				if (selectedContacts != null && selectedContacts.size() > 0) {
					for (int iceIndex = 0; iceIndex < selectedContacts.size(); iceIndex++) {
						if (contactList != null && contactList.size() > 0) {
							// Matching is exact string equality on the number. Example: ICE
							// numbers A and B with phone book [A, C, A]; removing index 0 and
							// decrementing i rechecks the element that shifted in, which leaves
							// [C], and addAll below gives [C, A, B].
							for (int i = 0; i < contactList.size(); i++) {
								if (selectedContacts.get(iceIndex).getContactNumber().equals(contactList.get(i).getContactNumber()))
									contactList.remove(i--);
							}
						}
					}
				}

				// ICE entries rejoin the list so they show alongside the other contacts;
				// displayContact sorts the merged list by name.
				contactList.addAll(selectedContacts);
			}

			if (contactList != null && contactList.size() > 0) {
				displayContact(contactList);
			} else
				Toast.makeText(this, getResources().getString(R.string.contact_list_is_empty), Toast.LENGTH_LONG).show();
		}

		// The phone book is read from the content provider here on the UI thread; only storing and
		// merging run in the task.
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				String loadContactsJSON = new Gson().toJson(ContactsUtils.getInstance().fetchPhoneBookContactListContentProvider(ContactListActivity.this, Constants.COUNTRY_CODE));
				new UpdateContactsTask(loadContactsJSON).execute();
			}
		});

		findViewById(R.id.addContactBTN).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI));
				// The flag is set after launching the insert screen, so onResume reloads the phone
				// book once when this screen comes back.
				Constants.CALLBACKADDCONTACT = true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is cleared after the task starts, so later resumes without an added contact do
		// not reload.
		if (Constants.CALLBACKADDCONTACT) {
			String loadContactsJSON = new Gson().toJson(ContactsUtils.getInstance().fetchPhoneBookContactListContentProvider(this, Constants.COUNTRY_CODE));
			new UpdateContactsTask(loadContactsJSON).execute();
			Constants.CALLBACKADDCONTACT = false;
		}
	}

	/**
	 * Called from UpdateContactsTask.onPostExecute with the merged list; it refills the existing
	 * adapter instead of building a new one, so the list view keeps the same adapter.
	 */
	private void updateContactListView(final ArrayList<ContactVO> contactList) {
		// A screen opened with no cached phone book set up no list, so it is built again from the
		// phone book just stored.
		if (searchBar == null) {
			recreate();
			return;
		}
		Collections.sort(contactList, ContactVO.contactNameComparator);
		contactsAdapter.clear();
		contactsAdapter.addAll(contactList);

		// Clearing a non-empty search text fires onTextChanged with count 0 and before equal to
		// the old length, so the watcher resets the adapter and filters on an empty string.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				contactsAdapter.notifyDataSetChanged();
				searchBar.getText().clear();
				Log.e("ContactListView", "runOnUiThread");
			}
		});

		Log.e("ContactListView", "Updated");
	}

	/**
	 * Looks up the views, attaches the adapter and search watcher, then checks whether the phone
	 * book has changed since the last stored snapshot; any exception is logged and the rest of the
	 * setup is skipped.
	 */
	public void displayContact(ArrayList<ContactVO> contactList) {
		Collections.sort(contactList, ContactVO.contactNameComparator);

		contactsAdapter = new ContactsAdapter(
			this, R.layout.contact_view, contactList);

		try {
			addContacts = findViewById(R.id.buttonContacts);
			listViewContacts = findViewById(R.id.listViewContacts);
			listViewContacts.setTextFilterEnabled(true);

			searchBar = findViewById(R.id.searchBar);

			listViewContacts.setAdapter(contactsAdapter);

			addContacts.setOnClickListener(addSelectedContacts);

			searchBar.requestFocus();
			searchBar.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence constraint, int start, int before, int count) {
				}

				@Override
				public void onTextChanged(CharSequence constraint, int start, int before, int count) {
					// Text was removed: restore the full list before filtering again
					if (count < before) {
						contactsAdapter.resetData();
					}
					// Example: typing "ab" and then deleting "b" gives count 0 < before 1, so the
					// adapter resets before filtering on "a".
					contactsAdapter.getFilter().filter(constraint.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			if (!isNewUser) {
				// Returning users get a reload when the phone book's contact count differs from
				// the count stored after the last update.
				if (ContactsUtils.getInstance().getTotalContactsCount(this) != CommonUtils.getSharedPrefereneIntValue(this, "TOTAL_CONTACTS")) {
					String loadContactsJSON = new Gson().toJson(ContactsUtils.getInstance().fetchPhoneBookContactListContentProvider(this, Constants.COUNTRY_CODE));
					new UpdateContactsTask(loadContactsJSON).execute();
				}
			}
		} catch (Exception e) {
			ExceptionBase.writeLog("displayContact", e);
		}
	}

	/**
	 * Takes a phone book JSON snapshot made by the caller, stores it, merges it with the ICE list
	 * in the background and shows the result.
	 */
	protected class UpdateContactsTask extends AsyncTask<Void, Void, ArrayList<ContactVO>> {
		ProgressDialog updatingContactListProgressDialog = null;
		String loadContactJSON;

		public UpdateContactsTask(String loadContactsJSON) {
			super();
			loadContactJSON = loadContactsJSON;
		}

		@Override
		protected void onPostExecute(ArrayList<ContactVO> contactList) {
			super.onPostExecute(contactList);

			if (updatingContactListProgressDialog != null)
				updatingContactListProgressDialog.dismiss();

			if (swipeContainer.isRefreshing()) {
				swipeContainer.setRefreshing(false);
			}

			// The stored count is refreshed even when the result is empty, so displayContact's
			// comparison matches until the phone book changes again.
			CommonUtils.putSharedPreferenceIntValue(ContactListActivity.this, "TOTAL_CONTACTS", ContactsUtils.getInstance().getTotalContactsCount(ContactListActivity.this));

			// An empty result leaves the current list on screen.
			if (contactList != null && contactList.size() > 0) {
				updateContactListView(contactList);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (updatingContactListProgressDialog != null) {
				updatingContactListProgressDialog = null;
			}

			if (!swipeContainer.isRefreshing()) {
				updatingContactListProgressDialog = new ProgressDialog(ContactListActivity.this, ProgressDialog.THEME_HOLO_DARK);
				updatingContactListProgressDialog.setMessage(getResources().getString(R.string.updating_contact_list));
				updatingContactListProgressDialog.setCancelable(false);
				updatingContactListProgressDialog.show();
			}
		}

		@Override
		protected ArrayList<ContactVO> doInBackground(Void... voids) {
			ArrayList<ContactVO> contactList = new ArrayList<ContactVO>();
			try {
				// The snapshot is stored before it is checked, so an empty phone book also
				// replaces the cache.
				CommonUtils.putSharedPreferenceValue(ContactListActivity.this, "LOAD_CONTACTS", loadContactJSON);
				if (!loadContactJSON.equals("") && (loadContactJSON.length() > 2)) {
					contactList = ContactsUtils.getInstance().getContactListFromJson(loadContactJSON);

					if (contactList != null && contactList.size() > 0) {
						String iceListJSON = CommonUtils.getSharedPreferenceValue(ContactListActivity.this, "ICE_LIST");
						if (!iceListJSON.equals("") && (iceListJSON.length() > 1)) {
							ArrayList<ContactVO> iceContactSelectedList = ContactsUtils.getInstance().getContactListFromJson(iceListJSON);

							if (iceContactSelectedList != null && iceContactSelectedList.size() > 0) {
								for (int iceIndex = 0; iceIndex < iceContactSelectedList.size(); iceIndex++) {
									// Normalize Pakistani numbers stored without "+" or with a leading 0 to international form
									if (iceContactSelectedList.get(iceIndex).getContactNumber().startsWith("92") && Constants.COUNTRY_CODE.equalsIgnoreCase("PK"))
										iceContactSelectedList.get(iceIndex).setContactNumber("+" + new StringBuilder(Constants.COUNTRY_DETAILS_VO.getCountryPhoneCode()).append(iceContactSelectedList.get(iceIndex).getContactNumber().substring(2)).toString());

									// A number rewritten by the step above now starts with "+", so
									// at most one rewrite applies. Example: "0123 45" becomes "+",
									// the country phone code, then "12345"; spaces are removed
									// only in this branch.
									if (iceContactSelectedList.get(iceIndex).getContactNumber().startsWith("0") && Constants.COUNTRY_CODE.equalsIgnoreCase("PK"))
										iceContactSelectedList.get(iceIndex).setContactNumber("+" + new StringBuilder(Constants.COUNTRY_DETAILS_VO.getCountryPhoneCode()).append(iceContactSelectedList.get(iceIndex).getContactNumber().substring(1)).toString().replace(" ", ""));

									// The same exact-match removal as in onCreate, now using the
									// normalized ICE numbers.
									for (int i = 0; i < contactList.size(); i++) {
										if (iceContactSelectedList.get(iceIndex).getContactNumber().equals(contactList.get(i).getContactNumber()))
											contactList.remove(i--);
									}

								}
							}

							// The normalized ICE entries are appended and written back, so later
							// loads and SaveIceList's comparison start from the normalized
							// numbers.
							contactList.addAll(iceContactSelectedList);
							CommonUtils.putSharedPreferenceValue(ContactListActivity.this, "ICE_LIST", new Gson().toJson(iceContactSelectedList));
						}
					}
				}
			} catch (Exception e) {
				ExceptionBase.writeLog("UpdateContactsTask", e);
			}
			// On an exception the failure is logged and whatever list was built is returned,
			// possibly empty; onPostExecute ignores an empty list.
			return contactList;
		}
	}

	/**
	 * Turns the current selection into server records and message recipients, messages only
	 * numbers that are new to the ICE list, posts to the server when online, then stores the
	 * selection as the ICE list.
	 */
	protected class SaveIceList extends AsyncTask<Void, Void, Void> {
		ProgressDialog savingIceListProgressDialog = null;

		@Override
		protected Void doInBackground(Void... voids) {
			String iceListJSON = CommonUtils.getSharedPreferenceValue(ContactListActivity.this, "ICE_LIST");
			ArrayList<ContactVO> allPreSelectedICEList = ContactsUtils.getInstance().getContactListFromJson(iceListJSON);

			ArrayList<String> selectedIceListMessaging = new ArrayList<String>();
			ArrayList<IceVO> selectedIceListRegister = new ArrayList<IceVO>();
			// Each selected contact yields one IceVO for the server. Example: stored ICE numbers
			// [A, B] with selection [B, C] give the recipients [C] and the records [B, C].
			for (ContactVO selectContact : selectedContacts) {
				IceVO iceVO = new IceVO();
				iceVO.setIceName(selectContact.getContactName());
				iceVO.setIceNumber(selectContact.getContactNumber());
				iceVO.setRelation(selectContact.getContactRelation());
				iceVO.setEmailAddress(selectContact.getContactEmail());
				boolean exist = false;

				// Only newly added ICE contacts get the notification message
				if (allPreSelectedICEList != null && allPreSelectedICEList.size() > 0) {
					for (ContactVO contactVO : allPreSelectedICEList) {
						// contentEquals compares the exact text, so the same number written in
						// another format counts as new.
						if (contactVO.getContactNumber().contentEquals(selectContact.getContactNumber())) {
							exist = true;
							break;
						}
					}

					if (!exist)
						selectedIceListMessaging.add(selectContact.getContactNumber());
				} else {
					selectedIceListMessaging.add(selectContact.getContactNumber());
				}

				selectedIceListRegister.add(iceVO);
			}

			try {
				// Only a server reply replaces this, so an offline or failed save is not reported
				// with the status an earlier call left.
				Constants.ERROR_CODE_VALUE = "SERVER_FAILED";
				String userNumber = CommonUtils.getSharedPreferenceValue(ContactListActivity.this, "USER_NUMBER");
				String userProfileJSON = CommonUtils.getSharedPreferenceValue(ContactListActivity.this, "USER_PROFILE");
				// TypeToken supplies the target type for Gson to parse the stored profile JSON.
				Type profileType = new TypeToken<UserProfileVO>() {
				}.getType();
				UserProfileVO userProfileVO = new Gson().fromJson(userProfileJSON, profileType);

				// The notification text is picked by the profile's gender. An exception here is
				// caught below and skips both the message and the server call, leaving
				// SERVER_FAILED.
				String messageBody = CommonUtils.getGenderBasedString(getResources().getString(R.string.ice_notification_message), userProfileVO.getProfile().getPersonal().getGender().toUpperCase());
				// The user's name and own number form the first line, then come the notification
				// text, the signature and the link.
				messageBody = CommonUtils.getSharedPreferenceValue(ContactListActivity.this, "USER_PROFILE_NAME") + " (" + userNumber + ")\n" + messageBody;

				messageBody += "\n\n" + getResources().getString(R.string.message_signature) + "\n" + getResources().getString(R.string.Mohafiz_Download_Link);

				Intent serviceIntentMessaging = new Intent(ContactListActivity.this, MessageService.class);
				serviceIntentMessaging.putExtra("NUMBER", selectedIceListMessaging);
				serviceIntentMessaging.putExtra("BODY", messageBody);
				// The message service receives "2" here, while the test message in
				// testSmsPreparation passes "3".
				serviceIntentMessaging.putExtra("TYPE", "2");

				// When every selected number was already stored, no message is sent.
				if (selectedIceListMessaging.size() > 0)
					startService(serviceIntentMessaging);

				// When offline, no request is made and ERROR_CODE_VALUE keeps SERVER_FAILED.
				boolean isInternet = InternetServiceUtils.getInstance(ContactListActivity.this).isInternetAvailable();
				if (isInternet) {
					// Strip the leading "+" before sending the numbers to the server
					for (int i = 0; i < selectedIceListRegister.size(); i++) {
						// A number in local form has no "+" and keeps all its digits.
						selectedIceListRegister.get(i).setIceNumber(selectedIceListRegister.get(i).getIceNumber().replace("+", ""));
					}
					String selectedICEListJSON = CommonUtils.convertObjectToJson(selectedIceListRegister);
					String returnResponse = HTTPPostHandler.getInstance(ContactListActivity.this).sendHTTPRequest(getIceListPostUrlParams(selectedICEListJSON), Constants.WEBSERVICE_URL);

					// A reply of "0" counts as a failed request; any other reply is parsed as JSON
					// and its ERROR_CODE becomes the status, where "0" means saved in
					// onPostExecute.
					if (returnResponse.equals("0"))
						Constants.ERROR_CODE_VALUE = "SERVER_FAILED";
					else
						Constants.ERROR_CODE_VALUE = CommonUtils.getValueFromJSON(returnResponse, "ERROR_CODE");

				}
			} catch (Exception e) {
				ExceptionBase.writeLog("ContactListActivity", e);
			}

			// The selection is stored even when the server call fails or is skipped, so
			// onBackPressed and later loads follow the user's choice.
			CommonUtils.putSharedPreferenceValue(ContactListActivity.this, "ICE_LIST", new Gson().toJson(selectedContacts));

			// A first-time user is offered a test SMS to the list just stored, on the UI thread;
			// every answer closes the screen. Otherwise the activity finishes here, from the worker
			// thread, while onPostExecute still shows the result toast.
			if (isNewUser) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						testSmsPreparation();
					}
				});
			} else
				finish();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (savingIceListProgressDialog != null) {
				savingIceListProgressDialog = null;
			}
			// Not cancelable, so the dialog stays until onPostExecute dismisses it.
			savingIceListProgressDialog = new ProgressDialog(ContactListActivity.this, ProgressDialog.THEME_HOLO_DARK);
			savingIceListProgressDialog.setMessage(getResources().getString(R.string.saving_ice_list));
			savingIceListProgressDialog.setCancelable(false);
			savingIceListProgressDialog.show();
		}

		@Override
		protected void onPostExecute(Void params) {
			super.onPostExecute(params);
			savingIceListProgressDialog.dismiss();

			// ERROR_CODE_VALUE is static; this task sets it to SERVER_FAILED unless the server
			// answers.
			if (Constants.ERROR_CODE_VALUE.equals("0")) {
				Toast.makeText(ContactListActivity.this, getResources().getString(R.string.ice_list_saved), Toast.LENGTH_LONG).show();
			} else if (Constants.ERROR_CODE_VALUE.matches("SERVER_FAILED")) {
				Toast.makeText(ContactListActivity.this, getResources().getString(R.string.INET_MSG_000003), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(ContactListActivity.this, getResources().getString(R.string.INET_MSG_000004), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Builds the request parameters: call type, stored API key, session id, user number and the
	 * ICE records wrapped as {"USER_ICE_LIST": {"ICE": ...}}. The argument is inserted as raw
	 * text, so it must already be a JSON array.
	 */
	private List<URLParamVO> getIceListPostUrlParams(String selectedICEListJSON) {
		List<URLParamVO> urlParamVOList = new ArrayList<>();

		URLParamVO apiCallTypeURLParamVO = new URLParamVO();
		apiCallTypeURLParamVO.setParamKey("API_CALL_TYPE");
		apiCallTypeURLParamVO.setParamValue("ICE_LST");
		urlParamVOList.add(apiCallTypeURLParamVO);

		URLParamVO apiXKeyURLParamVO = new URLParamVO();
		apiXKeyURLParamVO.setParamKey("X-API-KEY");
		apiXKeyURLParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(this, "X_API_KEY_REGISTERED_VALUE"));
		urlParamVOList.add(apiXKeyURLParamVO);

		URLParamVO sessionURLParamVO = new URLParamVO();
		sessionURLParamVO.setParamKey("EIL_RUI_SSI_001");
		sessionURLParamVO.setParamValue(Constants.GENERATED_SESSION_ID);
		urlParamVOList.add(sessionURLParamVO);

		URLParamVO userNumberURLParamVO = new URLParamVO();
		userNumberURLParamVO.setParamKey("EIL_RUI_UNB_002");
		userNumberURLParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(this, "USER_NUMBER"));
		urlParamVOList.add(userNumberURLParamVO);

		URLParamVO selectedICEListURLParamVO = new URLParamVO();
		selectedICEListURLParamVO.setParamKey("EIL_RUI_ICL_003");
		selectedICEListURLParamVO.setParamValue("{\"USER_ICE_LIST\": {\"ICE\":" + selectedICEListJSON + "}}");
		urlParamVOList.add(selectedICEListURLParamVO);

		return urlParamVOList;
	}

	@Override
	public void onBackPressed() {
		// Back only leaves when the stored ICE list holds at least two contacts. Unsaved
		// selections do not count, since only the stored value is read.
		String iceListJSON = CommonUtils.getSharedPreferenceValue(this, "ICE_LIST");
		ArrayList<ContactVO> selectedIceContactList;
		if (iceListJSON.equals("") || (iceListJSON.length() <= 1)) {
			Toast.makeText(this, getResources().getString(R.string.ice_list_required), Toast.LENGTH_LONG).show();
		} else {
			selectedIceContactList = ContactsUtils.getInstance().getContactListFromJson(iceListJSON);
			if (selectedIceContactList.size() < 2) {
				Toast.makeText(this, getResources().getString(R.string.ice_list_required), Toast.LENGTH_LONG).show();
			} else
				super.onBackPressed();
		}
	}

	/**
	 * Runs on the UI thread after a first save; it collects every stored ICE number, builds the
	 * test message and asks the user before sending it.
	 */
	private void testSmsPreparation() {
		String iceListJSON = CommonUtils.getSharedPreferenceValue(this, "ICE_LIST");
		ArrayList<ContactVO> allPreSelectedICEList = new ArrayList<>();
		ArrayList<String> selectedIceListMessaging = new ArrayList<>();
		try {
			// If parsing fails, the list stays empty and the else branch finishes the screen.
			allPreSelectedICEList = ContactsUtils.getInstance().getContactListFromJson(iceListJSON);
		} catch (Exception e) {
			ExceptionBase.writeLog("ListFromJson", e);
		}

		if (allPreSelectedICEList != null && allPreSelectedICEList.size() > 0) {
			for (int j = 0; j < allPreSelectedICEList.size(); j++) {
				selectedIceListMessaging.add(allPreSelectedICEList.get(j).getContactNumber());
			}

			// The test message puts the user's name before the test text, then the signature and
			// link on one line.
			String messageBody = CommonUtils.getSharedPreferenceValue(this, "USER_PROFILE_NAME") + " " + getResources().getString(R.string.test_message);

			messageBody += "\n\n" + getResources().getString(R.string.message_signature) + " " + getResources().getString(R.string.Mohafiz_Download_Link);

			Intent serviceIntentMessaging = new Intent(ContactListActivity.this, MessageService.class);
			serviceIntentMessaging.putExtra("NUMBER", selectedIceListMessaging);
			serviceIntentMessaging.putExtra("BODY", messageBody);
			serviceIntentMessaging.putExtra("TYPE", "3");

			buildAlertMessageTestSms(serviceIntentMessaging);
		} else {
			// Reached when the stored list is empty or null; the activity finishes and a toast
			// explains why.
			finish();
			Toast.makeText(this, getResources().getString(R.string.ice_list_not_defined), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Only the positive button starts the message service; the cancel listener handles a dialog
	 * dismissed by back.
	 */
	private void buildAlertMessageTestSms(final Intent serviceIntentMessaging) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

		builder.setMessage(getResources().getString(R.string.test_sms_dialog_text_initial))
			.setCancelable(true)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.cancel();
					finish();
				}
			})
			.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					startService(serviceIntentMessaging);
					finish();
				}
			})
			.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
					finish();
				}
			});

		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Returns the activity last created, or null if onCreate has not run yet.
	 */
	public static Context getClassInstance() {
		return activity;
	}
}
