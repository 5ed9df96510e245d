package com.renvora.apps.muhafiz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for fix age, reverse geocoding and the GPS-off dialog.
 */
public class LocationUtils {

    //1 minute in millisecs
    private static final int MINUTES = 1000 * 60;

    /**
     * True when the fix is under one minute old; Log.e throws if the provider name is null.
     */
    public static boolean isLocationNewer(Location location) {

        long age = System.currentTimeMillis() - location.getTime();
        Log.e("System time", String.valueOf(System.currentTimeMillis()));
        Log.e("Location time", String.valueOf(location.getTime()));
        Log.e("Provider Name ", location.getProvider());
        if (age < MINUTES) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Builds "locality, admin area, country" from the first geocoder match, using sub-locality or
     * sub-admin area when the main one is null; returns null when there is no match or on I/O
     * failure.
     */
    public static String getAddress(Context context, double lattitude, double longitude) {
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(lattitude, longitude, 1);

            if (addresses != null && addresses.size() > 0) {
                // If locality and sub-locality are both null the result starts with ", ", for
                // example ", Punjab, Pakistan".
                String _address = "";

                Address fetchedAddress = addresses.get(0);

                if (fetchedAddress.getLocality() != null) {
                    _address = _address + fetchedAddress.getLocality();
                } else if (fetchedAddress.getSubLocality() != null) {
                    _address = _address + fetchedAddress.getSubLocality();
                }
                if (fetchedAddress.getAdminArea() != null) {
                    _address = _address + ", " + fetchedAddress.getAdminArea();
                } else if (fetchedAddress.getSubAdminArea() != null) {
                    _address = _address + ", " + fetchedAddress.getSubAdminArea();
                }
                if (fetchedAddress.getCountryName() != null) {
                    _address = _address + ", " + fetchedAddress.getCountryName();
                }
                Log.e("Address", _address);
                return _address;
            }
        } catch (IOException ex) {
            ExceptionBase.writeLog("LocUtils", ex);
        }
        return null;
    }

    /**
     * Reports only whether the GPS provider is switched on, not whether a fix exists.
     */
    public static boolean isLocationAvaialable(Context context) {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The context must be able to show a dialog; Settings is started from that same context.
     */
    public static void buildAlertMessageNoGps(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.gps_not_enabled))
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Closing by back or outside tap also shows the "not enabled" toast;
                        // pressing No does not, since dismissal through cancel also runs this
                        // listener only on cancel paths.
                        dialog.cancel();
                        Toast.makeText(context, context.getResources().getString(R.string.gps_not_enabled_toast), Toast.LENGTH_LONG).show();
                    }
                })
                .setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

}
