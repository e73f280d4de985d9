package net.meltarel.id;

/**
 * Wrapper class for resource IDs.
 */
public final class R {
  private R() {
  }

  public static final class color {
    public static final int black = 0x7f040021;
    public static final int brand = 0x7f040022;
    public static final int brandVariant = 0x7f040023;
    public static final int ic_launcher_background = 0x7f040060;
    public static final int white = 0x7f040281;

    private color() {
    }
  }

  public static final class id {
    public static final int webview = 0x7f0801e3;

    private id() {
    }
  }

  public static final class layout {
    public static final int activity_main = 0x7f0b001c;

    private layout() {
    }
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0d0000;
    public static final int ic_launcher_foreground = 0x7f0d0001;
    public static final int ic_launcher_round = 0x7f0d0002;
    public static final int ic_launcher_round_adaptive_back = 0x7f0d0003;
    public static final int ic_launcher_round_adaptive_fore = 0x7f0d0004;

    private mipmap() {
    }
  }

  public static final class string {
    public static final int app_name = 0x7f0f001c;
    public static final int default_notification_channel_accept = 0x7f0f0028;
    public static final int default_notification_channel_description = 0x7f0f0029;
    public static final int default_notification_channel_id = 0x7f0f002a;
    public static final int default_notification_channel_name = 0x7f0f002b;
    public static final int default_notification_channel_reject = 0x7f0f002c;
    public static final int default_notification_channel_text = 0x7f0f002d;

    private string() {
    }
  }

  public static final class style {
    public static final int Theme_DPN = 0x7f100212;

    private style() {
    }
  }

  public static final class xml {
    public static final int backup_rules = 0x7f120000;
    public static final int data_extraction_rules = 0x7f120001;

    private xml() {
    }
  }
}
