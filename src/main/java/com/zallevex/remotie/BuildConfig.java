package com.zallevex.remotie;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zallevex.remotie";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2012081448;
    public static final String VERSION_NAME = "1.4.7";
}
