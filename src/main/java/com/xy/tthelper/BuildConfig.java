package com.xy.tthelper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.xy.tthelper";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.1.5";
  public static final int VERSION_CODE = 215;
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "34363546354335";
}
