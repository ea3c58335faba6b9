/*
 * Compile-time constants for the update module's release build, with debugging turned off.
 */
package com.telritra.update;

public final class UpdateBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telritra.update";
  public static final String BUILD_TYPE = "release";
}
