package com.dl7.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dl7.player";
  public static final String BUILD_TYPE = "release";
}
