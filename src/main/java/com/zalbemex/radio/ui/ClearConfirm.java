/*
 * Guards destructive clear actions behind a per-scope permission answered by RadioService: allowed
 * reports it, gate hides a prepared view when it is refused, and ask shows a confirmation dialog
 * that checks the permission before opening and again when confirmed.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.Restricted;
import com.zalbemex.radio.i18n.Txt;

/**
 * The shared confirm-then-erase gesture for destructive clear buttons.
 */
public final class ClearConfirm {
    private ClearConfirm() {}

    /** Whether the service allows clearing {@code scope}; always true
     *  without a service. */
    public static boolean allowed(RadioService svc, String scope) {
        // With a null service no check is made, so clearing is permitted.
        return svc == null ? true : svc.clearAllowed(scope);
    }

    /** Shows or hides an already-built clear view according to
     *  {@link #allowed}, and returns the result. */
    public static boolean gate(View view, RadioService svc, String scope) {
        boolean show = allowed(svc, scope);
        // A null view is skipped, but the result is still returned.
        if (view != null) view.setVisibility(show ? View.VISIBLE : View.GONE);
        return show;
    }

    /**
     * Confirm, then run {@code execute}. {@code cantUndo} adds the shared
     * "can't be undone" line to the message.
     *
     * <p>The scope is checked again when the action is confirmed, before
     * anything is erased.
     */
    public static void ask(Context c, RadioService svc, String scope,
                           String title, String message, String action,
                           boolean cantUndo, Runnable execute) {
        if (!allowed(svc, scope)) {
            Toast.makeText(c, Restricted.refused(),
                Toast.LENGTH_SHORT).show();
            return;
        }
        // A null message becomes empty; with cantUndo it then holds only the undo line, and with
        // neither the dialog has no message.
        StringBuilder text = new StringBuilder(
            message == null ? "" : message);
        if (cantUndo) {
            if (text.length() > 0) text.append("\n\n");
            text.append(Txt.s(R.string.common_cant_undo));
        }
        AlertDialog.Builder b = new AlertDialog.Builder(c).setTitle(title);
        if (text.length() > 0) b.setMessage(text);
        AlertDialog d = b
            .setPositiveButton(action, (x, y) -> {
                // Checked again because permission can change while the dialog is open; a refusal
                // shows the same toast instead of running execute.
                if (allowed(svc, scope)) execute.run();
                else Toast.makeText(c, Restricted.refused(),
                    Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton(Txt.s(R.string.common_cancel), null)
            .create();
        // The colour is set in the show listener because the positive button exists only once the
        // dialog is shown.
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(-43928));
        d.show();
    }
}
