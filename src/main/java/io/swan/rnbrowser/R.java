package io.swan.rnbrowser;

public final class R {
  private R() {}

  public static final class anim {
    public static int inert = 0x7f010026;

    private anim() {}
  }
}
