package com.norvania.widget;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_bg = 0x7f050035;
    public static int widget_surface = 0x7f05005a;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f07005d;
    public static int widget_bg = 0x7f07006e;

    private drawable() {}
  }

  public static final class id {
    public static int btnGrant = 0x7f080041;
    public static int btnRefresh = 0x7f080042;
    public static int txtStatus = 0x7f0800aa;
    public static int txt_version = 0x7f0800ab;
    public static int w_place = 0x7f0800b5;
    public static int w_temp = 0x7f0800b6;
    public static int w_updated = 0x7f0800b7;
    public static int w_uv = 0x7f0800b8;
    public static int widget_refresh = 0x7f0800b9;
    public static int widget_root = 0x7f0800ba;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    public static int widget_uv = 0x7f0b002a;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_help = 0x7f0d001c;
    public static int app_long_name = 0x7f0d001d;
    public static int app_name = 0x7f0d001e;
    public static int btn_grant_location = 0x7f0d001f;
    public static int btn_refresh_now = 0x7f0d0020;
    public static int no_browser_for_pwa = 0x7f0d0028;
    public static int status_need_location = 0x7f0d002b;
    public static int status_ok = 0x7f0d002c;
    public static int version_line = 0x7f0d002d;
    public static int widget_name = 0x7f0d002e;
    public static int widget_refresh_cd = 0x7f0d002f;
    public static int widget_refresh_icon = 0x7f0d0030;

    private string() {}
  }

  public static final class style {
    public static int Theme_UvWidget = 0x7f0e010a;

    private style() {}
  }

  public static final class xml {
    public static int uv_widget_info = 0x7f100000;

    private xml() {}
  }
}
