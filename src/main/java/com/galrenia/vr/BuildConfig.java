package com.galrenia.vr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galrenia.vr";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 54;
  public static final String VERSION_NAME = "1.1.52";
}
