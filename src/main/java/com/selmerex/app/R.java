package com.selmerex.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int app_bg = 0x7f06001d;
    public static int brand_cobalt = 0x7f060023;
    public static int ic_launcher_bg = 0x7f060043;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 0x7f080074;
    public static int ic_launcher_fg = 0x7f080075;
    public static int ic_notification = 0x7f080076;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001e;
    public static int listener_label = 0x7f0d0044;
    public static int sc_guide = 0x7f0d0045;
    public static int sc_review = 0x7f0d0046;
  }

  public static final class style {
    private style() {}

    public static int Theme_Quans = 0x7f0e010b;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f100000;
    public static int network_security_config = 0x7f100001;
    public static int shortcuts = 0x7f100002;
  }
}
