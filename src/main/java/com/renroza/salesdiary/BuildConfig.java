package com.renroza.salesdiary;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renroza.salesdiary";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 271;
  public static final String VERSION_NAME = "271";
}
