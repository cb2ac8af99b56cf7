package br.com.telrevia.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.telrevia.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEV_HOMOLOGATION = false;
  public static final boolean NOTIFICATION_PROTOCOL_2 = false;
  public static final int VERSION_CODE = 1000190;
  public static final String VERSION_NAME = "1.0.190";
}
