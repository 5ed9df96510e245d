/*
 * The launch screen, which routes the user either to the dashboard or to phone-number
 * registration. onCreate first copies settings from string resources into Constants: the service
 * URL, protocol flags and external-storage paths. A registered user with an active panic alert
 * goes straight to DashBoard. Any other user must grant READ_CONTACTS, after which fetchContacts
 * finds the country code, caches the phone book as JSON and opens PhoneNoRegistration after 3
 * seconds. A denied permission or a failure while fetching closes the splash.
 */
package com.renvora.apps.muhafiz

import android.Manifest.permission.READ_CONTACTS
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.WindowManager

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class Splash : AppCompatActivity() {

    /**
     * Registered during construction. On a grant it fetches contacts, and any exception thrown
     * synchronously closes the splash; on a denial the splash closes.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                Log.i(TAG,"Granted")
                try {
                    fetchContacts()
                } catch (e: Exception) {
                    finish()
                }
            } else {
                Log.i(TAG,"Denied")
                 finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Runs before routing, so Constants are filled before DashBoard or the registration screen
        // starts.
        loadDefaultValues()

        val isUserRegister =
            CommonUtils.getSharedPreferenceValue(this, "IS_USER_REGISTERED")
        val isPanicAlertActivated =
            CommonUtils.getSharedPreferenceValue(this, "IS_CITIZEN_PANIC_ALERT_SER_TO_SERVER_ACTIVATED")
        // Both values must match exactly; DashBoard writes "TRUE" to the second key on each
        // create, so this path opens on launches after the first dashboard visit.
        if (isUserRegister.equals("YES") && isPanicAlertActivated.equals("TRUE")) {

            Log.e("DASHBOARD ","START DASHBOARD")

            val intent = Intent(this, DashBoard::class.java)
            // The stored session id is copied into Constants before the dashboard starts.
            val sessId = CommonUtils.getSharedPreferenceValue(this, "SESSION_ID")
            Constants.GENERATED_SESSION_ID = sessId
            startActivity(intent)
            // Returning here skips the fullscreen flag below.
            return
        } else {
            // check contact pemission
            if (ContextCompat.checkSelfPermission(this, READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // fetch contacts
                fetchContacts()
            } else {
                // request contacts permission
                RequestcontactsPermission()
            }
        }
        // Only the contacts and registration path reaches this line.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }






    protected fun loadDefaultValues() {

        // CommonUtils joins the host, port and folder strings into one base URL.
        Constants.WEBSERVICE_URL = CommonUtils.getWebServiceCompleteURL(
            resources.getString(R.string.webservice_url),
            resources.getString(R.string.webservice_port),
            resources.getString(R.string.webservice_folder_path)
        )
        Constants.PostUrl.VERIFICATION_URL =
            resources.getString(R.string.webservice_verification)

        // parseBoolean is true only for "true" in any case; any other string, including an empty
        // one, gives false.
        Constants.PostUrl.SSL_ENABLED =
            java.lang.Boolean.parseBoolean(resources.getString(R.string.ssl_enabled))
        Constants.PostUrl.IS_URL_PARAM_ENCRYPTED =
            java.lang.Boolean.parseBoolean(resources.getString(R.string.encryption))


        Constants.SMS_DETAILS.SMS_SENDER_NAME =
            resources.getString(R.string.originating_address)

        // Error Messages
        Constants.EXCEPTIONS.SHOW_EXCEPTION_MESSAGE = java.lang.Boolean.parseBoolean(
            resources.getString(R.string.show_exceptions)
        )
        //Creating external storage root file path
        Constants.EXTERNAL_STORAGE.EXTERNAL_STORAGE_PATH = Environment
            .getExternalStorageDirectory().toString()

        // Each path builds on the one set before it, so the order matters: root/Mohafiz, then
        // /ErrorLog and /Pictures under it, then the log file name under ErrorLog.
        Constants.EXTERNAL_STORAGE.EXTERNAL_ROOT_STORAGE_FOLDER_PATH = Constants.EXTERNAL_STORAGE.EXTERNAL_STORAGE_PATH +
                "/Mohafiz"


        Constants.EXTERNAL_STORAGE.EXTERNAL_LOG_STORAGE_FOLDER_PATH = Constants.EXTERNAL_STORAGE.EXTERNAL_ROOT_STORAGE_FOLDER_PATH +
                "/ErrorLog"
        Constants.EXTERNAL_STORAGE.EXTERNAL_PICTURE_STORAGE_FOLDER_PATH = Constants.EXTERNAL_STORAGE.EXTERNAL_ROOT_STORAGE_FOLDER_PATH +
                "/Pictures"
        Constants.LOG_DETAILS.LOG_PROPERTY_FILE_NAME =
            resources.getString(R.string.log_property_file_name)
        Constants.LOG_DETAILS.LOG_ERROR_LOG_FILE_NAME = Constants.EXTERNAL_STORAGE.EXTERNAL_LOG_STORAGE_FOLDER_PATH + "/" +
                resources.getString(R.string.external_error_log_file_name)
    }

    /**
     * Launches the system dialog only when READ_CONTACTS is missing; requestPermissionLauncher
     * receives the result.
     */
    fun RequestcontactsPermission() {

        if (ContextCompat.checkSelfPermission(this, READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, READ_CONTACTS)) {

                requestPermissionLauncher.launch(READ_CONTACTS)

            } else {
                requestPermissionLauncher.launch(READ_CONTACTS)
            }
        }
    }

    private fun fetchContacts() {
        // The network's country code is matched against the country_codes array to find its
        // phone-code details, which the contact read below also uses.
        Constants.COUNTRY_CODE = ContactsUtils.getNetworkCountry(this)
        val countryData = resources.getStringArray(R.array.country_codes)
        Constants.COUNTRY_DETAILS_VO = CommonUtils.getCountryPhoneCode(Constants.COUNTRY_CODE, countryData)

        // Read on the UI thread before the background task starts; an empty value means no cache
        // exists yet.
        val loadContacts = CommonUtils.getSharedPreferenceValue(this, "LOAD_CONTACTS")

        // Contacts are read and cached as JSON only once, on a background thread; a non-empty
        // cache skips the slow provider read on later launches. A failure there closes the splash.
        doAsync({ runOnUiThread { finish() } }) {
            if (loadContacts.equals("")) {
                val contactList = Gson()
                    .toJson(
                        ContactsUtils.getInstance()
                            .fetchPhoneBookContactListContentProvider(
                                this@Splash,
                                Constants.COUNTRY_CODE
                            )
                    )

                CommonUtils.putSharedPreferenceValue(this@Splash, "LOAD_CONTACTS", contactList)
                // The total is counted by a separate provider call and stored beside the cached
                // JSON.
                CommonUtils.putSharedPreferenceIntValue(
                    this@Splash,
                    "TOTAL_CONTACTS",
                    ContactsUtils.getInstance().getTotalContactsCount(this@Splash)
                );
            }

            // Registration opens 3000 ms after the cache is stored, on both the cached and fresh
            // paths; finish removes the splash from the back stack.
            uiThread {
                Handler().postDelayed({
                    // This method will be executed once the timer is over
                    val intent = Intent(this@Splash, PhoneNoRegistration::class.java)
                    startActivity(intent)
                    // when intent finish then that particular Splash.kt class is remove
                    finish()

                }, 3000)
            }
        }
    }



}
