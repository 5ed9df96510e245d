/*
 * Shows a map of emergency responders near the device and lets the user act on them: jump to the
 * closest of each kind, call in-case-of-emergency contacts or fixed numbers, record a video, and
 * mark the current emergency as resolved. onCreate wires the buttons and asks for the map.
 * onMapReady schedules a runnable that reads the last known location, looks up its city and starts
 * NearByRespondentsTask. That task posts to the web service, draws one marker per returned place,
 * and stores the closest police, fire, ambulance and hospital points in fields that the "near"
 * buttons read later. The two AsyncTasks pass their outcome through the static
 * Constants.ERROR_CODE_VALUE and Constants.WEBSERVICE_URL. Video capture runs from getpermissions
 * through onRequestPermissionsResult to onActivityResult, and from there possibly to
 * EasyPermissions and onPermissionsGranted.
 */
package com.renvora.apps.muhafiz;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity is its own callback for five roles: map readiness, marker taps, EasyPermissions
 * results, and the connection events of the GoogleApiClient built in enableGPSAutomatically. Every
 * callback runs on the main thread, so all fields are touched from one thread. The exception is
 * getNearbyPostUrlParams and getEndEmergencyPostUrlParams, which are called from doInBackground
 * and only read preferences there.
 */
public class ShowNearbyonEmergency  extends AppCompatActivity implements OnMapReadyCallback, EasyPermissions.PermissionCallbacks,GoogleMap.OnMarkerClickListener, GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {
    /**
     * Null until onMapReady assigns it. The marker click, moveToLocation, the refresh runnable and
     * NearByRespondentsTask all use it without a null check, so each of them needs the map to be
     * ready first.
     */
    private GoogleMap mMap;
    Button nearpolice, callice, nearambulance, nearfirebrigade, nearhospital;
    /**
     * golive starts the video-capture flow. The four contact buttons are hidden in onCreate, but
     * their click listeners are still attached.
     */
    Button contactpolice, contactam, contactfb, contactmoh, golive;
    /**
     * The four nearest-place fields stay null until NearByRespondentsTask.onPostExecute finds a
     * place of that type. Each holds a new LatLng built from the closest entry seen in that
     * response.
     */
    LatLng nearestpolicestation;
    LatLng nearestfirebrigade;
    LatLng nearestambulance;
    LatLng nearesthospital;

    /**
     * The handler is created while the activity is constructed on the main thread, so runnables
     * posted to it run on the UI thread and may touch the map directly.
     */
    Handler locationRefreshHandler = new Handler();
    /**
     * Assigned in onMapReady. onDestroy removes it from the handler so that pending location
     * retries stop with the activity.
     */
    Runnable locationRefreshRunnable = null;
    /**
     * Holds the contact numbers from the stored ICE_LIST, filled once in onCreate in the same
     * order as the stored list.
     */
    ArrayList<String> iceNumbersList = new ArrayList<String>();
    String videocomments = "";
    boolean police = false, hospital = false, fire = false;
    /**
     * Both arrays are loaded from string-array resources in onCreate.
     */
    String[] mPlaceType = null;
    String[] mPlaceTypeName = null;
    /**
     * The list view, list and adapter are replaced each time the ICE call dialog is opened, so
     * they always reflect the preference value at that moment.
     */
    ListView listViewSelectedContacts;
    ArrayList<ContactVO> selectedContacts;
    SelectedContactsAdapterForIceCall selectedContactsAdapter;
    /**
     * Content URI of the last recorded video. It is kept in a field so that onPermissionsGranted
     * can resolve its file path after a storage-permission prompt.
     */
    private Uri uri;
    /**
     * Set from FileUtils.saveTempFile using the video's display name and URI.
     */
    private File tempFile;
    /**
     * Stays at 0,0 until the refresh runnable finds a last known location. NearByRespondentsTask
     * measures every distance from these two values.
     */
    double mLatitude = 0, mLongitude = 0;
    /**
     * Code for the CAMERA and WRITE_EXTERNAL_STORAGE request. onRequestPermissionsResult handles
     * this code itself and starts video capture when everything was granted.
     */
    public static final int REQUEST_CODE_SOME_FEATURES_PERMISSIONS = 0;
    /**
     * Matched in onActivityResult. Only results with this code and RESULT_OK are processed there.
     */
    private static final int REQUEST_VIDEO_CAPTURE = 300;
    /**
     * Code for the storage request made after a recording. Its result goes through EasyPermissions
     * to onPermissionsGranted or onPermissionsDenied.
     */
    private static final int READ_REQUEST_CODE = 200;
    private static final String SERVER_PATH = "http://media.example/uploadlivevid/";
    String videolink = "http://media.example/upload/emergency_videos/";
    /**
     * File-system path resolved from uri by getRealPathFromURIPath, either right after recording
     * or after storage permission is granted.
     */
    private String pathToStoredVideo;
    private ProgressDialog progressBar;
    HashMap<String, String> mMarkerPlaceLink = new HashMap<String, String>();

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Builds a camera update at zoom 18 from the tapped marker's position. moveCamera puts the
        // camera there at once.
        CameraUpdate center =
                CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getPosition().latitude,
                        marker.getPosition().longitude),18f);

        mMap.moveCamera(center);
        mMap.animateCamera(center);

        // Returning true marks the tap as consumed, so the map does not run its default
        // marker-click behaviour.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, or those lookups return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shownearby);

        // ICE_LIST is parsed from preferences again on every pass, and its numbers are collected
        // in list order. No stored list parses to null and adds no numbers.
        if (ContactsUtils.getInstance().getContactListFromJson(CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "ICE_LIST")) != null) {
            for(int i=0;i<ContactsUtils.getInstance().getContactListFromJson(CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "ICE_LIST")).size();i++)
            {

                iceNumbersList.add(ContactsUtils.getInstance().getContactListFromJson(CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "ICE_LIST")).get(i).getContactNumber());
            }
        }

        // place_type and place_type_name are read here so the two arrays are filled before the
        // user can interact.
        mPlaceType = getResources().getStringArray(R.array.place_type);
        mPlaceTypeName = getResources().getStringArray(R.array.place_type_name);

        // Each "near" button moves the camera to the stored point of its kind. The point only
        // exists after NearByRespondentsTask has processed a response. Any exception thrown by
        // moveToLocation is caught and dropped, so a click can have no visible effect.
        nearpolice = findViewById(R.id.nearpolice);
        nearpolice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    moveToLocation(nearestpolicestation);
                } catch (Exception e1) {
                }
            }
        });

        callice = findViewById(R.id.callice);

        // Builds a new dialog on every click. The dialog lists the stored ICE contacts, and
        // tapping a row places a call to that contact.
        callice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The view is inflated without a parent because setView below places it inside the
                // dialog.
                final View callIceView = LayoutInflater.from(ShowNearbyonEmergency.this).inflate(R.layout.chooseiceforcall, null);
                AlertDialog callIceDialog = new AlertDialog.Builder(ShowNearbyonEmergency.this).create();
                callIceDialog.setTitle(Html.fromHtml("<font color='#991B31'>Call Ice Contacts</font>"));
                callIceDialog.setMessage(Html.fromHtml("<font color='#991B31'>Call In case of emergency contacts</font>"));
                callIceDialog.setIcon(R.drawable.ic_launcher);
                callIceDialog.setCancelable(false);
                // The listener is empty because an AlertDialog button dismisses the dialog by
                // itself after its listener returns.
                callIceDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                callIceDialog.setView(callIceView);
                listViewSelectedContacts = callIceView.findViewById(R.id.listViewIceContacts);
                selectedContacts = new ArrayList<ContactVO>();
                // The stored list is read again here instead of reusing iceNumbersList, so
                // contacts saved after onCreate also appear.
                String ICEList = CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "ICE_LIST");
                Log.e("IceLise_", String.valueOf(ICEList.length()));
                // The dialog is built and shown only when the stored string has at least one
                // character. Otherwise the click ends without showing anything.
                if (ICEList.length() >= 1) {
                    selectedContacts = ContactsUtils.getInstance().getContactListFromJson(ICEList);
                    selectedContactsAdapter = new SelectedContactsAdapterForIceCall(ShowNearbyonEmergency.this, R.layout.itemviewchooseforcall, selectedContacts);
                    Button addbtn = callIceView.findViewById(R.id.iceListAddBtn);
                    // The add button in the shared layout is hidden because this dialog is only
                    // for calling, not for editing the list.
                    addbtn.setVisibility(View.GONE);
                    listViewSelectedContacts.setAdapter(selectedContactsAdapter);
                    // Returning true consumes the long press, so it does nothing on this list.
                    listViewSelectedContacts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> l, View v, final int position, long id) {
                            return true;
                        }
                    });

                    listViewSelectedContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> l, View v, final int position, long id) {

                            // The contact is taken from the tag on the row's name view, not from
                            // the adapter position, so the row layout must carry the ContactVO as
                            // that view's tag.
                            ContactVO selectedContactVO = (ContactVO) v.findViewById(R.id.textViewSelectedContactName).getTag();

                            boolean isError = false;
                            try {
                                // ACTION_CALL dials at once. Without CALL_PHONE, startActivity
                                // throws a SecurityException, which is logged here and turned into
                                // the service-not-available toast.
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + selectedContactVO.getContactNumber()));
                                startActivity(callIntent);
                            } catch (Exception ex) {
                                isError = true;
                                ExceptionBase.writeLog("callicecontacts", ex);
                            }

                            if (isError) {

                                Toast.makeText(ShowNearbyonEmergency.this, getResources().getString(R.string.service_not_available), Toast.LENGTH_LONG).show();
                            }
                        }
                    });


                    // show() must come first because getButton returns null until the dialog has
                    // been created. The button colour is therefore set after showing.
                    callIceDialog.show();
                    callIceDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setTextColor(ShowNearbyonEmergency.this.getResources().getColor(
                                    R.color.colorPrimary));
                }
            }
        });

        nearfirebrigade = findViewById(R.id.nearfb);
        nearfirebrigade.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    moveToLocation(nearestfirebrigade);
                } catch (Exception e1) {
                }
            }
        });
        nearambulance = findViewById(R.id.nearamb);
        nearambulance.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    moveToLocation(nearestambulance);
                } catch (Exception e1) {
                }

            }
        });
        nearhospital = findViewById(R.id.nearhospital);
        nearhospital.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    moveToLocation(nearesthospital);
                } catch (Exception e1) {
                }

            }


        });

        // The four direct-call buttons are looked up and hidden right away. Their listeners are
        // still attached below, so showing a button again restores its action.
        contactpolice = findViewById(R.id.contactpolice);
        contactam = findViewById(R.id.contactam);
        contactfb = findViewById(R.id.contactfb);
        contactmoh = findViewById(R.id.contactmoh);

        contactpolice.setVisibility(View.GONE);
        contactam.setVisibility(View.GONE);
        contactfb.setVisibility(View.GONE);
        contactmoh.setVisibility(View.GONE);

        // Starts the video flow. getpermissions either asks for camera and storage access or opens
        // the camera directly.
        golive = findViewById(R.id.golive);
        golive.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "USER_TYPE");
                CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "BILL_STATUS");

                getpermissions();

            }
        });
        // All four contact buttons follow the same pattern with different numbers. First they
        // check CALL_PHONE and only show a toast if it is missing, without asking for it. Then
        // they start ACTION_CALL, and a failure is logged and reported with the same toast.
        contactpolice.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "USER_TYPE");
                CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "BILL_STATUS");

                // The check comes before the intent because ACTION_CALL fails without this
                // permission. The button never requests the permission itself.
                if (ActivityCompat.checkSelfPermission(ShowNearbyonEmergency.this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(ShowNearbyonEmergency.this, getResources().getString(R.string.service_not_available), Toast.LENGTH_LONG).show();

                    return;
                }

                boolean isError = false;
                try {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:15"));
                    startActivity(callIntent);
                } catch (Exception ex) {
                    isError = true;
                    ExceptionBase.writeLog("EmergencyPhoneBookActivity", ex);
                }

                if (isError) {

                    Toast.makeText(ShowNearbyonEmergency.this, getResources().getString(R.string.service_not_available), Toast.LENGTH_LONG).show();
                }

            }
        });
        // Same pattern as contactpolice, with a different number.
        contactam.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {

                CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "USER_TYPE");
                CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "BILL_STATUS");
                if (ActivityCompat.checkSelfPermission(ShowNearbyonEmergency.this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(ShowNearbyonEmergency.this, getResources().getString(R.string.service_not_available), Toast.LENGTH_LONG).show();

                    return;
                }

                boolean isError = false;
                try {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:0512542206"));
                    startActivity(callIntent);
                } catch (Exception ex) {
                    isError = true;
                    ExceptionBase.writeLog("EmergencyPhoneBookActivity", ex);
                }

                if (isError) {

                    Toast.makeText(ShowNearbyonEmergency.this, getResources().getString(R.string.service_not_available), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Same pattern as contactpolice. It also reads PACKAGE_TYPE before the permission check.
        contactmoh.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "USER_TYPE");
                CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "BILL_STATUS");
                CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "PACKAGE_TYPE");
                if (ActivityCompat.checkSelfPermission(ShowNearbyonEmergency.this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(ShowNearbyonEmergency.this, getResources().getString(R.string.service_not_available), Toast.LENGTH_LONG).show();

                    return;
                }

                boolean isError = false;
                try {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:0510000000"));
                    startActivity(callIntent);
                } catch (Exception ex) {
                    isError = true;
                    ExceptionBase.writeLog("EmergencyPhoneBookActivity", ex);
                }

                if (isError) {

                    Toast.makeText(ShowNearbyonEmergency.this, getResources().getString(R.string.service_not_available), Toast.LENGTH_LONG).show();
                }

            }
        });
        // Same pattern as contactpolice, with a different number.
        contactfb.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {

                CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "USER_TYPE");
                CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "BILL_STATUS");
                if (ActivityCompat.checkSelfPermission(ShowNearbyonEmergency.this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(ShowNearbyonEmergency.this, getResources().getString(R.string.service_not_available), Toast.LENGTH_LONG).show();

                    return;
                }

                boolean isError = false;
                try {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:0519252842"));
                    startActivity(callIntent);
                } catch (Exception ex) {
                    isError = true;
                    ExceptionBase.writeLog("EmergencyPhoneBookActivity", ex);
                }

                if (isError) {

                    Toast.makeText(ShowNearbyonEmergency.this, getResources().getString(R.string.service_not_available), Toast.LENGTH_LONG).show();
                }

            }

        });


        // getMapAsync calls onMapReady on the main thread once the map is usable. Location polling
        // only starts from there.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // LOCATION_PROVIDERS_ALLOWED is a comma-separated list of enabled providers. The GPS
        // prompt runs only when LocationUtils reports no location and the list does not contain
        // "gps".
        String provider_info = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (!LocationUtils.isLocationAvaialable(ShowNearbyonEmergency.this) && !provider_info.contains("gps")) { //if gps is disabled

            try {
                // The settings check finishes in a callback. Only an exception thrown while
                // starting it falls through to the manual dialog below, and later failures never
                // reach this catch.
                enableGPSAutomatically();

            } catch (Exception e) {


                // Fallback dialog. "Yes" opens the system location settings with request code 1.
                // onActivityResult acts only on REQUEST_VIDEO_CAPTURE, so returning from the
                // settings screen starts no further step here.
                final AlertDialog.Builder builder = new AlertDialog.Builder(ShowNearbyonEmergency.this, AlertDialog.THEME_HOLO_DARK);
                builder.setMessage(getResources().getString(R.string.gps_not_enabled))
                        .setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        dialog.cancel();

                        Toast.makeText(ShowNearbyonEmergency.this, getResources().getString(R.string.gps_not_enabled_toast), Toast.LENGTH_LONG).show();
                    }
                }).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                    }
                }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {


                        dialog.cancel();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();

            }


        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The map is stored before any runnable is scheduled, because the runnable and the
        // info-window code dereference mMap.
        mMap = googleMap;

        locationRefreshHandler.postDelayed(locationRefreshRunnable, 1000l);





        // Each run tries to read a last known location. When one exists, it centres the map,
        // installs the info-window adapter, looks up the city and starts NearByRespondentsTask
        // once. When none exists, it posts itself again after two seconds, so polling continues
        // until a fix is available.
        locationRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Returns without posting itself again when neither fine nor coarse location
                    // is granted, so no later attempt follows in that case.
                    if (ActivityCompat.checkSelfPermission(ShowNearbyonEmergency.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ShowNearbyonEmergency.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // setMyLocationEnabled needs a location permission, which is why it comes
                    // after the check above.
                    mMap.setMyLocationEnabled(true);
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    Criteria criteria = new Criteria();
                    // Tries three sources in order: the best enabled provider for an empty
                    // Criteria, then the network provider, then GPS. The first non-null fix is
                    // used.
                    Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
                    if (location == null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                    if (location == null) {
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    if (location != null) {
                        mLatitude = location.getLatitude();
                        mLongitude = location.getLongitude();
                        // Zoom 16 is animated first. The zoom-13 update further down moves the
                        // camera again once the task has been started.
                        CameraUpdate center =
                                CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude,
                                        mLongitude), 16f);
                        mMap.animateCamera(center);
                        // Returning null from getInfoWindow keeps the map's default window frame
                        // and puts the view from getInfoContents inside it.
                        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                            @Override
                            public View getInfoWindow(final Marker marker) {
                                return null;
                            }

                            @Override
                            public View getInfoContents(final Marker marker) {

                                // A new popup view is inflated for every window. Its text is the
                                // marker title and snippet joined by a newline.
                                View popupView = getLayoutInflater().inflate(R.layout.nearbyemmarker, null);

                                TextView tv = popupView.findViewById(R.id.info);
                                tv.setText(marker.getTitle() + "\n" + marker.getSnippet());

                                // The click listener is set again each time a window's contents
                                // are built. The map keeps only the last one set, and it reads
                                // whichever marker's window was clicked.
                                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                    @Override
                                    public void onInfoWindowClick(Marker marker) {

                                        CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "USER_TYPE");
                                        CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "BILL_STATUS");
                                        CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "PACKAGE_TYPE");

                                        String number = marker.getSnippet();
                                        // Keeps the digits of the phone line only. For example,
                                        // "Phone # : 051-123\nAddress : 12 Road" becomes "051123".
                                        number = number.split("\n")[0].replaceAll("[^0-9]","");
                                        // The marker position and the digit-only number are passed
                                        // together to Mapviewdialog, which shows its own dialog
                                        // for that place.
                                        double currentlatitude = marker.getPosition().latitude;
                                        double currentlongitude = marker.getPosition().longitude;
                                        Mapviewdialog mvd = new Mapviewdialog();
                                        mvd.showDialog(ShowNearbyonEmergency.this, number, currentlatitude, currentlongitude);
                                    }
                                });

                                return popupView;
                            }

                        });
                        Log.e("Response ", mLatitude + "," + mLongitude);
                        // city stays empty when the geocoder throws or returns no address, because
                        // get(0) on an empty list throws into the silent catch. The task is then
                        // started with an empty CITY value.
                        String city = "";
                        try {
                            Geocoder gcd = new Geocoder(ShowNearbyonEmergency.this, Locale.getDefault());
                            // Asks for at most one address for the current point and uses its
                            // locality as the city.
                            List<Address> addresses = gcd.getFromLocation(mLatitude, mLongitude, 1);
                            city = addresses.get(0).getLocality();
                        } catch (Exception e) {
                        }
                        Log.e("Response ", city);
                        // params[0] in doInBackground is this city. It ends up as the CITY
                        // parameter of the request.
                        new NearByRespondentsTask().execute(city);
                        // Ends on zoom 13 around the device so that nearby markers fit on screen.
                        // moveCamera jumps there, and animateCamera to the same update follows.
                        center = CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude, mLongitude), 13);
                        mMap.moveCamera(center);
                        mMap.animateCamera(center);
                    } else {
                        locationRefreshHandler.postDelayed(locationRefreshRunnable, 2000l);
                    }
                } catch (Exception e) {
                }
            }
        };


        // The first run happens two seconds after the map is ready. Later runs are scheduled from
        // inside the runnable only.
        locationRefreshHandler.postDelayed(locationRefreshRunnable, 2000l);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the location retries posted from onMapReady.
        locationRefreshHandler.removeCallbacks(locationRefreshRunnable);
    }

    /**
     * Builds the form fields for the nearby-respondents call in a fixed order: call type, API key,
     * session id, user number, city. The credentials come from shared preferences each time the
     * method is called. An empty city is still sent as a field.
     */
    private List<URLParamVO> getNearbyPostUrlParams(String city) {
        List<URLParamVO> urlParams = new ArrayList<URLParamVO>();

        URLParamVO urlParamVO = new URLParamVO();
        urlParamVO.setParamKey("API_CALL_TYPE");
        // This value selects the nearby-respondents operation on the server.
        // getEndEmergencyPostUrlParams uses a different value for the resolve call.
        urlParamVO.setParamValue("NER_RPDR");
        urlParams.add(urlParamVO);

        urlParamVO = new URLParamVO();
        urlParamVO.setParamKey("X-API-KEY");
        urlParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "X_API_KEY_REGISTERED_VALUE"));
        urlParams.add(urlParamVO);

        urlParamVO = new URLParamVO();
        urlParamVO.setParamKey("SESSION_ID");
        urlParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "SESSION_ID"));
        urlParams.add(urlParamVO);

        urlParamVO = new URLParamVO();
        urlParamVO.setParamKey("USER_NUMBER");
        urlParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "USER_NUMBER"));
        urlParams.add(urlParamVO);

        urlParamVO = new URLParamVO();
        urlParamVO.setParamKey("CITY");
        urlParamVO.setParamValue(city);
        urlParams.add(urlParamVO);

        return urlParams;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Only a successful video-capture result is processed. A cancelled recording or any other
        // request code, including the location-settings codes 1 and 1000, falls through untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_VIDEO_CAPTURE) {
            if (resultData == null)
                return;

            try {
                // The URI is stored in a field before anything else, so a later permission grant
                // can still resolve it even if the steps below are interrupted.
                uri = resultData.getData();

                if (uri == null)
                    return;

                Cursor returnCursor =
                        getContentResolver().query(uri, null, null, null, null, null);
                if (returnCursor != null) {
                    /*
                     * Get the column indexes of the data in the Cursor,
                     * move to the first row in the Cursor, get the data,
                     * and log it.
                     */
                    try {
                        // Only the first row is read. Its display name feeds saveTempFile, and its
                        // size is used for logging only.
                        if (returnCursor.moveToFirst()) {
                            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            String displayname = returnCursor.getString(nameIndex);
                            Log.i("", "Display Name: " + displayname);

                            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                            String size = null;
                            // A null size column is logged as "Unknown" rather than read as a
                            // string.
                            if (!returnCursor.isNull(sizeIndex)) {
                                size = returnCursor.getString(sizeIndex);
                            } else {
                                size = "Unknown";
                            }
                            Log.e("", "Size: " + size);

                            tempFile = FileUtils.saveTempFile(displayname, ShowNearbyonEmergency.this, uri);

                        }
                    } finally {
                        // The cursor is closed even when saveTempFile throws. That exception then
                        // reaches the outer catch and the path step below is skipped.
                        if (returnCursor != null) {
                            returnCursor.close();
                        }
                    }
                }

                // Resolving the real path needs read access to storage. When it is missing, the
                // request goes through EasyPermissions with READ_REQUEST_CODE, and
                // onPermissionsGranted repeats this step using the stored uri.
                if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    pathToStoredVideo = getRealPathFromURIPath(uri, this);
                    Log.e("", "Recorded Video Path " + pathToStoredVideo);
                } else {
                    EasyPermissions.requestPermissions(this, "File Storage Access is required", READ_REQUEST_CODE, Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            } catch (Exception e) {
            }


        }
    }

    /*
      Returns the File Path to store the video
     */
    private String getFileDestinationPath() {
        // Builds a target path under the public Downloads directory, creating its "video"
        // subfolder first. For example, a clock value of 12345 gives ".../video/12345.mp4". mkdir
        // creates only that last folder level.
        String path = "";
        String timeStamp = String.valueOf(System.currentTimeMillis());
        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        File newdir = new File(path + "/video/");

        if (!newdir.exists()) {
            newdir.mkdir();
        }
        Log.d("", "Full path " + path + "/video/" + timeStamp + ".mp4");
        path = path + "/video/" + timeStamp + ".mp4";


        return path;
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Any granted EasyPermissions request leads here, whatever its code. The path is resolved
        // only when a recording URI exists and read access is really held.
        if (uri != null) {
            if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                pathToStoredVideo = getRealPathFromURIPath(uri, this);
                Log.d("", "Recorded Video Path " + pathToStoredVideo);


            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("", "User has denied requested permission");
    }


    /**
     * Returns the raw URI path when the provider gives no cursor. Otherwise it reads the DATA
     * column of the first row. The cursor is closed only on that second branch, after the value
     * has been read.
     */
    private String getRealPathFromURIPath(Uri contentURI, Activity activity) {
        Cursor cursor = activity.getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            return contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = cursor.getString(idx);
            cursor.close();
            return path;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.firstrespondents, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens CallTabContactActivity in one of two ways. A stored CALL_LIST that parses to a
        // non-empty list goes there directly with FROM_CLASS "p". A list that parses to null first
        // shows an explanation dialog. A non-null empty list does nothing, yet the item still
        // counts as handled.
        if (id == R.id.action_call) {


            CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "USER_TYPE");
            CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "BILL_STATUS");

            String callList = CommonUtils
                    .getSharedPreferenceValue(
                            ShowNearbyonEmergency.this,
                            "CALL_LIST");

            ArrayList<ContactVO> callContactList = ContactsUtils
                    .getInstance().getContactListFromJson(
                            callList);

            if (callContactList == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
                builder.setTitle(getResources().getString(R.string.call_people));
                builder.setMessage(getResources().getString(R.string.sinchcall_text) + "\nInvite your friends to Mohafiz so that you can talk to them through this secure network.")
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The list is read again when OK is pressed. If it is still null,
                                // the activity opens with FROM_CLASS "a" plus a toast saying no
                                // list is defined. Otherwise it opens with "p".
                                String callList = CommonUtils
                                        .getSharedPreferenceValue(
                                                ShowNearbyonEmergency.this,
                                                "CALL_LIST");

                                ArrayList<ContactVO> callContactList = ContactsUtils
                                        .getInstance().getContactListFromJson(
                                                callList);

                                if (callContactList == null) {
                                    Intent intent = new Intent(ShowNearbyonEmergency.this, CallTabContactActivity.class);
                                    intent.putExtra("FROM_CLASS", "a");
                                    startActivity(intent);
                                    Toast.makeText(ShowNearbyonEmergency.this, getResources().getString(R.string.call_list_not_defined), Toast.LENGTH_LONG).show();
                                } else
                                {
                                    Intent intent = new Intent(ShowNearbyonEmergency.this, CallTabContactActivity.class);
                                    intent.putExtra("FROM_CLASS", "p");
                                    startActivity(
                                            intent
                                    );
                                }

                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                dialog.cancel();

                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();


            } else if (callContactList.size() > 0) {
                Intent intent = new Intent(ShowNearbyonEmergency.this, CallTabContactActivity.class);
                intent.putExtra("FROM_CLASS", "p");
                startActivity(
                        intent
                );
            }


            return true;
        } else if (id == R.id.action_endem) {

            // Asks for confirmation and remarks before resolving. The remarks field comes from a
            // shared layout, so its hint and input type are set here.
            final View endEmergencyView = LayoutInflater.from(this).inflate(R.layout.vehice_description, null);
            AlertDialog endEmergencyDialog = new AlertDialog.Builder(ShowNearbyonEmergency.this).create();
            endEmergencyDialog.setTitle(Html.fromHtml("<font color='#991B31'>Resolve Emergency </font>"));
            endEmergencyDialog.setMessage(Html.fromHtml("<font color='#991B31'>Are you sure you want to resolve this emergency ? </font>"));
            endEmergencyDialog.setCancelable(false);

            final EditText etremarks = endEmergencyView.findViewById(R.id.etComments);
            etremarks.setHint("Enter Remarks here");
            etremarks.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            endEmergencyDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Resolve", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The argument order of status, emergency id and remarks must match
                    // getEndEmergencyPostUrlParams, which receives urlParams[0..2] in that order.
                    // The id is read from DashBoard.emrid at the moment of the click.
                    new EndEmergencyTask().execute("resolved", DashBoard.emrid, etremarks.getText().toString());
                }
            });

            endEmergencyDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    endEmergencyDialog.dismiss();
                }
            });


            endEmergencyDialog.setView(endEmergencyView);
            endEmergencyDialog.show();
            // As with the ICE dialog, the button colours can only be set after show(), when
            // getButton stops returning null.
            endEmergencyDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(ShowNearbyonEmergency.this.getResources().getColor(
                            R.color.colorPrimary));
            endEmergencyDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(ShowNearbyonEmergency.this.getResources().getColor(
                            R.color.colorPrimary));

            return true;
        } else if (id == android.R.id.home) {
            // The toolbar's up arrow just closes this screen.
            finish();
            return true;

        }
        // Items not handled above go to the default implementation, which returns its own result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * onPreExecute shows a progress dialog the user cannot cancel. doInBackground posts the nearby
     * request and records the outcome in Constants.ERROR_CODE_VALUE. onPostExecute dismisses the
     * dialog and, on code "0", draws the returned places and updates the four nearest-point
     * fields.
     */
    protected class NearByRespondentsTask extends AsyncTask<String, Void, Void> {
        String jsonCallBackString;
        ProgressDialog pr;

        @Override
        protected Void doInBackground(String... params) {
            try {
                // The full service URL is rebuilt from resources on every call and stored in a
                // static field that EndEmergencyTask also writes.
                Constants.WEBSERVICE_URL = CommonUtils.getWebServiceCompleteURL(
                        getApplicationContext().getResources().getString(R.string.webservice_url),
                        getApplicationContext().getResources().getString(R.string.webservice_port),
                        getApplicationContext().getResources().getString(R.string.webservice_folder_path));
                jsonCallBackString = HTTPPostHandler.getInstance(ShowNearbyonEmergency.this)
                        .sendHTTPRequest(getNearbyPostUrlParams(params[0]), Constants.WEBSERVICE_URL);

                // A response of exactly "0" is treated as a transport failure and mapped to
                // "SERVER_FAILED". Any other response is expected to be JSON carrying an
                // ERROR_CODE field.
                if (jsonCallBackString.equals("0")) {
                    Constants.ERROR_CODE_VALUE = "SERVER_FAILED";
                } else {

                    Constants.ERROR_CODE_VALUE = CommonUtils.getValueFromJSON(
                            jsonCallBackString, "ERROR_CODE");
                }
            } catch (Exception e) {
                ExceptionBase.writeLog("SndLocToSeSer", e);
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed first, so the screen becomes usable again whatever the
            // outcome.
            pr.dismiss();
            // -1 means "none of this type seen yet". The first place of a type always replaces it.
            // After that only a strictly smaller distance does. For example, police at 2.0, then
            // 1.5, then 3.0 miles leaves 1.5 and the second station's point.
            double nearestPoliceStationDistance = -1;
            double nearestFireBrigadeDistance = -1;
            double nearestAmbulanceDistance = -1;
            double nearestHospitalDistance = -1;
            Log.e("Response ", String.valueOf(jsonCallBackString));
            // Only code "0" counts as success. "SERVER_FAILED" and every other value go to the two
            // error branches below.
            if (Constants.ERROR_CODE_VALUE.equals("0")) {

                Log.e("SendTask", "Success");
                JSONObject resultObj;
                String type="",name="" ,address="",contact="",latlong="";
                try {
                    resultObj = new JSONObject(jsonCallBackString);
                    // Each element of the MESSAGE array must have type, name, address, contact and
                    // lat_long as strings.
                    JSONArray resultPlacesArray = resultObj.getJSONArray("MESSAGE");

                    // a failing entry is skipped and the later ones are still drawn
                    for (int i = 0; i < resultPlacesArray.length(); i++) {
                        try {
                            type =resultPlacesArray.getJSONObject(i).getString("type");
                            name =resultPlacesArray.getJSONObject(i).getString("name");
                            address =resultPlacesArray.getJSONObject(i).getString("address");
                            contact =resultPlacesArray.getJSONObject(i).getString("contact");
                            latlong =resultPlacesArray.getJSONObject(i).getString("lat_long");
                            // lat_long is expected to be "latitude,longitude". For example,
                            // "33.7,73.1" becomes LatLng(33.7, 73.1). A missing part or a
                            // non-number throws, and the entry is skipped by the inner catch.
                            String[] latlongarray = latlong.split(",");

                            LatLng latLng = new LatLng(Double.parseDouble(latlongarray[0]), Double.parseDouble(latlongarray[1]));
                            // Types are compared case-insensitively against three fixed names.
                            // Anything else falls to the last branch.
                            if (type.equalsIgnoreCase("Police Stations")) {

                                double distanceofCurrentPoliceMarker = distance(mLatitude, mLongitude,
                                        latLng.latitude, latLng.longitude);
                                if (nearestPoliceStationDistance == -1
                                        || distanceofCurrentPoliceMarker < nearestPoliceStationDistance) {
                                    nearestPoliceStationDistance = distanceofCurrentPoliceMarker;
                                    nearestpolicestation = new LatLng(latLng.latitude, latLng.longitude);
                                }
                                // The snippet format "Phone # : <contact>\nAddress : <address>"
                                // must be kept, because the info-window click handler takes its
                                // phone number from the first line of this text.
                                mMap.addMarker(new MarkerOptions()
                                        .position(latLng)
                                        .title("Name : " + name)
                                        .snippet("Phone # : " + contact + "\nAddress : " + address)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.policmarker)));

                            } else if (type.equalsIgnoreCase("Fire Brigade")) {

                                mMap.addMarker(new MarkerOptions()
                                        .position(latLng)
                                        .title("Name : " + name)
                                        .snippet("Phone # : " + contact + "\nAddress : " + address)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.firemarker)));

                                double distanceofCurrentFireMarker = distance(mLatitude, mLongitude,
                                        latLng.latitude, latLng.longitude);
                                if (nearestFireBrigadeDistance == -1
                                        || distanceofCurrentFireMarker < nearestFireBrigadeDistance) {
                                    nearestFireBrigadeDistance = distanceofCurrentFireMarker;
                                    nearestfirebrigade = new LatLng(latLng.latitude, latLng.longitude);
                                }

                            } else if (type.equalsIgnoreCase("Ambulances")) {

                                double distanceofCurrentAmbulanceMarker = distance(mLatitude, mLongitude,
                                        latLng.latitude, latLng.longitude);
                                if (nearestAmbulanceDistance == -1
                                        || distanceofCurrentAmbulanceMarker < nearestAmbulanceDistance) {
                                    nearestAmbulanceDistance = distanceofCurrentAmbulanceMarker;
                                    nearestambulance = new LatLng(latLng.latitude, latLng.longitude);
                                }
                                mMap.addMarker(new MarkerOptions()
                                        .position(latLng)
                                        .title("Name : " + name)
                                        .snippet("Phone # : " + contact + "\nAddress : " + address)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ambulance)));

                            }
                            else
                            {
                                // "Hospitals" and other types: keeps only the closest one, which
                                // the hospital button then moves the camera to.
                                double distanceofCurrentHospitalMarker = distance(mLatitude, mLongitude,
                                        latLng.latitude, latLng.longitude);
                                if (nearestHospitalDistance == -1
                                        || distanceofCurrentHospitalMarker < nearestHospitalDistance) {
                                    nearestHospitalDistance = distanceofCurrentHospitalMarker;
                                    nearesthospital = new LatLng(latLng.latitude, latLng.longitude);
                                }
                                mMap.addMarker(new MarkerOptions()
                                        .position(latLng)
                                        .title("Name : " + name)
                                        .snippet("Phone # : " + contact + "\nAddress : " + address)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.hospitalsmarker)));

                            }
                        } catch (Exception e) {
                        }
                    }

                } catch (Exception ex) {
                }

                // The final distances are logged. A value of -1 means the response had no place of
                // that type, so the matching field keeps its earlier value.
                Log.e("Hosp Dist", String.valueOf(nearestHospitalDistance));
                Log.e("Police Dist", String.valueOf(nearestPoliceStationDistance));
                Log.e("Fire Dist", String.valueOf(nearestFireBrigadeDistance));
                Log.e("Amb Dist", String.valueOf(nearestAmbulanceDistance));


            } else if (Constants.ERROR_CODE_VALUE
                    .matches("SERVER_FAILED")) {
                Log.e("SendLocServ", "Internet Error");
                Toast.makeText(ShowNearbyonEmergency.this,
                        "Internet Error Occured", Toast.LENGTH_LONG).show();

            } else {
                Log.e("SendLocServ", "Server Error " + jsonCallBackString
                        + " .");
                Toast.makeText(ShowNearbyonEmergency.this,
                        "Server Error Occured", Toast.LENGTH_LONG).show();
            }

            Log.e("HTTP String: ", String.valueOf(jsonCallBackString));

            try {
                JSONObject jObjectGoogle = new JSONObject(jsonCallBackString);


            } catch (Exception e) {
            }
            // Called after the work has already finished, at the end of the post-execute step.
            this.cancel(true);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is created for each task run and kept in the task's own field, so
            // onPostExecute dismisses the same instance.
            pr = new ProgressDialog(ShowNearbyonEmergency.this);
            pr.setMessage("Processing Request...");
            pr.setCancelable(false);
            pr.show();
        }
    }

    /**
     * Builds the seven form fields for the resolve call: call type, API key, session id, user
     * number, then the status, emergency id and comments passed in by the caller.
     */
    private List<URLParamVO> getEndEmergencyPostUrlParams(String status, String emrid, String comments) {
        List<URLParamVO> urlParams = new ArrayList<URLParamVO>();

        URLParamVO urlParamVO = new URLParamVO();
        urlParamVO.setParamKey("API_CALL_TYPE");
        urlParamVO.setParamValue("RCD_EMR");
        urlParams.add(urlParamVO);

        urlParamVO = new URLParamVO();
        urlParamVO.setParamKey("X-API-KEY");
        urlParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "X_API_KEY_REGISTERED_VALUE"));
        urlParams.add(urlParamVO);

        urlParamVO = new URLParamVO();
        urlParamVO.setParamKey("SESSION_ID");
        urlParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "SESSION_ID"));
        urlParams.add(urlParamVO);

        urlParamVO = new URLParamVO();
        urlParamVO.setParamKey("USER_NUMBER");
        urlParamVO.setParamValue(CommonUtils.getSharedPreferenceValue(ShowNearbyonEmergency.this, "USER_NUMBER"));
        urlParams.add(urlParamVO);

        urlParamVO = new URLParamVO();
        urlParamVO.setParamKey("STATUS");
        urlParamVO.setParamValue(status);
        urlParams.add(urlParamVO);

        urlParamVO = new URLParamVO();
        urlParamVO.setParamKey("EMERGENCY_ID");
        urlParamVO.setParamValue(emrid);
        urlParams.add(urlParamVO);

        urlParamVO = new URLParamVO();
        urlParamVO.setParamKey("COMMENTS");
        urlParamVO.setParamValue(comments);
        urlParams.add(urlParamVO);

        return urlParams;

    }

    /**
     * Same request flow as NearByRespondentsTask, with the resolve parameters. On success it
     * clears the local emergency state and closes the screen. On failure it only shows a toast and
     * stays open, so the user can try again.
     */
    protected class EndEmergencyTask extends AsyncTask<String, Void, Void> {
        String jsonCallBackString;


        ProgressDialog pr;


        @Override
        protected Void doInBackground(String... urlParams) {
            try {
                Constants.WEBSERVICE_URL = CommonUtils.getWebServiceCompleteURL(
                        getApplicationContext().getResources().getString(R.string.webservice_url),
                        getApplicationContext().getResources().getString(R.string.webservice_port),
                        getApplicationContext().getResources().getString(R.string.webservice_folder_path));
                jsonCallBackString = HTTPPostHandler.getInstance(ShowNearbyonEmergency.this)
                        .sendHTTPRequest(getEndEmergencyPostUrlParams(urlParams[0], urlParams[1], urlParams[2]), Constants.WEBSERVICE_URL);

                // As in the nearby task, a response of exactly "0" becomes "SERVER_FAILED".
                // Otherwise the ERROR_CODE field of the JSON is used.
                if (jsonCallBackString.equals("0")) {
                    Constants.ERROR_CODE_VALUE = "SERVER_FAILED";
                } else {

                    Constants.ERROR_CODE_VALUE = CommonUtils.getValueFromJSON(
                            jsonCallBackString, "ERROR_CODE");
                }
            } catch (Exception e) {
                ExceptionBase.writeLog("SndLocToSeSer", e);
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pr.dismiss();

            if (Constants.ERROR_CODE_VALUE.equals("0")) {
                Log.e("SendTask", "Success");
                Toast.makeText(ShowNearbyonEmergency.this,
                        "Emergency Resolved Successfully", Toast.LENGTH_LONG).show();

                try {
                    // Clears the emergency markers in preferences: the tracking flag becomes "0"
                    // and both emergency texts become empty. A failure here is only printed, and
                    // finish() still runs.
                    CommonUtils.putSharedPreferenceValue(ShowNearbyonEmergency.this, "TRACKING_FLAG", "0");
                    CommonUtils.putSharedPreferenceValue(ShowNearbyonEmergency.this, "IN_EMERGENCY", "");
                    CommonUtils.putSharedPreferenceValue(ShowNearbyonEmergency.this, "IN_EMERGENCY_TEXT", "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Closing the screen only on success keeps the resolve menu available after a
                // failed attempt.
                finish();

            } else if (Constants.ERROR_CODE_VALUE
                    .matches("SERVER_FAILED")) {
                Log.e("SendLocServ", "Internet Error");
                Toast.makeText(ShowNearbyonEmergency.this,
                        "Internet Error Occured", Toast.LENGTH_LONG).show();
            } else {
                Log.e("SendLocServ", "Server Error " + jsonCallBackString
                        + " .");
                Toast.makeText(ShowNearbyonEmergency.this,
                        "Server Error Occured", Toast.LENGTH_LONG).show();
            }

            Log.e("HTTP String: ", String.valueOf(jsonCallBackString));

            try {
                JSONObject jObjectGoogle = new JSONObject(jsonCallBackString);


            } catch (Exception e) {
            }
            this.cancel(true);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            pr = new ProgressDialog(ShowNearbyonEmergency.this);
            pr.setMessage("Processing Request...");
            pr.setCancelable(false);
            pr.show();
        }
    }

    /**
     * Uses the spherical law of cosines to get the central angle in degrees. Multiplying by 60
     * gives nautical miles, since one arc-minute is one nautical mile, and 1.1515 converts that to
     * statute miles. For example, two points one degree of latitude apart on the same meridian
     * give 60 × 1.1515 = 69.09. Callers only compare these values with each other.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;

        return (dist);
    }

    private double deg2rad(double deg) {
        // Converts degrees to radians for the Math trigonometric functions.
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        // Converts the acos result back to degrees, so the arc-minute factor in distance applies.
        return (rad * 180.0 / Math.PI);
    }


    private void moveToLocation(LatLng latLng) {
        // Jumps straight to the point at zoom 15. The zoomIn animation that follows is replaced by
        // the two-second zoomTo(15) call, because a new animateCamera interrupts the running one.
        // The camera therefore ends at zoom 15 on the point.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                latLng, 15));
        mMap.animateCamera(CameraUpdateFactory.zoomIn());
        // Zoom to level 15, animating with a duration of 2 seconds.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
    }

    private void enableGPSAutomatically() {
        // Builds a GoogleApiClient for the location API with this activity as both connection
        // listeners, then starts connecting. The settings check below is given this client.
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(ShowNearbyonEmergency.this).addApi(LocationServices.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        googleApiClient.connect();

        // Describes a high-accuracy request with a 30-second interval and a 5-second fastest
        // interval. It is only used so the settings check knows what the app needs. No updates are
        // requested with it.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        // setAlwaysShow(true) shows the resolution dialog without a "never" option.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                // The client was only needed for this check.
                googleApiClient.disconnect();
                final Status status = result.getStatus();
                // Status codes other than the three handled cases fall through the switch with no
                // action.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        toast("Success");
                        // On SUCCESS, meaning location settings are already satisfied, this
                        // screen stays open.
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            toast("GPS is turned off");
                            // Show the dialog by calling startResolutionForResult().
                            status.startResolutionForResult(ShowNearbyonEmergency.this, 1000);
                        } catch (IntentSender.SendIntentException e) {

                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        toast("Setting change not allowed");
                        break;
                }
            }
        });
    }

    /**
     * Nothing happens on connect, because the settings result is handled in its own callback.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    /**
     * Both connection callbacks only show a short toast. They do not retry the connection.
     */
    public void onConnectionSuspended(int cause) {
        toast("Suspended");
    }


    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        toast("Failed");
    }

    /**
     * The application context lets the toast appear even while this window is closing. Any failure
     * is logged instead of thrown.
     */
    private void toast(String msg) {
        try {

            Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Log.e("", "Window has been closed");
        }
    }

    /**
     * Set from shouldShowRequestPermissionRationale for each denied permission, so it holds the
     * answer for the last denied one.
     */
    boolean permissionFlag = true;
    /**
     * Recreated at the start of every permission result. It holds readable names produced by
     * CommonUtils.checkPermissionName for the denied permissions.
     */
    List<String> permissionDenied;

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("NewApi")
    private void getpermissions() {

        // Runtime permission checks exist only from Marshmallow on. On earlier versions the method
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCAMERA = checkSelfPermission(android.Manifest.permission.CAMERA);
            int permissionWRITE = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            List<String> permissions = new ArrayList<String>();

            if (permissionCAMERA != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.CAMERA);
            }

            if (permissionWRITE != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }


            // Missing permissions are requested together. Capture then starts from
            // onRequestPermissionsResult once all are granted. When nothing is missing, capture
            // starts directly below.
            if (!permissions.isEmpty()) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_CODE_SOME_FEATURES_PERMISSIONS);
            } else {
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);


                // The front-camera hint is passed under a different extra key depending on the
                // platform version. The capture app decides whether to honour it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    takeVideoIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                } else {
                    takeVideoIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                }


                // The intent is sent only if some app can record video. Otherwise the click ends
                // silently.
                if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                    // A quality value of 0 asks the capture app for low-quality video.
                    takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The denied list is reset first, so denials from an earlier request do not block this
        // one.
        permissionDenied = new ArrayList<>();
        switch (requestCode) {
            case REQUEST_CODE_SOME_FEATURES_PERMISSIONS: {
                // Walks the permissions and results in step, since both arrays have the same
                // order. Only an explicit denial is recorded.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("Permissions", "Permission Granted: " + permissions[i]);
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        permissionFlag = ShowNearbyonEmergency.this.shouldShowRequestPermissionRationale(permissions[i]);

                        permissionDenied.add(CommonUtils.checkPermissionName(permissions[i]));
                        Log.d("Permissions", "Permission Denied: " + permissions[i]);
                    }
                }
            }
            break;
            default: {
                // Other request codes, such as the storage request made after recording, go to
                // EasyPermissions' callbacks and start no new video capture.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
                return;
            }
        }

        // A single denied permission stops capture and shows one toast. Only a request with no
        // denials goes on to open the camera.
        if (permissionDenied != null && permissionDenied.size() > 0)
        {

            Toast.makeText(ShowNearbyonEmergency.this,
                    "Permission Denied" ,Toast.LENGTH_LONG).show();
        }
        else {
            // Builds the same capture intent as getpermissions, with the front-camera hint and low
            // quality, and starts it only when a camera app exists.
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                takeVideoIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
            } else {
                takeVideoIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            }


            if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
            }
        }
    }

}
