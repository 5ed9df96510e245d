package com.renvora.apps.muhafiz;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.renvora.apps.muhafiz";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 86;
    public static final String VERSION_NAME = "2.4.71";
}
