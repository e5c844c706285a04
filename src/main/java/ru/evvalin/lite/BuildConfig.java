package ru.evvalin.lite;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "ru.evvalin";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "full";
  public final static int VERSION_CODE = 388;
  public final static String VERSION_NAME = "2.7.4_FULL";
}
