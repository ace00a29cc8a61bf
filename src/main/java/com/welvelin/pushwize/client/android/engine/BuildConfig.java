package com.welvelin.pushwize.client.android.engine;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.welvelin.pushwize.client.android.engine";
  public static final String BUILD_TYPE = "debug";
  public static final String PUSHWIZE_VERSION_NAME = "1.9.2";
  public static final int PUSHWIZE_VERSION_CODE = 76;
  public static final String LOG_TAG ="Pushwize";
  public static final String CONFIG_FILE_NAME="pushwize.properties";
}
