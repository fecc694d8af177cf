/*
 * The launch splash MainActivity lays over the whole window on a fresh start: the app's icon and
 * name, the tagline and the version. The content rises and fades in, holds, and then the whole
 * view fades out and calls onDone, which removes it. While it shows it takes every touch, so
 * nothing under it can be pressed by accident.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

/** Full-window launch splash; it removes itself through the given Runnable. */
public class SplashView extends FrameLayout {
    /** How long the splash stays before it fades out, and the fade times, in ms. */
    private static final long HOLD_MS = 1300, IN_MS = 450, OUT_MS = 300;

    public SplashView(Context c, String versionText, Runnable onDone) {
        super(c);
        setBackground(Neo.page(c));
        // Taking clicks makes the splash swallow every touch until it is gone.
        setClickable(true);
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView logo = new ImageView(c);
        logo.setImageResource(R.mipmap.ic_launcher);
        col.addView(logo, new LinearLayout.LayoutParams(Theme.dp(c, 96), Theme.dp(c, 96)));
        TextView name = Neo.text(c, String.valueOf(c.getApplicationInfo().loadLabel(c.getPackageManager())),
                Neo.TEXT, 30, Neo.display(c));
        Neo.tracking(name, .12f);
        name.setPadding(0, Theme.dp(c, 18), 0, 0);
        col.addView(name);
        TextView tag = Neo.caps(c, Txt.s(R.string.intercom_splash_tagline));
        tag.setTextColor(Neo.CYAN_LIGHT);
        tag.setGravity(Gravity.CENTER);
        tag.setPadding(Theme.dp(c, 24), Theme.dp(c, 10), Theme.dp(c, 24), 0);
        col.addView(tag);
        addView(col, new LayoutParams(-1, -2, Gravity.CENTER));
        TextView ver = Neo.text(c, versionText == null ? "" : versionText, Neo.DIM, 13, Neo.mono(c));
        LayoutParams vl = new LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        vl.bottomMargin = Theme.dp(c, 28);
        addView(ver, vl);

        col.setAlpha(0f);
        col.setTranslationY(Theme.dp(c, 16));
        col.animate().alpha(1f).translationY(0).setDuration(IN_MS).start();
        postDelayed(() -> animate().alpha(0f).setDuration(OUT_MS)
                .withEndAction(onDone).start(), HOLD_MS);
    }
}
