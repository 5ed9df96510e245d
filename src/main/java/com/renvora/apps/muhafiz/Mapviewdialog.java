/*
 * Builds and shows a three-button alert for one map point. The positive button dials the given
 * number directly, the neutral one hands the coordinates to a navigation app, and the negative one
 * only closes the dialog. Both launches go through startOrToast, so when no app can handle the
 * intent the error is logged and a toast is shown, and the activity keeps running.
 */
package com.renvora.apps.muhafiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

/**
 * Dialog for a tapped responder on the map: call its number, show the way to its point, or cancel.
 */
public class Mapviewdialog {

    public void showDialog(final Activity activity, final String number, final double latitude, final double longitude) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(activity.getResources().getString(R.string.call_people), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Same check and toast as the emergency screen's call buttons.
                if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(activity, activity.getResources().getString(R.string.service_not_available), Toast.LENGTH_LONG).show();

                    // Without CALL_PHONE no call is attempted and no permission request is made;
                    // the button press still closes the dialog.
                    return;
                }

                startOrToast(activity, new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
            }
        });
        builder.setNeutralButton(activity.getResources().getString(R.string.show_way), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The coordinates are joined as decimal text; for example 31.5711 and 74.3117 give
                // google.navigation:q=31.5711,74.3117, the navigation URI scheme.
                startOrToast(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude)));
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Any exception from startActivity, such as no app handling the intent, is written to the log
     * and turned into the same not-available toast.
     */
    private void startOrToast(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (Exception ex) {
            ExceptionBase.writeLog("Mapviewdialog", ex);
            Toast.makeText(activity, activity.getResources().getString(R.string.service_not_available), Toast.LENGTH_LONG).show();
        }
    }
}
