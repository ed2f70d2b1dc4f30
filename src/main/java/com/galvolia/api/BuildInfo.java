/*
 * Holds compile-time constants that describe the build: package name, build type, a timestamp, the
 * version name and the debug flags.
 */
package com.galvolia.api;

public final class BuildInfo {
    public static final String packageName = "com.galvolia.api";
    public static final String buildType = "release";
    public static final String buildTimestamp = "20260210164202";
    public static final String versionName = "2.9.0";
    public static final boolean debug = false;
    public static final Boolean defaultFlag = Boolean.FALSE;
}
