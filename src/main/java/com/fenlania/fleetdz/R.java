package com.fenlania.fleetdz;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f040007;
    public static int ic_launcher_foreground = 0x7f040008;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f090001;
    public static int choose_file = 0x7f090009;
    public static int download_failed = 0x7f09000a;
    public static int download_saved = 0x7f09000b;
    public static int offline_html = 0x7f09000c;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 0x7f0a0000;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 0x7f0c0000;

    private xml() {
    }
  }
}
