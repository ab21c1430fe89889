package com.zalririo.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String API_BASE_URL = System.getProperty("zalririo.apiBaseUrl", "https://api.mapsync.example");
    public static final String APPLICATION_ID = "com.zalririo.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.8.0";
    public static final int VERSION_CODE = 60;
}
