package com.example.win_bull_app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "vip.winbull.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2438;
  public static final String VERSION_NAME = "4.3.4";
}
