package com.galsalor.app;

/**
 * Auto-generated build-time constants. DO NOT EDIT.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.galsalor.app";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.0.5";
  public static final int VERSION_CODE = 5;
}
