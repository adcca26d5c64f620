package capacitor.cordova.android.plugins;

public final class R {
  private R() {}

  public static final class color {
    public static int hint_color = 0x7f060072;

    public static int success_color = 0x7f06028c;

    public static int warning_color = 0x7f060295;

    private color() {}
  }

  public static final class drawable {
    public static int ic_action_next_item = 0x7f0800a0;

    public static int ic_action_previous_item = 0x7f0800a1;

    public static int ic_action_remove = 0x7f0800a2;

    public static int ic_fingerprint_error = 0x7f0800ac;

    public static int ic_fingerprint_success = 0x7f0800ad;

    public static int ic_fp_40px = 0x7f0800ae;

    private drawable() {}
  }

  public static final class id {
    public static int buttonPanel = 0x7f0a005f;

    public static int cancel_button = 0x7f0a0063;

    public static int fingerprint_container = 0x7f0a00ad;

    public static int fingerprint_description = 0x7f0a00ae;

    public static int fingerprint_icon = 0x7f0a00b0;

    public static int fingerprint_status = 0x7f0a00b1;

    public static int spacer = 0x7f0a0180;

    private id() {}
  }

  public static final class layout {
    public static int fingerprint_dialog_container = 0x7f0c0031;

    public static int fingerprint_dialog_content = 0x7f0c0032;

    private layout() {}
  }

  public static final class string {
    public static int fingerprint_auth_dialog_title = 0x7f11004f;

    public static int fingerprint_cancel = 0x7f110050;

    public static int fingerprint_description = 0x7f110051;

    public static int fingerprint_hint = 0x7f110058;

    public static int fingerprint_not_recognized = 0x7f110059;

    public static int fingerprint_ok = 0x7f11005a;

    public static int fingerprint_success = 0x7f11005b;

    public static int fingerprint_use_backup = 0x7f11005c;

    public static int new_fingerprint_enrolled_description = 0x7f1100d5;

    public static int secure_lock_screen_required = 0x7f1100e0;

    private string() {}
  }

  public static final class style {
    public static int Splash = 0x7f12018f;

    public static int Transparent = 0x7f1202e0;

    private style() {}
  }
}
