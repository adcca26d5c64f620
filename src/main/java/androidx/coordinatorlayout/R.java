package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static int coordinatorLayoutStyle = 0x7f040112;

    public static int keylines = 0x7f040220;

    public static int layout_anchor = 0x7f04022b;

    public static int layout_anchorGravity = 0x7f04022c;

    public static int layout_behavior = 0x7f04022d;

    public static int layout_dodgeInsetEdges = 0x7f04025a;

    public static int layout_insetEdge = 0x7f040263;

    public static int layout_keyline = 0x7f040264;

    public static int statusBarBackground = 0x7f04038c;

    private attr() {}
  }

  public static final class id {
    public static int bottom = 0x7f0a0058;

    public static int end = 0x7f0a00a1;

    public static int left = 0x7f0a00de;

    public static int none = 0x7f0a012a;

    public static int right = 0x7f0a014a;

    public static int start = 0x7f0a018c;

    public static int top = 0x7f0a01b9;

    private id() {}
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 0x7f120454;

    private style() {}
  }

  public static final class styleable {
    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;

    public static int CoordinatorLayout_Layout_layout_anchor = 1;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static int CoordinatorLayout_Layout_layout_behavior = 3;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    public static int CoordinatorLayout_keylines = 0;

    public static int CoordinatorLayout_statusBarBackground = 1;

    public static int[] CoordinatorLayout = new int[] {
      0x7f040220,
      0x7f04038c
    };

    public static int[] CoordinatorLayout_Layout = new int[] {
      0x10100b3,
      0x7f04022b,
      0x7f04022c,
      0x7f04022d,
      0x7f04025a,
      0x7f040263,
      0x7f040264
    };

    private styleable() {}
  }
}
