package app.calralor.web;

public final class R {
  private R() {}

  public static final class drawable {
    public static int banner = 2130968580;
    public static int ic_launcher = 2130968602;
    public static int ic_launcher_background = 2130968603;
    public static int ic_launcher_foreground = 2130968604;
    public static int logo_mark = 2130968605;
    public static int splash_background = 2130968618;
    private drawable() {}
  }

  public static final class string {
    public static int app_name = 2131296257;
    private string() {}
  }

  public static final class style {
    public static int Theme_CalraLor = 2131361798;
    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2131492865;
    public static int update_paths = 2131492866;
    private xml() {}
  }
}
