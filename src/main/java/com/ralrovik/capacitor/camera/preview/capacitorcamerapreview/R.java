package com.ralrovik.capacitor.camera.preview.capacitorcamerapreview;

public final class R {
  private R() {}

  public static final class id {
    public static int camera_container = 0x7f0a0060;

    public static int camera_loader = 0x7f0a0061;

    public static int camera_loader_spinner = 0x7f0a0062;

    public static int frame_camera_cont = 0x7f0a00bd;

    public static int frame_container = 0x7f0a00be;

    public static int frame_view = 0x7f0a00bf;

    public static int picture_view = 0x7f0a013e;

    public static int video_view = 0x7f0a01c9;

    public static int webview = 0x7f0a01d1;

    private id() {}
  }

  public static final class layout {
    public static int bridge_layout_main = 0x7f0c001d;

    public static int camera_activity = 0x7f0c0020;

    private layout() {}
  }

  public static final class string {
    public static int my_string = 0x7f1100d4;

    private string() {}
  }

  public static final class style {
    public static int CameraPreviewTheme = 0x7f120123;

    private style() {}
  }
}
