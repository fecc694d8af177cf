/*
 * Builds the localized legal attribution text, filling in the build's version name and the source
 * link.
 */
package com.zalbemex;

import com.zalbemex.radio.i18n.Txt;

/** Attribution text with the app's version and source link. */
public final class About {
  public static final String SOURCE = "https://code.example/project/app";

  private About() {}

  public static String legal() {
    return Txt.s(R.string.device_about_legal, BuildConfig.VERSION_NAME, SOURCE);
  }
}
