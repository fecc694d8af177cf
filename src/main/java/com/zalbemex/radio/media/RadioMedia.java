/*
 * Keeps one process-wide media session and connects it to the radio service. Steering-wheel keys,
 * transport commands, media-id taps, voice search and the two custom actions all become calls on
 * the running RadioService. update pushes the other way: it publishes the current channel, caller
 * and zone as metadata, a rendered panel bitmap, and the playback state. The artKey and art fields
 * keep that bitmap between update calls. find resolves free-text queries for onPlayFromSearch.
 * Callbacks that find no running service ask for it to be started and drop the command.
 */
package com.zalbemex.radio.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;

import java.util.List;
import java.util.Locale;

/**
 * The single media-session bridge. Owns one {@link MediaSessionCompat}: publishes the live channel as
 * metadata (title = channel, artist = caller, album = zone), transport state (PLAYING while audible,
 * PAUSED while muted, CONNECTING until the radio is ready), a generated album panel, and routes the
 * steering-wheel's media keys — next/prev, play/pause and the next-track-as-PTT mode — into the service.
 *
 * <p>{@link RadioMediaService} hands this session's token to media browsers for the channel/zone tree.
 * Search queries are resolved through {@link #find}.</p>
 */
public final class RadioMedia {
    /**
     * Lazily created singleton, so the browser service and the radio service drive the same
     * session.
     */
    private static RadioMedia instance;

    /** {@link PlaybackStateCompat} custom-action id for the channel scan. */
    public static final String ACTION_SCAN = "scan";
    /** {@link PlaybackStateCompat} custom-action id for PTT. */
    public static final String ACTION_TALK = "talk";

    private final Context ctx;
    private final MediaSessionCompat session;
    /**
     * Key of the panel state last rendered; art is the bitmap made for it.
     */
    private String artKey;
    /**
     * Null when no panel has been rendered or rendering threw; it is then published as null until
     * the state key changes.
     */
    private Bitmap art;

    public static synchronized RadioMedia get(Context ctx) {
        // The application context is stored so the long-lived singleton does not keep a
        // shorter-lived context reachable.
        if (instance == null) instance = new RadioMedia(ctx.getApplicationContext());
        return instance;
    }

    private RadioMedia(Context ctx) {
        this.ctx = ctx;
        session = new MediaSessionCompat(ctx, "DMRRadio");
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override public boolean onMediaButtonEvent(Intent mediaButton) {
                // A null intent or a missing key extra leaves event null, which skips every wheel
                // branch below and falls through to super.
                KeyEvent event = mediaButton == null ? null
                        : mediaButton.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Read directly instead of through service(), so media keys never start the
                // service.
                RadioService s = RadioService.running;
                // A key consumed by the custom-PTT mapping does nothing else.
                if (event != null && s != null && s.customPttConsumes(event.getKeyCode())) return true;
                // Every wheel key seen in the car is reported before the mode checks, so this also
                // happens for keys that those modes swallow.
                if (event != null && s != null && s.inCar()) s.wheelKeySeen(event);
                // Next-as-PTT: the head unit's next key is handed to the service and swallowed.
                if (event != null && s != null && s.inCar() && s.holdNextTalk()
                        && event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
                    // Both DOWN and UP events of the next key reach wheelNext. Returning true
                    // keeps super from turning them into onSkipToNext.
                    s.wheelNext(event);
                    return true;
                }
                // Wheel talk mode: play/pause-type keys press the PTT button once per fresh DOWN.
                if (event != null && s != null && s.inCar() && s.wheelTalk()) {
                    int code = event.getKeyCode();
                    if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                            || code == KeyEvent.KEYCODE_HEADSETHOOK
                            || code == KeyEvent.KEYCODE_MEDIA_PLAY
                            || code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        // Only the first DOWN presses PTT. Repeats and UP events are still
                        // swallowed by the return below, so holding the key presses once.
                        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                            s.wheelButton();
                        return true;
                    }
                }
                // The default handling converts the remaining keys into onPlay, onPause,
                // onSkipToNext and the other transport callbacks.
                return super.onMediaButtonEvent(mediaButton);
            }

            // If the service is not running, service() requests a start and this command is
            // dropped; the same holds for pause and stop.
            @Override public void onPlay() { RadioService s = service(); if (s != null) s.mediaPlay(true); }
            @Override public void onPause() { RadioService s = service(); if (s != null) s.mediaPlay(false); }
            @Override public void onStop() { RadioService s = service(); if (s != null) s.mediaPlay(false); }
            @Override public void onSkipToNext() {
                RadioService s = service();
                // Tell the service a skip command arrived, then step to the next channel.
                if (s != null) { s.wheelSkipCommand(); s.stepChannel(1); }
            }
            @Override public void onSkipToPrevious() {
                RadioService s = service();
                if (s != null) s.stepChannel(-1);
            }

            @Override public void onPlayFromMediaId(String mediaId, Bundle extras) {
                RadioService s = service();
                if (s == null) return;
                // For example, "ch:12#3" from the Last heard list becomes "12#3", then "12" once
                // the "#rank" suffix is stripped, so it tunes channel 12. A non-numeric id is
                // ignored.
                if (mediaId != null && mediaId.startsWith(RadioMediaService.CHANNEL)) {
                    try {
                        int num = Integer.parseInt(mediaId.substring(RadioMediaService.CHANNEL.length())
                                .replaceFirst("#.*$", ""));
                        // An untunable or unknown channel is not selected, but playback still
                        // starts on the current channel.
                        if (ChannelStore.tunable(s.store().byNumber(num))) s.selectChannel(num);
                    } catch (NumberFormatException ignored) {}
                }
                s.mediaPlay(true);
            }

            @Override public void onPlayFromSearch(String query, Bundle extras) {
                RadioService s = service();
                if (s == null) return;
                ChannelStore.Channel c = find(s, query);
                // With no match the current channel is kept and playback still starts.
                if (c != null) s.selectChannel(c.number);
                s.mediaPlay(true);
            }

            @Override public void onCustomAction(String action, Bundle extras) {
                RadioService s = service();
                if (s == null) return;
                if (ACTION_SCAN.equals(action)) s.toggleScan();
                else if (ACTION_TALK.equals(action)) s.ptt(!s.pttHeld());
            }
        });
        // The session must be active to receive media buttons and commands.
        session.setActive(true);
    }

    public MediaSessionCompat session() { return session; }

    /** The running radio service; if there is none, asks for it to be started and returns null. */
    private RadioService service() {
        RadioService s = RadioService.running;
        if (s == null) {
            try {
                // Any failure to start the service is swallowed; the caller gets null either way.
                ctx.startForegroundService(new Intent(ctx, RadioService.class).putExtra("bringUp", true));
            } catch (Throwable ignored) {}
        }
        return s;
    }

    /** Best channel for a query: channel number, frequency in MHz, then weighted name match. */
    static ChannelStore.Channel find(RadioService s, String query) {
        // A blank query returns the current channel, which may itself be null.
        if (query == null || query.trim().isEmpty()) return s.current();
        // For example, "Channel 12" becomes "12" and "ch 5" becomes "5".
        String q = query.toLowerCase(Locale.US).replaceAll("^(channel|ch)\\s+", "").trim();
        List<ChannelStore.Channel> all = ChannelStore.tunable(s.visibleChannels());

        try {
            // An integer query is tried as a channel number before being tried as a frequency.
            int number = Integer.parseInt(q);
            for (ChannelStore.Channel c : all) if (c.number == number) return c;
        } catch (NumberFormatException ignored) {}

        try {
            // Integers parse here too, so "12" that matched no channel number is then tried as 12
            // MHz. rxFreq is divided by 1,000,000 to get MHz. "446.006" matches an rxFreq of
            // 446006250, because the difference of 0.00025 is under 0.0026.
            double mhz = Double.parseDouble(q);
            for (ChannelStore.Channel c : all)
                if (Math.abs(c.rxFreq / 1_000_000.0 - mhz) < 0.0026) return c;
        } catch (NumberFormatException ignored) {}

        // Scoring: 100 when the alphanumeric-only forms are equal, 60 when the name contains the
        // query, otherwise 10 per query word found in the name. For "fire dispatch",
        // "Fire-Dispatch 2" scores 60 and "County Fire" scores 10.
        String compact = q.replaceAll("[^a-z0-9]", "");
        ChannelStore.Channel best = null;
        int bestScore = 0;
        for (ChannelStore.Channel c : all) {
            String name = c.name.toLowerCase(Locale.US);
            String no = name.replaceAll("[^a-z0-9]", "");
            int score = 0;
            if (no.equals(compact)) score = 100;
            else if (no.contains(compact) && !compact.isEmpty()) score = 60;
            if (score == 0) {
                for (String token : q.split("\\s+")) {
                    // Single-character words are ignored, so "a" or "1" add nothing.
                    if (token.length() <= 1) continue;
                    if (name.contains(token)) score += 10;
                }
            }
            // The strict comparison keeps the earliest channel on ties, and a list where every
            // score is zero returns null.
            if (score > bestScore) { bestScore = score; best = c; }
        }
        return best;
    }

    /** Push the current channel + transport state. */
    public void update(RadioService s, boolean playing, String caller, String zone,
                       boolean scanning) {
        // c is null when no channel is current; the title then falls back to a fixed name and the
        // media id is empty.
        ChannelStore.Channel c = s.current();
        // Generic title when no channel is current.
        String name = c == null ? "SignalDeck" : c.name;

        // Metadata panel: re-rendered only when its inputs change.
        CarArt.State st = new CarArt.State();
        st.ch = c; st.zone = zone; st.tx = s.isTransmitting(); st.rx = s.hearing();
        st.scanning = scanning; st.ready = s.isReady(); st.muted = !playing;
        st.dbm = s.lastRssi(); st.caller = s.currentCallsign(); st.target = s.currentTarget();
        // This overwrites the zone set above. The panel shows zoneLabelFor(c), while the zone
        // argument is used only for the album field.
        st.zone = s.zoneLabelFor(c);
        String k = st.key();
        // An unchanged key reuses the cached bitmap, so the panel is rendered only when one of its
        // inputs differs.
        if (!k.equals(artKey)) {
            artKey = k;
            Bitmap b = null;
            try { b = CarArt.panel(ctx, st); } catch (Throwable ignored) {}
            art = b;
        }
        // The media id uses the same CHANNEL prefix format that onPlayFromMediaId parses back.
        session.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,  c == null ? "" : RadioMediaService.CHANNEL + c.number)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE,        name)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,name)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,       caller)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, caller)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM,        zone)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,  art)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, art)
                .build());

        // The same set of actions is advertised on every update, whatever the radio's state.
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(!s.isReady() ? PlaybackStateCompat.STATE_CONNECTING
                        : (playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED),
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                // Talk button: label and icon follow whether PTT is held.
                .addCustomAction(new PlaybackStateCompat.CustomAction.Builder(ACTION_TALK,
                        Txt.s(s.pttHeld() ? R.string.intercom_media_stop_talking : R.string.intercom_media_talk),
                        s.pttHeld() ? R.drawable.ic_w_ptt_tx : R.drawable.ic_w_ptt).build())
                .addCustomAction(new PlaybackStateCompat.CustomAction.Builder(ACTION_SCAN,
                        Txt.s(scanning ? R.string.intercom_car_stop_scan : R.string.intercom_car_scan),
                        scanning ? R.drawable.ic_w_stop : R.drawable.ic_w_scan).build())
                .build());
    }
}
