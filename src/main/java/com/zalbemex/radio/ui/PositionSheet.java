/*
 * Static helpers that build and drive a sheet for choosing the station's position, plus one-line
 * summaries of it. A live location fix always outranks the manually saved spot, which outranks
 * nothing; a Location whose provider is "signaldeck-set" counts as the saved spot, not a fix.
 * Every edit made in the sheet (typed coordinates or grid, a search pick, a clear) is first
 * checked by allowed(), saved through StationPosition, and then routed through one runnable that
 * dismisses the sheet, tells the caller and rebuilds the sheet from the new state. Place-name
 * searches run on a background thread and post their results back to the view.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.PlaceSearch;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.Restricted;
import com.zalbemex.StationPosition;
import com.solravio.Maidenhead;
import com.zalbemex.radio.i18n.Txt;

import java.util.List;
import java.util.Locale;

// Java class: "PositionSheet" is a pop-up panel where you set WHERE the
// station is located — by typing coordinates, by Maidenhead grid square,
// by place-name search, or from a maps app. A live location fix, when
// there is one, is shown and takes precedence.
public final class PositionSheet {
    /**
     * No instances; every member is static.
     */
    private PositionSheet() {}

    /**
     * Gate for every change and for opening a maps app: when the admin restriction for "position"
     * refuses, the user gets a long toast and the action stops.
     */
    private static boolean allowed(Context c, RadioService svc) {
        if (Restricted.effective(c).adminAllowed("position")) return true;
        Toast.makeText(c, Txt.s(R.string.device_position_locked), Toast.LENGTH_LONG).show();
        return false;
    }

    /** "51.50162, -0.13291 · IO91wv" — coordinates plus the six-character Maidenhead grid square. */
    public static String coords(double lat, double lon) {
        // Locale.US keeps the decimal point a dot whatever the device language; five decimals plus
        // a six-character grid square, e.g. "51.50162, -0.13291 · IO91wv".
        return String.format(Locale.US, "%.5f, %.5f", lat, lon) + " · " + Maidenhead.grid(lat, lon, 6);
    }

    /** One line describing the best-known current position. */
    public static String summary(Context c, RadioService svc) {
        StationPosition.Set s = StationPosition.get(c);
        // Without a service, the best position StationPosition itself knows is used instead.
        Location live = svc != null ? svc.lastKnownLocation() : StationPosition.best(c);
        // A location carrying the saved-spot provider is skipped here, so it falls through to the
        // saved spot's label or coordinates.
        if (live != null && !"signaldeck-set".equals(live.getProvider()))
            return Txt.s(R.string.device_position_sum_fix, coords(live.getLatitude(), live.getLongitude()));
        if (s != null) return s.label.isEmpty() ? coords(s.lat, s.lon) : s.label;
        // With nothing known, the message varies only by whether the device has GPS.
        return Txt.s(StationPosition.hasGps(c) ? R.string.device_position_sum_none : R.string.device_position_sum_none_nogps);
    }

    /** The sheet itself. {@code onChanged} runs after anything changes, to refresh the screen
     *  behind. The sheet reopens itself on change so its contents reflect the new state
     *  without having to close and reopen it. */
    public static void show(Context c, RadioService svc, Runnable onChanged) {
        float d = Theme.dp(c);
        LinearLayout body = Neo.sheetBody(c, Txt.s(R.string.device_position_title), "map");
        body.addView(Neo.sheetHint(c, Txt.s(StationPosition.hasGps(c) ? R.string.device_position_intro : R.string.device_position_intro_nogps)));
        StationPosition.Set manual = StationPosition.get(c);          // manually chosen spot
        Location device = svc != null ? svc.lastKnownLocation() : StationPosition.best(c); // last known location
        // True only for a location whose provider is not the saved-spot provider string.
        boolean live = device != null && !"signaldeck-set".equals(device.getProvider()); // a real fix, not the chosen spot

        // ---- Now: which position is in use. ---------------------------------
        // A live fix if there is one, else the chosen spot, else nothing.
        body.addView(Neo.sheetSection(c, Txt.s(R.string.device_position_now)));
        // The headline follows the same priority as summary(): live fix, then the spot's label (or
        // a generic set text if the label is empty), then none; the style value depends only on
        // whether any position is known.
        body.addView(Neo.text(c, live ? Txt.s(R.string.device_position_now_fix)
                : manual != null ? (manual.label.isEmpty() ? Txt.s(R.string.device_position_now_set) : manual.label)
                : Txt.s(R.string.device_position_now_none),
                manual != null || live ? -7345665 : -13461, 18, Neo.ui(c)));
        // The coordinates shown are the device location's, which may be the saved spot itself.
        if (device != null) body.addView(Neo.sheetHint(c, coords(device.getLatitude(), device.getLongitude())));
        // When a live fix overrides a saved spot, the spot is described as waiting; otherwise the
        // hint says how the spot was set.
        if (live && manual != null)
            body.addView(Neo.sheetHint(c, Txt.s(R.string.device_position_set_waiting, manual.label.isEmpty() ? coords(manual.lat, manual.lon) : manual.label)));
        else if (manual != null)
            body.addView(Neo.sheetHint(c, Txt.s(how(manual.source))));

        // Every change in here (typed spot, search pick, clear) goes through
        // this path: the sheet closes, the caller is told, and the sheet
        // reopens fresh.
        android.app.AlertDialog[] dialogRef = new android.app.AlertDialog[1];
        Runnable again = () -> {
            if (dialogRef[0] != null) dialogRef[0].dismiss();
            if (onChanged != null) onChanged.run();
            // Rebuilds a whole new sheet, so every section re-reads the saved spot and the device
            // location.
            show(c, svc, onChanged);
        };

        // ---- Find a place by name or coordinates. ----------------------------
        // Searches only when the button or the keyboard's search key is pressed.
        body.addView(Neo.sheetSection(c, Txt.s(R.string.device_position_find)));
        LinearLayout findRow = new LinearLayout(c);
        findRow.setGravity(Gravity.CENTER_VERTICAL);
        EditText findBox = new EditText(c);
        findBox.setTextColor(-1905161);
        findBox.setHintTextColor(-9468774);
        findBox.setSingleLine(true);
        findBox.setHint(Txt.s(R.string.device_position_find_hint));
        findBox.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        findBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        findRow.addView(findBox, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView findBtn = Neo.chip(c, Txt.s(R.string.device_position_search), -15084545);
        LinearLayout.LayoutParams findP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        findP.leftMargin = (int) (8 * d);
        findRow.addView(findBtn, findP);
        body.addView(findRow);
        LinearLayout resultList = new LinearLayout(c);
        resultList.setOrientation(LinearLayout.VERTICAL);
        body.addView(resultList);
        TextView findStatus = Neo.sheetHint(c, "");
        findStatus.setVisibility(View.GONE);
        body.addView(findStatus);

        // Gated, and an empty or blank query does nothing; old results are cleared before a new
        // search.
        Runnable runSearch = () -> {
            if (!allowed(c, svc)) return;
            String q = findBox.getText().toString().trim();
            if (q.isEmpty()) return;
            resultList.removeAllViews();
            try {
                ((InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(findBox.getWindowToken(), 0);
            } catch (Throwable ig) {}
            // Typed coordinates or grids are saved at once with no search; coord[2] == 1.0 marks a
            // grid, saved with the tidied grid as label and source "grid", otherwise an empty
            // label and source "typed".
            double[] coord = StationPosition.parse(q);
            if (coord != null) {
                // Typed coordinates or a grid locator: saved directly, nothing to search.
                StationPosition.set(c, coord[0], coord[1], coord[2] == 1.0 ? gridLabel(q) : "",
                        coord[2] == 1.0 ? "grid" : "typed");
                Toast.makeText(c, Txt.s(R.string.device_position_saved, coords(coord[0], coord[1])), Toast.LENGTH_LONG).show();
                again.run(); return;
            }
            findStatus.setVisibility(View.VISIBLE);
            findStatus.setText(Txt.s(R.string.device_position_searching));
            // PlaceSearch.find runs off the main thread; results go back through resultList.post
            // because views may only be changed on the main thread.
            new Thread(() -> {
                java.util.List<PlaceSearch.Place> found = PlaceSearch.find(c, q);
                resultList.post(() -> {
                    if (found.isEmpty()) { findStatus.setText(Txt.s(R.string.device_position_none_found, q)); return; }
                    // If any result has its osm flag set, the status line uses the osm-specific
                    // pick text.
                    boolean anyOsm = false;
                    for (PlaceSearch.Place p : found) {
                        anyOsm |= p.osm;
                        LinearLayout row = new LinearLayout(c);
                        row.setOrientation(LinearLayout.VERTICAL);
                        row.setBackground(Neo.rowCard(c));
                        int pad = (int) (14 * d);
                        row.setPadding(pad, (int) (10 * d), pad, (int) (10 * d));
                        row.setClickable(true);
                        row.addView(Neo.text(c, p.name, -1905161, 15, Neo.uiSemi(c)));
                        row.addView(Neo.text(c, coords(p.lat, p.lon), -7494984, 12, Neo.mono(c)));
                        // Picking a row saves that place's name as the label with source "search",
                        // then rebuilds the sheet.
                        row.setOnClickListener(rv -> {
                            StationPosition.set(c, p.lat, p.lon, p.name, "search");
                            Toast.makeText(c, Txt.s(R.string.device_position_saved, p.name), Toast.LENGTH_LONG).show();
                            again.run();
                        });
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        lp.topMargin = (int) (6 * d);
                        resultList.addView(row, lp);
                    }
                    findStatus.setText(Txt.s(anyOsm ? R.string.device_position_pick_osm : R.string.device_position_pick));
                });
            }, "placesearch").start();
        };
        findBtn.setOnClickListener(v -> runSearch.run());
        findBox.setOnEditorActionListener((tv, action, ev) -> {
            // Consumes only the search key; other editor actions return false for default
            // handling.
            if (action == EditorInfo.IME_ACTION_SEARCH) { runSearch.run(); return true; }
            return false;
        });

        // ---- Set it from your own maps app. ----------------------------------
        body.addView(Neo.sheetSection(c, Txt.s(R.string.device_position_maps)));
        body.addView(Neo.sheetHint(c, Txt.s(R.string.device_position_maps_hint, Txt.s(R.string.common_share))));
        TextView openMaps = Neo.button(c, Txt.s(R.string.device_position_maps_open), "map", -5206785);
        body.addView(openMaps, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        openMaps.setOnClickListener(v -> {
            if (!allowed(c, svc)) return;
            // Opens at the device location with zoom 11 when one is known, else at 0,0 with zoom
            // 2; Locale.US keeps dots in the geo URI.
            String geo = device != null
                    ? String.format(Locale.US, "geo:%.5f,%.5f?z=11", device.getLatitude(), device.getLongitude())
                    : "geo:0,0?z=2";
            // Any failure to start the activity, such as no app accepting the geo URI, becomes a
            // toast.
            try { c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geo))); }
            catch (Throwable t) { Toast.makeText(c, Txt.s(R.string.device_position_no_maps), Toast.LENGTH_LONG).show(); }
        });

        // ---- Clear the manual fallback. ---------------------------------------
        if (manual != null) {
            TextView clear = Neo.button(c, Txt.s(R.string.device_position_clear), "close", -20448);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            cp.topMargin = (int) (14 * d);
            body.addView(clear, cp);
            clear.setOnClickListener(v -> { if (!allowed(c, svc)) return; StationPosition.clear(c); again.run(); });
        }
        body.addView(Neo.sheetHint(c, Txt.s(R.string.device_position_footer)));
        // Stored last, once the body is complete, so again can dismiss this exact sheet.
        dialogRef[0] = Neo.showSheet(c, body);
    }

    /** Tidy a grid the user typed: the first four characters uppercase,
     *  the rest lowercase ("IO91wv"). */
    public static String gridLabel(String g) {
        // " io91WV " becomes "IO91wv"; four characters or fewer are simply uppercased, so "io91"
        // becomes "IO91".
        String t = g.trim();
        return t.length() <= 4 ? t.toUpperCase(Locale.US)
                : t.substring(0, 4).toUpperCase(Locale.US) + t.substring(4).toLowerCase(Locale.US);
    }

    /** String resource describing how the manual position was set. */
    private static int how(String source) {
        // A null or unrecognised source falls to the typed description.
        switch (source == null ? "" : source) {
            case "maps": return R.string.device_position_how_maps;
            case "search": return R.string.device_position_how_search;
            case "grid": return R.string.device_position_how_grid;
            default: return R.string.device_position_how_typed;
        }
    }

    /** Saves a position shared from a maps app, if allowed, and confirms it with a toast. */
    public static void saveShared(Context c, RadioService svc,
                                  double lat, double lon, String label) {
        // Saves with source "maps"; the toast names the label, or the coordinates when the label
        // is null or empty. No sheet is rebuilt here.
        if (!allowed(c, svc)) return;
        StationPosition.set(c, lat, lon, label, "maps");
        Toast.makeText(c, Txt.s(R.string.device_position_saved,
                label == null || label.isEmpty() ? coords(lat, lon) : label), Toast.LENGTH_LONG).show();
    }
}
