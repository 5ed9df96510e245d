/*
 * Collects a new user's first profile, fetches any stored copy from the server, and uploads the
 * edited result. On creation the activity loads its spinners from string arrays, asks for storage
 * permission, and posts a CHK_USR request on a background thread; initialProfileUiThread then
 * copies any returned profile into the form. The OK button checks the fields against the
 * placeholder entries in both languages and calls submitData. submitData builds a UserProfileVO,
 * stores it as JSON in shared preferences, and sends it through submitProfileTask when the
 * internet is available. The same profileProgressDialog and willingForDonation field are shared by
 * every step, and Constants.ERROR_CODE_VALUE carries each reply code from the background thread to
 * the main thread.
 */
package com.renvora.apps.muhafiz

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.util.Date
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Form state lives in the views and in a few fields that connect the UI listeners, the photo
 * result and the two background requests; onCreate must run first because it creates the adapters
 * and the progress dialog that later steps reach through !!.
 */
class InitialProfileActivity : AppCompatActivity() {

    /* Dates Variables */
    var year = 1991
    /**
     * Together with year, these are passed unchanged to the DatePickerDialog in onCreateDialog as
     * its starting date; nothing in this class writes to them after that.
     */
    var month: Int = 0
    var day: Int = 0
    /**
     * The blood group, profession and city adapters are kept in fields, while the district adapter
     * is a local in onCreate; every lookup by value goes through the spinner's own adapter in
     * selectMatchingEntry.
     */
    var bloodGroupAdapter: ArrayAdapter<String>? = null
    var cityAdapter: ArrayAdapter<String>? = null
    var professionAdapter: ArrayAdapter<String>? = null
    /**
     * A Base64 JPEG set by onActivityResult; it stays empty until a photo is taken or picked, and
     * submitData sends it either way.
     */
    var profileimagestring = ""
    /**
     * One dialog serves every step: it is shown for the fetch and dismissed in
     * initialProfileUiThread, then shown again in submitData and dismissed by submitProfileTask or
     * the offline branch.
     */
    var profileProgressDialog: ProgressDialog? = null
    /**
     * Becomes true only when the user taps Yes in the agreement dialog or the server profile marks
     * the user a donor; the blood group rules reset it, and submitData sends it through
     * Boolean.toString as "true" or "false".
     */
    var willingForDonation: Boolean = false
    /**
     * The picker's month is zero-based, so one is added before display. Picking 5 March 1991 gives
     * month 2 and writes "1991-3-5". Day and month are not zero-padded.
     */
    private val datePickerListener = DatePickerDialog.OnDateSetListener { view, pickedYear, pickedMonth, pickedDay -> findViewById<EditText>(R.id.PersonDOB).setText("" + pickedYear + "-" + (pickedMonth + 1) + "-" + pickedDay) }

    /**
     * registerForActivityResult has to be called while the activity is being created, so the
     * launcher is built as a field. The storage and camera requests share it, and its callback
     * only logs, so after granting the camera the user must tap the image button again to reach
     * the chooser.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission() ){ isGranted: Boolean ->
            if (isGranted) {
                Log.i("Permission: ", "Granted")
            } else {
                Log.i("Permission: ", "Denied")
            }
        }

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setContentView(R.layout.activity_initialprofile)

        // Runs on every creation; when the permission is already granted, the request does
        // nothing.
        RequestStoragePermission()

        findViewById<Button>(R.id.setimagebutton).setOnClickListener {
            // The chooser opens only when the camera is already allowed; otherwise this tap just
            // requests permission.
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                captureorchoose()
            } else {
                RequestCameraPermission()
            }
        }

        findViewById<SearchableSpinner>(R.id.citiesSP).setTitle("Choose one option")
        findViewById<SearchableSpinner>(R.id.citiesSP).setPositiveButton("Close")
        // Hidden until citySelectedListener sees a real city.
        findViewById<LinearLayout>(R.id.rescueMohafizVolunteerLL).setVisibility(View.GONE)
        // Each listener is set before its adapter, so the first item the spinner shows after
        // layout, the placeholder, also goes through the listener; for the city spinner this keeps
        // the volunteer section hidden.
        findViewById<Spinner>(R.id.bloodGroupSP).setOnItemSelectedListener(bloodGroupSelectedListener())
        findViewById<Spinner>(R.id.ProfessionSP).setOnItemSelectedListener(professionSelectedListener())
        findViewById<SearchableSpinner>(R.id.citiesSP).setOnItemSelectedListener(citySelectedListener())
        findViewById<Spinner>(R.id.districtSP).setOnItemSelectedListener(districtSelectedListener())
        this.bloodGroupAdapter = ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_item,
            resources.getStringArray(R.array.blood_groups)
        )
        this.bloodGroupAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.bloodGroupSP).setAdapter(this.bloodGroupAdapter)
        this.professionAdapter = ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_item,
            resources.getStringArray(R.array.profession_list)
        )
        this.professionAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.ProfessionSP).setAdapter(this.professionAdapter)
        this.cityAdapter = ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_item,
            resources.getStringArray(R.array.pakistan_cities)
        )
        this.cityAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<SearchableSpinner>(R.id.citiesSP).setAdapter(this.cityAdapter)
        // Kept only as a local, because later code reads districts through districtSP's adapter.
        var district_adapter = ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_item,
            resources.getStringArray(R.array.district_list)
        )
        district_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.districtSP).setAdapter(district_adapter)

        // Click listeners keeping the male/female checkboxes mutually exclusive
        findViewById<CheckBox>(R.id.maleCheckbox).setOnClickListener {
            findViewById<CheckBox>(R.id.femaleCheckbox).setChecked(false)
            // Checking the clicked box again means a second tap cannot leave both boxes clear, so
            // after any click exactly one gender is set.
            findViewById<CheckBox>(R.id.maleCheckbox).setChecked(true)
        }
        findViewById<CheckBox>(R.id.femaleCheckbox).setOnClickListener {
            findViewById<CheckBox>(R.id.maleCheckbox).setChecked(false)
            findViewById<CheckBox>(R.id.femaleCheckbox).setChecked(true)
        }
        // Consent is kept only when a real blood group is chosen. For example, with "Don't Know"
        // or the placeholder selected, a tap clears the box, resets the flag and shows the
        // select_blood_group toast.
        findViewById<CheckBox>(R.id.donorCB).setOnClickListener {
            if (findViewById<Spinner>(R.id.bloodGroupSP).getSelectedItem()
                    .toString() != "Select Blood Group"
                && findViewById<Spinner>(R.id.bloodGroupSP).getSelectedItem()
                    .toString() != "بلڈ گروپ منتخب کریں"
                && !findViewById<Spinner>(R.id.bloodGroupSP).getSelectedItem().toString()
                    .equals("Don't Know", ignoreCase = true)
                && !findViewById<Spinner>(R.id.bloodGroupSP).getSelectedItem().toString()
                    .equals("معلوم نہیں", ignoreCase = true)
            ) {
                if (findViewById<CheckBox>(R.id.donorCB).isChecked) {
                    // The box already shows as checked while this non-cancellable dialog is open.
                    // Yes keeps it checked and sets the flag, and No clears both, so the flag and
                    // the box stay in step.
                    val adb = AlertDialog.Builder(this@InitialProfileActivity, AlertDialog.THEME_HOLO_DARK)
                    adb.setTitle(resources.getString(R.string.confirmation))
                    adb.setMessage(resources.getString(R.string.blood_donation_agreement))
                        .setCancelable(false)
                        .setPositiveButton(resources.getString(R.string.yes), { dialog, id ->
                            willingForDonation = true
                            dialog.cancel()
                        })
                        .setNegativeButton(resources.getString(R.string.no), { dialog, id ->
                            willingForDonation = false
                            dialog.cancel()
                            findViewById<CheckBox>(R.id.donorCB).setChecked(false)
                        })
                    adb.create().show()
                } else {
                    findViewById<CheckBox>(R.id.donorCB).setChecked(false)
                    willingForDonation = false
                }
            } else {
                findViewById<CheckBox>(R.id.donorCB).setChecked(false)
                willingForDonation = false
                Toast.makeText(
                    this@InitialProfileActivity,
                    resources.getString(R.string.select_blood_group),
                    Toast.LENGTH_LONG
                ).show()
            }
        }


        // Calender Listener
        findViewById<EditText>(R.id.PersonDOB).setOnClickListener { showDialog(0) }
        // Get Profile Data
        this.profileProgressDialog = ProgressDialog(this)
        this.profileProgressDialog!!.setMessage("Fetching Profile Data")
        this.profileProgressDialog!!.show()
        // The network call has to run off the main thread, so the request is built and sent inside
        // doAsync and the UI is touched only through uiThread.
        doAsync {
            val phonenumber = CommonUtils.getSharedPreferenceValue(
                this@InitialProfileActivity,
                "USER_NUMBER"
            )
            // Each parameter is a key/value URLParamVO, and the four here (call type, session ID,
            // API key and user number) appear in the same order in submitProfileTask's upload,
            // which adds the profile as a fifth.
            var httpParamsArray: MutableList<URLParamVO> = ArrayList<URLParamVO>()
            var apiCallTypeParam = URLParamVO()
            apiCallTypeParam.setParamKey("API_CALL_TYPE")
            apiCallTypeParam.setParamValue("CHK_USR")
            httpParamsArray.add(apiCallTypeParam)
            var sessionIdParam = URLParamVO()
            sessionIdParam.setParamKey("SESSION_ID")
            sessionIdParam.setParamValue(
                CommonUtils.getSharedPreferenceValue(
                    this@InitialProfileActivity,
                    "SESSION_ID"
                )
            )
            httpParamsArray.add(sessionIdParam)
            var apiKeyParam = URLParamVO()
            apiKeyParam.setParamKey("X-API-KEY")
            apiKeyParam.setParamValue(
                CommonUtils.getSharedPreferenceValue(
                    this@InitialProfileActivity,
                    "X_API_KEY_REGISTERED_VALUE"
                )
            )
            httpParamsArray.add(apiKeyParam)
            var userNumberParam = URLParamVO()
            userNumberParam.setParamKey("USER_NUMBER")
            userNumberParam.setParamValue(phonenumber)
            httpParamsArray.add(userNumberParam)
            val profileDataResponse = HTTPPostHandler.getInstance(this@InitialProfileActivity)
                .sendHTTPRequest(httpParamsArray, Constants.WEBSERVICE_URL)
            // HTTPPostHandler's raw "0" is treated as no reply. ERROR_CODE_VALUE is still set to
            // "0" here, so initialProfileUiThread also checks the raw response before it parses.
            if (profileDataResponse == "0") {
                Constants.ERROR_CODE_VALUE = "0"
            } else {
                Constants.ERROR_CODE_VALUE =
                    CommonUtils.getValueFromJSON(profileDataResponse, "ERROR_CODE")
            }
            // The lambda built by initialProfileUiThread closes over the response, so the main
            // thread sees the reply read here.
            uiThread(initialProfileUiThread(this@InitialProfileActivity, profileDataResponse))
        }

        // There are two rule sets: the shared fields are checked always, and the volunteer path
        // also needs a 13-character CNIC and a real district. In the gender test, equal checkbox
        // states mean neither or both are ticked.
        findViewById<Button>(R.id.ok).setOnClickListener {
            if (findViewById<CheckBox>(R.id.rescueMohafizVolunteerCB).isChecked()) {
                if (findViewById<EditText>(R.id.PersonDOB).getText()
                        .toString() == ""
                    || findViewById<EditText>(R.id.PersonFullName).getText()
                        .toString() == ""
                    || findViewById<Spinner>(R.id.bloodGroupSP).getSelectedItem()
                        .toString()
                        .equals("Select Blood Group", ignoreCase = true)
                    || findViewById<Spinner>(R.id.bloodGroupSP).getSelectedItem()
                        .toString()
                        .equals("بلڈ گروپ منتخب کریں", ignoreCase = true)
                    || findViewById<Spinner>(R.id.ProfessionSP).getSelectedItem().toString()
                        .equals("Select Profession", ignoreCase = true)
                    || findViewById<Spinner>(R.id.ProfessionSP).getSelectedItem().toString()
                        .equals("پیشہ منتخب کریں", ignoreCase = true)
                    || findViewById<SearchableSpinner>(R.id.citiesSP).getSelectedItem()
                        .toString() == "Select City"
                    || findViewById<SearchableSpinner>(R.id.citiesSP).getSelectedItem()
                        .toString() == "شہرکاانتخاب کریں"
                    || findViewById<CheckBox>(R.id.femaleCheckbox).isChecked
                    == findViewById<CheckBox>(R.id.maleCheckbox).isChecked
                ) {
                    // Volunteers get the info_required_new message, while the other path uses
                    // info_required.
                    Toast.makeText(
                        this@InitialProfileActivity,
                        resources.getString(R.string.info_required_new),
                        Toast.LENGTH_LONG
                    ).show()
                } else if (!findViewById<CheckBox>(R.id.rescueMohafizVolunteerCB).isChecked || findViewById<EditText>(R.id.cnicEDT).text.toString().length != 13 ||
                    findViewById<Spinner>(R.id.districtSP).getSelectedItem()
                        .toString() == "Select District" || findViewById<Spinner>(R.id.districtSP).getSelectedItem()
                        .toString().equals("ڈسٹرکٹ منتخب کریں", ignoreCase = true)
                ) {
                    Toast.makeText(
                        this@InitialProfileActivity,
                        resources.getString(R.string.info_required_new),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // submit Data
                    this.submitData()
                }
            } else {
                // The same shared checks as the volunteer path, without the CNIC and district
                // rules.
                if (findViewById<EditText>(R.id.PersonDOB).getText()
                        .toString() == ""
                    || findViewById<EditText>(R.id.PersonFullName).getText()
                        .toString() == ""
                    || findViewById<Spinner>(R.id.bloodGroupSP).getSelectedItem()
                        .toString()
                        .equals("Select Blood Group", ignoreCase = true)
                    || findViewById<Spinner>(R.id.bloodGroupSP).getSelectedItem()
                        .toString()
                        .equals("بلڈ گروپ منتخب کریں", ignoreCase = true)
                    || findViewById<Spinner>(R.id.ProfessionSP).getSelectedItem().toString()
                        .equals("Select Profession", ignoreCase = true)
                    || findViewById<Spinner>(R.id.ProfessionSP).getSelectedItem().toString()
                        .equals("پیشہ منتخب کریں", ignoreCase = true)
                    || findViewById<SearchableSpinner>(R.id.citiesSP).getSelectedItem()
                        .toString() == "Select City"
                    || findViewById<SearchableSpinner>(R.id.citiesSP).getSelectedItem()
                        .toString() == "شہرکاانتخاب کریں"
                    || findViewById<CheckBox>(R.id.femaleCheckbox).isChecked
                    == findViewById<CheckBox>(R.id.maleCheckbox).isChecked
                ) {
                    Toast.makeText(
                        this@InitialProfileActivity,
                        resources.getString(R.string.info_required),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // submit Data
                    this.submitData()
                }
            }
        }
    }

    // Function For Storage Permissions Request
    fun RequestStoragePermission() {

       // If the permission is already granted, nothing happens; in both other cases the same
       // request is launched, so no separate rationale is shown.
       when {
           ContextCompat.checkSelfPermission(
                     this,
                     Manifest.permission.WRITE_EXTERNAL_STORAGE
           ) ==PackageManager.PERMISSION_GRANTED -> {
              //Do nothing let it be
           }
           ActivityCompat.shouldShowRequestPermissionRationale(
                   this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
           ) ->{
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
           }
           else ->{
                requestPermissionLauncher.launch(
                 Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
           }

        }

    }

    // Function to Request Camera Permissions
    fun RequestCameraPermission() {
        // This works like RequestStoragePermission, but for the camera; the image button calls it
        // only after its own permission check has failed.
        when {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED -> {
                // Already granted, nothing to do
            }
            ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.CAMERA
            ) -> {
                requestPermissionLauncher.launch(
                    Manifest.permission.CAMERA
                )
            }
            else -> {
                // The registered ActivityResultCallback gets the result of this request.
                requestPermissionLauncher.launch(
                    Manifest.permission.CAMERA)
            }
        }
    }

    /**
     * Options are matched by their label text below, so renaming an entry needs the matching
     * equals check changed too. Request codes 7 (camera) and 6 (gallery) are read back in
     * onActivityResult.
     */
    fun captureorchoose() {
        val chooseDialog = AlertDialog.Builder(this)
        chooseDialog.setIcon(R.drawable.ic_launcher)
        chooseDialog.setTitle("Choose One Option")
        val arrayAdapter = ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice)
        arrayAdapter.add("Capture from Camera")
        arrayAdapter.add("Pick from Gallery")

        chooseDialog.setNegativeButton(
            "Cancel",
            DialogInterface.OnClickListener({ dialogInterface, i -> dialogInterface.dismiss() })
        )

        chooseDialog.setAdapter(
            arrayAdapter
        ) { dialogInterface, i ->
            val choosenoption = arrayAdapter.getItem(i)
            if (choosenoption.equals("Capture from Camera", ignoreCase = true)) {
                val callcameraintent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // Without EXTRA_OUTPUT, ACTION_IMAGE_CAPTURE returns only a small thumbnail Bitmap
                // under the "data" extra, which is what onActivityResult reads.
                startActivityForResult(callcameraintent, 7)
            }
            if (choosenoption.equals("Pick from Gallery", ignoreCase = true)) {
                openGallery()
            }
        }
        chooseDialog.show()
    }


    // Gallery And Pictures
    private fun openGallery() {
        // Below API 19 a GET_CONTENT chooser is used, and from 19 on OPEN_DOCUMENT is used; both
        // report under code 6.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            val intent = Intent()
            intent.setType("image/*")
            intent.setAction(Intent.ACTION_GET_CONTENT)
            startActivityForResult(Intent.createChooser(intent, "Pick from gallery"), 6)
        } else {
            // For latest versions API LEVEL 19+
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.setType("image/*")
            startActivityForResult(intent, 6)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The camera thumbnail is shown, compressed to JPEG at quality 50 and Base64 encoded with
        // DEFAULT, which adds line breaks. Missing data or extras, or a failed cast, lands in the
        // catch, which leaves the previous image string as it was.
        if (requestCode == 7 && resultCode == RESULT_OK) {
            try {
                val bitmap = data!!.getExtras()!!.get("data") as Bitmap?
                findViewById<ImageView>(R.id.profileimageview).setImageBitmap(bitmap)
                val stream = ByteArrayOutputStream()
                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                val byteArray = stream.toByteArray()
                this.profileimagestring = Base64.encodeToString(byteArray, Base64.DEFAULT)
            } catch (e: Exception) {
                Toast.makeText(this, "Image Capture Failed", Toast.LENGTH_LONG).show()
                e.printStackTrace()
            }
        }
        // The gallery path decodes the picked URI at full size and then applies the same
        // quality-50 JPEG and Base64 steps. A failure shows the same toast text as the camera
        // path.
        if (requestCode == 6 && resultCode == RESULT_OK) {
            try {
                val uri = data!!.data
                val bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri)
                findViewById<ImageView>(R.id.profileimageview).setImageBitmap(bitmap)
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                val byteArray = stream.toByteArray()
                this.profileimagestring = Base64.encodeToString(byteArray, Base64.DEFAULT)
            } catch (e: Exception) {
                Toast.makeText(this, "Image Capture Failed", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Sends the profile in two forms: a JSON copy with the names as displayed goes to shared
     * preferences, and a second copy with English city and district names is uploaded. Without a
     * connection, the screen still closes with the saved-profile message.
     */
    private fun submitData() {
        this@InitialProfileActivity.profileProgressDialog!!.setMessage("Saving Profile Data")
        this@InitialProfileActivity.profileProgressDialog!!.show()
        try {
            // Any failure while saving the picture is ignored, so the profile save goes on.
            preferences(this@InitialProfileActivity).Setpicture(this.profileimagestring)
        } catch (e: Exception) {
        }

        // Fields the form does not ask for are filled with fixed "NONE" or "FALSE" values, so
        // every part of the profile is set before serialising.
        val profileVO = UserProfileVO()
        profileVO.getProfile().getPersonal().setGcmRegID(
            CommonUtils.getSharedPreferenceValue(
                this@InitialProfileActivity,
                "GCM_REG_ID"
            )
        )
        profileVO.getProfile().getPersonal()
            .setFullName(findViewById<EditText>(R.id.PersonFullName).getText().toString())
        profileVO.getProfile().getPersonal().setImage(this.profileimagestring)
        // A "Don't Know" answer in either language is sent as "NONE" and always withdraws donor
        // consent; initialProfileUiThread maps "NONE" back to that entry.
        if (findViewById<Spinner>(R.id.bloodGroupSP).getSelectedItem()
                .toString()
                .equals("Don't Know", ignoreCase = true)
            || findViewById<Spinner>(R.id.bloodGroupSP).getSelectedItem()
                .toString()
                .equals("معلوم نہیں", ignoreCase = true)
        ) {
            this.willingForDonation = false
            profileVO.getProfile().getMedical().setBloodGroup("NONE")
        } else {
            profileVO.getProfile().getMedical().setBloodGroup(
                findViewById<Spinner>(R.id.bloodGroupSP).getSelectedItem().toString()
            )
        }
        profileVO.getProfile().getPersonal().setCity(
            findViewById<SearchableSpinner>(R.id.citiesSP).getSelectedItem()
                .toString()
        )
        profileVO.getProfile().getMedical().setDonor(this.willingForDonation.toString())
        // Validation has already made sure exactly one box is ticked, so an unticked female box
        // means male.
        if (findViewById<CheckBox>(R.id.femaleCheckbox).isChecked) {
            profileVO.getProfile().getPersonal().setGender("Female")
        } else {
            profileVO.getProfile().getPersonal().setGender("Male")
        }
        profileVO.getProfile().getHabits().setDrinking("FALSE")
        profileVO.getProfile().getHabits().setSmoking("FALSE")
        profileVO.getProfile().getMedical().setDisease("NONE")
        profileVO.getProfile().getMedical().setMedication("NONE")
        profileVO.getProfile().getProfessional().setJobTitle("NONE")
        profileVO.getProfile().getProfessional().setProfession(
            findViewById<Spinner>(R.id.ProfessionSP).getSelectedItem().toString()
        )
        profileVO.getProfile().getPersonal().setWeight("NONE")
        profileVO.getProfile().getPersonal()
            .setDateOfBirth(findViewById<EditText>(R.id.PersonDOB).getText().toString())

        // Besides the volunteer fields, this writes the IS_MOHAFIZ_VOLUNTEER preference, which
        // stays "TRUE" or "FALSE" even if the upload fails.
        if (findViewById<CheckBox>(R.id.rescueMohafizVolunteerCB).isChecked()) {
            profileVO.getProfile().getMohafizVolunteer().setIsRescueMohafiz("TRUE")
            profileVO.getProfile().getMohafizVolunteer()
                .setCnic(findViewById<EditText>(R.id.cnicEDT).getText().toString())
            profileVO.getProfile().getMohafizVolunteer().setAdministrativeLocation(
                findViewById<Spinner>(R.id.districtSP).getSelectedItem().toString()
            )
            profileVO.getProfile().getMohafizVolunteer().setUserGroup("MOHAFIZ")
            CommonUtils.putSharedPreferenceValue(
                this@InitialProfileActivity,
                "IS_MOHAFIZ_VOLUNTEER",
                "TRUE"
            )
        } else {
            profileVO.getProfile().getMohafizVolunteer().setIsRescueMohafiz("FALSE")
            profileVO.getProfile().getMohafizVolunteer().setCnic("NONE")
            profileVO.getProfile().getMohafizVolunteer().setAdministrativeLocation("NONE")
            profileVO.getProfile().getMohafizVolunteer().setUserGroup("NONE")
            CommonUtils.putSharedPreferenceValue(
                this@InitialProfileActivity,
                "IS_MOHAFIZ_VOLUNTEER",
                "FALSE"
            )
        }
        // This first JSON keeps the city and district as displayed, which is the Urdu text when
        // the app language is Urdu. The copy below replaces them with English names for the
        // upload, so USER_PROFILE and the uploaded profile can differ in language.
        var userProfileString = convertObjectToJson(profileVO)
        CommonUtils.putSharedPreferenceValue(this, "USER_PROFILE_NAME", profileVO.getProfile().getPersonal().getFullName())
        CommonUtils.putSharedPreferenceValue(this, "USER_PROFILE", userProfileString)
        CommonUtils.putSharedPreferenceValue(this, "INITIAL_SETUP", "YES")
        // USER_DISTRICT always holds the English district name, found through the Urdu and English
        // array pair.
        if (findViewById<CheckBox>(R.id.rescueMohafizVolunteerCB).isChecked()) {
            profileVO.getProfile().getMohafizVolunteer()
                .setAdministrativeLocation(getDistrictNameEnglish(this, findViewById<Spinner>(R.id.districtSP).getSelectedItem().toString()))
            //Get District English Name for Vol
            CommonUtils.putSharedPreferenceValue(this, "USER_DISTRICT", getDistrictNameEnglish(this, findViewById<Spinner>(R.id.districtSP).getSelectedItem().toString()))
        }

        profileVO.getProfile().getPersonal()
            .setCity(getCityNameEnglish(this, findViewById<SearchableSpinner>(R.id.citiesSP).getSelectedItem().toString()))
        userProfileString = convertObjectToJson(profileVO)
        // The dialog is already showing from the start of submitData; showing it again only
        // refreshes the message.
        if (InternetServiceUtils.getInstance(this@InitialProfileActivity)
                .isInternetAvailable()
        ) {
            this@InitialProfileActivity.profileProgressDialog!!.setMessage("Saving Profile Data")
            this@InitialProfileActivity.profileProgressDialog!!.show()
            // submitProfileTask returns a lambda with an AnkoAsyncContext receiver, which doAsync
            // runs on its background thread.
            doAsync(task = submitProfileTask(userProfileString, this))
        } else {
            Toast.makeText(
                this@InitialProfileActivity,
                resources.getString(R.string.init_pro_updated),
                Toast.LENGTH_LONG
            ).show()
            // Offline, the profile is saved only locally, and the screen closes the same way as
            // after a successful upload.
            this@InitialProfileActivity.profileProgressDialog!!.dismiss()
            checkIceList()
            finish()
        }
    }

    // The spinner listeners show the picked entry in black, as ContactsAdapter's relation spinner
    // does, and then apply their own rule to the picked text.
    private fun readableItemSelectedListener(onPicked: (String) -> Unit): AdapterView.OnItemSelectedListener {
        // The spinner's child at index 0 is the view of the current selection, built from
        // simple_spinner_item, which is a TextView.
        return object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                (parent!!.getChildAt(0) as TextView).setTextColor(Color.BLACK)
                onPicked(parent.getItemAtPosition(position).toString())
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                (parent!!.getChildAt(0) as TextView).setTextColor(Color.BLACK)
            }
        }
    }

    fun bloodGroupSelectedListener(): AdapterView.OnItemSelectedListener {
        return readableItemSelectedListener { bloodGroup ->
            // The donor rule of the donorCB listener: without a known blood group the donor box
            // and the consent are cleared.
            if (bloodGroup == "Select Blood Group"
                || bloodGroup == "بلڈ گروپ منتخب کریں"
                || bloodGroup.equals("Don't Know", ignoreCase = true)
                || bloodGroup.equals("معلوم نہیں", ignoreCase = true)
            ) {
                findViewById<CheckBox>(R.id.donorCB).setChecked(false)
                willingForDonation = false
            }
        }
    }

    fun professionSelectedListener(): AdapterView.OnItemSelectedListener {
        // The profession spinner has no rule of its own, so only the text colour changes.
        return readableItemSelectedListener { }
    }

    fun citySelectedListener(): AdapterView.OnItemSelectedListener {
        return readableItemSelectedListener { city ->
            // The volunteer section is offered once a real city is picked.
            if (city == "Select City" || city == "شہرکاانتخاب کریں") {
                findViewById<LinearLayout>(R.id.rescueMohafizVolunteerLL).setVisibility(View.GONE)
            } else {
                findViewById<LinearLayout>(R.id.rescueMohafizVolunteerLL).setVisibility(View.VISIBLE)
            }
        }
    }

    fun districtSelectedListener(): AdapterView.OnItemSelectedListener {
        // The district spinner also only gets its text recoloured.
        return readableItemSelectedListener { }
    }

    /**
     * Runs on the main thread after CHK_USR. A stored profile comes back under PROFILE in the shape
     * submitData sends, so the reply reads as a UserProfileVO.
     */
    fun initialProfileUiThread(activity: InitialProfileActivity, response: String): (InitialProfileActivity) -> Unit {
        // The lambda ignores its own argument and uses the captured activity and response.
        return { _ ->
            activity.profileProgressDialog!!.dismiss()
            // A raw "0" is a failed request, not the success code of a reply.
            if (response != "0" && Constants.ERROR_CODE_VALUE == "0") {
                // The whole reply body is parsed, and only its profile part is used.
                val profile = Gson().fromJson(response, UserProfileVO::class.java).getProfile()
                activity.findViewById<EditText>(R.id.PersonFullName).setText(profile.getPersonal().getFullName())
                activity.findViewById<EditText>(R.id.PersonDOB).setText(profile.getPersonal().getDateOfBirth())
                // Only an exact "FEMALE" ticks the female box; any other value, including a
                // missing gender, ticks male.
                val isFemale = profile.getPersonal().getGender() == "FEMALE"
                activity.findViewById<CheckBox>(R.id.femaleCheckbox).setChecked(isFemale)
                activity.findViewById<CheckBox>(R.id.maleCheckbox).setChecked(!isFemale)
                // submitData sends "Don't Know" as "NONE".
                val bloodGroup = profile.getMedical().getBloodGroup()
                // For example, a stored "A+" selects the first entry equal to it in any case. A
                // stored "NONE" selects the first "Don't Know" entry in either language, and when
                // nothing matches the placeholder stays selected.
                activity.selectMatchingEntry(activity.findViewById<Spinner>(R.id.bloodGroupSP)) {
                    it.equals(bloodGroup, ignoreCase = true)
                            || bloodGroup == "NONE" && (it.equals("Don't Know", ignoreCase = true) || it.equals("معلوم نہیں", ignoreCase = true))
                }
                // Professions are matched as stored, with no language mapping.
                activity.selectMatchingEntry(activity.findViewById<Spinner>(R.id.ProfessionSP)) {
                    it.equals(profile.getProfessional().getProfession(), ignoreCase = true)
                }
                // The city and the district were uploaded by their English names.
                activity.selectMatchingEntry(activity.findViewById<SearchableSpinner>(R.id.citiesSP)) {
                    // Each entry is mapped to English before comparing. In the English UI,
                    // getCityNameEnglish returns the entry unchanged, so this is a plain
                    // case-insensitive match.
                    activity.getCityNameEnglish(activity, it).equals(profile.getPersonal().getCity(), ignoreCase = true)
                }
                // setChecked does not fire the click listener, so a restored donor flag skips the
                // agreement dialog.
                activity.willingForDonation = profile.getMedical().getDonor() == "TRUE"
                activity.findViewById<CheckBox>(R.id.donorCB).setChecked(activity.willingForDonation)
                if (profile.getMohafizVolunteer().getIsRescueMohafiz() == "TRUE") {
                    // The volunteer fields are filled only for a stored rescue volunteer; whether
                    // the section shows still depends on the restored city.
                    activity.findViewById<CheckBox>(R.id.rescueMohafizVolunteerCB).setChecked(true)
                    activity.findViewById<EditText>(R.id.cnicEDT).setText(profile.getMohafizVolunteer().getCnic())
                    activity.selectMatchingEntry(activity.findViewById<Spinner>(R.id.districtSP)) {
                        activity.getDistrictNameEnglish(activity, it).equals(profile.getMohafizVolunteer().getAdministrativeLocation(), ignoreCase = true)
                    }
                }
            }
        }
    }

    /**
     * Scans the adapter in order and selects the first item the predicate accepts. With no match
     * the current selection is kept, and an empty adapter does nothing.
     */
    private fun selectMatchingEntry(spinner: Spinner, matches: (String) -> Boolean) {
        for (i in 0 until spinner.getAdapter().getCount()) {
            if (matches(spinner.getAdapter().getItem(i).toString())) {
                spinner.setSelection(i)
                return
            }
        }
    }

    /**
     * The doAsync task of submitData: uploads the profile (UPD_PRF), then on the main thread
     * closes the screen as the offline branch does, or tells of the failure and stays.
     */
    fun submitProfileTask(userProfileString: String, activity: InitialProfileActivity): AnkoAsyncContext<InitialProfileActivity>.() -> Unit {
        return {
            // The same request as the CHK_USR fetch, with the call type changed to UPD_PRF and the
            // serialised profile added under USER_PROFILE.
            var httpParamsArray: MutableList<URLParamVO> = ArrayList<URLParamVO>()
            var apiCallTypeParam = URLParamVO()
            apiCallTypeParam.setParamKey("API_CALL_TYPE")
            apiCallTypeParam.setParamValue("UPD_PRF")
            httpParamsArray.add(apiCallTypeParam)
            var sessionIdParam = URLParamVO()
            sessionIdParam.setParamKey("SESSION_ID")
            sessionIdParam.setParamValue(CommonUtils.getSharedPreferenceValue(activity, "SESSION_ID"))
            httpParamsArray.add(sessionIdParam)
            var apiKeyParam = URLParamVO()
            apiKeyParam.setParamKey("X-API-KEY")
            apiKeyParam.setParamValue(CommonUtils.getSharedPreferenceValue(activity, "X_API_KEY_REGISTERED_VALUE"))
            httpParamsArray.add(apiKeyParam)
            var userNumberParam = URLParamVO()
            userNumberParam.setParamKey("USER_NUMBER")
            userNumberParam.setParamValue(CommonUtils.getSharedPreferenceValue(activity, "USER_NUMBER"))
            httpParamsArray.add(userNumberParam)
            var userProfileParam = URLParamVO()
            userProfileParam.setParamKey("USER_PROFILE")
            userProfileParam.setParamValue(userProfileString)
            httpParamsArray.add(userProfileParam)
            val updateProfileResponse = HTTPPostHandler.getInstance(activity)
                .sendHTTPRequest(httpParamsArray, Constants.WEBSERVICE_URL)
            // Unlike the fetch path, a raw "0" here becomes "SERVER_FAILED", so it cannot be taken
            // for the success code "0".
            if (updateProfileResponse == "0") {
                Constants.ERROR_CODE_VALUE = "SERVER_FAILED"
            } else {
                Constants.ERROR_CODE_VALUE =
                    CommonUtils.getValueFromJSON(updateProfileResponse, "ERROR_CODE")
            }
            // The three outcomes are: success closes the screen after the ICE check, no reply
            // shows INET_MSG_000003, and any other code shows INET_MSG_000004 and keeps the form
            // open for another try.
            uiThread {
                activity.profileProgressDialog!!.dismiss()
                if (Constants.ERROR_CODE_VALUE == "0") {
                    Toast.makeText(
                        activity,
                        activity.resources.getString(R.string.init_pro_updated),
                        Toast.LENGTH_LONG
                    ).show()
                    activity.checkIceList()
                    activity.finish()
                } else if (Constants.ERROR_CODE_VALUE == "SERVER_FAILED") {
                    Toast.makeText(
                        activity,
                        activity.resources.getString(R.string.INET_MSG_000003),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        activity,
                        activity.resources.getString(R.string.INET_MSG_000004),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    fun checkForVerifiedRescueUser() {
        if (
            InternetServiceUtils.getInstance(this@InitialProfileActivity)
                .isInternetAvailable()
            && CommonUtils.getSharedPreferenceValue(
                this@InitialProfileActivity,
                "IS_MOHAFIZ_VOLUNTEER"
            ) != null
            && CommonUtils.getSharedPreferenceValue(
                this@InitialProfileActivity,
                "IS_MOHAFIZ_VOLUNTEER"
            ).equals("TRUE")
        ) {
        }
    }
    /**
     * Gson serialises the object's fields, and a null argument gives the text "null".
     */
    fun convertObjectToJson(`object`: Any?): String {
        return Gson().toJson(`object`)
    }
    /**
     * An ICE_LIST that is missing or parses to no contacts opens TabBarContactActivity with
     * FROM_CLASS "PopUpActivity" and returns false. Both callers call finish right after this, so
     * the contacts screen ends up on top.
     */
    fun checkIceList(): Boolean {
        var iceListPresent = true
        val contactList =
            ContactsUtils.getInstance().getContactListFromJson(
                CommonUtils.getSharedPreferenceValue(
                    this@InitialProfileActivity,
                    "ICE_LIST"
                )
            )
        if (contactList == null || contactList.size == 0) {
            val goToContacts = Intent(this, TabBarContactActivity::class.java)
            goToContacts.putExtra("FROM_CLASS", "PopUpActivity")
            startActivity(goToContacts)
            Toast.makeText(
                this,
                resources.getString(R.string.ice_list_not_defined),
                Toast.LENGTH_LONG
            ).show()
            iceListPresent = false
        }
        return iceListPresent
    }
    /* Function for Calender Listener Initialisation */
    override fun onCreateDialog(id: Int): Dialog? {
        val dp = DatePickerDialog(
            this@InitialProfileActivity,
            AlertDialog.THEME_HOLO_DARK,
            this.datePickerListener,
            year, month, day
        )
        dp.setTitle(resources.getString(R.string.dob))
        dp.getDatePicker().setMaxDate(Date().getTime())
        return dp
    }
    // Common functions mapping Urdu names back to their English equivalents
    fun getCityNameEnglish(context: Context, urduName: String?): String? {
        if (getCurrentLanguage(context) == "ur") {
            val urduCityArray =
                context.getResources().getStringArray(R.array.pakistan_cities_urdu_conversion_list)
            val englishCityArray =
                context.getResources().getStringArray(R.array.pakistan_cities_conversion_list)
            for (i in urduCityArray.indices) {
                if (urduCityArray[i].equals(urduName)) {
                    return englishCityArray[i]
                }
            }
        }
        return urduName
    }
    /**
     * Only a stored LANGUAGE equal to "URDU" in any case gives "ur". Kotlin's nullable equals
     * returns false for a missing value, so that case gives "en".
     */
    fun getCurrentLanguage(context: Context?): String {
        if (CommonUtils.getSharedPreferenceValue(context, "LANGUAGE")
                .equals("URDU", ignoreCase = true)
        ) {
            return "ur"
        } else {
            return "en"
        }
    }

    /**
     * This works like getCityNameEnglish, using the district array pair; a name found in neither
     * language's list is returned as given.
     */
    fun getDistrictNameEnglish(context: Context, urduName: String?): String? {
        if (getCurrentLanguage(context) == "ur") {
            val urduDistrictArray =
                context.getResources().getStringArray(R.array.district_urdu_list)
            val englishDistrictArray =
                context.getResources().getStringArray(R.array.district_english_list)
            for (i in urduDistrictArray.indices) {
                if (urduDistrictArray[i].equals(urduName)) {
                    return englishDistrictArray[i]
                }
            }
        }
        return urduName
    }
}
