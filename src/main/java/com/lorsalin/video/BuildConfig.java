package com.lorsalin.video;

/** Build settings (kept as a source file: the Maven build has no buildConfigField). */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.lorsalin.video";
    public static final boolean AD_CLOUD_ENABLED = false;
    public static final boolean SHOW_VIDEO_RED = true;
    public static final boolean INVITE = true;
    /** The app's backend: the replacement in stubs/server listens here (this machine). */
    public static final String API_BASE_URL = "http://127.0.0.1:18480/";
    /** Remote config JSON, served by the same backend replacement. */
    public static final String CONFIG_URL = API_BASE_URL + "config/video/promotion-config.json";

    private BuildConfig() {
    }
}
