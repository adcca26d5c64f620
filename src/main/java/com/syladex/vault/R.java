package com.syladex.vault;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 0x7f0800b0;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f11001c;

    private string() {}
  }
}
