package com.ralnolio.app;

/**
 * Generated Android build constants.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralnolio.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 102;
  public static final String VERSION_NAME = "1.1.1";
  public static final String SIGNING_GENERATION = "ralnolio-release-2";
}
