package com.google.vr.widgets.common;

/** Widgets resource ids. */
public final class R {

  /** Widgets dimension resources. */
  public static final class dimen {
    private dimen() {}

    public static final int button_padding = 0x7f060057;
  }

  /** Widget ids. */
  public static final class id {
    private id() {}

    public static final int control_layout = 0x7f080063;
    public static final int fullscreen_back_button = 0x7f08009c;
    public static final int fullscreen_button = 0x7f08009d;
    public static final int info_button = 0x7f0800ae;
    public static final int vr_mode_button = 0x7f0801fb;
    public static final int vrwidget_inner_view = 0x7f0801fc;
  }

  /** Widget layouts. */
  public static final class layout {
    private layout() {}

    public static final int ui_view_embed = 0x7f0a008a;
  }

  /** Widget styles. */
  public static final class style {
    private style() {}

    public static final int ControlButton = 0x7f0e00ab;
  }

  /** Widget drawables. */
  public static final class drawable {
    private drawable() {}

    public static final int quantum_ic_cardboard_white_24 = 0x7f070091;
    public static final int quantum_ic_close_white_24 = 0x7f070092;
    public static final int quantum_ic_fullscreen_white_24 = 0x7f070093;
    public static final int quantum_ic_info_white_24 = 0x7f070094;
  }

  private R() {}
}
