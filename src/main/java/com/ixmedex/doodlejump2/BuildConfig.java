package com.ixmedex.doodlejump2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixmedex.doodlejump2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleHandset";
  public static final int VERSION_CODE = 62;
  public static final String VERSION_NAME = "1.5.11";
  // Fields from product flavor: googleHandset
  public static final String FLAVOR_assets = "handset";
  public static final String FLAVOR_platform = "google";
}
