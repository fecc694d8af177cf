package com.zalbemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The main screen as the launcher opens it, bound to a running service, and lookups in its views. */
final class Ui {
    private Ui() {}

    /** A started service that screens bind to. */
    static RadioService service() {
        Application app = RuntimeEnvironment.getApplication();
        // An unverified radio would first be sent to the Device tab for its checks.
        app.getSharedPreferences("radio", 0).edit().putBoolean("unsupportedShown", true).commit();
        RadioService svc = Robolectric.setupService(RadioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), svc.onBind(new Intent()));
        return svc;
    }

    static MainActivity main(Intent intent) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Taps the tab whose label is this string. */
    static void tab(MainActivity a, int name) {
        ArrayList<View> cells = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(cells, com.zalbemex.radio.i18n.Txt.s(name),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        cells.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The views of a class under v, in tree order. */
    static <T extends View> List<T> all(View v, Class<T> k) {
        List<T> out = new ArrayList<>();
        if (k.isInstance(v)) out.add(k.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), k));
        return out;
    }

    /** The first text view under v showing exactly this text, or null. */
    static TextView text(View v, String text) {
        for (TextView t : all(v, TextView.class)) if (text.contentEquals(t.getText())) return t;
        return null;
    }

    /** Clicks the text view of the newest dialog that shows this text. */
    static void tap(String text) {
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        ShadowLooper.idleMainLooper();
    }
}
