package com.renvora.apps.muhafiz;

import java.util.ArrayList;

/**
 * Values shared across screens and services. Splash fills the URLs, flags and paths from the
 * resources; the other fields are written by the screens and services that use them.
 */
public class Constants {

    public static String WEBSERVICE_URL = "";

    /**
     * A new random UUID for each valid registration tap. It is stored as SESSION_ID only once the
     * server answers with code "0".
     */
    public static String GENERATED_SESSION_ID = "";

    /**
     * Status of the last web service call: "0" on success, "SERVER_FAILED" when no reply came,
     * else the server's ERROR_CODE. It is shared, so each call overwrites it.
     */
    public static String ERROR_CODE_VALUE = "";

    /**
     * Set by Splash from the network country on the registration path only. Left empty, the
     * Pakistani number handling is skipped, as no COUNTRY_DETAILS_VO has been looked up.
     */
    public static String COUNTRY_CODE = "";

    /**
     * Starts as an empty entry whose fields are all null, so the field itself is not null before
     * Splash looks a country up.
     */
    public static CountryDetailsVO COUNTRY_DETAILS_VO = new CountryDetailsVO();

    /**
     * 0 means no fix yet; the alert services wait on another thread while SELECTED_LATITUDE is 0,
     * so the fix is volatile to reach them.
     */
    public static volatile double SELECTED_LATITUDE = 0;

    public static volatile double SELECTED_LONGITUDE = 0;

    public static double LAST_KNOWN_LATITUDE = 0;

    public static double LAST_KNOWN_LONGITUDE = 0;

    /**
     * Numbers that MessageService also texts with each alert.
     */
    public static String[] LOCAL_AUTH_ARRAY = new String[0];

    /**
     * True while the add-contact screen is open, so the contact list is fetched again on return.
     */
    public static boolean CALLBACKADDCONTACT = false;

    /**
     * Static like every field here, so values outlive a screen and must be reset by whoever relies
     * on them being empty.
     */
    public static ArrayList<TrackerVO> trackerNewList = new ArrayList<TrackerVO>();

    public static ArrayList<TrackerICEVO> trackerNewICEList = new ArrayList<TrackerICEVO>();

    /**
     * The server's ICE list with tracking state, as JSON.
     */
    public static String trackerICEList = "";

    public static class PostUrl {

        public static String VERIFICATION_URL = "";

        public static boolean SSL_ENABLED = false;

        public static boolean IS_URL_PARAM_ENCRYPTED = false;
    }

    public static class SMS_DETAILS {

        public static String SMS_SENDER_NAME = "";
    }

    public static class EXCEPTIONS {

        public static boolean SHOW_EXCEPTION_MESSAGE = false;
    }

    public static class EXTERNAL_STORAGE {

        public static String EXTERNAL_STORAGE_PATH = "";

        public static String EXTERNAL_ROOT_STORAGE_FOLDER_PATH = "";

        public static String EXTERNAL_LOG_STORAGE_FOLDER_PATH = "";

        public static String EXTERNAL_PICTURE_STORAGE_FOLDER_PATH = "";
    }

    public static class LOG_DETAILS {

        public static String LOG_PROPERTY_FILE_NAME = "";

        public static String LOG_ERROR_LOG_FILE_NAME = "";
    }
}
