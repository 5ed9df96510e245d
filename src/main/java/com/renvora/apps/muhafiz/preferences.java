/*
 * Opens the "moh" shared preferences file in private mode (0 equals Context.MODE_PRIVATE) and
 * saves a picture string under the "picture" key.
 */
package com.renvora.apps.muhafiz;

import android.content.Context;
import android.content.SharedPreferences;

public class preferences {
    Context context;
    SharedPreferences settings;
    //shared pref mode
    int PRIVATE_MODE = 0;

    // Shared preferences file name
    public static final String PREF_NAME = "moh";
    public static final String picture = "picture";
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    public preferences(Context context1) {

        context = context1;

        pref = context1.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void Setpicture(String f)
    {
        editor.putString(picture,f);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }
}
