package com.velvatro.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velvatro.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 49;
  public static final String VERSION_NAME = "1.8.2";
  public static final String DISTRIBUTION_CHANNEL = "stable";
  public static final String DEVELOPMENT_CODENAME = "dve";
}
