package com.garrolia.app.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garrolia.moderndrummer.app.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "moderndrummerStandardProd";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.0.6";
  public static final String FLAVOR_target = "moderndrummer";
  public static final String FLAVOR_server = "prod";
  public static final boolean STAGE = false;
  public static final String FLAVOR_ui = "standard";
  public static final boolean LIMITED_DFP_SIZES = false;
}
