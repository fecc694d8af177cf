/*
 * Receives a shared or opened codeplug, finds usable text on a background thread, and hands it to
 * MainActivity through a cache file. URIs are gathered in order from the VIEW data, the single
 * stream extra and the stream list. Each URI is read and must parse with Codeplug.read, and a
 * candidate that also passes Codeplug.fromCode ends the search. Shared plain text is the fallback.
 * Back on the UI thread the text is buffered and MainActivity started, or a toast is shown, and
 * the activity always finishes.
 */
package com.zalbemex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.ui.CodeplugDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@SuppressWarnings("all")
public class ImportCodeplugActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Reading content URIs can block, so the scan runs off the main thread and returns to it
        // through runOnUiThread.
        new Thread(() -> {
            String found = null, foundName = null;
            try {
                ArrayList<Uri> uris = new ArrayList<>();
                if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                    uris.add(intent.getData());
                }
                Uri stream = intent == null ? null : intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (stream != null) {
                    uris.add(stream);
                }
                ArrayList<Uri> streams = intent == null
                        ? null
                        : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (streams != null) {
                    uris.addAll(streams);
                }
                for (Uri uri : uris) {
                    String code = CodeplugDialog.read(this, uri);
                    // A code that only parses is remembered but may be replaced by a later URI;
                    // the loop stops only at one fromCode accepts.
                    if (Codeplug.read(code, null) == null) {
                        continue;
                    }
                    found = code;
                    foundName = CodeplugDialog.displayName(this, uri);
                    if (Codeplug.fromCode(code) != null) {
                        break;
                    }
                }
                if (found == null && intent != null) {
                    // The text fallback sets no display name, so name stays null in the extra.
                    CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                    if (text != null && Codeplug.read(text.toString(), null) != null) {
                        found = text.toString();
                    }
                }
            } catch (Throwable ignored) {
            }
            // A failure partway through the scan keeps whatever was found before it; with nothing
            // found, the nothing-shared toast is shown.
            String code = found, name = foundName;
            runOnUiThread(() -> {
                if (code == null) {
                    Toast.makeText(this, Txt.s(R.string.channels_import_nothing_shared),
                            Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // Each import overwrites the same cache file; the extras carry only the
                        // flag and the display name, while the text itself travels through the
                        // file.
                        File buf = new File(getCacheDir(), "incoming_codeplug.txt");
                        try (FileOutputStream out = new FileOutputStream(buf)) {
                            out.write(code.getBytes(StandardCharsets.UTF_8));
                        }
                        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on top of the
                        // task instead of stacking a new one; NEW_TASK places it in its own task.
                        startActivity(new Intent(this, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra("com.zalbemex.radio.codeplug", true)
                                .putExtra("com.zalbemex.radio.codeplugName", name));
                    } catch (Throwable t) {
                        Toast.makeText(this, Txt.s(R.string.channels_import_open_failed, String.valueOf(t.getMessage())),
                                Toast.LENGTH_LONG).show();
                    }
                }
                // Runs on every path, so this activity never stays on screen.
                finish();
            });
        }, "codeplug-import").start();
    }
}
