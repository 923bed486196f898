package ru.quarano.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.quarano.vpn";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.3.0";
  public static final int VERSION_CODE = 10;
}
