package com.soldalia.ime;

/** Generated release metadata. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.soldalia.ime";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean AI_INPUT_ASSIST = false;
    public static final boolean DIAGNOSTICS = false;
    public static final String VERSION_NAME = "2.3.4.1";
    public static final int VERSION_CODE = 110;
    public static final String DICTIONARY_SHA256 =
            "aaa69be326a9bdce7aac37b85519c9c1749b228175688ed0ce2893eb5de23060";
    public static final String LOG_UPLOAD_KEY =
            "YOUR_LOG_UPLOAD_KEY";
}
