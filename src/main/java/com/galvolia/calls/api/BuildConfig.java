package com.galvolia.calls.api;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_VERSION = "2.9.0";
  // The 14-digit build timestamp string.
  public static final String BUILD_TIMESTAMP = "20260210164312";
  public static final Boolean DEBUG_MODE = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.galvolia.calls.api";
}
