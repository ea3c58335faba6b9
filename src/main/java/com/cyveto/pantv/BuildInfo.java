/*
 * Compile-time build constants: a release build with DEBUG off, the package name, the distribution
 * channel, and the version code and name.
 */
package com.cyveto.pantv;

public final class BuildInfo {
    /**
     * 是否是DEBUG版本
     */
    public static final boolean DEBUG = false;

    public static final String PACKAGE_NAME = "com.cyveto.pantv";

    public static final String BUILD_TYPE = "release";

    public static final String CHANNEL = "DANGBEI";

    public static final int VERSION_CODE = 65;

    public static final String VERSION_NAME = "1.3.6.0";
}
