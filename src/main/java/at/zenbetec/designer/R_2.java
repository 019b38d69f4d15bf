/*
 * Holds named int constants grouped into nested classes by kind: color, drawable, layout, mipmap,
 * string, style and xml. Each is a static final int with a constant initializer, so Java inlines
 * the value into any code that reads it, and changing a value here needs those callers recompiled.
 */
package at.zenbetec.designer;

public final class R_2 {
  /**
   * The private constructor keeps this holder class from being instantiated.
   */
  private R_2() {
  }

  /**
   * Nested classes are static, so a member is reached as R_2.color.statusBar without any instance.
   */
  public static final class color {
    public static final int ic_launcher_background = 0x7f06003d;

    public static final int statusBar = 0x7f06005a;
  }

  public static final class drawable {
    public static final int ic_launcher_foreground = 0x7f080061;

    public static final int resource_scan_notification_icon = 0x7f080070;

    public static final int upload_notification_icon = 0x7f080074;
  }

  public static final class layout {
    public static final int activity_main = 0x7f0c001c;
  }

  public static final class mipmap {
    public static final int icon_prod = 0x7f0d0000;
  }

  public static final class string {
    public static final int activity_name = 0x7f0f001b;

    public static final int app_name = 0x7f0f001d;

    public static final int com_google_firebase_crashlytics_mapping_file_id = 0x7f0f0025;

    public static final int custom_url_scheme = 0x7f0f0029;

    public static final int default_web_client_id = 0x7f0f002b;

    public static final int firebase_database_url = 0x7f0f0036;

    public static final int gcm_defaultSenderId = 0x7f0f0037;

    public static final int google_api_key = 0x7f0f003b;

    public static final int google_app_id = 0x7f0f003c;

    public static final int google_crash_reporting_api_key = 0x7f0f003d;

    public static final int google_storage_bucket = 0x7f0f003e;

    public static final int launcher_name = 0x7f0f003f;

    public static final int package_name = 0x7f0f004b;

    public static final int project_id = 0x7f0f004c;
  }

  public static final class style {
    public static final int AppTheme_NoActionBar = 0x7f100005;

    public static final int AppTheme_NoActionBarLaunch = 0x7f100006;
  }

  /**
   * A name may repeat across groups, since each nested class is its own scope.
   */
  public static final class xml {
    public static final int config = 0x7f120000;

    public static final int data_extraction_rules = 0x7f120001;

    public static final int file_paths = 0x7f120002;
  }
}
