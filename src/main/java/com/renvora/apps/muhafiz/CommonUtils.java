/*
 * Static helpers shared across the app for default SharedPreferences access, JSON field lookup,
 * Gson conversion, text formatting, permission and language names, country code lookup, email
 * checks and phone number formatting. Every preference helper reads or writes the same default
 * SharedPreferences. Missing string values come back as "" and missing numbers as 0, so callers
 * compare without null checks. getUserCityName chains getValueFromJSON to read nested JSON stored
 * as a preference.
 */
package com.renvora.apps.muhafiz;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CommonUtils {

    /**
     * Returns "" when the text is not valid JSON or the key is missing. A nested object comes back
     * as its JSON text, so calls can be chained.
     */
    public static String getValueFromJSON(String jsonString, String key) {
        String propertyValue = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            propertyValue = jsonObject.get(key).toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            propertyValue = "";
        }
        return propertyValue;
    }

    /**
     * For USER_PROFILE {"PROFILE":{"PERSONAL":{"CITY":"Lahore"}}}, each step parses the previous
     * result and returns "Lahore". A missing level yields "", and every later step then also gives
     * "".
     */
    public static String getUserCityName(Context context) {
        String userCityName = "";
        String userProfileInfo = getSharedPreferenceValue(context, "USER_PROFILE");
        if (!userProfileInfo.equals("")) {
            String userPersonalInfo = CommonUtils.getValueFromJSON(userProfileInfo, "PROFILE");
            String userAddress = CommonUtils.getValueFromJSON(userPersonalInfo, "PERSONAL");
            userCityName = CommonUtils.getValueFromJSON(userAddress, "CITY");
        }
        return userCityName;
    }

    public static String millisecToTime(long time) {
        Date date = new Date(time);
        // Uses 24-hour time with milliseconds after a colon, in the default time zone. In UTC,
        // 3723004 ms gives "01:02:03:004".
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss:SSS");
        return format.format(date);
    }

    /**
     * Splitting on single spaces keeps empty pieces. So "hELLO  woRLD" becomes "Hello  World" with
     * both spaces kept. An empty string is returned unchanged.
     */
    public static String toLowercaseExceptFirstLetter(String str) {
        if (str.length() > 0) {
            String[] splittedString = str.toLowerCase().split(" ");
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < splittedString.length; i++) {
                String tempStr = splittedString[i].trim();
                char[] charArray = tempStr.toCharArray();

                if (charArray.length > 0) {
                    charArray[0] = Character.toUpperCase(charArray[0]);
                }

                builder.append(new String(charArray));
                if (i != splittedString.length - 1) {
                    builder.append(" ");
                }
            }
            str = builder.toString();
        }

        return str;
    }

    /**
     * Matches ignore case. An unknown permission string is returned as given.
     */
    public static String checkPermissionName(String requestedPermission) {
        String permissionName = "";
        if (requestedPermission.equalsIgnoreCase("android.permission.READ_CONTACTS")) {
            permissionName = "Contacts";
        } else if (requestedPermission.equalsIgnoreCase("android.permission.ACCESS_FINE_LOCATION")) {
            permissionName = "Location";
        } else if (requestedPermission.equalsIgnoreCase("android.permission.SEND_SMS")) {
            permissionName = "SMS";
        } else if (requestedPermission.equalsIgnoreCase("android.permission.WRITE_EXTERNAL_STORAGE")) {
            permissionName = "Storage";
        } else if (requestedPermission.equalsIgnoreCase("android.permission.CALL_PHONE")) {
            permissionName = "Telephone";
        } else {
            permissionName = requestedPermission;
        }
        return permissionName;
    }

    /**
     * "URDU" in any case gives "ur". Anything else, including an unset preference, gives "en".
     */
    public static String getCurrentLanguage(Context context) {
        String lang = "";
        String userSelectedLang = CommonUtils.getSharedPreferenceValue(context, "LANGUAGE");
        if (userSelectedLang.equalsIgnoreCase("URDU")) {
            lang = "ur";
        } else {
            lang = "en";
        }
        return lang;
    }

    /**
     * Each entry must hold at least three comma-separated fields, "phoneCode,countryCode,name",
     * matched on the second field ignoring case. With entry "44,GB,United Kingdom" and "gb", the
     * phone code is 44. The last match wins. With no match or an empty code, the result has no
     * fields set.
     */
    public static CountryDetailsVO getCountryPhoneCode(String countryCode, String[] phoneCodes) {
        CountryDetailsVO countryDetailsVO = new CountryDetailsVO();
        if (countryCode.length() > 0) {
            for (int i = 0; i < phoneCodes.length; i++) {
                String[] str = phoneCodes[i].split(",");
                if (str[1].toUpperCase().equals(countryCode.toUpperCase())) {
                    countryDetailsVO.setCountryPhoneCode(str[0]);
                    countryDetailsVO.setCountryCode(str[1]);
                    countryDetailsVO.setCountryName(str[2]);
                }
            }
        }

        return countryDetailsVO;
    }

    public static ArrayList<TrackerICEVO> getTrackerList(String trackerinformationICEsjson) {
        // Gson creates an ArrayList for the List type. Null or empty JSON yields null.
        return new Gson().fromJson(trackerinformationICEsjson, new TypeToken<List<TrackerICEVO>>() {
        }.getType());

    }

    public static String[] getArrayFromResource(Context context, int resArrayId) {
        return context.getResources().getStringArray(resArrayId);
    }

    public static boolean validateEmailAddress(String emailAddress) {
        boolean isValidEmail = false;
        String EMAIL_PATTERN = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(emailAddress);
        if (matcher.matches()) {
            isValidEmail = true;
        }
        return isValidEmail;
    }

    public static String getSharedPreferenceValue(Context context, String key) {
        String prefValue = "";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default "" stands for a missing key.
        prefValue = sharedPreferences.getString(key, "");
        return prefValue;
    }

    public static void putSharedPreferenceValue(Context context, String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    public static String getWebServiceCompleteURL(String webserviceURL, String webservicePort, String webserviceFolderPath) {
        return "https://" + webserviceURL + "/" + webserviceFolderPath;
    }

    public static void putSharedPreferenceIntValue(Context context, String key, int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putSharedPreferenceLongValue(Context context, String key, Long value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static int getSharedPrefereneIntValue(Context context, String key) {
        int prefValue = 0;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key gives 0.
        prefValue = sharedPreferences.getInt(key, 0);
        return prefValue;
    }

    public static Long getSharedPrefereneLongValue(Context context, String key) {
        Long prefValue = 0L;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key gives 0.
        prefValue = sharedPreferences.getLong(key, 0);
        return prefValue;
    }

    public static String convertObjectToJson(Object obj) {
        return new Gson().toJson(obj);
    }

    public static String getGenderBasedString(String object, String gender) {
        String resultStr = "";
        // Each "-T-" becomes "his" for "MALE" in any case, and "her" for any other value,
        // including an empty one.
        if (gender.toUpperCase().equals("MALE")) {
            resultStr = object.replaceAll("-T-", "his");
        } else {
            resultStr = object.replaceAll("-T-", "her");
        }
        return resultStr;
    }

    /**
     * The region code is uppercased before parsing, and the result uses national format. "0" is
     * returned when parsing fails.
     */
    public static String getFormatedPhoneNumber(String phn, String country_code) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String formattedNumber = "0";
        Phonenumber.PhoneNumber phoneNumberObj = null;
        try {
            phoneNumberObj = phoneUtil.parse(phn, country_code.toUpperCase());
            formattedNumber = phoneUtil.format(phoneNumberObj, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

        } catch (NumberParseException e) {
            Log.d("NumberParseException", e.getMessage());
        }
        return formattedNumber;
    }

}
