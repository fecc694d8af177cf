/*
 * Builds a contacts screen: a header with a count subtitle and an add button, a search field,
 * three filter chips and a list of contact cards. attach() stores the service and calls reload(),
 * which copies the store's contacts into all, fills missing callsigns, updates the counts and then
 * calls filter(). filter() rebuilds shown from all using the chip index and the search text, and
 * the adapter reads only shown. Tapping a row opens an editor sheet and the add button opens an
 * editor on a new contact; both call reload() when done, and the message icon passes the contact
 * to the Host.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioIdStore;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsView extends LinearLayout {
    public interface Host { void openThread(ChannelStore.Contact c); }

    private static final int[] TYPE_NAMES = { R.string.intercom_contacts_type_private, R.string.intercom_contacts_type_group, R.string.intercom_contacts_type_all_call };
    /**
     * Clamps t into 0..2 before indexing, so an out-of-range type still gets a label: 5 gives the
     * all-call label and -1 the private one. The array order has to follow the type codes 0
     * private, 1 group, 2 all call, which typeColor and avatar also use.
     */
    static String type(int t) { return Txt.s(TYPE_NAMES[Math.min(2, Math.max(0, t))]); }

    /**
     * svc stays null until attach(), and reload() returns early until then.
     */
    private RadioService svc; private Host host;
    private final ListView list;
    private final LinearLayout header;
    private final EditText search;
    private final TextView[] chips = new TextView[3];
    private ImageView addBtn;
    private final Adapter adapter = new Adapter();
    /**
     * all holds every contact loaded from the store, and shown is the filtered subset in display
     * order; list positions index shown, so any change to it must be followed by
     * notifyDataSetChanged.
     */
    private final List<ChannelStore.Contact> all = new ArrayList<>(), shown = new ArrayList<>();
    /**
     * Index of the selected chip: 0 shows all, 1 only type 0, and 2 every nonzero type, all call
     * included.
     */
    private int filter = 0;

    public ContactsView(Context ctx) {
        super(ctx);
        setOrientation(VERTICAL);
        // Density multiplier; each size below is written in dp and multiplied by d, so 16*d is 16
        // dp in pixels.
        final float d = Theme.dp(ctx);

        // Header with the count subtitle and an add button.
        header = Neo.header(ctx, Txt.s(R.string.intercom_contacts_title), "");
        ImageView add = Neo.iconButton(ctx, "plus", 0xFF2BEA7A, Txt.s(R.string.intercom_contacts_add));
        add.setOnClickListener(v -> edit(null));
        addBtn = add;
        Neo.addAction(header, addBtn);
        addView(header);

        // Search row: card with a search icon and the inline field.
        LinearLayout searchRow = new LinearLayout(ctx);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setBackground(Neo.card(ctx, Neo.alpha(0xFF19D3FF, 51), 12));
        final int pad = (int)(10*d);
        searchRow.setPadding((int)(14*d), 0, pad, 0);
        ImageView sIcon = new ImageView(ctx);
        sIcon.setImageDrawable(new Neo.IconDrawable("search", 0xFF8DA2B8));
        int s = (int)(18*d);
        searchRow.addView(sIcon, new LinearLayout.LayoutParams(s,s));
        search = new EditText(ctx);
        search.setHint(Txt.s(R.string.intercom_contacts_search_hint));
        search.setSingleLine(true);
        search.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        search.setTypeface(Neo.uiSemi(ctx));
        search.setTextColor(0xFFE2EDF7);
        search.setHintTextColor(0xFF6F849A);
        search.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setBackground(null); search.setPadding(pad, 0, 0, 0);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c,int a,int b,int d){}
            @Override public void onTextChanged(CharSequence c,int a,int b,int d){}
            // Runs on every edit, including clearing the field, so the list always matches the
            // current text.
            @Override public void afterTextChanged(Editable e){ filter(); } });
        searchRow.addView(search, new LinearLayout.LayoutParams(0, (int)(44*d), 1));
        LinearLayout.LayoutParams sL = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, (int)(46*d));
        // These margins apply to the fixed layout; the tiny branch below replaces them with
        // narrower ones.
        sL.setMargins((int)(16*d), pad, (int)(16*d), 0);
        // On tiny screens the search row and filter chips go into a list
        // header so they scroll with the contacts.
        final boolean tiny = Theme.tinyScreen(ctx);
        LinearLayout searchArea = new LinearLayout(ctx);
        searchArea.setOrientation(VERTICAL);
        // On tiny screens the row goes into searchArea, which becomes a list header; otherwise it
        // is added to this layout above the list and stays in place.
        if (tiny) {
            sL.setMargins((int)(4*d), (int)(6*d), (int)(4*d), 0);
            searchArea.addView(searchRow, sL);
        } else addView(searchRow, sL);

        // Filter chips in a horizontally scrollable row.
        HorizontalScrollView chipsScroll = new HorizontalScrollView(ctx);
        chipsScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chipsRow = new LinearLayout(ctx);
        final int gap = (int)(8*d);
        chipsRow.setPadding((int)(16*d), pad, (int)(16*d), gap);
        String[] labels = {Txt.s(R.string.intercom_contacts_filter_all), Txt.s(R.string.intercom_contacts_filter_private),
                           Txt.s(R.string.intercom_contacts_filter_talkgroups)};
        for (int i = 0; i < 3; i++) {
            TextView c = Neo.text(ctx, labels[i], 0xFFE2EDF7, 14, Neo.ui(ctx));
            Neo.tracking(c, 0.07f);
            c.setGravity(Gravity.CENTER); c.setPadding((int)(12*d),0,(int)(12*d),0);
            c.setClickable(true); c.setFocusable(true);
            // Changing the chip keeps the search text, so both conditions apply together.
            final int idx = i; c.setOnClickListener(v -> { filter = idx; styleChips(); filter(); });
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, (int)(36*d));
            cl.rightMargin = gap;
            chipsRow.addView(c, cl);
            chips[i] = c;
        }
        chipsScroll.addView(chipsRow);
        if (tiny) {
            int xPad = (int)(4*d);
            chipsRow.setPadding(xPad, gap, xPad, (int)(6*d));
            searchArea.addView(chipsScroll);
        } else addView(chipsScroll);
        // Highlights chip 0 at start, matching the initial filter value.
        styleChips();

        list = new ListView(ctx);
        list.setAdapter(adapter);
        list.setDivider(null); list.setDividerHeight(0);
        list.setSelector(KeyNav.listSelector(ctx));
        list.setClipToPadding(false);
        list.setPadding((int)(12*d),(int)(2*d),(int)(12*d),(int)(12*d));
        // Added as non-selectable, so the header can't be chosen as an item, but it still takes
        // list position 0.
        if (tiny) list.addHeaderView(searchArea, null, false);
        list.setOnItemClickListener((p, v, pos, id) -> {
            // Item positions count header views. With the tiny header, pos 1 maps to shown[0], and
            // pos 0 gives -1, which is ignored.
            int dataPos = pos - list.getHeaderViewsCount();
            if (dataPos < 0) return;
            menu(shown.get(dataPos)); });
        addView(list, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Builds a new background for every chip on each call, so only the chip at index filter looks
     * selected.
     */
    private void styleChips() {
        Context ctx = getContext();
        for (int i = 0; i < chips.length; i++) {
            boolean sel = i == filter;
            GradientDrawable g = new GradientDrawable(); g.setCornerRadius(Theme.dp(ctx, 18));
            if (sel) { g.setColor(0xFF19D3FF); g.setStroke(Theme.dp(ctx,1), 0xFF19D3FF); }
            else { g.setColor(0xFF0B1622); g.setStroke(Theme.dp(ctx,1), 0xFF22364A); }
            chips[i].setBackground(g);
            chips[i].setTextColor(sel ? 0xFF04121A : 0xFF9FB4C8);
        }
    }

    public void setHost(Host h) { host = h; }

    public void attach(RadioService s) { svc = s; reload(); }

    public void reload() {
        if (svc == null) return;
        // When the service refuses editContacts, the add button is hidden; row taps still open the
        // sheet.
        if (addBtn != null) addBtn.setVisibility(svc.adminAllowed("editContacts") ? View.VISIBLE : View.GONE);
        all.clear(); all.addAll(svc.store().contacts());
        fillCallsigns();
        // tg counts every nonzero type, groups and all call alike, and all.size() - tg is the
        // private count; with 5 contacts of which 2 are groups, the arguments are 2, 3 and 2.
        int tg = 0; for (ChannelStore.Contact c : all) if (c.type != 0) tg++;
        Neo.headerSubtitle(header).setText(Txt.p(R.plurals.intercom_contacts_counts,
                tg, all.size() - tg, tg).toUpperCase(Locale.US));
        // Runs after fillCallsigns so that callsigns just filled in can be matched by the search.
        filter();
    }

    private void filter() {
        // Trimmed and lowercased with Locale.US, like the fields it is compared with; an empty
        // query lets every contact of the chosen type through.
        String q = search.getText().toString().trim().toLowerCase(Locale.US);
        shown.clear();
        for (ChannelStore.Contact c : all) {
            if (filter == 1 && c.type != 0) continue;                 // private only
            if (filter == 2 && c.type == 0) continue;                 // groups incl. All Call
            // A contact is kept if any field matches: name, a positive number as decimal text,
            // callsign, or rics. rics is wrapped in semicolons and checked for ";" + q, so the
            // query has to match the start of one entry: with "1234;5678", "56" matches but "78"
            // does not.
            if (!q.isEmpty()
                && !c.name.toLowerCase(Locale.US).contains(q)
                && !(c.number > 0 && String.valueOf(c.number).contains(q))
                && !c.callsign.toLowerCase(Locale.US).contains(q)
                && !(!c.rics.isEmpty() && (";" + c.rics + ";").contains(";" + q))) continue;
            shown.add(c);
        }
        adapter.notifyDataSetChanged();
    }

    /** Fills empty callsigns of private contacts with an id from the local
     *  RadioID store; a filled contact is marked callsignAuto=1 and saved.
     *  Lookup failures are ignored. */
    private void fillCallsigns() {
        // Called on every reload, so contacts added since the last one are looked up too.
        RadioIdStore rid = svc.radioId();
        if (rid == null) return;
        for (ChannelStore.Contact c : all) {
            // Only private contacts with a positive number, an empty callsign and callsignAuto 0
            // are looked up; a contact whose flag is already set is skipped even if its callsign
            // is empty again.
            if (c.type != 0 || c.number <= 0 || !c.callsign.isEmpty() || c.callsignAuto != 0) continue;
            // Each lookup has its own try, so a failure on one contact leaves the rest of the loop
            // running.
            try {
                RadioIdStore.Record r = rid.lookup(c.number);
                if (r != null && r.callsign != null && !r.callsign.trim().isEmpty()) {
                    // Changes the object held in all and saves it, so the row shows the value
                    // without another load.
                    c.callsign = r.callsign.trim().toUpperCase(Locale.US);
                    c.callsignAuto = 1;
                    svc.store().updateContact(c);
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Type 1 and 2 get fixed labels; any other type shows the first letter of the trimmed name in
     * upper case, or "#" if the name is null or blank. With dp 46 the text size is 19.32 for
     * private and 13.8 for groups, the corner radius 13.8, and the type colour is used at alpha 28
     * for the fill and 119 for the border.
     */
    static TextView avatar(Context ctx, int type, String name, float dp) {
        int tc = typeColor(type);
        TextView a = Neo.text(ctx,
            type == 1 ? Txt.s(R.string.intercom_contacts_avatar_tg) : type == 2 ? Txt.s(R.string.intercom_contacts_avatar_all)
                              : (name == null || name.trim().isEmpty() ? "#" : name.trim().substring(0,1).toUpperCase(Locale.US)),
            tc, type == 0 ? dp*0.42f : dp*0.3f, type == 0 ? Neo.display(ctx) : Neo.ui(ctx));
        a.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable(); g.setCornerRadius(Theme.dp(ctx, dp*0.3f));
        g.setColor(Neo.alpha(tc, 28)); g.setStroke(Theme.dp(ctx,1), Neo.alpha(tc,119));
        a.setBackground(g);
        return a;
    }

    private void menu(final ChannelStore.Contact c) {
        // Passes reload as the callback, so changes made in the sheet appear in the list.
        ContactEditor.sheet(getContext(), svc, c, this::reload);
    }

    private void edit(final ChannelStore.Contact seed) {
        // A null seed gets a new Contact; the callback ignores what it receives and reloads the
        // whole list.
        ContactEditor.edit(getContext(), svc,
            seed == null ? new ChannelStore.Contact() : seed, e -> reload());
    }

    /**
     * Every value other than 1 and 2 gets the private colour, matching how avatar treats unknown
     * types.
     */
    static int typeColor(int t) { return t == 1 ? 0xFFB08CFF : t == 2 ? 0xFFFFB020 : 0xFF19D3FF; }

    /**
     * Reads only shown, and each row's id is the contact's id.
     */
    private final class Adapter extends BaseAdapter {
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int i) { return shown.get(i); }
        @Override public long getItemId(int i) { return shown.get(i).id; }
        @Override public View getView(int pos, View v, ViewGroup p) {
            Context ctx = getContext();
            final float d = Theme.dp(ctx);
            // A new row is built only when there is no view to reuse; the binding below finds its
            // parts by tag, so each tag must be unique inside one card.
            if (v == null) {
                LinearLayout row = new LinearLayout(ctx);
                row.setPadding(0,(int)(3*d),0,(int)(3*d));
                LinearLayout card = new LinearLayout(ctx);
                card.setGravity(Gravity.CENTER_VERTICAL);
                card.setTag("row");
                card.setPadding((int)(10*d),0,(int)(4*d),0);
                card.setMinimumHeight((int)(68*d));
                GradientDrawable g = new GradientDrawable();
                g.setColor(0xBF0B1622); g.setCornerRadius(14*d);
                g.setStroke((int)d, 0xFF142536);
                card.setBackground(g);
                LinearLayout ar = new LinearLayout(ctx);
                ar.setTag("av");
                card.addView(ar, new LinearLayout.LayoutParams((int)(46*d),(int)(46*d)));
                LinearLayout info = new LinearLayout(ctx);
                info.setOrientation(VERTICAL);
                info.setPadding((int)(12*d),0,0,0);
                TextView nm = Neo.text(ctx, "", 0xFFE2EDF7, 18, Neo.ui(ctx));
                nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END);
                nm.setTag("name");
                info.addView(nm);
                LinearLayout l2 = new LinearLayout(ctx);
                l2.setGravity(Gravity.CENTER_VERTICAL);
                l2.setPadding(0,(int)(4*d),0,0); l2.setTag("l2");
                info.addView(l2);
                LinearLayout l3 = new LinearLayout(ctx);
                l3.setGravity(Gravity.CENTER_VERTICAL);
                l3.setPadding(0,(int)(4*d),0,0); l3.setTag("l3");
                info.addView(l3);
                card.addView(info, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                ImageView msg = new ImageView(ctx);
                msg.setTag("msg");
                msg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                msg.setPadding((int)(12*d),(int)(12*d),(int)(12*d),(int)(12*d));
                msg.setClickable(true);
                msg.setContentDescription(Txt.s(R.string.intercom_contacts_message));
                msg.setImageDrawable(new Neo.IconDrawable("messages", 0xFF2BEA7A));
                card.addView(msg, new LinearLayout.LayoutParams((int)(44*d),(int)(44*d)));
                row.addView(card, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
                v = row;
                v.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            }
            // A reused row may still hold the previous contact's avatar and chips, so each
            // container is emptied and refilled below.
            final ChannelStore.Contact c = shown.get(pos);
            LinearLayout card = v.findViewWithTag("row");
            LinearLayout ar = (LinearLayout) card.findViewWithTag("av");
            ar.removeAllViews();
            ar.addView(avatar(ctx, c.type, c.name, 46), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            ((TextView) card.findViewWithTag("name")).setText(c.name);
            LinearLayout l2 = (LinearLayout) card.findViewWithTag("l2");
            l2.removeAllViews();
            l2.addView(Neo.chip(ctx, type(c.type), typeColor(c.type)));
            TextView num = Neo.text(ctx, c.number > 0 ? String.valueOf(c.number) : Txt.s(R.string.intercom_contacts_no_id),
                c.number > 0 ? 0xFFCFE0EE : 0xFF6F849A, 15, Neo.mono(ctx));
            num.setPadding((int)(8*d),0,(int)(8*d),0);
            l2.addView(num);
            LinearLayout l3 = (LinearLayout) card.findViewWithTag("l3");
            l3.removeAllViews();
            if (!c.callsign.isEmpty())
                l3.addView(Neo.chip(ctx, c.callsign, 0xFF2BEA7A));
            if (!c.rics.isEmpty()) {
                TextView ric = Neo.chip(ctx, Txt.s(R.string.intercom_contacts_pager), 0xFFFFB020);
                LinearLayout.LayoutParams rL = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The pager chip gets a left margin only when a callsign chip comes before it.
                rL.leftMargin = c.callsign.isEmpty() ? 0 : (int)(6*d);
                l3.addView(ric, rL);
            }
            if (c.lastTs > 0L) {
                TextView heard = Neo.text(ctx, Txt.s(R.string.intercom_contacts_heard, ChannelsView.heardWhen(c.lastTs)),
                    0xFF6F849A, 12, Neo.uiMedium(ctx));
                // Indented only when a chip already sits before it on the line.
                heard.setPadding(l3.getChildCount() <= 0 ? 0 : (int)(8*d), 0, 0, 0);
                heard.setSingleLine(true);
                l3.addView(heard);
            }
            // An empty third line is hidden so the card takes no space for it.
            l3.setVisibility(l3.getChildCount() > 0 ? View.VISIBLE : View.GONE);
            // INVISIBLE instead of GONE keeps the 44 dp slot, so cards with and without an ID line
            // up.
            card.findViewWithTag("msg").setVisibility(c.number > 0 ? View.VISIBLE : View.INVISIBLE);
            // Set again on every bind so the listener uses this row's contact; the number is
            // checked again when tapped.
            card.findViewWithTag("msg").setOnClickListener(x -> {
                if (host != null && c.number > 0) host.openThread(c);
            });
            return v;
        }
    }
}
