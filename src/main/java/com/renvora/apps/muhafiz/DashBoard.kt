/*
 * The main screen after registration. On each create it writes fixed preference flags, moves an
 * old power-button setting to a new marker once, and asks for fine location, closing the screen if
 * that is denied. The large central panel has two actions. A long press opens CallOutsActivity. A
 * tap marks an emergency and runs checkIceList("ice"). If that list exists, the tap either starts
 * a repeating alarm or restarts PowerButtonPanicAlertService, and in both cases opens
 * ShowNearbyonEmergency. The companion fields are process-wide state, and the tap clears ispanic
 * before it starts the service.
 */
package com.renvora.apps.muhafiz

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Top-level constant, so Splash's permission callback logs under the same tag as this screen.
 */
const val TAG = "Permission: "

class DashBoard : AppCompatActivity() {

    /**
     * Raw JSON most recently read by checkIceList; each call overwrites it with the preference
     * that matches its list type.
     */
    private var jsonIceList: String? = null
    /**
     * Contacts parsed from jsonIceList; set to null when parsing throws, which sends checkIceList
     * to the picker.
     */
    private var selectedContacts : java.util.ArrayList<ContactVO>? =  ArrayList()

    companion object{
        @JvmField
        var ispanic = true
        @JvmField
        var emrid = "";
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dashboard)

        // Splash reads this key together with IS_USER_REGISTERED == "YES" to skip straight to this
        // screen on later launches.
        CommonUtils.putSharedPreferenceValue(this,
            "IS_CITIZEN_PANIC_ALERT_SER_TO_SERVER_ACTIVATED", "TRUE");

        // The default "true" is written only when the value is missing or empty, so a stored
        // choice such as "false" is kept.
        if (null == CommonUtils.getSharedPreferenceValue(
                this,
                "NOTIFICATION_TONE"
            ) || CommonUtils.getSharedPreferenceValue(
                this,
                "NOTIFICATION_TONE"
            ).equals("")
        ) {
            CommonUtils.putSharedPreferenceValue(
                this,
                "NOTIFICATION_TONE", "true");
        }

        // This is reset on every create. The tap's alarm branch needs "true", so it takes the
        // service branch unless the value changes after onCreate.
        CommonUtils.putSharedPreferenceValue(this,
            "IS_TIME_INTERVAL_SER_ACTIVATED", "false");

        // One-time migration. Stored "true"/"" becomes ""/"FILL", and on the next create the first
        // test fails, so this block does not run again.
        if (CommonUtils.getSharedPreferenceValue(
                this,
                "PANIC_ALERT_BY_POWER_BUTTON").equals("true")
         && CommonUtils.getSharedPreferenceValue(
                this,
                "PANIC_ALERT_BY_POWER_BUTTON_NEW").equals("")) {
            CommonUtils.putSharedPreferenceValue(
                this,
                "PANIC_ALERT_BY_POWER_BUTTON", "");
            CommonUtils.putSharedPreferenceValue(
                this,
                "PANIC_ALERT_BY_POWER_BUTTON_NEW", "FILL");
        }

        // Both values are written on every create and overwrite whatever was stored.
        CommonUtils.putSharedPreferenceValue(this,
            "USER_TYPE", "PREMIUM");
        CommonUtils.putSharedPreferenceValue(this,
            "BILL_STATUS", "PAID");

        // The request runs only when the permission is missing; a denial finishes this activity
        // through requestPermissionLauncher.
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            RequestlocationPermission()
        }
        // longPress panic button
        var longPress = findViewById<RelativeLayout>(R.id.relpan)
        // Returning true consumes the long press, so the tap listener set on the same relpan view
        // does not also fire.
        longPress.setOnLongClickListener {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Vibrates for 100 ms as feedback before the call-outs screen opens.
            vibrator.vibrate(100)
            val intent = Intent(this, CallOutsActivity::class.java)
            startActivity(intent)
            true
        }

        // BAR Buttons
        val missingBtn = findViewById<Button>(R.id.missingbtn)
        // The four bar buttons only show a "Coming Soon" toast.
        missingBtn.setOnClickListener {
            Toast.makeText(this,"Coming Soon",Toast.LENGTH_LONG).show()
        }
        val newsFeedBtn = findViewById<Button>(R.id.newsFeedBtn)
        newsFeedBtn.setOnClickListener {
            Toast.makeText(this,"Coming Soon",Toast.LENGTH_LONG).show()
        }
        val phoneBookBtn = findViewById<Button>(R.id.phoneBookBtn)
        phoneBookBtn.setOnClickListener {
            Toast.makeText(this,"Coming Soon",Toast.LENGTH_LONG).show()
        }
        val bloodBtn = findViewById<Button>(R.id.bloodBtn)
        bloodBtn.setOnClickListener {
            Toast.makeText(this,"Coming Soon",Toast.LENGTH_LONG).show()
        }


        // center big panic button
        findViewById<RelativeLayout>(R.id.relpan).setOnClickListener {

            // Written before the list check, so "IN_EMERGENCY" is "y" even when the ICE list is
            // missing and the picker opens instead.
            CommonUtils.putSharedPreferenceValue(this,
                "IN_EMERGENCY","y")

            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // "ice" falls to the else case and reads ICE_LIST. On false, checkIceList has already
            // opened the picker and shown a toast, so this tap only vibrates.
            if (checkIceList("ice") == true) {

                if (CommonUtils.getSharedPreferenceValue(this,
                        "IS_TIME_INTERVAL_SER_ACTIVATED").equals("true")
                ) {
                    // Alarm branch: schedules the repeating alarm and stores an int under
                    // PRV_EMRG_NAME before opening the nearby screen.
                    AlarmReceiver().setRepeatingAlarm(this)
                    CommonUtils.putSharedPreferenceIntValue(this,
                        "PRV_EMRG_NAME",9)

                    val intent = Intent(this, ShowNearbyonEmergency::class.java)

                    startActivity(intent)
                } else {
                    // Cleared before the service is started, so the service sees the panic flag as
                    // false.
                    ispanic = false;
                    val intent = Intent(this, PowerButtonPanicAlertService::class.java)
                    intent.putExtra("at", "ice")
                    // Stopping first tears down any running instance, so the start below creates a
                    // new one that receives the "at" extra.
                    stopService(intent)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startService(intent)
                    } else {
                        startService(intent)
                    }

                    val intent2 = Intent(this, ShowNearbyonEmergency::class.java)

                    startActivity(intent2)
                }
            }
            // Runs on every tap, including when the contact list is missing.
            vibrator.vibrate(100)
        }

    }

    /**
     * Launches the system dialog only when the permission is not yet granted;
     * requestPermissionLauncher receives the result.
     */
    fun RequestlocationPermission() {

        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_FINE_LOCATION)) {

                requestPermissionLauncher.launch(ACCESS_FINE_LOCATION)

            } else {
                requestPermissionLauncher.launch(ACCESS_FINE_LOCATION)
            }
        }
    }

    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity starts, as the Activity Result API requires.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                Log.i(TAG,"Granted")
            } else {
                Log.i(TAG,"Denied")
                finish()
            }
        }

    // Returns true if the contact list of the given type is defined; otherwise opens the contact picker for it.
    private fun checkIceList(at: String?): Boolean {

        // Stays false on any exception, which the empty catch swallows; a stored list that fails
        // to parse is read as no list, so the picker opens.
        var isSelected = false;
        try {

            when (at) {
                "family" -> {
                    jsonIceList = CommonUtils.getSharedPreferenceValue(
                        this,
                        "FAMILY_LIST"
                    )
                }
                "friends" -> {
                    jsonIceList = CommonUtils.getSharedPreferenceValue(
                        this,
                        "FRIENDS_LIST"
                    )
                }
                "general" -> {
                    jsonIceList = CommonUtils.getSharedPreferenceValue(
                        this,
                        "GENERAL_LIST"
                    )
                }
                "neighbours" -> {
                    jsonIceList =
                        CommonUtils.getSharedPreferenceValue(
                            this,
                            "NEIGHBOURS_LIST")
                }
                else -> {
                    jsonIceList = CommonUtils.getSharedPreferenceValue(this,
                        "ICE_LIST")
                }
            }

            // A parse failure gives null instead of throwing.
            selectedContacts  = try { ContactsUtils.getInstance(). getContactListFromJson(jsonIceList) } catch (e: Exception) { null };
            // The raw JSON must not be "" or "[]". For example, a stored "[]" may parse into an
            // empty list, yet it still opens the picker.
            if (selectedContacts != null && selectedContacts!!.size>=0
                    &&  jsonIceList != ""  && jsonIceList!= "[]"
            ) {
                isSelected = true
            } else {
                // FROM_CLASS tells the picker which list to fill; any unknown type is sent as
                // "PowerButtonPanicAlertService".
                val intent = Intent(this, TabBarContactActivity::class.java)

                when (at) {
                    "family" -> {
                        intent.putExtra("FROM_CLASS", "family")
                    }
                    "friends" -> {
                        intent.putExtra("FROM_CLASS", "friends")
                    }
                    "general" -> {
                        intent.putExtra("FROM_CLASS", "general")
                    }
                    "neighbours" -> {
                        intent.putExtra("FROM_CLASS", "neighbours")
                    }
                    else -> {
                        intent.putExtra("FROM_CLASS", "PowerButtonPanicAlertService")
                    }
                }

                startActivity(intent)

                // The toast text matches the list type; "general" uses the colleagues string.
                when (at) {
                    "family" -> {
                        Toast.makeText(this, resources.getString(R.string.family_list_not_defined), Toast.LENGTH_LONG).show()
                    }
                    "friends" -> {
                        Toast.makeText(this, resources.getString(R.string.friends_list_not_defined), Toast.LENGTH_LONG).show()
                    }
                    "general" -> {
                        Toast.makeText(this, resources.getString(R.string.Colleagues_list_not_defined), Toast.LENGTH_LONG).show()
                    }
                    "neighbours" -> {
                        Toast.makeText(this, resources.getString(R.string.neighbours_list_not_defined), Toast.LENGTH_LONG).show()
                    }
                    else -> {
                        Toast.makeText(this, resources.getString(R.string.ice_list_not_defined), Toast.LENGTH_LONG).show()
                    }
                }

            }

        } catch (e: Exception) {

        }
        // True only when the stored list passed the check; false after the picker opens or after
        // any exception.
        return isSelected
    }


}
