package com.dalbetor.workers;

/** Explicit resource identifiers. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorAccent = 2131034159;
    public static int colorPrimary = 2131034160;
    public static int colorPrimaryDark = 2131034161;
    public static int ic_launcher_background = 2131034221;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131165354;
    public static int ic_launcher_foreground = 2131165355;
    public static int ic_worker_location = 2131165365;
    public static int splash = 2131165440;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427358;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558401;
    public static int ic_launcher_foreground = 2131558402;
    public static int ic_launcher_round = 2131558403;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755036;
    public static int custom_url_scheme = 2131755072;
    public static int package_name = 2131755189;
    public static int title_activity_main = 2131755202;
  }

  public static final class raw {
    private raw() {}

    public static int dalbetor_aviso_doble = 2131689472;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131820555;
    public static int AppTheme_NoActionBar = 2131820556;
    public static int AppTheme_NoActionBarLaunch = 2131820557;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2131951616;
    public static int file_paths = 2131951617;
    public static int worker_qa_network_security_config = 2131951623;
  }
}
