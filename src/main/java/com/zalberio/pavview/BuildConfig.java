package com.zalberio.pavview;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zalberio.pavview";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 16;
    public static final String VERSION_NAME = "1.0.15";
    public static final String FLAVOR = "lite";
    public static final String PAVVIEW_VARIANT = "lite";
}
