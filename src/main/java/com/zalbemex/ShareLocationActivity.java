/*
 * Takes a shared location and resolves it to coordinates on a separate thread with
 * GeoLink.resolve. It then either shows a toast or opens MainActivity with latitude, longitude and
 * a label, and it closes itself in both cases.
 */
package com.zalbemex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zalbemex.radio.i18n.Txt;

/** Receives a shared location (text or data URI) and opens it in the main screen. */
public class ShareLocationActivity extends Activity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent in = getIntent();
        String link = null;
        if (in != null) {
            String t = in.getStringExtra(Intent.EXTRA_TEXT);
            // Shared text wins, with the subject appended after a space (a trailing space when
            // there is none); the data URI is used only when no text came. input stays null
            // without an intent.
            link = t != null ? t + " " + (in.getStringExtra(Intent.EXTRA_SUBJECT) != null
                    ? in.getStringExtra(Intent.EXTRA_SUBJECT) : "") : in.getDataString();
        }
        final String input = link;
        new Thread(() -> {
            double[] ll = GeoLink.resolve(input);
            // The result is posted back with runOnUiThread, so the toast and the activity start
            // run on the main thread.
            runOnUiThread(() -> {
                if (ll == null) {
                    Toast.makeText(this, Txt.s(R.string.channels_share_no_coords),
                            Toast.LENGTH_LONG).show();
                } else {
                    // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity
                    // instead of stacking a new one.
                    startActivity(new Intent(this, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("com.zalbemex.radio.lat", ll[0])
                            .putExtra("com.zalbemex.radio.lon", ll[1])
                            .putExtra("com.zalbemex.radio.label", StationPosition.labelFromShare(input)));
                }
                // Called on both branches, so this screen never stays open.
                finish();
            });
        }).start();
    }
}
