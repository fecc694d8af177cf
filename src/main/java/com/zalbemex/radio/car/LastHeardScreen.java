/*
 * Car screen that lists recent receptions from LastHeard.items(), at most 30 rows or the host's
 * lower list limit. Rows on a channel that exists in the store and is tunable get a click that
 * tunes it through the running RadioService and returns to the root screen; other rows are
 * display-only. Any exception while building becomes a single row with the exception's message.
 */
package com.zalbemex.radio.car;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;

import java.util.List;

/** Recently heard entries; tapping one on a known, tunable channel tunes it. */
public class LastHeardScreen extends Screen {

    public LastHeardScreen(CarContext ctx) {
        super(ctx);
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        ItemList.Builder list = new ItemList.Builder();
        RadioService svc = RadioService.running;
        // At most 30 rows, fewer if the host's list limit is lower.
        int max = 30;
        // If the limit query fails, the cap stays at 30.
        try {
            max = Math.min(max, getCarContext().getCarService(ConstraintManager.class)
                    .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST));
        } catch (Throwable ignore) {}
        try {
            if (svc == null) {
                list.addItem(new Row.Builder().setTitle(Txt.s(R.string.intercom_car_radio_off)).build());
            } else {
                List<LastHeard.Item> items = LastHeard.items(svc, max);
                for (LastHeard.Item it : items) {
                    final int chan = it.channel;
                    Row.Builder row = new Row.Builder().setTitle(it.title).addText(it.sub);
                    // known is tested first so byNumber returns a channel; tunability is checked
                    // at build time, not at tap time.
                    if (it.known
                            && ChannelStore.tunable(svc.store().byNumber(chan))) {
                        row.setOnClickListener(() -> {
                            // The service is read again when tapped, because it may have stopped
                            // since the list was built.
                            RadioService s = RadioService.running;
                            if (s != null) s.selectChannel(chan);
                            getScreenManager().popToRoot();
                        });
                    }
                    list.addItem(row.build());
                }
                // Shown only when the service is running but nothing has been heard.
                if (items.isEmpty()) {
                    list.setNoItemsMessage(Txt.s(R.string.intercom_car_nothing_heard));
                }
            }
        } catch (Throwable t) {
            // A Throwable with no message shows as "null"; rows added before the failure stay in
            // the list.
            list.addItem(new Row.Builder().setTitle(Txt.s(R.string.intercom_car_unavailable))
                    .addText(String.valueOf(t.getMessage())).build());
        }
        return new ListTemplate.Builder()
                .setSingleList(list.build())
                .setTitle(Txt.s(R.string.intercom_car_last_heard))
                .setHeaderAction(Action.BACK)
                .build();
    }
}
