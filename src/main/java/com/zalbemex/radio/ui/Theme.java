/*
 * Holds the shared color constants and four-color category palettes, plus factories for drawables
 * and labels. The factories convert dp sizes to pixels using the display density. `pillButton`
 * combines `label` with the `pill` state drawable, which in turn is built from two `gradient`
 * surfaces.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shared colors, drawables and labels.
 */
public final class Theme
{
  public static final int AMBER = 0xFFFFD54F;
  public static final int BG = 0xFF0A1520;
  public static final int CYAN = 0xFF00E5FF;
  public static final int CYAN2 = 0xFF00BFFF;
  public static final int CYAN_DIM = 0xFF1A5560;
  public static final int GREEN = 0xFF00FF00;
  public static final int GREY = 0xFF888888;
  public static final int NAVY_A = 0xFF0D1F4A;
  public static final int NAVY_B = 0xFF1A3680;
  public static final int NAV_BG = 0xFF071019;
  public static final int RED = 0xFFF44336;
  /** Screen heights below this many dp count as tiny. */
  public static final int TINY_BELOW_DP = 480;
  public static final int TITLE_BG = 0xFF060D14;
  public static final int WHITE = 0xFFFFFFFF;
  public static final int YELLOW = 0xFFFFFF00;

  // Category palettes, four colors each.
  public static final int[] SOFTSQ = { 0xFF0D3D47, 0xFF0A2A30, 0xFF00BCD4, 0xFF00E5FF };
  public static final int[] TXT = { 0xFF2A0A4A, 0xFF17062A, 0xFF9C27B0, 0xFFE1BEE7 };
  public static final int[] VFO = { 0xFF3A2000, 0xFF201000, 0xFFFF9800, 0xFFFFCC80 };
  public static final int[] REC = { 0xFF500000, 0xFF2A0000, 0xFFF44336, 0xFFFF8A80 };
  public static final int[] MON = { 0xFF362500, 0xFF1A1000, 0xFFFF8F00, 0xFFFFD54F };
  public static final int[] PKT = { 0xFF004400, 0xFF002200, 0xFF00E676, 0xFF69F0AE };

  /**
   * This returns the density factor: pixels per dp for the current display.
   */
  public static float dp(Context c)
  {
    return c.getResources().getDisplayMetrics().density;
  }
  /** True when the screen height is known and under {@link #TINY_BELOW_DP}. */
  public static boolean tinyScreen(Context c)
  {
    // An unknown height reads as 0, which the `h > 0` test treats as not tiny.
    int h = c.getResources().getConfiguration().screenHeightDp;
    return h > 0 && h < TINY_BELOW_DP;
  }
  public static int dp(Context c, float d)
  {
    // For example, 10 dp at density 2.75 is 27.5 px, which rounds to 28.
    return Math.round(d * dp(c));
  }

  public static GradientDrawable rounded(Context c, int fill, int stroke, float strokeDp,
      float radiusDp)
  {
    GradientDrawable g = new GradientDrawable();
    g.setColor(fill);
    // The corner radius stays a float in pixels and is not rounded.
    g.setCornerRadius(radiusDp * dp(c));
    // A `strokeDp` of zero or less draws no border and ignores the stroke color; the width is
    // rounded to whole pixels.
    if (strokeDp > 0) g.setStroke(dp(c, strokeDp), stroke);
    return g;
  }

  /** Vertical gradient surface with an optional border. */
  public static GradientDrawable gradient(Context c, int top, int bottom, int stroke,
      float strokeDp, float radiusDp)
  {
    // The first color is at the top and the second at the bottom.
    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { top, bottom });
    g.setCornerRadius(radiusDp * dp(c));
    if (strokeDp > 0) g.setStroke(dp(c, strokeDp), stroke);
    return g;
  }

  /**
   * Pill background: navy gradient with a cyan border and soft corners. Pressed reverses
   * the gradient.
   */
  public static StateListDrawable pill(Context c)
  {
    StateListDrawable sd = new StateListDrawable();
    // Order matters, because the list picks the first matching state and the empty state set
    // matches everything. Adding the empty set first would hide the pressed look.
    sd.addState(new int[] { android.R.attr.state_pressed },
        gradient(c, NAVY_B, NAVY_A, CYAN, 2f, 8f));
    sd.addState(new int[] {},
        gradient(c, NAVY_A, NAVY_B, CYAN, 2f, 8f));
    return sd;
  }

  public static TextView label(Context c, String text, int color, float sp, boolean bold)
  {
    TextView tv = new TextView(c);
    tv.setText(text);
    tv.setTextColor(color);
    tv.setTextSize(sp);
    if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
    return Neo.lang(tv);
  }

  /**
   * Centered, clickable pill button.
   */
  public static TextView pillButton(Context c, String text)
  {
    TextView tv = label(c, text, CYAN, 15f, true);
    tv.setGravity(Gravity.CENTER);
    tv.setBackground(pill(c));
    // Padding is 14 dp at the sides and 12 dp above and below.
    tv.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
    // Clickable and focusable so the view takes presses and shows its pressed and focused states.
    tv.setClickable(true);
    tv.setFocusable(true);
    return tv;
  }
}
