package com.prirebex.auto;

public final class BuildConfig {
    public static final String AGENT_USER_ID = "0";
    public static final String APPLICATION_ID = "com.xy.tthelper";
    public static final String AUTH_SECRET = "AUTH_SECRET_PLACEHOLDER";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String PRODUCT_NAME = "qytyl";
    public static final int VERSION_CODE = 116;
    public static final String VERSION_NAME = "1.1.6";
}
