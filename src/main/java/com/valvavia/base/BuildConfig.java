package com.valvavia.base;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.valvavia.base";
  public static final String BUILD_TYPE = "release";
}
