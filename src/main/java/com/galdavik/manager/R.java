package com.galdavik.manager;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int galdavik_blue = 0x7f040050;
    public static int galdavik_deep = 0x7f040051;
    public static int galdavik_white = 0x7f040052;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f060068;
    public static int ic_launcher_foreground = 0x7f060069;
  }

  public static final class font {
    private font() {}

    public static int poppins_bold = 0x7f070000;
    public static int poppins_medium = 0x7f070001;
    public static int poppins_regular = 0x7f070002;
    public static int poppins_semibold = 0x7f070003;
    public static int quicksand_bold = 0x7f070004;
    public static int quicksand_medium = 0x7f070005;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001e;
    public static int login_email_hint = 0x7f0d002d;
    public static int login_email_invalid = 0x7f0d002e;
    public static int login_email_label = 0x7f0d002f;
    public static int login_email_required = 0x7f0d0030;
    public static int login_error_connection = 0x7f0d0031;
    public static int login_error_credentials = 0x7f0d0032;
    public static int login_error_csrf = 0x7f0d0033;
    public static int login_error_forbidden = 0x7f0d0034;
    public static int login_error_general = 0x7f0d0035;
    public static int login_error_invalid_request = 0x7f0d0036;
    public static int login_error_server = 0x7f0d0037;
    public static int login_error_session = 0x7f0d0038;
    public static int login_footer = 0x7f0d0039;
    public static int login_hide_password = 0x7f0d003a;
    public static int login_password_hint = 0x7f0d003b;
    public static int login_password_label = 0x7f0d003c;
    public static int login_password_required = 0x7f0d003d;
    public static int login_show_password = 0x7f0d003e;
    public static int login_submit = 0x7f0d003f;
    public static int login_submitting = 0x7f0d0040;
    public static int login_subtitle = 0x7f0d0041;
    public static int login_verified = 0x7f0d0042;
    public static int login_welcome = 0x7f0d0043;
  }

  public static final class style {
    private style() {}

    public static int Theme_GALDAVIKManager = 0x7f0e010b;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f100000;
    public static int data_extraction_rules = 0x7f100001;
    public static int file_paths = 0x7f100002;
    public static int network_security_config = 0x7f100003;
  }
}
