/*
 * A vertical panel, hidden until show() gets something to describe, that shows a headed block of
 * release notes and an optional second block from FirmwareUpdates.sinceText. show() picks the
 * release from the plan: the offered one when there is one, otherwise the newest one when
 * plan.current is set. All text and visibility state lives in four TextViews built once in the
 * constructor and rewritten on every show() call.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbemex.R;
import com.zalbemex.radio.fw.FirmwareUpdates;
import com.zalbemex.radio.i18n.Txt;

/** Release notes panel: the offered release's notes, plus what changed since the
    installed firmware when there is such text. */
final class FirmwareNews extends LinearLayout {

    /**
     * head and sinceHead are section headers; text and since hold the matching body text.
     */
    private final TextView head, text, sinceHead, since;

    FirmwareNews(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setVisibility(GONE);
        // Pixel size of one dp, multiplied for the paddings below.
        int dp = Theme.dp(context, 1f);
        head = Neo.caps(context, Txt.s(R.string.device_fw_whats_new));
        addView(head);
        text = Neo.text(context, "", 0xffcfe0ee, 14f, Neo.uiMedium(context));
        text.setPadding(0, 4 * dp, 0, 10 * dp);
        // Selectable so the notes can be copied.
        text.setTextIsSelectable(true);
        addView(text);
        sinceHead = Neo.caps(context, Txt.s(R.string.device_fw_since_yours));
        addView(sinceHead);
        since = Neo.text(context, "", 0xffcfe0ee, 13f, Neo.uiMedium(context));
        since.setPadding(0, 4 * dp, 0, 10 * dp);
        since.setTextIsSelectable(true);
        addView(since);
    }

    /** Show the release notes for the plan; collapse when there is neither an offer
        nor a current release to describe. [offerLabel] goes into the offer text. */
    void show(FirmwareUpdates.Plan plan, String offerLabel) {
        // Hides the panel for a null plan, or when there is no offer and plan.current is false;
        // plan.newest is only read past this check.
        if (plan == null || (plan.offer == null && !plan.current)) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        if (plan.offer != null) {
            head.setText(Txt.s(R.string.device_fw_whats_new_in, plan.offer.tag));
            text.setText(Txt.s(R.string.device_fw_update_offer, offerLabel) + "\n\n"
                    + FirmwareUpdates.notes(plan.offer));
            String since = FirmwareUpdates.sinceText(plan, 6000);
            // An empty sinceText result hides both its header and its text.
            this.sinceHead.setVisibility(since.isEmpty() ? GONE : VISIBLE);
            this.since.setVisibility(since.isEmpty() ? GONE : VISIBLE);
            this.since.setText(since);
        } else {
            // No offer: show the newest release's notes.
            head.setText(Txt.s(R.string.device_fw_whats_new_in, plan.newest.tag));
            text.setText(Txt.s(R.string.device_fw_update_current) + "\n\n"
                    + FirmwareUpdates.notes(plan.newest));
            // The since block only appears with an offer, so it is hidden here to clear what an
            // earlier call may have shown.
            this.sinceHead.setVisibility(GONE);
            this.since.setVisibility(GONE);
        }
    }
}
