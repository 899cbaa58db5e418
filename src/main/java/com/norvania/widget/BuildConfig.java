package com.norvania.widget;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norvania.widget";
  public static final String BUILD_TYPE = "release";
  public static final String FORECAST_API_BASE = "https://api.open-meteo.com";
  public static final String PWA_LAUNCH_URL = "https://pwa.example/";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.4";
}
