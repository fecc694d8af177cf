/*
 * Serves the browse tree that car and media clients navigate, using the session token owned by
 * RadioMedia. Each request reads channels and zones from the running service's store, or from a
 * fresh ChannelStore when no service is running. Every list is filtered through Restricted and
 * ChannelStore.tunable before items are built. Folder items carry the ROOT, HEARD, ZONE and ALL
 * ids, and channel items carry CHANNEL ids. RadioMedia's onPlayFromMediaId parses those channel
 * ids back into numbers.
 */
package com.zalbemex.radio.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.Restricted;
import com.zalbemex.radio.car.LastHeard;
import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The media browser. Maps the radio's data onto a {@link MediaBrowserServiceCompat} hierarchy:
 * <pre>
 *   root
 *   +- Last heard        (recent activity, resolved back onto channels)
 *   +- One folder per zone   -> its channels (Favourites first)
 *   +- All channels      -> every visible tunable channel
 * </pre>
 * Each channel is a <em>playable</em> item; tapping it tunes the radio and starts audio (handled in
 * {@link RadioMedia}'s session callback — this only describes the tree).
 */
public class RadioMediaService extends MediaBrowserServiceCompat {

    // Media IDs are the stable lookup keys onPlayFromMediaId/onLoadChildren resolve a tap against.
    static final String ROOT    = "root";
    /**
     * Last-heard rows add a "#rank" suffix to their CHANNEL id so repeated channels stay distinct.
     * RadioMedia strips that suffix before parsing.
     */
    static final String HEARD   = "heard";
    static final String ZONE    = "zone:";     // + zone id
    static final String CHANNEL = "ch:";       // + channel number
    static final String ALL     = "all";

    @Override
    public void onCreate() {
        // RadioMedia.get creates the session if it does not exist yet, so the token is always
        // valid here.
        super.onCreate();
        // Share the one session's token that RadioMedia drives.
        setSessionToken(RadioMedia.get(this).session().getSessionToken());
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackage, int clientUid, Bundle rootHints) {
        Log.i("RadioMediaService", "root for " + clientPackage);
        // A head-unit (gearhead) binding is reported to the service and logged as a car event.
        RadioService s = RadioService.running;
        // A substring test on the client package name decides whether the binding counts as a car
        // binding.
        if (s != null && clientPackage != null && clientPackage.contains("gearhead")) {
            s.carMediaBound();
            s.carEvent(Msg.of(R.string.intercom_car_history_opened_media));
        }
        // These hints advertise content-style and search support to the browsing client.
        Bundle style = new Bundle();
        style.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
        style.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);
        style.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
        style.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
        return new BrowserRoot(ROOT, style);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaItem>> result) {
        List<MediaItem> out = new ArrayList<>();
        Log.i("RadioMediaService", "children of " + parentId);
        RadioService s = RadioService.running;
        // Without a running service, a new store is built so the tree can still be browsed.
        ChannelStore store = s != null ? s.store() : new ChannelStore(this);

        if (ROOT.equals(parentId)) {
            // A copy is sorted here because List.sort changes the list in place.
            List<ChannelStore.Zone> zones = new ArrayList<>(Restricted.filterZones(this, store.zones()));
            // Favourites first, the rest in store order (stable sort keeps that otherwise).
            zones.sort((a, b) -> Boolean.compare(!"\u2605 Favourites".equals(a.name), !"\u2605 Favourites".equals(b.name)));
            // Root order: Last heard first, then the zones, then All channels.
            out.add(folder(HEARD, Txt.s(R.string.intercom_car_last_heard), Txt.s(R.string.intercom_car_last_heard_sub), CarArt.zoneTile(this, "last heard")));
            // Each count is of the channels that its folder lists: visible and tunable ones.
            List<ChannelStore.Channel> listed = ChannelStore.tunable(visible(store));
            for (ChannelStore.Zone z : zones)
                out.add(folder(ZONE + z.id, z.name, Txt.p(R.plurals.intercom_car_zone_count,
                        z.count(listed), z.count(listed)), CarArt.zoneTile(this, z.name)));
            out.add(folder(ALL, Txt.s(R.string.intercom_car_all_channels),
                    Txt.p(R.plurals.intercom_car_all_count, listed.size(), listed.size()), CarArt.zoneTile(this, "all")));

        } else if (HEARD.equals(parentId)) {
            // Known, tunable entries only; every row gets a distinct media id (#rank).
            if (s != null) {
                // rank grows only for rows that are actually added, so ids read #0, #1, and so on.
                int rank = 0;
                for (LastHeard.Item it : LastHeard.items(s, 30)) {
                    if (!it.known) continue;
                    ChannelStore.Channel c = store.byNumber(it.channel);
                    // Entries whose channel is missing from the store are still listed, without an
                    // icon; only known channels that are untunable are skipped.
                    if (c != null && !ChannelStore.tunable(c)) continue;
                    out.add(new MediaItem(new MediaDescriptionCompat.Builder()
                            .setMediaId(CHANNEL + it.channel + "#" + rank++)
                            .setTitle(it.title).setSubtitle(it.sub)
                            .setIconBitmap(c != null ? CarArt.channelTile(this, c) : null).build(),
                            MediaItem.FLAG_PLAYABLE));
                }
            }

        } else if (ALL.equals(parentId)) {
            for (ChannelStore.Channel c : ChannelStore.tunable(visible(store)))
                out.add(channel(this, c));

        } else if (parentId.startsWith(ZONE)) {
            // An unparseable zone suffix is looked up with id -1.
            long id = -1;
            try { id = Long.parseLong(parentId.substring(ZONE.length())); } catch (NumberFormatException ignored) {}
            ChannelStore.Zone zone = store.zone(id);
            if (zone != null) {
                // Channels are listed in the order of the visible list, not in the zone's own
                // numbering order. The set only tests membership.
                Set<Integer> nums = new HashSet<>();
                for (int n : zone.numbers) nums.add(n);
                for (ChannelStore.Channel c : ChannelStore.tunable(visible(store)))
                    if (nums.contains(c.number)) out.add(channel(this, c));
            }
        }
        // An unrecognised parent id gets an empty list.
        result.sendResult(out);
    }

    /** Channels that pass the restriction filter for the store's zones. */
    private List<ChannelStore.Channel> visible(ChannelStore st) {
        // This does not check tunability; every caller applies ChannelStore.tunable itself.
        return Restricted.filterChannels(this, st.zones(), st.all());
    }

    @Override
    public void onSearch(String query, Bundle extras, Result<List<MediaItem>> result) {
        // Media search box: match by name, number or frequency prefix.
        List<MediaItem> out = new ArrayList<>();
        RadioService s = RadioService.running;
        ChannelStore store = s != null ? s.store() : new ChannelStore(this);
        // An empty query matches every channel, because every name contains "".
        String q = query.toLowerCase(Locale.US).trim();
        for (ChannelStore.Channel c : ChannelStore.tunable(visible(store))) {
            if (c.name.toLowerCase(Locale.US).contains(q)
                    || String.valueOf(c.number).equals(q)
                    || c.freqText(c.rxFreq).startsWith(q))
                out.add(channel(this, c));
        }
        result.sendResult(out);
    }

    /**
     * A browsable folder that clients open through onLoadChildren with the given id.
     */
    private static MediaItem folder(String id, String title, String subtitle, Bitmap icon) {
        return new MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(id).setTitle(title).setSubtitle(subtitle).setIconBitmap(icon).build(),
                MediaItem.FLAG_BROWSABLE);
    }

    /**
     * A playable channel item; its id has no "#rank" suffix, unlike the Last heard rows.
     */
    private static MediaItem channel(Context ctx, ChannelStore.Channel c) {
        String sub = Txt.s(R.string.intercom_media_channel_sub, c.number,
                Txt.freqMhz(c.rxFreq, 3), c.isDigital() ? "DMR" : "FM");
        return new MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(CHANNEL + c.number).setTitle(c.name).setSubtitle(sub)
                .setIconBitmap(CarArt.channelTile(ctx, c)).build(), MediaItem.FLAG_PLAYABLE);
    }
}
