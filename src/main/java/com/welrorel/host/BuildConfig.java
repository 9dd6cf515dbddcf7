package com.welrorel.host;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean ENGLISH = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cc.sachsen.YiJian";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Baidu";
  public static final int VERSION_CODE = 900;
  public static final String VERSION_NAME = "1.0.19";
  // Fields from default config.
  public static final boolean DEBUG_LOG = Boolean.parseBoolean("false");
}
