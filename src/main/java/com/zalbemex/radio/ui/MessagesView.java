/*
 * Shows the radio's message conversations as a searchable card list, and swaps a chat page on top
 * of it for the chosen conversation. A chat is either a DMR thread, keyed by contact number and
 * type, or a data thread (pager or M17), keyed by a thread key. All data comes from the attached
 * RadioService: its listener callbacks reload the list or the open thread, nothing loads before
 * attach, and detach drops the service. The fields peer, dataThread, openConv and threadPage
 * together describe the open chat, and back() clears them to return to the list. Selection mode on
 * either page pairs a SelBar with a set of picked keys or message ids, and each conversation's
 * unsent draft is kept in SharedPreferences under its convKey.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.ChannelStore.Channel;
import com.zalbemex.ChannelStore.Contact;
import com.zalbemex.ChannelStore.Conversation;
import com.zalbemex.ChannelStore.Message;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * Messaging: a conversation screen (avatar + thread name rows) and a chat
 * bubble screen, with the page plan and character counter.
 */
public class MessagesView extends LinearLayout implements RadioService.Listener {
    /**
     * Null until attach and again after detach. Almost every action checks it and returns early,
     * so the view does nothing without a service.
     */
    private RadioService svc;
    /**
     * Always holds listPage; when a chat is open, threadPage is added on top of it in the same
     * FrameLayout and removed again by back().
     */
    private final FrameLayout content;
    private final LinearLayout listPage;
    private final LinearLayout header;
    private final ListView list;
    /**
     * Placeholder with the "new message" button. reload shows it only when there are no
     * conversations and no search term, so an empty search result shows an empty list instead.
     */
    private final LinearLayout empty;
    private EditText search;

    private final ConvAdapter convAdapter = new ConvAdapter();
    /**
     * Backs ConvAdapter and the click handlers, which index it by list position. reload clears and
     * refills it, so positions always refer to the latest load.
     */
    private final List<Conversation> convs = new ArrayList<>();

    /** Selección múltiple de conversaciones (pulsación larga para borrarlas). */
    private boolean convSelecting;
    /**
     * Holds convKey strings rather than Conversation objects, so a selection survives a reload
     * that rebuilds every Conversation. LinkedHashSet drops a duplicate key when the same
     * conversation is picked twice.
     */
    private final java.util.LinkedHashSet<String> pickedConvs = new java.util.LinkedHashSet<>();
    /**
     * Built once in the constructor with dialogs=true, so it carries the all/more/delete/cancel
     * buttons.
     */
    private SelBar convBar;
    /** Mensaje al que saltar al abrir el hilo (resultado de búsqueda). */
    private long showHit = -1;
    /** Contacto del hilo DMR abierto. */
    private Contact peer;
    /** Clave del hilo de datos abierto. */
    private String dataThread;
    /**
     * Conversation of the open chat, used for the draft key, the delete permission and the
     * transport checks. It is null whenever the list page is visible.
     */
    private Conversation openConv;
    /** Pantalla del thread, sobre la lista (null = lista visible). */
    private LinearLayout threadPage;
    /**
     * Recreated on every chat open; scrollToHit, loadOlder and the scroll listener all act on the
     * current instance.
     */
    private ListView threadList;
    /**
     * Composer of the open chat, set by fillBox and read by saveDraft when the chat closes or the
     * view detaches.
     */
    private EditText currentInput;

    /** Thread screen. */
    private final List<Message> msgs = new ArrayList<>();
    /**
     * Warning shown only for DMR threads, and only while the current channel is not digital; see
     * refreshAnalogNote.
     */
    private TextView analogNote;
    /**
     * Recreated with each chat page; both the DMR and data threads render through it from msgs.
     */
    private ThreadAdapter threadAdapter;
    /**
     * Time of day under each bubble; a fixed US locale keeps the HH:mm digits independent of the
     * device language.
     */
    private final SimpleDateFormat tf = new SimpleDateFormat("HH:mm", java.util.Locale.US);
    /**
     * Date and time on each conversation row, with the pattern chosen by Txt.dates.
     */
    private final SimpleDateFormat df = Txt.dates("MMM d  HH:mm", "MMMdHHmm");


    /**
     * Builds only the list page: header with monitor and new-message actions, search bar,
     * conversation list, selection bar and empty placeholder. Chat pages are built later, by
     * openThread or openDataThread. No data is loaded here, because svc is still null.
     */
    public MessagesView(Context c) {
        super(c);
        setOrientation(VERTICAL);
        float d = Theme.dp(c);

        // A fixed content slot: the list page and the thread page are swapped
        // inside it.
        content = new FrameLayout(c);
        listPage = new LinearLayout(c);
        listPage.setOrientation(VERTICAL);

        header = Neo.header(c, Txt.s(R.string.packet_msg_title), Txt.s(R.string.packet_msg_sub));
        ImageView watch = Neo.iconButton(c, "scan", 0xFFB08CFF, Txt.s(R.string.packet_msg_cd_monitor));
        // A tap starts or stops the pager monitor; a long press opens the editor for its scan
        // frequencies.
        watch.setOnClickListener(v -> toggleMonitor());
        watch.setOnLongClickListener(v -> { editScan(); return true; });
        Neo.addAction(header, watch);
        // Kept so reload can hide the monitor action whenever the service does not allow the
        // pocsag mode.
        monBtn = watch;
        ImageView add = Neo.iconButton(c, "plus", 0xFF2BEA7A, Txt.s(R.string.packet_msg_new));
        add.setOnClickListener(v -> newMessage());
        Neo.addAction(header, add);
        listPage.addView(header);

        // ── search across every dialog's messages ──
        LinearLayout searchBar = new LinearLayout(c);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setBackground(Neo.card(c, Neo.alpha(0xFF19D3FF, 0x33), 12));
        searchBar.setPadding((int) (14 * d), 0, (int) (10 * d), 0);
        ImageView lens = new ImageView(c);
        lens.setImageDrawable(new Neo.IconDrawable("search", 0xFF8DA2B8));
        searchBar.addView(lens, new LayoutParams((int) (18 * d), (int) (18 * d)));
        search = new EditText(c);
        search.setHint(Txt.s(R.string.packet_msg_search_hint));
        search.setSingleLine(true);
        search.setTextSize(16);
        search.setTypeface(Neo.uiSemi(c));
        search.setTextColor(0xFFE2EDF7);
        search.setHintTextColor(0xFF6F849A);
        search.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setBackground(null);
        search.setPadding((int) (10 * d), 0, 0, 0);
        // Every edit of the search field reloads, which switches the list between plain
        // conversations (empty term) and message search hits.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int k) {}
            public void onTextChanged(CharSequence s, int a, int b, int k) {}
            public void afterTextChanged(Editable s) { reload(); }
        });
        searchBar.addView(search, new LayoutParams(0, (int) (44 * d), 1));
        LayoutParams spar = new LayoutParams(-1, (int) (46 * d));
        spar.setMargins((int) (16 * d), (int) (10 * d), (int) (16 * d), 0);
        listPage.addView(searchBar, spar);

        list = new ListView(c);
        list.setAdapter(convAdapter);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setSelector(KeyNav.listSelector(c));
        list.setClipToPadding(false);
        list.setPadding((int) (12 * d), (int) (8 * d), (int) (12 * d), (int) (12 * d));
        // In selection mode a tap toggles the row; otherwise it opens the conversation. Non-DMR
        // transports go to the data thread, and DMR goes through a Contact built from the row.
        list.setOnItemClickListener((p, v, pos, id) -> {
            Conversation g = convs.get(pos);
            if (convSelecting) {
                toggleConv(g);
            } else {
                // Un resultado de búsqueda abre su dialog y salta al
                // mensaje concreto.
                showHit = g.hitId;
                // showHit is set before the thread opens, because openThread and openDataThread
                // end with scrollToHit, which reads and clears it. Plain rows carry a negative
                // hitId (ConvAdapter treats hitId < 0 as a plain row), so no jump happens for
                // them.
                if (!"dmr".equals(g.transport)) {
                    openDataThread(g);
                } else {
                    // openThread needs only number, type and name, so a fresh Contact is filled
                    // from the conversation's peer and type.
                    Contact ct = new Contact();
                    ct.name = g.name;
                    ct.number = g.peer;
                    ct.type = g.type;
                    openThread(ct);
                }
            }
        });
        // A long press enters selection mode with the pressed row picked, but only if the service
        // allows clearing messages owned by that transport. Otherwise it returns false and leaves
        // the press unconsumed.
        list.setOnItemLongClickListener((p, v, pos, id) -> {
            Conversation g = convs.get(pos);
            if (svc == null || !svc.clearAllowed(RadioService.messageOwner(g.transport))) {
                return false;
            }
            convSelecting = true;
            pickedConvs.add(convKey(g));
            convBarUpdate();
            return true;
        });
        // "Select all" adds only the conversations the service allows clearing, so a mixed list
        // ends up partly selected; keys already picked stay picked.
        Runnable cAll = () -> {
            for (Conversation g : convs) {
                if (svc != null && svc.clearAllowed(RadioService.messageOwner(g.transport))) {
                    pickedConvs.add(convKey(g));
                }
            }
            convBarUpdate();
        };
        // The conversation bar has no copy button (selectionBar ignores copy when dialogs is
        // true), so a supplier that does nothing fills that slot.
        java.util.function.Supplier<Void> noCopy = () -> null;
        Runnable cDel = this::confirmDeleteConvs;
        Runnable cEnd = this::endConvSelect;
        // Added right under the search bar and hidden until selection starts; convBarUpdate
        // toggles its visibility.
        convBar = selectionBar(c, true, cAll, noCopy, cDel, cEnd);
        listPage.addView(convBar.bar);
        empty = new LinearLayout(c);
        empty.setOrientation(VERTICAL);
        empty.setGravity(Gravity.CENTER_HORIZONTAL);
        empty.setPadding((int) (32 * d), (int) (70 * d), (int) (32 * d), 0);
        empty.addView(Neo.iconTile(c, "messages", 0xFF19D3FF, 96),
                new LayoutParams((int) (96 * d), (int) (96 * d)));
        TextView et = Neo.text(c, Txt.s(R.string.packet_msg_empty_title), 0xFFE2EDF7, 20, Neo.ui(c));
        et.setPadding(0, (int) (22 * d), 0, 0);
        empty.addView(et);
        TextView eb = Neo.text(c, Txt.s(R.string.packet_msg_empty_body), 0xFF8DA2B8, 14.5f, Neo.uiMedium(c));
        eb.setGravity(Gravity.CENTER);
        eb.setLineSpacing(0, 1.15f);
        eb.setPadding(0, (int) (8 * d), 0, (int) (22 * d));
        empty.addView(eb);
        TextView mcOpen = Neo.button(c, Txt.s(R.string.packet_msg_new), "plus", 0xFF2BEA7A);
        mcOpen.setOnClickListener(v -> newMessage());
        empty.addView(mcOpen, new LayoutParams((int) (220 * d), -2));
        // The placeholder sits above the list; the list then takes all remaining height through
        // its weight of 1.
        listPage.addView(empty);
        listPage.addView(list, new LayoutParams(-1, 0, 1));

        content.addView(listPage);
        addView(content, new LayoutParams(-1, -1));
    }

    /**
     * The listener is registered before reload because reload returns at once while svc is null.
     * Calling attach twice registers the same listener again, so detach should come first.
     */
    public void attach(RadioService s) {
        svc = s;
        svc.addListener(this);
        reload();
    }

    /** Clave de una conversación: número y tipo para DMR, clave del hilo
     *  para los demás transportes. */
    public static String convKey(Conversation g) {
        return "dmr".equals(g.transport)
                ? "d:" + g.peer + ":" + g.type : "t:" + g.threadKey;
    }

    /** Barra de selección para conversaciones o mensajes. */
    private static final class SelBar {
        LinearLayout bar;
        TextView count, all, copy, fwd, del;
    }

    /**
     * Builds a hidden bar with a count label and action buttons. dialogs=true adds "all" and a
     * "more" menu; false adds copy and forward. Both get delete and cancel. The callbacks run on
     * click only, so all may be null for the message bar.
     */
    private SelBar selectionBar(Context c, boolean dialogs, Runnable all,
                                java.util.function.Supplier<Void> copy,
                                Runnable del, Runnable cancel) {
        float d = Theme.dp(c);
        SelBar b = new SelBar();
        b.bar = new LinearLayout(c);
        b.bar.setGravity(Gravity.CENTER_VERTICAL);
        b.bar.setBackgroundColor(0xFF050A10);
        b.bar.setPadding((int) (12 * d), (int) (6 * d), (int) (8 * d), (int) (6 * d));
        b.count = Neo.text(c, "", 0xFFE2EDF7, 15, Neo.ui(c));
        b.bar.addView(b.count, new LayoutParams(0, -2, 1));
        if (dialogs) {
            b.all = Neo.button(c, Txt.s(R.string.common_all), null, 0xFF19D3FF);
            b.all.setTextSize(13);
            b.all.setOnClickListener(v -> all.run());
            b.bar.addView(b.all, barLp(d));
            // More actions (pin, mute, mark read) collapsed behind a menu.
            TextView more = Neo.button(c, "\u22ef", null, 0xFF19D3FF);
            more.setTextSize(15);
            more.setContentDescription(Txt.s(R.string.packet_msg_more));
            // Pin, mute and read state are collected behind one menu button that acts on the
            // current conversation selection.
            more.setOnClickListener(v -> convMore());
            b.bar.addView(more, barLp(d));
        } else {
            b.copy = Neo.button(c, Txt.s(R.string.common_copy), null, 0xFF19D3FF);
            b.copy.setTextSize(13);
            // The Supplier's return value is ignored; copyPicked returns Void only to fit this
            // parameter type.
            b.copy.setOnClickListener(v -> copy.get());
            b.bar.addView(b.copy, barLp(d));
            b.fwd = Neo.button(c, Txt.s(R.string.packet_msg_forward), null, 0xFF19D3FF);
            b.fwd.setTextSize(13);
            b.fwd.setOnClickListener(v -> forwardPicked());
            b.bar.addView(b.fwd, barLp(d));
        }
        b.del = Neo.button(c, Txt.s(R.string.common_delete), null, 0xFFFF5468);
        b.del.setTextSize(13);
        b.del.setOnClickListener(v -> del.run());
        b.bar.addView(b.del, barLp(d));
        TextView cxl = Neo.button(c, Txt.s(R.string.common_cancel), null, 0xFF8DA2B8);
        cxl.setTextSize(13);
        cxl.setOnClickListener(v -> cancel.run());
        b.bar.addView(cxl, barLp(d));
        // Every bar starts hidden; convBarUpdate and msgBarUpdate show it once selection mode is
        // on.
        b.bar.setVisibility(GONE);
        return b;
    }

    /**
     * Wrap-content buttons with a 6dp gap to their left neighbour.
     */
    private static LayoutParams barLp(float d) {
        LayoutParams p = new LayoutParams(-2, -2);
        p.leftMargin = (int) (6 * d);
        return p;
    }

    /**
     * Flips one conversation in or out of the picked set; rows the service will not let be cleared
     * are ignored. Removing the last pick leaves selection mode altogether instead of showing a
     * bar with zero items.
     */
    private void toggleConv(Conversation g) {
        if (svc == null || !svc.clearAllowed(RadioService.messageOwner(g.transport))) {
            return;
        }
        String key = convKey(g);
        // remove returns false when the key was absent, which turns remove-or-add into a single
        // toggle.
        if (!pickedConvs.remove(key)) {
            pickedConvs.add(key);
        }
        if (pickedConvs.isEmpty()) {
            endConvSelect();
        } else {
            convBarUpdate();
        }
    }

    /**
     * Also notifies the adapter, because ConvAdapter draws a picked row's border from pickedConvs
     * and convSelecting.
     */
    private void convBarUpdate() {
        convBar.bar.setVisibility(convSelecting ? VISIBLE : GONE);
        convBar.count.setText(Txt.p(R.plurals.common_selected_n, pickedConvs.size(), pickedConvs.size()));
        convAdapter.notifyDataSetChanged();
    }

    /** Secondary dialog actions (pin, mute, read state) in one menu. */
    private void convMore() {
        List<Conversation> picked = pickedConversations();
        if (picked.isEmpty() || svc == null) {
            return;
        }
        boolean allPinned = true;
        boolean allMuted = true;
        for (Conversation g : picked) {
            allPinned &= svc.pinned(convKey(g));
            allMuted &= svc.conversationMuted(convKey(g));
        }
        boolean pinTo = !allPinned;
        boolean muteTo = !allMuted;
        final String[] items = {
                Txt.s(pinTo ? R.string.packet_msg_pin : R.string.packet_msg_unpin),
                Txt.s(muteTo ? R.string.packet_msg_mute : R.string.packet_msg_unmute),
                Txt.s(R.string.packet_msg_mark_read),
                Txt.s(R.string.packet_msg_mark_unread),
        };
        new AlertDialog.Builder(getContext())
                .setItems(items, (d, which) -> {
                    for (Conversation g : picked) {
                        if (which == 0) {
                            svc.setPinned(convKey(g), pinTo);
                        } else if (which == 1) {
                            svc.setConversationMuted(convKey(g), muteTo);
                        } else {
                            svc.markConversationRead(g, which == 2);
                        }
                    }
                    // Selection ends before the reload so the refreshed rows are drawn without
                    // picked borders.
                    endConvSelect();
                    reload();
                })
                .show();
    }

    private void endConvSelect() {
        convSelecting = false;
        pickedConvs.clear();
        convBarUpdate();
    }

    /**
     * Maps the picked keys back through the current convs list, in list order. A key whose
     * conversation is no longer listed is left out, so callers only act on visible rows.
     */
    private List<Conversation> pickedConversations() {
        List<Conversation> out = new ArrayList<>();
        for (Conversation g : convs) {
            if (pickedConvs.contains(convKey(g))) {
                out.add(g);
            }
        }
        return out;
    }

    /**
     * Asks before deleting the picked conversations. If the service reports a message still being
     * sent in any of them, an extra note is appended to the body. After deletion each
     * conversation's draft is removed too, so no orphan draft reappears in a new conversation with
     * the same key.
     */
    private void confirmDeleteConvs() {
        List<Conversation> sel = pickedConversations();
        if (sel.isEmpty() || svc == null) {
            return;
        }
        boolean sending = false;
        for (Conversation g : sel) {
            sending |= svc.sendingIn(g);
        }
        String body = Txt.s(R.string.packet_msg_delete_convs_msg)
                + (sending ? ("\n\n" + Txt.s(R.string.packet_msg_delete_sending_kept)) : "");
        ClearConfirm.ask(getContext(), svc, null,
                Txt.p(R.plurals.packet_msg_delete_convs_ask, sel.size(), sel.size()), body, Txt.s(R.string.common_delete), true,
                () -> {
            svc.deleteConversations(sel);
            for (Conversation g : sel) {
                drafts().edit().remove(convKey(g)).apply();
            }
            endConvSelect();
            reload();
        });
    }

    /** Message selection in the open thread (long press starts it). */
    private final LinkedHashSet<Long> pickedMsgs = new LinkedHashSet<>();
    private boolean msgSelecting;
    private SelBar msgBar;
    /** Record flashed by a jump (shows it highlighted). */
    private long pickedFlash = -1;
    /** Older messages may be pulled (full page on screen). */
    private boolean hasOlder;
    /**
     * True only while loadOlder runs, so the scroll callback fired by its own setSelectionFromTop
     * does not start a second fetch.
     */
    private boolean loadingOlder;
    /**
     * Kept by the scroll listener; incoming messages set newWhileUp only while this is false.
     */
    private boolean atBottom = true;
    /** Something arrived while scrolled up (shows the "New ↓" pill). */
    private boolean newWhileUp;
    private TextView jump;
    private TextView newBanner;
    /**
     * Conversation the banner opens when tapped; read at tap time, so the latest banner wins.
     */
    private Conversation bannerConv;
    /** Body carried over (forward) into the opened chat's input. */
    private String prefill;

    /**
     * Same toggle pattern as toggleConv: a missing id is added, a present one removed, and an
     * empty set ends message selection.
     */
    private void toggleMsg(Message m) {
        if (!pickedMsgs.remove(m.id)) {
            pickedMsgs.add(m.id);
        }
        if (pickedMsgs.isEmpty()) {
            endMsgSelect();
        } else {
            msgBarUpdate();
        }
    }

    /**
     * msgBar is null on the list page, so this is a no-op there. The delete button shows only when
     * the service allows clearing messages of the open conversation's transport; copy and forward
     * stay available regardless.
     */
    private void msgBarUpdate() {
        if (msgBar == null) {
            return;
        }
        msgBar.bar.setVisibility(msgSelecting ? VISIBLE : GONE);
        msgBar.count.setText(Txt.p(R.plurals.common_selected_n, pickedMsgs.size(), pickedMsgs.size()));
        msgBar.del.setVisibility(openConv != null && svc != null
                && svc.clearAllowed(RadioService.messageOwner(openConv.transport)) ? View.VISIBLE : View.GONE);
        if (threadAdapter != null) {
            threadAdapter.notifyDataSetChanged();
        }
    }

    private void endMsgSelect() {
        msgSelecting = false;
        pickedMsgs.clear();
        msgBarUpdate();
    }

    /** Copies the picked messages to the clipboard, selection ends. */
    private Void copyPicked() {
        StringBuilder sb = new StringBuilder();
        for (Message m : msgs) {
            if (pickedMsgs.contains(m.id)) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(m.text);
            }
        }
        ClipboardManager cm = (ClipboardManager) getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService may return null; the toast still appears and the selection still ends.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(Txt.s(R.string.packet_msg_title), sb.toString()));
        }
        Toast.makeText(getContext(), Txt.s(R.string.common_copied), Toast.LENGTH_SHORT).show();
        endMsgSelect();
        return null;
    }

    /** Forwards the picked messages into another dialog's input (they are
     * carried over, never sent). */
    private void forwardPicked() {
        if (svc == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Message m : msgs) {
            if (pickedMsgs.contains(m.id)) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(m.text);
            }
        }
        final String body = sb.toString();
        if (body.isEmpty()) {
            return;
        }
        // Targets are copied into a fresh list, so the indices used by the dialog callback match
        // the names array even if the service's list changes.
        final java.util.List<Conversation> targets = new java.util.ArrayList<>(svc.conversations());
        String[] names = new String[targets.size()];
        for (int i = 0; i < names.length; i++) {
            Conversation g = targets.get(i);
            Contact ct = new Contact();
            ct.type = g.type;
            ct.number = g.peer;
            // A conversation without a name is labelled from its type and number, for example as a
            // talkgroup or an id.
            names[i] = g.name != null && !g.name.isEmpty() ? g.name
                    : peerLabel(ct);
        }
        new AlertDialog.Builder(getContext())
                .setTitle(Txt.s(R.string.packet_msg_forward_to))
                .setItems(names, (d, which) -> {
                    // The order matters. Selection ends first; back() then closes the current chat
                    // and saves its draft; prefill is set only after that, so the opening of the
                    // target chat puts the body into its input instead of that chat's draft.
                    Conversation g = targets.get(which);
                    endMsgSelect();
                    back();
                    prefill = body;
                    if (!"dmr".equals(g.transport)) {
                        openDataThread(g);
                    } else {
                        Contact ct = new Contact();
                        ct.name = g.name;
                        ct.number = g.peer;
                        ct.type = g.type;
                        openThread(ct);
                    }
                    Toast.makeText(getContext(), Txt.s(R.string.packet_msg_forward_hint),
                            Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null)
                .show();
    }

    /**
     * Asks before deleting the picked messages of the open conversation. The ids are copied into a
     * list because endMsgSelect clears the set before the reload. The "kept while sending" note is
     * added only for DMR threads where the message currently being sent is among the picked ids.
     */
    private void confirmDeleteMsgs() {
        if (openConv == null || svc == null || pickedMsgs.isEmpty()) {
            return;
        }
        final java.util.List<Long> ids = new java.util.ArrayList<>(pickedMsgs);
        final int count = ids.size();
        final boolean sendingPicked = "dmr".equals(openConv.transport)
                && ids.contains(svc.sendingTextId());
        String body = Txt.s(R.string.packet_msg_delete_msgs_msg)
                + (sendingPicked ? ("\n\n" + Txt.s(R.string.packet_msg_delete_sending_kept)) : "");
        ClearConfirm.ask(getContext(), svc, RadioService.messageOwner(openConv.transport),
                Txt.p(R.plurals.packet_msg_delete_msgs_ask, count, count),
                body, Txt.s(R.string.common_delete), true, () -> {
                    svc.deleteThreadMessages(openConv, ids);
                    endMsgSelect();
                    // Reloads from whichever source backs the open chat. If the thread became
                    // empty, it closes and returns to the list.
                    if (dataThread != null) {
                        loadData();
                    } else {
                        loadThread();
                    }
                    if (msgs.isEmpty()) {
                        back();
                    }
                });
    }

    /**
     * Confirms a resend, showing the message body. A non-null string from resendSms is an error,
     * shown as a toast. The thread reloads either way, so the updated status shows.
     */
    private void confirmResend(long id, String body) {
        if (svc == null) {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(Txt.s(R.string.packet_msg_resend_title))
                .setMessage(body)
                .setPositiveButton(Txt.s(R.string.packet_msg_resend), (d, w) -> {
                    String err = svc.resendSms(id);
                    if (err != null) {
                        Toast.makeText(getContext(), err, Toast.LENGTH_LONG).show();
                    }
                    loadThread();
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null)
                .show();
    }

    /** Calendar-day difference between two instants in the given zone: both
     * are moved to midnight before the rounded difference is taken. */
    static int daysApart(long a, long b, TimeZone tz) {
        Calendar ca = Calendar.getInstance(tz);
        Calendar cb = Calendar.getInstance(tz);
        ca.setTimeInMillis(a);
        cb.setTimeInMillis(b);
        for (Calendar c : new Calendar[]{ca, cb}) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        return (int) Math.round((cb.getTimeInMillis() - ca.getTimeInMillis()) / 86400000.0);
    }

    /** Date separator label: today / yesterday, or "Wednesday 30 July".
     * The year is kept when it differs from today's. The system time zone
     * is used. */
    private static String dayLabel(long ts) {
        long now = System.currentTimeMillis();
        int daysAgo = daysApart(ts, now, TimeZone.getDefault());
        if (daysAgo == 0) {
            return Txt.s(R.string.packet_msg_today);
        }
        if (daysAgo == 1) {
            return Txt.s(R.string.packet_msg_yesterday);
        }
        SimpleDateFormat fy = new SimpleDateFormat("yyyy", java.util.Locale.US);
        boolean sameYear = fy.format(new java.util.Date(ts))
                .equals(fy.format(new java.util.Date(now)));
        return (sameYear ? Txt.dates("EEEE d MMMM", "EEEEdMMMM")
                : Txt.dates("EEEE d MMMM yyyy", "EEEEdMMMMyyyy"))
                .format(new java.util.Date(ts));
    }

    /** Full date and time plus, for an incoming message, who sent it. */
    private void showDetail(Message m) {
        String when = Txt.dates("EEEE d MMMM yyyy, HH:mm:ss",
                "EEEEdMMMMyyyyHHmmss").format(new java.util.Date(m.ts));
        String who = (!m.outgoing && m.sender > 0 && svc != null)
                ? svc.callerName(m.sender) : "";
        String title = m.outgoing
                ? statusText(m.status)
                : Txt.s(R.string.packet_msg_received);
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(when
                        + ((who != null && !who.isEmpty()) ? "\n" + who + " (" + m.sender + ")"
                        : (m.sender > 0 && !m.outgoing ? "\n" + m.sender : "")))
                .setPositiveButton(Txt.s(R.string.common_ok), null)
                .show();
    }

    /** Draft prefs: conversation key → pending text. */
    private SharedPreferences drafts() {
        return getContext().getSharedPreferences("msgDrafts", Context.MODE_PRIVATE);
    }

    /** Character counter, shown beyond 100 characters: length against 125
     * for a single part, or parts and length against 1000 once the text
     * splits. Null when none should show. */
    static String countText(String text) {
        String t = text.trim();
        int n = t.length();
        int parts = com.solravio.TextParts.partCount(t);
        if (n <= 100) {
            return null;
        }
        if (parts <= 1) {
            return Txt.s(R.string.packet_msg_counter, n, 125);
        }
        return Txt.s(R.string.packet_msg_counter_parts, parts, n, 1000);
    }

    /**
     * Hides the counter when countText returns null. Otherwise the label is coloured by whether
     * the trimmed text splits into more than one part.
     */
    private static void showCount(TextView count, String text) {
        String label = countText(text);
        count.setVisibility(label == null ? View.GONE : View.VISIBLE);
        if (label == null) {
            return;
        }
        count.setText(label);
        count.setTextColor(com.solravio.TextParts.partCount(text.trim()) > 1
                ? 0xFFFFB020 : 0xFF6F849A);
    }

    /** Saves (or clears) the dialog's draft. */
    private void saveDraft() {
        if (openConv == null || currentInput == null) {
            return;
        }
        String t = currentInput.getText().toString();
        if (t.trim().isEmpty()) {
            drafts().edit().remove(convKey(openConv)).apply();
        } else {
            drafts().edit().putString(convKey(openConv), t).apply();
        }
    }

    /**
     * Null when the conversation has no saved draft; ConvAdapter then shows the last message
     * instead.
     */
    String draftOf(Conversation g) {
        return drafts().getString(convKey(g), null);
    }

    /** Fills the current chat input with the pending draft (or the body
     * carried over by a forward). */
    private void fillBox(EditText input) {
        currentInput = input;
        String d = prefill != null ? prefill : (openConv != null ? draftOf(openConv) : null);
        prefill = null;
        if (d != null) {
            input.setText(d);
            input.setSelection(input.getText().length());
        }
    }

    /** After loading the thread, scrolls to the search hit and flashes it,
     * paging back first when the record is above the loaded page. */
    private void scrollToHit() {
        long hit = showHit;
        showHit = -1;
        if (hit < 0 || threadList == null) {
            return;
        }
        int pos = -1;
        for (int guard = 0; guard < 200; guard++) {
            pos = indexOfMsg(hit);
            if (pos >= 0 || !hasOlder) {
                break;
            }
            loadOlder();
        }
        if (pos < 0) {
            return;
        }
        final int at = pos;
        threadList.post(() -> {
            threadList.setSelection(at);
            pickedFlash = hit;
            threadAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Linear search by id; returns -1 when the message is not in the loaded pages.
     */
    private int indexOfMsg(long id) {
        for (int i = 0; i < msgs.size(); i++) {
            if (msgs.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    /** Selection bar, long-press handling and the scroll-to-newest pill of
     * the chat screen. Called once the thread ListView is in the page, so
     * the pill overlays the list. */
    private void addThreadSelection(Context c) {
        msgSelecting = false;
        pickedMsgs.clear();
        SelBar b = selectionBar(c, false, null, this::copyPicked,
                this::confirmDeleteMsgs, this::endMsgSelect);
        msgBar = b;
        threadPage.addView(b.bar, 1);
        // A long press turns on selection mode and toggles the pressed message. Afterwards, plain
        // taps also toggle, and without selection a tap opens the detail dialog.
        threadList.setOnItemLongClickListener((p, v, pos, id) -> {
            msgSelecting = true;
            toggleMsg(msgs.get(pos));
            return true;
        });
        threadList.setOnItemClickListener((p, v, pos, id) -> {
            if (msgSelecting) {
                toggleMsg(msgs.get(pos));
            } else {
                showDetail(msgs.get(pos));
            }
        });
        // Replaces the ALWAYS_SCROLL mode set when the page was built. In normal mode the list
        // follows new rows only while the last row is visible, so reading older messages is not
        // interrupted.
        threadList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        threadList.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(android.widget.AbsListView view, int st) {}

            @Override
            public void onScroll(android.widget.AbsListView view, int fv, int v, int t) {
                // fv is the first visible row, v the number visible, t the total. Reaching the top
                // row while older pages exist pulls the next page. Bottom means the last visible
                // index reaches the total. Example: fv 40, v 10, t 50 → 50 ≥ 50, at bottom, which
                // also clears the "new below" flag.
                if (fv == 0 && t > 0 && hasOlder && !loadingOlder) {
                    loadOlder();
                }
                atBottom = (t == 0 || fv + v >= t);
                if (atBottom) {
                    newWhileUp = false;
                }
                jumpUpdate();
            }
        });
        // Scroll-to-newest pill, floating over the list bottom-right.
        float d = Theme.dp(c);
        int li = threadPage.indexOfChild(threadList);
        threadPage.removeView(threadList);
        FrameLayout wrap = new FrameLayout(c);
        wrap.addView(threadList, new FrameLayout.LayoutParams(-1, -1));
        jump = Neo.button(c, "\u2193", null, 0xFF19D3FF);
        jump.setTextSize(14);
        FrameLayout.LayoutParams jp = new FrameLayout.LayoutParams(-2, -2,
                Gravity.END | Gravity.BOTTOM);
        jp.setMargins(0, 0, (int) (14 * d), (int) (10 * d));
        wrap.addView(jump, jp);
        jump.setVisibility(GONE);
        // Jumps to the newest loaded message; Math.max keeps the index at 0 for an empty thread.
        jump.setOnClickListener(v -> {
            threadList.setSelection(Math.max(0, msgs.size() - 1));
            newWhileUp = false;
            jumpUpdate();
        });
        // The wrapper takes the list's former slot and its weight, so the page layout is
        // unchanged.
        threadPage.addView(wrap, li, new LayoutParams(-1, 0, 1));
        // Banner for a message from another conversation while this one is
        // open; a tap opens that conversation.
        newBanner = Neo.text(c, "", 0xFFFFCB6B, 13.5f, Neo.uiSemi(c));
        newBanner.setPadding((int) (12 * d), (int) (8 * d), (int) (12 * d), (int) (8 * d));
        newBanner.setVisibility(GONE);
        threadPage.addView(newBanner, 2);
        atBottom = true;
        newWhileUp = false;
    }

    /**
     * The pill shows only when scrolled away from the bottom. Its text changes from an arrow to a
     * "new below" label when something arrived meanwhile.
     */
    private void jumpUpdate() {
        if (jump == null) {
            return;
        }
        jump.setVisibility(atBottom ? GONE : VISIBLE);
        jump.setText(newWhileUp ? Txt.s(R.string.packet_msg_new_below) : "\u2193");
    }

    /** Shows the new-message banner for an incoming message. */
    private void bannerFor(Conversation g, String text) {
        if (newBanner == null || g == null) {
            return;
        }
        bannerConv = g;
        newBanner.setText(text);
        newBanner.setVisibility(VISIBLE);
        newBanner.setOnClickListener(v -> {
            Conversation target = bannerConv;
            back();
            if (target == null) {
                return;
            }
            if (!"dmr".equals(target.transport)) {
                openDataThread(target);
            } else {
                Contact ct = new Contact();
                ct.name = target.name;
                ct.number = target.peer;
                ct.type = target.type;
                openThread(ct);
            }
        });
    }

    /** Pulls the page before the oldest on screen; older ones stay intact. */
    private void loadOlder() {
        if (svc == null || msgs.isEmpty()) {
            return;
        }
        loadingOlder = true;
        long before = msgs.get(0).ts;
        long beforeId = msgs.get(0).id;
        List<Message> old;
        if (dataThread != null) {
            old = asMessages(svc.store().pagesBefore(dataThread,
                    before, beforeId, 200));
        } else {
            if (peer == null) {
                old = new ArrayList<>();
            } else {
                old = svc.store().messagesBefore(peer.number, peer.type,
                        before, beforeId, 200);
            }
        }
        // A full page of 200 implies more may exist; a shorter page marks the start of the thread.
        hasOlder = old.size() == 200;
        if (!old.isEmpty()) {
            android.view.View first = threadList.getChildAt(0);
            int keepOffset = first == null ? 0 : first.getTop();
            msgs.addAll(0, old);
            threadAdapter.notifyDataSetChanged();
            // Keep the position: do not leap to the newest message.
            threadList.setSelectionFromTop(old.size(), keepOffset);
        }
        loadingOlder = false;
    }

    /** Page rows as bubble messages (outgoing ones shown as sent). */
    private static List<Message> asMessages(List<ChannelStore.PageRow> rows) {
        List<Message> out = new ArrayList<>();
        for (ChannelStore.PageRow r : rows) {
            Message m = new Message();
            m.id = r.id;
            m.ts = r.ts;
            m.outgoing = r.outgoing;
            m.text = r.shown();
            m.status = r.outgoing ? 4 : 1;
            out.add(m);
        }
        return out;
    }

    /**
     * Saves the open chat's draft before the service reference goes away. Views stay built, so
     * attach can later reuse them.
     */
    public void detach() {
        saveDraft();
        if (svc != null) {
            svc.removeListener(this);
        }
        svc = null;
    }

    /**
     * Reads the trimmed search term. Empty lists the service's conversations; otherwise
     * searchMessages returns one row per hit. Starting a search ends conversation selection. The
     * header subtitle shows the conversation count, or the default subtitle when there are none.
     */
    public void reload() {
        if (svc == null) {
            return;
        }
        if (monBtn != null) {
            // The monitor action follows the service's mode permissions on every reload.
            monBtn.setVisibility(svc.modeAllowed("pocsag") ? View.VISIBLE : View.GONE);
        }
        // An empty field lists the conversations; a non-empty term searches
        // the messages instead (the result points at the message itself).
        String q = search == null ? "" : search.getText().toString().trim();
        convs.clear();
        convs.addAll(q.isEmpty() ? svc.conversations()
                : svc.searchMessages(q));
        convAdapter.notifyDataSetChanged();
        if (!q.isEmpty() && convSelecting) {
            endConvSelect();
        }
        empty.setVisibility(convs.isEmpty() && q.isEmpty() ? VISIBLE : GONE);
        Neo.headerSubtitle(header)
                .setText((convs.isEmpty() ? Txt.s(R.string.packet_msg_sub)
                        : Txt.p(R.plurals.packet_msg_conversations, convs.size(), convs.size())).toUpperCase(Txt.locale()));
    }

    /** Back button: ends a selection or closes the open chat. True if
     * anything was handled. */
    public boolean back() {
        if (msgSelecting) {
            endMsgSelect();
            return true;
        }
        if (threadPage == null && convSelecting) {
            endConvSelect();
            return true;
        }
        if (threadPage != null) {
            saveDraft();
            content.removeView(threadPage);
            threadPage = null;
            peer = null;
            dataThread = null;
            openConv = null;
            msgBar = null;
            if (svc != null) {
                svc.watchingThread("");
            }
            reload();
            return true;
        }
        return false;
    }

    /**
     * A page from another sender while a data thread is open shows the "also heard" notice. The
     * list always reloads. A page on the open thread reloads it and marks "new below" if the
     * reader is scrolled up.
     */
    @Override
    public void onPage(String from, String text) {
        // A page arriving while another data thread is open gets a notice;
        // the open thread itself just grows.
        String key = dataThread;
        if (key != null && from != null && !from.equals(key)
                && pageBanner != null) {
            pageBanner.setText(Txt.s(R.string.packet_msg_also_heard, text));
            pageBanner.setVisibility(VISIBLE);
        }
        reload();
        if (dataThread != null && from != null && from.equals(dataThread)) {
            if (!atBottom) {
                newWhileUp = true;
            }
            loadData();
            jumpUpdate();
        }
    }

    // ── POCSAG monitor ──
    private ImageView monBtn;

    /**
     * Stops the pager monitor if it is running; otherwise starts it with the saved scan list and
     * shows either the service's error or a "listening" toast. The reload afterwards refreshes the
     * header state.
     */
    private void toggleMonitor() {
        if (svc == null) {
            return;
        }
        if (svc.pager() != null && svc.pager().monitoring()) {
            svc.pager().monitor(false);
            Toast.makeText(getContext(), Txt.s(R.string.packet_msg_monitor_off), Toast.LENGTH_SHORT).show();
        } else {
            int[] hz = scanHz();
            String err = svc.setPagerMonitor(true, hz, 1200);
            Toast.makeText(getContext(), err == null ? Txt.s(R.string.packet_pkt_pager_listening) : err, Toast.LENGTH_LONG).show();
        }
        reload();
    }

    /** Persisted scan frequencies, keeping only the in-band ones. */
    private int[] scanHz() {
        String raw = getContext()
                .getSharedPreferences("pager", Context.MODE_PRIVATE)
                .getString("scan", "467625000,467650000");
        List<Integer> hz = new ArrayList<>();
        for (String part : raw.split("[,\\s]+")) {
            try {
                int v = Integer.parseInt(part.trim());
                if (com.zalbemex.ChannelStore.inBand(v)) {
                    hz.add(v);
                }
            } catch (Exception ignore) {
            }
        }
        int[] out = new int[hz.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = hz.get(i);
        }
        return out;
    }

    /**
     * Saves the trimmed text as typed, without checks; scanHz filters the entries each time it
     * reads them.
     */
    private void editScan() {
        EditText in = new EditText(getContext());
        in.setText(getContext().getSharedPreferences("pager", Context.MODE_PRIVATE)
                .getString("scan", "467625000,467650000"));
        in.setTextColor(0xFFE2EDF7);
        new AlertDialog.Builder(getContext())
                .setTitle(Txt.s(R.string.packet_msg_scan_title))
                .setMessage(Txt.s(R.string.packet_msg_scan_body))
                .setView(in)
                .setPositiveButton(Txt.s(R.string.common_save), (d, w) -> getContext()
                        .getSharedPreferences("pager", Context.MODE_PRIVATE)
                        .edit().putString("scan", in.getText().toString().trim()).apply())
                .setNegativeButton(Txt.s(R.string.common_cancel), null)
                .show();
    }

    /** Opens the data conversation with the given thread key, if there is
     * one. */
    public boolean openPageThread(String key) {
        if (svc == null || key == null) {
            return false;
        }
        for (Conversation g : svc.conversations()) {
            if (!"dmr".equals(g.transport) && key.equals(g.threadKey)) {
                openDataThread(g);
                return true;
            }
        }
        return false;
    }

    // ── data-mode dialogs (pages and M17) ──
    private TextView pageBanner;
    /**
     * Pager-only composer pieces. refreshPagePlan shows either pageTone or pageInput, depending on
     * the reply plan.
     */
    private TextView pageTone;
    private EditText pageInput;
    /**
     * Null for M17 threads and whenever the composer is omitted, which makes refreshPagePlan a
     * no-op.
     */
    private TextView pagePlan;

    /**
     * Builds the chat page for a pager or M17 thread and tells the service which thread is being
     * watched. Any chat page already open is removed first. The composer is omitted entirely while
     * the pager monitor runs, for any data transport, and for pager threads when pocsag is not
     * allowed. The page is then loaded and may jump to a search hit.
     */
    private void openDataThread(final Conversation g) {
        Context c = getContext();
        float d = Theme.dp(c);
        dataThread = g.threadKey;
        openConv = g;
        if (svc != null) {
            svc.watchingThread(g.threadKey);
        }
        if (threadPage != null) {
            content.removeView(threadPage);
        }
        threadPage = new LinearLayout(c);
        threadPage.setOrientation(VERTICAL);
        threadPage.setBackground(Neo.page(c));

        // Pager threads are titled with the pager label and everything else with "M17". The
        // subtitle is the conversation name, or the title again when there is no name.
        String title = "page".equals(g.transport) ? Txt.s(R.string.packet_msg_kind_pager) : "M17";
        String subtitle = g.name != null && !g.name.isEmpty() ? g.name : title;
        LinearLayout head = Neo.header(c, subtitle, title);
        ImageView back = Neo.iconButton(c, "left", 0xFF19D3FF, Txt.s(R.string.common_back));
        back.setOnClickListener(v -> back());
        LayoutParams bp = new LayoutParams((int) (44 * d), (int) (44 * d));
        bp.rightMargin = (int) (12 * d);
        head.addView(back, 0, bp);
        threadPage.addView(head);

        // Notice for a page heard on another thread.
        pageBanner = Neo.text(c, "", 0xFFFFCB6B, 13.5f, Neo.uiSemi(c));
        pageBanner.setPadding((int) (12 * d), (int) (8 * d), (int) (12 * d), (int) (8 * d));
        pageBanner.setVisibility(GONE);
        threadPage.addView(pageBanner);

        threadList = new ListView(c);
        threadAdapter = new ThreadAdapter();
        threadList.setAdapter(threadAdapter);
        threadList.setDivider(null);
        threadList.setDividerHeight(0);
        threadList.setSelector(KeyNav.listSelector(c));
        // The list starts from the bottom and keeps following new rows until addThreadSelection
        // changes the transcript mode.
        threadList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        threadList.setStackFromBottom(true);
        threadPage.addView(threadList, new LayoutParams(-1, 0, 1));

        boolean pager = "page".equals(g.transport);
        pagePlan = null;
        // No composer while the pager monitor is running.
        boolean pagerLeased = svc != null && svc.pager() != null
                && svc.pager().monitoring();
        // A pager thread needs the POCSAG mode allowed.
        boolean pagerAllowed = !pager || svc == null || svc.modeAllowed("pocsag");
        if (!pagerLeased && pagerAllowed) {
        if (pager) {
            pagePlan = Neo.text(c, "", 0xFF8DA2B8, 13, Neo.uiMedium(c));
            pagePlan.setPadding((int) (14 * d), (int) (6 * d), (int) (14 * d), (int) (2 * d));
            pagePlan.setBackgroundColor(0xFF050A10);
            threadPage.addView(pagePlan, new LayoutParams(-1, -2));
        }

        LinearLayout bar = new LinearLayout(c);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding((int) (12 * d), (int) (8 * d), (int) (12 * d), (int) (10 * d));
        bar.setBackgroundColor(0xFF050A10);
        EditText input = new EditText(c);
        input.setHint(Txt.s(pager ? R.string.packet_msg_hint_page : R.string.packet_msg_hint_m17));
        input.setTextColor(0xFFE2EDF7);
        input.setHintTextColor(0xFF6F849A);
        input.setBackground(Neo.card(c, Neo.alpha(0xFF19D3FF, 0x33), 14));
        input.setPadding((int) (14 * d), (int) (8 * d), (int) (14 * d), (int) (8 * d));
        bar.addView(input, new LayoutParams(0, -2, 1));
        // Restores the draft or forwarded body before pager handling may hide the box for a
        // tone-only plan.
        fillBox(input);
        // Pager threads get a tone-only label that replaces the text box
        // when the reply plan carries no text.
        pageTone = null;
        pageInput = null;
        // The tone label and the text box share the same weighted slot; refreshPagePlan makes
        // exactly one of them visible.
        if (pager) {
            pageTone = Neo.text(c, Txt.s(R.string.packet_msg_page_tone), 0xFFFFCB6B, 14,
                    Neo.uiSemi(c));
            pageTone.setPadding((int) (6 * d), 0, 0, 0);
            bar.addView(pageTone, new LayoutParams(0, -2, 1));
            pageInput = input;
            refreshPagePlan(g);
        }
        ImageView submit = new ImageView(c);
        submit.setImageDrawable(new Neo.IconDrawable("send", 0xFF04121A));
        submit.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        submit.setPadding((int) (12 * d), (int) (12 * d), (int) (12 * d), (int) (12 * d));
        submit.setContentDescription(Txt.s(R.string.common_send));
        android.graphics.drawable.GradientDrawable sb = new android.graphics.drawable.GradientDrawable();
        sb.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        sb.setColor(0xFF2BEA7A);
        submit.setBackground(sb);
        LayoutParams sp = new LayoutParams((int) (46 * d), (int) (46 * d));
        sp.leftMargin = (int) (8 * d);
        bar.addView(submit, sp);
        // Sends with the conversation captured when the page was built, not with openConv.
        submit.setOnClickListener(v -> sendData(g, input));
        threadPage.addView(bar);
        // A thread of an unsaved RIC offers to save it as a pager contact.
        if ("page".equals(g.transport) && g.threadKey != null
                && g.threadKey.startsWith("ric:") && svc != null
                && svc.pageReply(g.threadKey, g.address).name.isEmpty()) {
            // Offered only for "ric:" pager threads whose reply plan has no name, meaning no saved
            // contact covers that RIC.
            TextView save = Neo.button(c, Txt.s(R.string.modes_pager_save), "plus", 0xFF19D3FF);
            save.setOnClickListener(v -> saveRic(g));
            threadPage.addView(save);
        }
        } // pagerLeased
        // The page must be in content before addThreadSelection rearranges it, and loadData must
        // fill msgs before scrollToHit searches them.
        content.addView(threadPage);
        addThreadSelection(c);
        loadData();
        scrollToHit();
    }

    /**
     * Reloads the newest messages of the open data thread, using Long.MAX_VALUE as the cursor for
     * "newest first". The limit is never below what is already loaded, so older pages pulled
     * earlier survive a refresh. Example: 450 loaded → fetch 450; fewer than 450 returned →
     * hasOlder is false.
     */
    private void loadData() {
        if (dataThread == null || svc == null) {
            return;
        }
        int limit = Math.max(200, msgs.size());
        List<Message> fresh = asMessages(svc.store().pagesBefore(
                dataThread, Long.MAX_VALUE, Long.MAX_VALUE, limit));
        hasOlder = fresh.size() == limit;
        msgs.clear();
        msgs.addAll(fresh);
        if (threadAdapter != null) {
            threadAdapter.notifyDataSetChanged();
        }
    }

    /** Shows the reply plan of a pager thread and fits the composer to it. */
    private void refreshPagePlan(Conversation g) {
        if (svc == null || pagePlan == null) {
            return;
        }
        com.solravio.PageReply pr = svc.pageReply(g.threadKey, g.address);
        pagePlan.setText(RadioService.pageReplyText(pr));
        // A plan that is not ready is highlighted.
        pagePlan.setTextColor(pr.ready() ? 0xFF8DA2B8 : 0xFFFFCB6B);
        // Tone-only plans hide the text box; numeric ones get a phone pad.
        boolean tone = pr.toneOnly();
        if (pageTone != null) {
            pageTone.setVisibility(tone ? VISIBLE : GONE);
        }
        if (pageInput != null) {
            pageInput.setVisibility(tone ? GONE : VISIBLE);
            pageInput.setInputType(pr.func == 0
                    ? InputType.TYPE_CLASS_PHONE
                    : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
        }
    }

    private void sendData(Conversation g, EditText input) {
        String t = input.getText().toString().trim();
        if (svc == null) {
            return;
        }
        String err;
        if ("m17".equals(g.transport)) {
            if (t.isEmpty()) {
                return;
            }
            err = svc.sendM17Sms("everyone".equals(g.threadKey) ? "@ALL" : g.address, t);
        } else {
            // An empty page goes out only when the plan is tone-only.
            com.solravio.PageReply pr = svc.pageReply(g.threadKey, g.address);
            if (t.isEmpty() && !pr.toneOnly()) {
                return;
            }
            err = svc.sendPageReply(g.threadKey, g.address, t);
        }
        if (err != null) {
            Toast.makeText(getContext(), err, Toast.LENGTH_LONG).show();
        } else {
            input.setText("");
        }
        if (!"m17".equals(g.transport)) {
            refreshPagePlan(g);
        }
        loadData();
    }

    /** Saves the open pager thread's RIC as a named pager contact; the
     * frequency known for the thread is offered for correction. */
    private void saveRic(final Conversation g) {
        if (svc == null) {
            return;
        }
        final Context c = getContext();
        float d = Theme.dp(c);
        com.solravio.PageReply pr = svc.pageReply(g.threadKey, g.address);
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(VERTICAL);
        int p = (int) (20 * d);
        box.setPadding(p, (int) (8 * d), p, 0);
        EditText name = new EditText(c);
        name.setSingleLine(true);
        name.setHint(Txt.s(R.string.modes_pager_save_name));
        name.setTextColor(0xFFE2EDF7);
        box.addView(name);
        TextView hzLabel = Neo.text(c, Txt.s(R.string.modes_pager_freq), 0xFF8DA2B8, 13, Neo.uiMedium(c));
        hzLabel.setPadding(0, (int) (10 * d), 0, 0);
        box.addView(hzLabel);
        EditText hz = new EditText(c);
        hz.setSingleLine(true);
        hz.setTextColor(0xFFE2EDF7);
        hz.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (pr.hz > 0) {
            hz.setText(String.format(java.util.Locale.US, "%.5f", pr.hz / 1e6));
        }
        box.addView(hz);
        // Reply type and baud rate of this RIC.
        String mode = pr.func == 0 ? Txt.s(R.string.modes_pager_type_numeric)
                : pr.func == 1 ? Txt.s(R.string.modes_pager_type_tone)
                : Txt.s(R.string.modes_pager_type_alpha);
        TextView plan = Neo.text(c, Txt.s(R.string.packet_msg_save_pager_hint, mode, pr.baud), 0xFF8DA2B8, 13, Neo.uiMedium(c));
        plan.setPadding(0, (int) (6 * d), 0, 0);
        box.addView(plan);
        new AlertDialog.Builder(c)
                .setTitle(Txt.s(R.string.modes_pager_save_title))
                .setView(box)
                .setPositiveButton(Txt.s(R.string.common_save), (dl, w) -> {
                    long val;
                    try {
                        val = Math.round(Txt.parseDecimal(hz.getText().toString()) * 1e6);
                    } catch (NumberFormatException err) {
                        Toast.makeText(c, Txt.s(R.string.modes_pager_err_freq), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The range check comes before the int cast, so a huge value cannot wrap into
                    // a number that passes inBand.
                    if (val > Integer.MAX_VALUE || !ChannelStore.inBand((int) val)) {
                        Toast.makeText(c, Txt.s(R.string.modes_pager_err_freq), Toast.LENGTH_LONG).show();
                        return;
                    }
                    final String label = name.getText().toString().trim();
                    Runnable save = () -> {
                        // A null key means the service did not save; the dialog then just closes
                        // with no toast and no navigation.
                        String key = svc.savePagerFromThread(g.threadKey, g.address, label, val);
                        if (key == null) {
                            return;
                        }
                        Toast.makeText(c, Txt.s(R.string.modes_pager_saved, label.isEmpty()
                                        ? Txt.s(R.string.service_ric_number, Integer.parseInt(g.address.trim())) : label),
                                Toast.LENGTH_SHORT).show();
                        // Move to the contact's own pager dialog at once.
                        if (!openPageThread(key)) {
                            Conversation gg = new Conversation();
                            gg.transport = "page";
                            gg.threadKey = key;
                            gg.address = g.address;
                            gg.name = label;
                            openDataThread(gg);
                        }
                    };
                    // An address that is not a number gives an empty capcode list for the
                    // shared-capcode check.
                    int[] capcodes;
                    try {
                        capcodes = new int[]{Integer.parseInt(g.address.trim())};
                    } catch (NumberFormatException e) {
                        capcodes = new int[0];
                    }
                    // If an existing contact already lists this capcode, the user must confirm
                    // through the pager screen before save runs; otherwise it saves directly.
                    Contact edit = RadioService.pagerSharingCapcode(
                            svc.store().contacts(), capcodes, -1L);
                    if (edit == null) {
                        save.run();
                    } else {
                        PagerScreen.confirmSharedCapcode(c, edit,
                                RadioService.sharedCapcode(edit.ricList(), capcodes),
                                save);
                    }
                })
                // Mutes further receipt of that RIC without saving.
                .setNeutralButton(Txt.s(R.string.packet_msg_ric_mute), (dl, w) -> {
                    // Mutes the RIC through the service; a non-numeric address or a service error
                    // is ignored and the dialog simply closes.
                    try { svc.muteRic(Integer.parseInt(g.address), true); } catch (Exception ignore) {}
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null)
                .show();
    }

    /** Start a new conversation: to the current channel's contact, to a
     * pager contact (when POCSAG is allowed) or to a numbered contact. */
    private void newMessage() {
        Context c = getContext();
        if (svc == null) {
            return;
        }
        List<Contact> all = new ArrayList<>();
        List<Contact> rics = new ArrayList<>();
        for (Contact ct : svc.store().contacts()) {
            if (ct.number > 0) {
                all.add(ct);
            }
            // Pager contacts are listed only when the service allows the pocsag mode.
            if (ct.ricList().length > 0 && svc.modeAllowed("pocsag")) {
                rics.add(ct);
            }
        }
        // Contacts with a pager spec sort first, then by name ignoring case.
        rics.sort((x, y) -> {
            // Contacts with a pager spec first, then by name.
            int s = Boolean.compare(y.pagerSpec() != null, x.pagerSpec() != null);
            return s != 0 ? s : x.name.compareToIgnoreCase(y.name);
        });
        String[] items = new String[1 + rics.size() + all.size()];
        items[0] = Txt.s(R.string.packet_msg_to_current);
        for (int i = 0; i < rics.size(); i++) {
            items[1 + i] = Txt.s(R.string.packet_msg_to_pager, rics.get(i).name);
        }
        for (int i = 0; i < all.size(); i++) {
            items[1 + rics.size() + i] = all.get(i).name + "  (" + all.get(i).number + ")";
        }
        new AlertDialog.Builder(c)
                .setTitle(Txt.s(R.string.packet_msg_to_title))
                .setItems(items, (dlg, which) -> {
                    Contact to;
                    if (which == 0) {
                        com.zalbemex.ChannelStore.Channel ch = svc.current();
                        // The current channel must have a positive transmit contact; otherwise the
                        // error toast is shown and nothing opens.
                        if (ch == null || ch.txContact <= 0) {
                            Toast.makeText(c, Txt.s(R.string.packet_msg_err_no_target),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        to = new Contact();
                        to.number = ch.txContact;
                        to.type = ch.contactType;
                        to.name = svc.store().contactName(ch.txContact, ch.contactType);
                    } else if (which <= rics.size()) {
                        openPagerThread(rics.get(which - 1));
                        return;
                    } else {
                        to = all.get(which - 1 - rics.size());
                    }
                    openThread(to);
                })
                .show();
    }

    /** Opens a pager contact's thread on its first RIC, reusing an existing
     * one when there is one. */
    public void openPagerThread(Contact to) {
        if (svc == null || to.ricList().length == 0) {
            return;
        }
        int capcode = to.ricList()[0];
        String key = svc.pagerThreadKey(to);
        if (openPageThread(key)) {
            return;
        }
        Conversation g = new Conversation();
        g.transport = "page";
        g.threadKey = key;
        g.address = String.valueOf(capcode);
        g.name = to.name;
        openDataThread(g);
    }

    /**
     * Type 1 is labelled as a talkgroup, type 2 as "all", and anything else as a private id, each
     * with the number.
     */
    private static String peerLabel(Contact ct) {
        return Txt.s(ct.type == 1 ? R.string.packet_msg_peer_tg
                : ct.type == 2 ? R.string.packet_msg_peer_all : R.string.packet_msg_peer_id, ct.number);
    }

    /**
     * Builds the DMR chat page for a contact. It sets peer and a DMR openConv, marks the
     * conversation read, and replaces any open chat page. The header shows the name (or the number
     * label) with an avatar, then the analog warning, the message list, a counter and the
     * composer. The thread loads and may jump to a search hit.
     */
    public void openThread(Contact to) {
        Context c = getContext();
        float d = Theme.dp(c);
        peer = to;
        openConv = new Conversation();
        openConv.peer = to.number;
        openConv.type = to.type;
        openConv.name = to.name;
        openConv.transport = "dmr";
        // Opening a dialog marks it read.
        if (svc != null) {
            svc.markConversationRead(openConv, true);
        }
        if (threadPage != null) {
            content.removeView(threadPage);
        }
        threadPage = new LinearLayout(c);
        threadPage.setOrientation(VERTICAL);
        threadPage.setBackground(Neo.page(c));

        // With a name, the name is the title and the number label the subtitle; without one, the
        // number label is the title and the subtitle is only the kind (talkgroup, all or private).
        LinearLayout head = Neo.header(c, to.name != null && !to.name.isEmpty() ? to.name : peerLabel(to),
                to.name != null && !to.name.isEmpty() ? peerLabel(to)
                        : Txt.s(to.type == 1 ? R.string.packet_msg_type_tg
                        : to.type == 2 ? R.string.packet_msg_type_all : R.string.packet_msg_type_private));
        ImageView back = Neo.iconButton(c, "left", 0xFF19D3FF, Txt.s(R.string.common_back));
        back.setOnClickListener(v -> back());
        LayoutParams bp = new LayoutParams((int) (44 * d), (int) (44 * d));
        bp.rightMargin = (int) (12 * d);
        head.addView(back, 0, bp);
        // Contact avatar beside the name.
        LayoutParams ap = new LayoutParams((int) (38 * d), (int) (38 * d));
        ap.rightMargin = (int) (10 * d);
        head.addView(ContactsView.avatar(c, to.type, to.name, 38), 1, ap);
        threadPage.addView(head);

        analogNote = Neo.text(c, Txt.s(R.string.packet_msg_analog_note), 0xFFFFCB6B, 13.5f, Neo.uiSemi(c));
        analogNote.setGravity(Gravity.CENTER);
        analogNote.setPadding((int) (12 * d), (int) (8 * d), (int) (12 * d), (int) (8 * d));
        analogNote.setBackground(Neo.outline(c, 0xFFFFB020, 24, 10, 1));
        LayoutParams np = new LayoutParams(-1, -2);
        np.setMargins((int) (16 * d), (int) (8 * d), (int) (16 * d), 0);
        threadPage.addView(analogNote, np);

        threadList = new ListView(c);
        threadAdapter = new ThreadAdapter();
        threadList.setAdapter(threadAdapter);
        threadList.setDivider(null);
        threadList.setDividerHeight(0);
        threadList.setSelector(KeyNav.listSelector(c));
        threadList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        threadList.setStackFromBottom(true);
        threadList.setPadding(0, (int) (6 * d), 0, (int) (6 * d));
        threadList.setClipToPadding(false);
        threadPage.addView(threadList, new LayoutParams(-1, 0, 1));

        LinearLayout bar = new LinearLayout(c);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding((int) (12 * d), (int) (8 * d), (int) (12 * d), (int) (10 * d));
        bar.setBackgroundColor(0xFF050A10);
        // Quick replies: preset phrases to insert into the message box.
        ImageView quick = Neo.iconButton(c, "bolt", 0xFFFFB020, Txt.s(R.string.packet_msg_quick));
        LayoutParams qp = new LayoutParams((int) (44 * d), (int) (44 * d));
        qp.rightMargin = (int) (8 * d);
        bar.addView(quick, qp);
        EditText input = new EditText(c);
        input.setHint(Txt.s(R.string.packet_msg_hint));
        input.setTextColor(0xFFE2EDF7);
        input.setHintTextColor(0xFF6F849A);
        input.setTextSize(16);
        input.setTypeface(Neo.uiSemi(c));
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The box grows to three lines, then scrolls.
        input.setMaxLines(3);
        input.setMinHeight((int) (44 * d));
        input.setBackground(Neo.card(c, Neo.alpha(0xFF19D3FF, 0x33), 14));
        input.setPadding((int) (14 * d), (int) (8 * d), (int) (14 * d), (int) (8 * d));
        quick.setOnClickListener(v -> quickReplies(input));
        bar.addView(input, new LayoutParams(0, -2, 1));

        // Hard limit of 1000 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        // Live character/part counter above the box.
        final TextView count = new TextView(c);
        // Sits between the list and the composer bar; showCount toggles it.
        count.setTextSize(12);
        count.setTypeface(Neo.uiSemi(c));
        count.setGravity(Gravity.END);
        count.setPadding((int) (16 * d), (int) (4 * d), (int) (16 * d), 0);
        count.setBackgroundColor(0xFF050A10);
        count.setVisibility(GONE);
        // The counter is recomputed on every edit, including the setText done by fillBox and by
        // quick replies.
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence a, int b, int c2, int dd) {}
            public void onTextChanged(CharSequence a, int b, int c2, int dd) {}
            public void afterTextChanged(Editable s) {
                showCount(count, s.toString());
            }
        });
        fillBox(input);
        // Also covers the case where fillBox restored nothing, so the counter starts hidden for an
        // empty box.
        showCount(count, input.getText().toString());
        ImageView submit = new ImageView(c);
        submit.setImageDrawable(new Neo.IconDrawable("send", 0xFF04121A));
        submit.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        submit.setPadding((int) (12 * d), (int) (12 * d), (int) (12 * d), (int) (12 * d));
        submit.setContentDescription(Txt.s(R.string.common_send));
        submit.setClickable(true);
        submit.setFocusable(true);
        android.graphics.drawable.GradientDrawable sb = new android.graphics.drawable.GradientDrawable();
        sb.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        sb.setColor(0xFF2BEA7A);
        submit.setBackground(sb);
        LayoutParams sp = new LayoutParams((int) (46 * d), (int) (46 * d));
        sp.leftMargin = (int) (8 * d);
        bar.addView(submit, sp);
        // Empty or whitespace-only text is ignored. The service's refusal is checked before the
        // box is cleared, so a refused message stays editable. The text is sent to peer as
        // trimmed, and the thread reloads at once so the new outgoing bubble appears.
        submit.setOnClickListener(v -> {
            String t = input.getText().toString().trim();
            if (t.isEmpty() || svc == null) {
                return;
            }
            // The service may refuse text on the current channel.
            String err = svc.textRefusal();
            if (err != null) {
                Toast.makeText(c, err, Toast.LENGTH_LONG).show();
                return;
            }
            input.setText("");
            svc.sendSms(peer, t);
            loadThread();
        });
        // Added before the bar, so the counter shows above the composer.
        threadPage.addView(count);
        threadPage.addView(bar);
        content.addView(threadPage);
        // Runs after the page is in content, since it rearranges the page around threadList. The
        // thread is loaded before scrollToHit looks for the hit.
        addThreadSelection(c);
        refreshAnalogNote();
        loadThread();
        scrollToHit();
    }

    /**
     * Rechecked whenever the channel changes, through onChannel.
     */
    private void refreshAnalogNote() {
        if (analogNote != null) {
            analogNote.setVisibility(svc != null && svc.current() != null
                    && !svc.current().isDigital() ? VISIBLE : GONE);
        }
    }

    /**
     * Does nothing for data threads, where peer is null. Like loadData, it fetches the newest
     * messages with a limit no smaller than what is loaded, so a refresh keeps older pages.
     */
    private void loadThread() {
        if (peer == null || svc == null) {
            return;
        }
        int limit = Math.max(200, msgs.size());
        List<Message> fresh = svc.store().messagesBefore(peer.number, peer.type,
                Long.MAX_VALUE, Long.MAX_VALUE, limit);
        hasOlder = fresh.size() == limit;
        msgs.clear();
        msgs.addAll(fresh);
        threadAdapter.notifyDataSetChanged();
    }

    /**
     * Status 1 is delivered, 2 failed, 3 no acknowledgement, 4 sent, and any other value,
     * including 0, reads as sending.
     */
    private static String statusText(int status) {
        return Txt.s(status == 1 ? R.string.packet_msg_st_delivered
                : status == 2 ? R.string.packet_msg_st_failed
                : status == 3 ? R.string.packet_msg_st_no_ack
                : status == 4 ? R.string.packet_msg_st_sent : R.string.packet_msg_st_sending);
    }

   /**
    * Phrases used until the user saves their own list, one per line.
    */
   private static final String DEFAULT_QUICK =
            "QSL\nCopy, I will call you back\nOn my way\nWhere are you?"
                    + "\nSwitch to the other channel\nAll OK here";

    /**
     * Reads the saved phrases (or the defaults), trims each and skips blank lines, so the saved
     * text may be edited freely.
     */
    private java.util.List<String> quickList() {
        java.util.List<String> out = new java.util.ArrayList<>();
        String saved = getContext().getSharedPreferences("radio", Context.MODE_PRIVATE)
                .getString("quickReplies", DEFAULT_QUICK);
        for (String s : saved.split("\n")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    /**
     * Lists the phrases with an extra "edit" entry last. Picking a phrase replaces the whole
     * composer text instead of inserting it. Edit opens a multi-line box holding every phrase and
     * saves the raw text back to the "radio" preferences.
     */
    private void quickReplies(EditText input) {
        java.util.List<String> list = quickList();
        String[] items = new String[list.size() + 1];
        for (int i = 0; i < list.size(); i++) {
            items[i] = list.get(i);
        }
        items[items.length - 1] = Txt.s(R.string.packet_msg_quick_edit);
        new AlertDialog.Builder(getContext())
                .setTitle(Txt.s(R.string.packet_msg_quick))
                .setItems(items, (dlg, which) -> {
                    if (which < list.size()) {
                        input.setText(list.get(which));
                        input.setSelection(input.getText().length());
                        return;
                    }
                    // Edit: one phrase per line, saved in radio prefs.
                    EditText box = new EditText(getContext());
                    // The cleaned list is what the user edits, so blank lines and stray spaces
                    // from earlier saves disappear.
                    box.setText(String.join("\n", list));
                    box.setMinLines(5);
                    box.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                            | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                            | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    new AlertDialog.Builder(getContext())
                            .setTitle(Txt.s(R.string.packet_msg_quick))
                            .setMessage(Txt.s(R.string.packet_msg_quick_body))
                            .setView(box)
                            .setPositiveButton(Txt.s(R.string.common_save), (d2, w2) -> getContext()
                                    .getSharedPreferences("radio", Context.MODE_PRIVATE)
                                    .edit().putString("quickReplies", box.getText().toString()).apply())
                            .setNegativeButton(Txt.s(R.string.common_cancel), null)
                            .show();
                })
                .show();
    }

    /**
     * A message from the open DMR thread's contact reloads the thread and flags "new below" if the
     * reader is scrolled up. Any other message reloads the list. If a chat page is open, a banner
     * with the sender and a preview also appears; the preview is cut to 60 characters plus an
     * ellipsis.
     */
    @Override
    public void onSms(int fromRid, int fromType, String text) {
        if (peer != null && peer.number == fromRid && peer.type == fromType) {
            // Message for the open thread: just refresh it.
            if (!atBottom) {
                newWhileUp = true;
            }
            loadThread();
            jumpUpdate();
        } else {
            reload();
            if (threadPage != null && svc != null) {
                Conversation g = new Conversation();
                g.transport = "dmr";
                g.peer = fromRid;
                g.type = fromType;
                // Looks up a listed conversation with the same number and type to get its name.
                // Without a match, the banner uses the bare number.
                for (Conversation c : svc.conversations()) {
                    if ("dmr".equals(c.transport) && c.peer == fromRid && c.type == fromType) {
                        g = c;
                    }
                }
                String who = g.name != null && !g.name.isEmpty() ? g.name
                        : String.valueOf(fromRid);
                bannerFor(g, Txt.s(R.string.packet_msg_new_from, who, text.length() > 60
                        ? text.substring(0, 60) + "…" : text));
            }
        }
    }

    /**
     * A send result may change both the open thread's status line and the list's last message, so
     * both reload.
     */
    @Override
    public void onSmsResult(boolean ok) {
        loadThread();
        reload();
    }

    @Override
    public void onChannel(Channel ch) {
        refreshAnalogNote();
    }

    /**
     * Delivered and sent share one colour, failed and no-ack get their own, and every other status
     * uses the muted default.
     */
    private static int statusColor(int status) {
        return status == 1 || status == 4 ? 0xFF2BEA7A
                : status == 2 ? 0xFFFF5468
                : status == 3 ? 0xFFFFB020 : 0xFF6F849A;
    }

    /**
     * Rows are rebuilt on every call (convertView is ignored), because their content varies. A day
     * separator appears, the sender line only for incoming messages, and the resend link only when
     * needed. getItemId returns the message id.
     */
    private final class ThreadAdapter extends BaseAdapter {
        public int getCount() { return msgs.size(); }
        public Object getItem(int p) { return msgs.get(p); }
        public long getItemId(int p) { return msgs.get(p).id; }
        public View getView(int pos, View v, ViewGroup par) {
            Context c = getContext();
            float d = Theme.dp(c);
            Message m = msgs.get(pos);

            LinearLayout row = new LinearLayout(c);
            row.setOrientation(VERTICAL);
            row.setGravity(m.outgoing ? Gravity.END : Gravity.START);
            row.setPadding((int) (14 * d), (int) (5 * d), (int) (14 * d), (int) (5 * d));

            // Day separator (Wednesday 30 July, or Today / Yesterday). The
            // first message always opens the day.
            if (pos == 0 || daysApart(msgs.get(pos - 1).ts, m.ts,
                    TimeZone.getDefault()) != 0) {
                // A separator is drawn on the first row and wherever the calendar day differs from
                // the previous message's, using daysApart in the system zone.
                TextView day = Neo.text(c, dayLabel(m.ts), 0xFF6F849A,
                        12.5f, Neo.uiSemi(c));
                day.setGravity(Gravity.CENTER);
                day.setPadding(0, (int) (8 * d), 0, (int) (6 * d));
                row.addView(day, new LayoutParams(-1, -2));
            }

            // Who sent this incoming message.
            if (!m.outgoing && m.sender > 0) {
                // Shows the caller name from the service, or the numeric id when the service has
                // none.
                String who = svc.callerName(m.sender);
                TextView from = Neo.text(c, who != null && !who.isEmpty() ? who
                        : String.valueOf(m.sender), 0xFF8FE9FF, 12.5f, Neo.ui(c));
                from.setPadding((int) (6 * d), 0, 0, (int) (2 * d));
                row.addView(from, new LayoutParams(-2, -2));
            }

            TextView bubble = Neo.text(c, m.text, 0xFFE2EDF7, 16, Neo.uiSemi(c));
            bubble.setMaxWidth((int) (270 * d));
            bubble.setLineSpacing(0, 1.10f);

            android.graphics.drawable.GradientDrawable bg =
                    new android.graphics.drawable.GradientDrawable(
                            android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                            m.outgoing
                                    ? new int[]{0xFF0F4258, 0xFF0A2C3C}
                                    : new int[]{0xFF16222F, 0xFF101A25});
            // GradientDrawable takes corner radii as four x/y pairs: top-left, top-right,
            // bottom-right, bottom-left. Outgoing bubbles get the small radius at bottom-right and
            // incoming ones at bottom-left, forming a tail on the sender's side.
            float r = 18 * d, tail = 5 * d;
            bg.setCornerRadii(m.outgoing
                    ? new float[]{r, r, r, r, tail, tail, r, r}
                    : new float[]{r, r, r, r, r, r, tail, tail});
            bg.setStroke((int) d, m.outgoing ? Neo.alpha(0xFF19D3FF, 0x88) : 0xFF22364A);
            bubble.setBackground(bg);
            bubble.setPadding((int) (14 * d), (int) (10 * d), (int) (14 * d), (int) (10 * d));
            row.addView(bubble, new LayoutParams(-2, -2));

            LinearLayout meta = new LinearLayout(c);
            meta.setPadding((int) (4 * d), (int) (3 * d), (int) (4 * d), 0);
            meta.addView(Neo.text(c, tf.format(new java.util.Date(m.ts)), 0xFF6F849A, 12, Neo.mono(c)));
            if (m.outgoing) {
                // A resendable DMR message offers a tap to send it again.
                boolean again = dataThread == null && RadioService.resendable(m);
                String label = "  " + statusText(m.status)
                        + (again ? Txt.s(R.string.packet_msg_tap_resend) : "");
                TextView st = Neo.text(c, label, statusColor(m.status), 12.5f, Neo.ui(c));
                if (again) {
                    final long id = m.id;
                    final String body = m.text;
                    st.setClickable(true);
                    st.setOnClickListener(x -> confirmResend(id, body));
                }
                meta.addView(st);
            }
            row.addView(meta, new LayoutParams(-2, -2));

            // Selection is signalled by tint alone: no symbols, no text.
            if (msgSelecting && pickedMsgs.contains(m.id)) {
                // The selection tint takes precedence over the search flash on the same row.
                row.setBackgroundColor(Neo.alpha(0xFF2BEA7A, 0x30));
            } else if (m.id == pickedFlash) {
                row.setBackgroundColor(Neo.alpha(0xFFFFB020, 0x22));
            }
            return row;
        }
    }

    /**
     * Reuses convertView and finds its parts by tag ("row", "av", "name", "time", "last"), so the
     * tags and the built tree must stay in step. The item id is the position, not a message id.
     */
    private final class ConvAdapter extends BaseAdapter {
        public int getCount() { return convs.size(); }
        public Object getItem(int p) { return convs.get(p); }
        public long getItemId(int p) { return p; }
        public View getView(int pos, View v, ViewGroup par) {
            Context c = getContext();
            float dd = Theme.dp(c);
            if (v == null) {
                // Card per conversation, bordered when picked.
                LinearLayout line = new LinearLayout(c);
                line.setPadding(0, (int) (3 * dd), 0, (int) (3 * dd));
                LinearLayout card = new LinearLayout(c);
                card.setGravity(Gravity.CENTER_VERTICAL);
                card.setTag("row");
                card.setPadding((int) (10 * dd), (int) (10 * dd), (int) (14 * dd), (int) (10 * dd));
                card.setMinimumHeight((int) (72 * dd));
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xBF0B1622);
                bg.setCornerRadius(14 * dd);
                bg.setStroke((int) (1 * dd), 0xFF142536);
                card.setBackground(bg);
                LinearLayout av = new LinearLayout(c);
                av.setTag("av");
                card.addView(av, new LayoutParams((int) (46 * dd), (int) (46 * dd)));
                LinearLayout text = new LinearLayout(c);
                text.setOrientation(VERTICAL);
                text.setPadding((int) (12 * dd), 0, 0, 0);
                LinearLayout top = new LinearLayout(c);
                top.setGravity(Gravity.CENTER_VERTICAL);
                TextView name = Neo.text(c, "", 0xFFE2EDF7, 17.5f, Neo.ui(c));
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                name.setTag("name");
                top.addView(name, new LayoutParams(0, -2, 1));
                TextView time = Neo.text(c, "", 0xFF6F849A, 12.5f, Neo.mono(c));
                time.setTag("time");
                time.setPadding((int) (8 * dd), 0, 0, 0);
                top.addView(time);
                text.addView(top);
                TextView last = Neo.text(c, "", 0xFF8DA2B8, 14f, Neo.uiMedium(c));
                last.setSingleLine(true);
                last.setEllipsize(TextUtils.TruncateAt.END);
                last.setTag("last");
                last.setPadding(0, (int) (4 * dd), 0, 0);
                text.addView(last);
                card.addView(text, new LayoutParams(0, -2, 1));
                line.addView(card, new LayoutParams(-1, -2));
                v = line;
                v.setLayoutParams(new android.widget.AbsListView.LayoutParams(-1, -2));
            }
            Conversation g = convs.get(pos);
            LinearLayout card = v.findViewWithTag("row");
            boolean picked = convSelecting
                    && pickedConvs.contains(convKey(g));
            // Restyles the card background in place, which also resets a recycled view's picked
            // border: green and thicker when picked, plain otherwise.
            if (card.getBackground() instanceof GradientDrawable) {
                GradientDrawable cardBg = (GradientDrawable) card.getBackground();
                cardBg.setStroke((int) ((picked ? 2 : 1) * dd),
                        picked ? 0xFF2BEA7A : 0xFF142536);
                cardBg.setColor(picked ? 0xD0103020 : 0xBF0B1622);
            }
            LinearLayout av = card.findViewWithTag("av");
            // The avatar is rebuilt on every bind, so a recycled row never keeps another
            // conversation's avatar.
            av.removeAllViews();
            av.addView(ContactsView.avatar(c, g.type, g.name, 46),
                    new LayoutParams(-1, -1));
            Contact who = new Contact();
            who.type = g.type;
            who.number = g.peer;
            String label = g.name != null && !g.name.isEmpty() ? g.name : peerLabel(who);
            if ("page".equals(g.transport)) {
                label = Txt.s(R.string.packet_msg_chip_page, label);
            } else if ("m17".equals(g.transport)) {
                label = "M17  " + label;
            }
            // Pin / mute decoration on the dialog row — only in the plain
            // dialog list (search hits keep their body read-out clean).
            if (svc != null && g.hitId < 0) {
                // The pin and mute marks use the same convKey as the convMore actions, so the rows
                // reflect them after reload.
                String key = convKey(g);
                if (svc.pinned(key)) {
                    label = "📌 " + label;
                }
                if (svc.conversationMuted(key)) {
                    label = label + "  🔕";
                }
            }
            // Unread count on the dialog itself.
            if (g.unread > 0 && g.hitId < 0) {
                // Search hits (hitId ≥ 0) show no unread count, pin/mute marks or draft, keeping
                // the hit text plain.
                label = label + "  (" + g.unread + ")";
            }
            ((TextView) card.findViewWithTag("name")).setText(label);
            ((TextView) card.findViewWithTag("time")).setText(df.format(new java.util.Date(g.lastTs)));
            // A saved draft replaces the last-message preview, shown on one line and in a
            // highlight colour, so unsent text is visible from the list.
            String draft = g.hitId < 0 ? draftOf(g) : null;
            TextView last = (TextView) card.findViewWithTag("last");
            last.setText(draft != null ? Txt.s(R.string.packet_msg_draft, draft.replace('\n', ' '))
                    : (g.outgoing ? Txt.s(R.string.packet_msg_you, g.lastText) : g.lastText));
            last.setTextColor(draft != null ? 0xFFFFCB6B : 0xFF8DA2B8);
            return v;
        }
    }

    /**
     * RadioService.Listener callbacks this screen has no use for are left empty.
     */
    @Override public void onHistory(String line) { }
    @Override public void onRx(boolean rx) { }
    @Override public void onTx(boolean tx) { }
    @Override public void onRssi(int p) { }
    @Override public void onCaller(String caller) {
    }
    @Override public void onLog(String line) { }
    @Override public void onLink(String state) { }
    @Override public void onCaption(boolean on, String live, String sentence) { }
    @Override public void onAudioLevel(int level) { }
    @Override public void onLocation(String text) { }
    @Override public void onModes(boolean softSq, int softSqLevel, boolean squelchOpen,
                                  boolean monitor, boolean record, boolean scanning,
                                  boolean holding, String zone) { }
}
