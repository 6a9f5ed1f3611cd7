package com.altedex.app;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 1101;
    public static final String VERSION_NAME = "1.0.0-rc.101";
    public static final String API_BASE_URL = "https://media-app.example/api/v1";
    public static final String RELEASE_INVITE_HOST = "media-app.example";
    public static final int RELEASE_INVITE_PORT = 443;
    public static final String DEBUG_INVITE_SCHEME = "";
    public static final String DEBUG_INVITE_HOST = "";
    public static final int DEBUG_INVITE_PORT = -1;
    public static final String LOCAL_QA_API_BASE_URL = "";
    public static final boolean LOCAL_QA_FEED_ENABLED = false;
    public static final boolean LOCAL_QA_PORTRAIT_PREVIEW = false;
    public static final boolean LOCAL_QA_PRODUCT_PREVIEW = false;
    public static final boolean LOCAL_QA_BLOCK_PRODUCT_API = false;
    public static final String GUEST_DEVICE_RECOVERY_DOMAIN = "altedex.guest-session.recovery.v1";
    public static final boolean SYNTHETIC_QA_FIXTURE_ONLY = false;
    public static final String SYNTHETIC_QA_ALLOWED_COLLECTION_ID = "";
    public static final String FIREBASE_PROJECT_ID = "";
    public static final String FIREBASE_APP_ID = "";
    public static final String FIREBASE_SENDER_ID = "";
    public static final String FIREBASE_API_KEY = "";
}
