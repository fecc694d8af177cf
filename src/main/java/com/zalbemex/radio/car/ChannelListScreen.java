/*
 * Car screen for browsing zones and tuning a channel. One class serves three roles, chosen by its
 * fields. The top level lists Last Heard, the favourites zone, the other zones and an All entry,
 * each pushing a new screen. A zone instance or the All instance lists tunable channels, and
 * tapping one tunes it through the running RadioService and pops back to the root. Row counts are
 * capped by the host's list limit, and any exception while building is turned into a single error
 * row.
 */
package com.zalbemex.radio.car;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.media.CarArt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Channel picker: at the top level shows "Last Heard", "★ Favourites", the other
 * zones and All; inside a zone (or All) shows the tunable channels with the current
 * one marked, plus a scan action.
 */
public class ChannelListScreen extends Screen {

    private final long zoneId;     // -1 = top level (Last Heard + zones + All)
    /**
     * True only for the All instance, which keeps zoneId at -1 and so needs this flag to be told
     * apart from the top level.
     */
    private final boolean all;
    private final String title;

    /**
     * Zone name matched exactly, so the favourites zone can be pulled out of the zone list and
     * shown second.
     */
    static final String FAV = "★ Favourites";

    /**
     * Public entry point that builds the top level; nested screens use the private constructor.
     */
    public ChannelListScreen(CarContext carContext) {
        this(carContext, -1L, false, Txt.s(R.string.intercom_car_channels));
    }

    private ChannelListScreen(CarContext carContext, long zoneId, boolean all, String title) {
        super(carContext);
        this.zoneId = zoneId;
        this.all = all;
        this.title = title;
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        // A Throwable with no message shows as the text "null" in the error row.
        try {
            return build();
        } catch (Throwable t) {
            // Show the error inside the screen instead of failing the template.
            return new ListTemplate.Builder()
                    .setSingleList(new ItemList.Builder()
                            .addItem(new Row.Builder().setTitle(Txt.s(R.string.intercom_car_unavailable))
                                    .addText(String.valueOf(t.getMessage())).build())
                            .build())
                    .setTitle(title)
                    .setHeaderAction(Action.BACK)
                    .build();
        }
    }

    private Template build() {
        // Read once per build; null means the radio service is not running, and the screen shows a
        // single hint row.
        RadioService svc = RadioService.running;
        ItemList.Builder list = new ItemList.Builder();
        // The host's row limit for lists; 100 when it can't be asked.
        int maxRows = 100;
        try {
            // If the constraint service cannot be reached or throws, the limit stays at 100.
            maxRows = getCarContext().getCarService(ConstraintManager.class)
                    .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST);
        } catch (Throwable ignore) {}
        final int cap = maxRows;

        if (svc == null) {
            list.addItem(new Row.Builder().setTitle(Txt.s(R.string.intercom_car_radio_off))
                    .addText(Txt.s(R.string.intercom_car_open_phone)).build());
        } else if (zoneId < 0 && !all) {
            // Top level: Last Heard, "★ Favourites", the other zones, and the
            // complete channel list as the last entry.
            List<ChannelStore.Zone> zones = new ArrayList<>(svc.visibleZones());
            // If several zones carry the name, the last one wins; it is removed from the copied
            // list so it isn't shown twice.
            ChannelStore.Zone fav = null;
            for (ChannelStore.Zone z : zones) if (FAV.equals(z.name)) fav = z;
            if (fav != null) zones.remove(fav);
            // Each count is of the channels that its screen lists: visible and tunable ones.
            List<ChannelStore.Channel> listed = ChannelStore.tunable(svc.visibleChannels());
            list.addItem(new Row.Builder().setTitle(Txt.s(R.string.intercom_car_last_heard))
                    .addText(Txt.s(R.string.intercom_car_last_heard_sub))
                    .setImage(icon(CarArt.zoneTilePublic(getCarContext(), "last heard"))).setBrowsable(true)
                    .setOnClickListener(() -> getScreenManager()
                            .push(new LastHeardScreen(getCarContext())))
                    .build());
            // A missing or empty favourites zone gets a non-browsable hint row with no click
            // action.
            if (fav != null && fav.numbers.length > 0) {
                final ChannelStore.Zone f = fav;
                list.addItem(new Row.Builder().setTitle(FAV)
                        .addText(Txt.p(R.plurals.intercom_car_zone_count, f.count(listed),
                                f.count(listed)))
                        .setImage(icon(CarArt.zoneTilePublic(getCarContext(), FAV)))
                        .setBrowsable(true)
                        .setOnClickListener(() -> getScreenManager().push(
                                new ChannelListScreen(getCarContext(), f.id, false, FAV)))
                        .build());
            } else {
                list.addItem(new Row.Builder().setTitle(FAV).addText(
                        Txt.s(R.string.intercom_car_star_hint))
                        .setImage(icon(CarArt.zoneTilePublic(getCarContext(), FAV))).build());
            }
            for (ChannelStore.Zone z : zones) {
                // The list is rebuilt just to count rows; zones stop at cap - 1 rows. For example,
                // with cap 6, Last Heard and favourites make 2, three zones bring it to 5, and All
                // makes 6.
                if (list.build().getItems().size() >= cap - 1) break;  // "All" fits too
                final ChannelStore.Zone zz = z;
                list.addItem(new Row.Builder().setTitle(z.name)
                        .addText(Txt.p(R.plurals.intercom_car_zone_count, z.count(listed),
                                z.count(listed)))
                        .setImage(icon(CarArt.zoneTilePublic(getCarContext(), z.name))).setBrowsable(true)
                        .setOnClickListener(() -> getScreenManager().push(
                                new ChannelListScreen(getCarContext(), zz.id, false, zz.name)))
                        .build());
            }
            list.addItem(new Row.Builder().setTitle(Txt.s(R.string.intercom_car_all_channels))
                    .addText(Txt.p(R.plurals.intercom_car_all_count, listed.size(), listed.size()))
                    .setImage(icon(CarArt.zoneTilePublic(getCarContext(), "all"))).setBrowsable(true)
                    .setOnClickListener(() -> getScreenManager().push(
                            new ChannelListScreen(getCarContext(), -1L, true,
                                    Txt.s(R.string.intercom_car_all_channels))))
                    .build());
        } else {
            List<ChannelStore.Channel> chans = new ArrayList<>();
            if (all) {
                chans.addAll(ChannelStore.tunable(svc.visibleChannels()));
            } else {
                // A zone id no longer in the store leaves the list empty, and the no-items message
                // is shown.
                ChannelStore.Zone z = svc.store().zone(zoneId);
                if (z != null) {
                    Set<Integer> want = new HashSet<>();
                    for (int n : z.numbers) want.add(n);
                    // Walking the tunable visible channels, not z.numbers, keeps their order;
                    // numbers in the zone that are hidden or not tunable are skipped.
                    for (ChannelStore.Channel c : ChannelStore.tunable(svc.visibleChannels())) {
                        if (want.contains(c.number)) chans.add(c);
                    }
                }
            }
            ChannelStore.Channel cur = svc.current();
            // Lists longer than the row limit show a window around the current channel.
            int start = 0;
            // The start is clamped so a full window always fits. For example, with 150 channels,
            // cap 100 and the current channel at index 120, min(70, 50) gives 50, so rows 50 to
            // 149 show; at index 10, max(0, -40) gives 0.
            if (chans.size() > cap && cur != null) {
                for (int i = 0; i < chans.size(); i++) {
                    if (chans.get(i).number == cur.number)
                        start = Math.max(0, Math.min(i - cap / 2, chans.size() - cap));
                }
            }
            // Never more than cap rows, starting at the window start.
            for (int i = start; i < chans.size() && i < start + cap; i++) {
                final ChannelStore.Channel ch = chans.get(i);
                boolean isCur = cur != null && cur.number == ch.number;
                String sub = Txt.s(isCur
                                ? R.string.intercom_car_channel_sub_tuned
                                : R.string.intercom_car_channel_sub,
                        Txt.freqMhz(ch.rxFreq, 3), ch.isDigital() ? "DMR" : "FM");
                list.addItem(new Row.Builder().setTitle(ch.name).addText(sub)
                        .setImage(icon(CarArt.channelTilePublic(getCarContext(), ch)))
                        .setOnClickListener(() -> {
                            // The service is read again at tap time because it may have stopped
                            // since the template was built.
                            RadioService s = RadioService.running;
                            if (s != null) s.selectChannel(ch.number);
                            // After tuning, the driver returns to the root screen rather than this
                            // list.
                            getScreenManager().popToRoot();
                        })
                        .build());
            }
            if (chans.isEmpty()) list.setNoItemsMessage(Txt.s(R.string.intercom_car_zone_empty));
        }

        ListTemplate.Builder b = new ListTemplate.Builder()
                .setSingleList(list.build())
                .setTitle(title)
                .setHeaderAction(Action.BACK);

        // Scan is offered inside a zone or the complete list only.
        if (svc != null && (zoneId >= 0 || all)) {
            // Read at build time only for the label; the click re-reads it, so it acts on the
            // state at the moment of the tap.
            boolean scanning = svc.isScanning();
            b.setActionStrip(new ActionStrip.Builder()
                    .addAction(new Action.Builder()
                            .setTitle(Txt.s(scanning ? R.string.intercom_car_stop_scan : R.string.intercom_car_scan))
                            .setOnClickListener(() -> {
                                RadioService s = RadioService.running;
                                if (s == null) return;
                                if (s.isScanning()) {
                                    s.toggleScan();
                                } else {
                                    // The zone is set before scanning starts, so the scan covers
                                    // the shown list; the All screen passes 0 instead of its -1
                                    // zoneId.
                                    s.setZone(all ? 0 : zoneId);
                                    s.toggleScan();
                                }
                                getScreenManager().popToRoot();
                            })
                            .build())
                    .build());
        }
        return b.build();
    }

    private static CarIcon icon(Bitmap bitmap) {
        return new CarIcon.Builder(
                IconCompat.createWithBitmap(bitmap)).build();
    }
}
