package app.calralor.web;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.calralor.web.production";
  public static final String BUILD_TYPE = "release";
  public static final String RELEASE_CHANNEL = "stable";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "0.1.9";
}
