/*
 * Compile-time constants for the netbase module's release build, with debugging turned off.
 */
package com.telritra.netbase;

public final class NetbaseBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telritra.netbase";
  public static final String BUILD_TYPE = "release";
}
