/*
 * Checks a typed number's format and, when it passes, makes a fresh session id and posts REG_USR
 * from a background task. The task leaves its outcome in the shared Constants.ERROR_CODE_VALUE.
 * onPostExecute reads that value on the main thread and either saves the registration, shows a
 * connection toast or shows a refusal toast. The session id has to be in Constants before the task
 * runs, because the request parameters and the saved SESSION_ID both read it from there.
 */
package com.renvora.apps.muhafiz;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Registers the user's mobile number with the server (REG_USR) under a new session id, stores the
 * returned API key and opens the profile screen.
 */
public class PhoneNoRegistration extends AppCompatActivity {

	private EditText phoneNumberEDT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_no_registration);

		phoneNumberEDT = findViewById(R.id.phoneNumberEDT);

		findViewById(R.id.registerBTN).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNumber = phoneNumberEDT.getText().toString();
				// An invalid number only shows a toast and sends nothing. A new UUID is made on
				// every valid tap, so a retry registers under a new session id.
				if (ContactsUtils.validateNumberFormate(phoneNumber)) {
					Constants.GENERATED_SESSION_ID = UUID.randomUUID().toString();
					new RegisterUserTask(phoneNumber).execute();
				} else {
					Toast.makeText(PhoneNoRegistration.this, getResources().getString(R.string.invalid_number), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	protected class RegisterUserTask extends AsyncTask<Void, Void, String> {
		String phoneNumber;

		public RegisterUserTask(String phoneNumber) {
			super();
			this.phoneNumber = phoneNumber;
		}

		@Override
		protected String doInBackground(Void... voids) {
			// Starts as "0", so a thrown exception leaves the same value as a server that answered
			// "0", and both count as a failed connection.
			String returnResponse = "0";
			try {
				returnResponse = HTTPPostHandler.getInstance(PhoneNoRegistration.this).sendHTTPRequest(getRegisterPostUrlParams(phoneNumber), Constants.WEBSERVICE_URL);
			} catch (Exception e) {
				ExceptionBase.writeLog("PhoneNoRegistration", e);
			}

			// An empty or "0" reply becomes SERVER_FAILED. Any other reply's ERROR_CODE field is
			// kept as it is, and only "0" counts as success.
			if (returnResponse.equals("0") || returnResponse.equals(""))
				Constants.ERROR_CODE_VALUE = "SERVER_FAILED";
			else
				Constants.ERROR_CODE_VALUE = CommonUtils.getValueFromJSON(returnResponse, "ERROR_CODE");
			return returnResponse;
		}

		@Override
		protected void onPostExecute(String returnResponse) {
			super.onPostExecute(returnResponse);

			if (Constants.ERROR_CODE_VALUE.equals("0")) {
				CommonUtils.putSharedPreferenceValue(PhoneNoRegistration.this, "USER_NUMBER", phoneNumber);
				CommonUtils.putSharedPreferenceValue(PhoneNoRegistration.this, "SESSION_ID", Constants.GENERATED_SESSION_ID);
				// The key is read from the same reply JSON under X-API-KEY. It is stored next to
				// the number and session id that were sent in the request.
				CommonUtils.putSharedPreferenceValue(PhoneNoRegistration.this, "X_API_KEY_REGISTERED_VALUE", CommonUtils.getValueFromJSON(returnResponse, "X-API-KEY"));
				CommonUtils.putSharedPreferenceValue(PhoneNoRegistration.this, "IS_USER_REGISTERED", "YES");

				startActivity(new Intent(PhoneNoRegistration.this, InitialProfileActivity.class));
				// Finishing removes this screen, so pressing back on the profile screen does not
				// return to registration.
				finish();
			} else if (Constants.ERROR_CODE_VALUE.matches("SERVER_FAILED")) {
				Toast.makeText(PhoneNoRegistration.this, getResources().getString(R.string.INET_MSG_000003), Toast.LENGTH_LONG).show();
			} else {
				// Any non-zero error code the server returns ends here with the generic refusal
				// message.
				Toast.makeText(PhoneNoRegistration.this, getResources().getString(R.string.INET_MSG_000004), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Builds three form fields, in this order: API_CALL_TYPE=REG_USR, USER_NUMBER and SESSION_ID.
	 */
	private List<URLParamVO> getRegisterPostUrlParams(String phoneNumber) {
		List<URLParamVO> urlParamVOList = new ArrayList<>();

		URLParamVO apiCallTypeURLParamVO = new URLParamVO();
		apiCallTypeURLParamVO.setParamKey("API_CALL_TYPE");
		apiCallTypeURLParamVO.setParamValue("REG_USR");
		urlParamVOList.add(apiCallTypeURLParamVO);

		URLParamVO userNumberURLParamVO = new URLParamVO();
		userNumberURLParamVO.setParamKey("USER_NUMBER");
		userNumberURLParamVO.setParamValue(phoneNumber);
		urlParamVOList.add(userNumberURLParamVO);

		URLParamVO sessionURLParamVO = new URLParamVO();
		sessionURLParamVO.setParamKey("SESSION_ID");
		sessionURLParamVO.setParamValue(Constants.GENERATED_SESSION_ID);
		urlParamVOList.add(sessionURLParamVO);

		return urlParamVOList;
	}
}
