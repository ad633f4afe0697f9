package com.draledex.app;

public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f020013;

    public static int ic_launcher_black_background = 0x7f020014;

    public static int ic_launcher_cream_background = 0x7f020015;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_google_g = 0x7f04001b;

    public static int icon_black = 0x7f04001c;

    public static int icon_cream = 0x7f04001d;

    public static int icon_pink = 0x7f04001e;

    public static int welcome_ground = 0x7f04002c;

    public static int welcome_model = 0x7f04002d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_black = 0x7f080001;

    public static int ic_launcher_black_round = 0x7f080002;

    public static int ic_launcher_cream = 0x7f080003;

    public static int ic_launcher_cream_round = 0x7f080004;

    public static int ic_launcher_foreground = 0x7f080005;

    public static int ic_launcher_foreground_white = 0x7f080006;

    public static int ic_launcher_round = 0x7f080007;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
  }

  public static final class style {
    private style() {}

    public static int Theme_DraleDex = 0x7f0a000a;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f0c0001;
  }
}
