package com.renvora.apps.muhafiz;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Started service that gathers a position from both the fused provider and the raw GPS provider
 * and stores the first fresh, accurate fix in Constants.
 */
public class LocationCoordinatesService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    //10 minutes in millisecs
    private static final int TEN_MINUTES = 1000 * 60 * 10;
    private static int DISPLACEMENT = 1; // 1 meter

    private static int UPDATE_INTERVAL = 1000; // 1 sec

    private static int FASTEST_INTERVAL = 1000; // 1 sec

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    private LocationManager locationManager;
    GpsLocationListener gpsLocationListener;

    public LocationCoordinatesService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {

            googleApiClient = new GoogleApiClient.Builder(LocationCoordinatesService.this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();


            if (googleApiClient != null) {
                googleApiClient.connect();
                Log.e("googleApiClient","connected");
            }

            // Fused request: 1000 ms interval, high accuracy, and at least 1 m movement between
            // updates.
            locationRequest = LocationRequest.create();
            locationRequest.setInterval(UPDATE_INTERVAL);
            locationRequest.setFastestInterval(FASTEST_INTERVAL);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setSmallestDisplacement(DISPLACEMENT);

            Log.d("Google", "Service Created");

        } catch (Exception e) {
        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        try {
            // If onStart never ran, locationManager is null and the exception is swallowed before
            // disconnect is reached, leaving the client connected.
            locationManager.removeUpdates(gpsLocationListener);
            googleApiClient.disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * GPS updates are started here rather than in onCreate; the listener is made on the first
     * start and a later start requests updates again for that same listener.
     */
    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);

        try {
            Log.e("Google", "Service Created");

            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            if (gpsLocationListener == null) {
                gpsLocationListener = new GpsLocationListener();
            }

            // Returns without requesting updates only when both fine and coarse permission are
            // missing.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // GPS updates at most every 3000 ms and only after 5 m of movement.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 5, gpsLocationListener);
        } catch (Exception e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Fused updates can only be requested after the client connects, which is why this is here
        // and not in onCreate.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        fetchLocationCoordinates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects at once; the fused updates are requested again from onConnected.
        googleApiClient.connect();
        fetchLocationCoordinates();
    }

    @Override
    public void onLocationChanged(Location location) {
        fetchLocationCoordinates();
    }

    /**
     * Called from every location callback. It tries the fused fix first, then the GPS fix, and on
     * a fresh, accurate fix it stops the updates and stores the coordinates.
     */
    private void fetchLocationCoordinates() {
        // The fused fix is only read while the client is connected and some network is up; the
        // GPS path below runs when no fused fix was stored.
        if (isConnectedToInternet(getApplicationContext()) && googleApiClient.isConnected()) {
            Location fuseLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (fuseLocation != null) {
                Log.e("Fused Loc Time", CommonUtils.millisecToTime(fuseLocation.getTime()));
                //check new/old loction
                if (isLocationLatest(fuseLocation) && isLocationAccurate(fuseLocation)) {
                    Log.e("Fused Loc Time", "Latest");

                    // Both update streams are stopped once one good fix is stored, so no further
                    // fixes arrive until the service is started again.
                    locationManager.removeUpdates(gpsLocationListener);
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                    try {
                        Log.d("latitude", "" + fuseLocation.getLatitude());
                        Log.d("longitude", "" + fuseLocation.getLongitude());
                        //get lattitude & longitude
                        Constants.SELECTED_LATITUDE = fuseLocation.getLatitude();
                        Constants.SELECTED_LONGITUDE = fuseLocation.getLongitude();
                    } catch (Exception e) {
                        ExceptionBase.writeLog("LocCorServ.", e);
                    }
                    return;
                } else {
                    Log.e("Fused Loc Time", "Not latest");
                }
            }
        }


        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Without GPS permission the method has already returned, so a fused fix stored above may
        // be its only result.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            //check new/old loction
            if(isLocationLatest(location) && isLocationAccurate(location)) {

                locationManager.removeUpdates(gpsLocationListener);

                //if google client is connected then remove request location updates
                if (googleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                }
                try {
                    Log.d("latitude", "" + location.getLatitude());
                    Log.d("longitude", "" + location.getLongitude());
                    //get lattitude & longitude
                    Constants.SELECTED_LATITUDE = location.getLatitude();
                    Constants.SELECTED_LONGITUDE = location.getLongitude();
                } catch (Exception e) {
                    ExceptionBase.writeLog("LocCorServ.", e);
                }

            }
        }
    }

    /**
     * Accurate means a reported radius under 60 m; a fix with no accuracy reports 0 and passes.
     */
    private boolean isLocationAccurate(Location location) {
        Log.e("Loc Accuracy",String.valueOf(location.getAccuracy()));
        if (location.getAccuracy() < 60f) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Fresh means less than 10 minutes old by device clock; a fix timestamped in the future gives
     * a negative age and also passes.
     */
    private boolean isLocationLatest(Location location) {
        if ((System.currentTimeMillis() - location.getTime()) < TEN_MINUTES) {

            return true;

        } else {
            return false;
        }
    }

    /**
     * True if any network of any type reports CONNECTED; null manager or list means false.
     */
    private boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] _AvailableNetworkInfo = connectivityManager
                    .getAllNetworkInfo();
            if (_AvailableNetworkInfo != null) {
                for (NetworkInfo _NetworkInfo : _AvailableNetworkInfo) {
                    if (_NetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Raw GPS callbacks that just rerun fetchLocationCoordinates.
     */
    public class GpsLocationListener implements android.location.LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            //check new/old loction
            fetchLocationCoordinates();
        }

        /**
         * A provider status change also triggers a fetch, so the last known fix is re-checked
         * without a new position.
         */
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            fetchLocationCoordinates();
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {

        }
    }
}
