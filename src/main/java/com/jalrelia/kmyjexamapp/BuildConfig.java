package com.jalrelia.kmyjexamapp;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalrelia.kmyjexamapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2889;
  public static final String VERSION_NAME = "2.8.30";
}
