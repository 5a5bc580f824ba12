package com.meltevia.loadcell;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.meltevia.loadcell.dev.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "dev";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "47-dev";
  public static final boolean LOG = true;
}
