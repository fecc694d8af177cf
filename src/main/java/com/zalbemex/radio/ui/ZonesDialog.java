/*
 * Builds the zone manager as a chain of sheets and dialogs over a RadioService and its
 * ChannelStore. show lists an "all channels" row and one row per visible zone; tapping a row sets
 * the active zone, and the menu button leads to zoneMenu for use, channel editing, rename and
 * delete. The add button opens addSheet, which creates an empty named zone through askName and
 * pickChannels, or installs a regional preset through presetSheet. Each sheet keeps its
 * AlertDialog in a one-element array so a click closure can dismiss it once it exists, then runs
 * the caller's Runnable; the outermost Runnable is show's onApply.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelPresets;
import com.zalbemex.ChannelStore;
import com.zalbemex.DeviceProfile;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.dsp.ToneConverter;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.region.Region;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The zone manager - pick the active zone, make your own zones, or add
 * zones from the region's channel presets.
 */
public final class ZonesDialog {

  /**
   * Only static entry points are used, so no instance is ever made.
   */
  private ZonesDialog() {}

  /**
   * Open the zone manager. {@code onApply} runs after a choice, once the
   * sheet is closed.
   */
  public static void show(final Context c, final RadioService svc,
      final Runnable onApply) {
    // Scale factor multiplied into every pixel size below, such as 10 * d for the add button's top
    // margin.
    final float d = Theme.dp(c);
    final LinearLayout body = Neo.sheetBody(c,
        Txt.s(R.string.intercom_zones_title), "radio");

    body.addView(Neo.sheetHint(c,
        Txt.s(R.string.intercom_zones_hint)));

    // the dialog has to be dismissed after a choice but is created below,
    // so the choice closure reads it through a holder.
    final AlertDialog[] holder = new AlertDialog[1];
    // Every choice made in this sheet ends here: the sheet closes first and onApply runs after, so
    // onApply never runs while the list is still on screen.
    final Runnable apply = new Runnable() {
      @Override public void run() {
        if (holder[0] != null) holder[0].dismiss();
        if (onApply != null) onApply.run();
      }
    };

    // "all channels" is the row for no zone - zone id 0 or below.
    body.addView(zoneRow(c, svc, null, svc.zoneId() <= 0,
        svc.visibleChannels().size(), apply, holder), rowLp(d));
    // A row is highlighted when its id equals the service's current zone id, so at most one zone
    // row and the "all channels" row can never both be marked.
    for (final ChannelStore.Zone z : svc.visibleZones()) {
      body.addView(zoneRow(c, svc, z, svc.zoneId() == z.id,
          z.numbers.length, apply, holder), rowLp(d));
    }
    // Shown only when the admin check for "editZones" passes; the same check in zoneRow hides each
    // row's menu button.
    final TextView add = Neo.button(c,
        Txt.s(R.string.intercom_zones_add), "plus",
        0xFF2BEA7A);
    LinearLayout.LayoutParams lpAdd = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    lpAdd.topMargin = (int) (10 * d);
    body.addView(add, lpAdd);
    add.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { addSheet(c, svc, apply); }
    });
    if (!svc.adminAllowed("editZones")) add.setVisibility(View.GONE);
    // Filled only after the sheet is shown, but no row or button can be clicked before then, so
    // apply and the row clicks always find the dialog here.
    holder[0] = Neo.showSheet(c, body);
  }

  /**
   * Returns a new instance on each call, so every row gets its own params with a 6 dp bottom gap.
   */
  private static LinearLayout.LayoutParams rowLp(float d) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.bottomMargin = (int) (6 * d);
    return lp;
  }

  /** A zone row - tap it to use the zone; the menu button opens its options. */
  private static LinearLayout zoneRow(final Context c,
      final RadioService svc, final ChannelStore.Zone zone,
      boolean now, int count, final Runnable apply,
      final AlertDialog[] holder) {
    // Builds one row: a name line and a count line on the left, taking all spare width through
    // weight 1, and a 44 dp menu button for real zones when editing is allowed.
    final float d = Theme.dp(c);
    final LinearLayout r = new LinearLayout(c);
    r.setGravity(Gravity.CENTER_VERTICAL);
    r.setMinimumHeight((int) (56 * d));
    // The active row gets a tinted cyan background and a lighter name colour; others use the plain
    // row card.
    r.setBackground(now ? Neo.tint(c, 0xFF19D3FF, 12f, 1.5f)
        : Neo.rowCard(c));
    int p = (int) (6 * d);
    r.setPadding((int) (14 * d), p, p, p);

    final LinearLayout txt = new LinearLayout(c);
    txt.setOrientation(LinearLayout.VERTICAL);
    txt.addView(Neo.text(c,
        zone == null ? Txt.s(R.string.intercom_zones_all_channels)
            : zone.name,
        now ? 0xFF8FE9FF : 0xFFE2EDF7, 16,
        Neo.ui(c)));
    // The count goes in twice, once to pick the plural form and once as the format argument; the
    // active row uses its own "in use" wording.
    txt.addView(Neo.text(c,
        Txt.p(
            now ? R.plurals.intercom_zones_row_count_in_use
                : R.plurals.intercom_zones_row_count, count, Integer.valueOf(count)),
        0xFF8DA2B8, 13,
        Neo.uiMedium(c)));
    r.addView(txt, new LinearLayout.LayoutParams(0,
        LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

    // The null zone stands for "all channels" and never gets a menu, because there is nothing to
    // rename or delete.
    if (zone != null && svc.adminAllowed("editZones")) {
      final ImageView kebab = Neo.iconButton(c, "menu",
          0xFF19D3FF, Txt.s(R.string.intercom_zones_options_cd, zone.name));
      int sz = (int) (44 * d);
      r.addView(kebab, new LinearLayout.LayoutParams(sz, sz));
      kebab.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { zoneMenu(c, svc, zone, apply); }
      });
    }

    r.setClickable(true);
    r.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Zone id 0 selects no zone. The sheet is closed and onApply runs even when setZone
        // returns an error, which is shown as a long toast first.
        String err = svc.setZone(zone == null ? 0 : zone.id);
        if (err != null) Toast.makeText(c, err, Toast.LENGTH_LONG).show();
        apply.run();
      }
    });
    return r;
  }

  /** Add a zone - "your own" on top, the region's standard presets below. */
  private static void addSheet(final Context c, final RadioService svc,
      final Runnable after) {
    // Lays out a "your own" card on top and then one card per preset offer for the current region,
    // with blocked, out-of-band and hidden offers handled along the way.
    final float d = Theme.dp(c);
    final LinearLayout body = Neo.sheetBody(c,
        Txt.s(R.string.intercom_zones_add), "radio");
    body.addView(Neo.sheetHint(c,
        Txt.s(R.string.intercom_zones_add_hint)));

    final AlertDialog[] holder = new AlertDialog[1];
    // Closes the add sheet, then runs the Runnable from show, which closes the zone manager and
    // runs onApply.
    final Runnable done = new Runnable() {
      @Override public void run() {
        if (holder[0] != null) holder[0].dismiss();
        after.run();
      }
    };

    body.addView(Neo.sheetSection(c, Txt.s(R.string.intercom_zones_your_own)));
    LinearLayout own = card(c, Txt.s(R.string.intercom_zones_own_title),
        Txt.s(R.string.intercom_zones_own_sub), 0xFF2BEA7A);
    own.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The new zone starts with no channels and is only created after a unique name has been
        // given; cancelling the channel picker saves nothing and leaves the add sheet open.
        askName(c, Txt.s(R.string.intercom_zones_new_zone), "", new NameDone() {
          @Override public void named(String name) {
            // a zone name has to be unique - check before creating anything.
            for (ChannelStore.Zone e : svc.store().zones()) {
              // Names are compared ignoring case, so "Hiking" is refused when "hiking" exists, and
              // the toast shows the existing spelling.
              if (e.name.equalsIgnoreCase(name)) {
                Toast.makeText(c, Txt.s(R.string.intercom_zones_exists_toast, e.name), Toast.LENGTH_LONG).show();
                return;
              }
            }
            final ChannelStore.Zone nz = new ChannelStore.Zone();
            nz.name = name;
            nz.numbers = new int[0];
            // pickChannels saves the zone only when Save is pressed; after that the zone is made
            // active and both sheets close through done.
            pickChannels(c, svc, nz, new Runnable() {
              @Override public void run() {
                svc.setZone(nz.id);
                done.run();
              }
            });
          }
        });
      }
    });
    body.addView(own, rowLp(d));

    // The section title names the region only when one has been chosen; otherwise it shows the
    // generic heading.
    Region reg = Region.current(c);
    body.addView(Neo.sheetSection(c,
        reg.chosen ? Txt.s(R.string.intercom_zones_standard_for, reg.name)
                   : Txt.s(R.string.intercom_zones_standard)));

    // which zones already exist - a preset whose zone is already there
    // gets a marker in its subtitle.
    java.util.Set<String> have = new java.util.HashSet<String>();
    // Matching here is exact and case-sensitive, unlike the check for a new zone's name, and it
    // only changes the subtitle; the preset can still be added.
    for (ChannelStore.Zone z : svc.store().zones()) have.add(z.name);

    List<ChannelPresets.Offer> offers =
        ChannelPresets.offers(reg);
    // hiddenRows collects the "other regions" label and every hidden card, so the single "show
    // all" button can reveal them all at once.
    List<View> hiddenRows = new ArrayList<View>(); boolean showAllAdded = false;
    // legalBannerAdded works as a once-only flag with values 0 and 1; outOfBand counts presets
    // skipped because nothing in them is tunable.
    int outOfBand = 0, legalBannerAdded = 0;
    for (final ChannelPresets.Offer o : offers) {
      final ChannelPresets.Preset p = o.preset;
      // a banner before the first blocked preset - the user sees WHY; the offer card follows.
      if (o.legal == 2
          && legalBannerAdded == 0) {
        body.addView(Neo.sheetSection(c, Txt.s(R.string.intercom_zones_not_legal)));
        body.addView(Neo.sheetHint(c,
            Txt.s(R.string.intercom_zones_not_legal_hint, reg.name)));
        legalBannerAdded = 1;
      }
      // Counts the preset's channels that this radio's profile reports as tunable. A preset with 0
      // gets no card and only adds to the hint at the end.
      int good = ChannelPresets.tunableCount(p, svc.profile()::tunable);
      if (good == 0) { outOfBand++; continue; }   // nothing this radio can tune
      List<String> sb = new ArrayList<String>();
      // Example: a preset of 8 channels with 5 tunable gets a "5 of 8" style note first, then any
      // legal note, then region and licence, all joined with a spaced middle dot.
      if (good < p.channels.size())
        sb.add(Txt.s(R.string.intercom_zones_some_in_bands, Integer.valueOf(good), Integer.valueOf(p.channels.size())));
      if (o.legal == 2)
        sb.add(Txt.s(R.string.intercom_zones_not_legal));
      else if (o.legal == 1)
        sb.add(Txt.s(R.string.intercom_zones_partly_legal));
      sb.add(p.region);
      sb.add(p.licence);
      String sub = TextUtils.join("  ·  ", sb);
      if (have.contains(p.zone))
        sub = Txt.s(R.string.intercom_zones_preset_sub_have, sub, p.zone);
      // blocked up front, then receive-only, else the default accent.
      int topColor = o.legal == 2 ? 0xFFFF5468
              : (p.receiveOnly() ? 0xFFFFB020 : 0xFF19D3FF);
      // The title uses the channel count for both the plural form and the argument, after the zone
      // name.
      LinearLayout card = card(c,
          Txt.p(R.plurals.intercom_zones_preset_title, p.channels.size(),
              p.zone, Integer.valueOf(p.channels.size())),
          sub, topColor);
      card.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { presetSheet(c, svc, p, done); }
      });
      // hidden presets start collapsed behind a "show all" button.
      if (o.hidden) {
        if (!showAllAdded) {
          TextView showAll = Neo.button(c, Txt.s(R.string.intercom_zones_show_all), "expand",
              0xFF19D3FF);
          body.addView(showAll, rowLp(d));
          TextView lbl = Neo.sheetSection(c, Txt.s(R.string.intercom_zones_other_regions));
          lbl.setVisibility(View.GONE);
          body.addView(lbl);
          hiddenRows.add((View) lbl);
          showAll.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
              // The button hides itself once pressed, so everything can be revealed only once and
              // nothing is collapsed again.
              v.setVisibility(View.GONE);
              for (View h : hiddenRows) h.setVisibility(View.VISIBLE);
            }
          });
          showAllAdded = true;
        }
        card.setVisibility(View.GONE);
        hiddenRows.add((View) card);
      }
      body.addView(card, rowLp(d));
    }
    // a hint about presets hidden by the radio's tuning limits, so they never
    // seem to have vanished without explanation.
    if (outOfBand > 0) body.addView(Neo.sheetHint(c, Txt.p(R.plurals.intercom_zones_out_of_band_hint, outOfBand, Integer.valueOf(outOfBand), DeviceProfile.detect().bandsText())));

    holder[0] = Neo.showSheet(c, body);
  }

  /** A tinted, tappable card, built inline. */
  private static LinearLayout card(Context c, String title, String sub,
      int ink) {
    // Builds a padded vertical card with a title tinted from ink and a grey subtitle. It is made
    // clickable and focusable here, and the caller attaches the listener.
    float d = Theme.dp(c);
    LinearLayout card = new LinearLayout(c);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackground(Neo.rowCard(c));
    int p = (int) (9 * d);
    card.setPadding((int) (14 * d), p, (int) (12 * d), p);
    card.addView(Neo.text(c, title, Neo.light(ink),
        15.5f, Neo.ui(c)));
    TextView s = Neo.text(c, sub, 0xFF8DA2B8, 13,
        Neo.uiMedium(c));
    s.setPadding(0, (int) (2 * d), 0, 0);
    card.addView(s);
    card.setClickable(true);
    card.setFocusable(true);
    return card;
  }

  /** One preset - what's in it, for which licence, and the add button. */
  private static void presetSheet(final Context c, final RadioService svc,
      final ChannelPresets.Preset p, final Runnable done) {
    final float d = Theme.dp(c);
    // Shows the preset's about text, region and licence, an optional repeater tone choice, a
    // preview of its channels and the add button.
    final LinearLayout body = Neo.sheetBody(c, p.zone);

    // the preset's own about text.
    TextView about = Neo.label(c, p.about,
        0xFFD6DEE6, 13.5f, false);
    about.setLineSpacing(0, 1.12f);
    body.addView(about);

    body.addView(Neo.sheetHint(c,
        p.region + "  ·  " + p.licence));

    // analog repeaters - one tone the whole zone listens for.
    final int[] tx = { -1 };
    // One template margin, copied for each button so no two views share a params object.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = (int) (8 * d);
    // The tone chooser appears only for presets with repeaters. Otherwise tx stays -1 and the
    // preset is installed with no tone.
    if (p.hasRepeaters()) {
      body.addView(Neo.sheetSection(c,
          Txt.s(R.string.intercom_zones_repeater_tone)));
      body.addView(Neo.sheetHint(c,
          Txt.s(R.string.intercom_zones_repeater_tone_hint)));
      // the button's label shows the chosen tone.
      final TextView toneBtn = Neo.button(c, Txt.s(R.string.intercom_zones_tone_none_button),
          "softsq", 0xFFB08CFF);
      body.addView(toneBtn, new LinearLayout.LayoutParams(lp));
      toneBtn.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Option 0 is "none" and option i + 1 is tone index i, so the list is one longer than
          // the tone count.
          int nt = ToneConverter.ctcssCount();
          String[] opts = new String[nt + 1];
          opts[0] = Txt.s(R.string.intercom_zones_tone_none);
          for (int i = 0; i < nt; i++)
            opts[i + 1] = Txt.decimal(ToneConverter.ctcssHz(i), 1)
                + " Hz";
          new AlertDialog.Builder(c)
              .setTitle(Txt.s(R.string.intercom_zones_repeater_tone))
              .setItems(opts, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                  // Example: picking the third entry gives which 2 and tone index 1; picking the
                  // first gives -1, meaning no tone.
                  tx[0] = which - 1;   // -1 = none, else the tone index
                  toneBtn.setText(which == 0
                      ? Txt.s(R.string.intercom_zones_tone_none_button) : Txt.s(R.string.intercom_zones_tone_button, opts[which]));
                }
              }).show();
        }
      });
    }

    // how much of it this radio can actually hold.
    int can = p.tunableCount();
    // Here the count comes from the preset's own tunableCount, not the profile-based count used in
    // addSheet. The heading shows "can of total" when some channels cannot be held, and the plain
    // count otherwise.
    body.addView(Neo.sheetSection(c,
        can < p.channels.size()
            ? Txt.s(R.string.intercom_zones_preset_tunable, Integer.valueOf(can), Integer.valueOf(p.channels.size()))
            : Txt.p(R.plurals.intercom_zones_preset_count, p.channels.size(), Integer.valueOf(p.channels.size()))));
    if (can < p.channels.size())
      body.addView(Neo.sheetHint(c, Txt.s(R.string.intercom_zones_preset_tunable_hint, DeviceProfile.detect().bandsText())));
    TextView list = Neo.label(c,
        ChannelPresets.preview(p),
        0xFFBFC8D0, 12f, false);
    // A monospaced face keeps the preview's columns lined up.
    list.setTypeface(Neo.mono(c));
    body.addView(list);

    TextView add = Neo.button(c, Txt.s(R.string.intercom_zones_add_preset, p.zone),
        "plus", 0xFF2BEA7A);
    body.addView(add, new LinearLayout.LayoutParams(lp));

    final AlertDialog[] adlg = new AlertDialog[1];
    add.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ChannelPresets.Result r;
        try {
          // Installs the preset into the store with the chosen tone index, or -1, keeping only
          // what the profile reports as tunable. Any throwable stops here with a toast naming the
          // zone, and the sheet stays open.
          r = ChannelPresets.install(svc.store(), p, tx[0],
              svc.profile()::tunable);
        } catch (Throwable t) {
          Toast.makeText(c, Txt.s(R.string.intercom_zones_add_failed_toast, p.zone, String.valueOf(t.getMessage())),
              Toast.LENGTH_LONG).show();
          return;
        }
        // the new zone becomes the active one, and the result is told.
        String err = svc.setZone(r.zoneId);
        Toast.makeText(c, r.summary
            + (err == null ? "" : "\n" + err), Toast.LENGTH_LONG).show();
        // Closes this sheet, then done closes the add sheet and the zone manager in turn.
        if (adlg[0] != null) adlg[0].dismiss();
        done.run();
      }
    });

    adlg[0] = Neo.showSheet(c, body);
  }

  // -------------------------------------------------------------- menu

  /**
   * The menu for one of the zones - use, edit, rename or delete it, and
   * optionally delete the channels that are only in this zone with it.
   */
  private static void zoneMenu(final Context c, final RadioService svc,
      final ChannelStore.Zone z, final Runnable done) {
    // Builds the options sheet for one zone. The favourites zone, known only by its exact name,
    // cannot be renamed, and its count line uses its own wording.
    final float d = Theme.dp(c);
    final boolean fav = "★ Favourites".equals(z.name);
    final LinearLayout m = Neo.sheetBody(c, z.name);
    // Worked out once, when the menu opens; the delete-all button, its hint and its confirm dialog
    // all use this list.
    final List<ChannelStore.Channel> strong = channelsOnlyIn(svc, z);
    m.addView(Neo.sheetHint(c,
        Txt.p(fav ? R.plurals.intercom_zones_menu_count_fav: R.plurals.intercom_zones_menu_count,
            z.numbers.length, Integer.valueOf(z.numbers.length))));

    final AlertDialog[] holder = new AlertDialog[1];
    // Closes this menu, then runs the Runnable from show, so one choice closes the whole chain.
    final Runnable finish = new Runnable() {
      @Override public void run() {
        if (holder[0] != null) holder[0].dismiss();
        done.run();
      }
    };
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = (int) (8 * d);

    TextView use = Neo.button(c, Txt.s(R.string.intercom_zones_use), "zone",
        0xFF19D3FF);
    m.addView(use, new LinearLayout.LayoutParams(lp));
    use.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        String err = svc.setZone(z.id);
        if (err != null) Toast.makeText(c, err, Toast.LENGTH_LONG).show();
        finish.run();
      }
    });

    TextView edit = Neo.button(c, Txt.s(R.string.intercom_zones_choose_channels), "channels",
        0xFF19D3FF);
    m.addView(edit, new LinearLayout.LayoutParams(lp));
    edit.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Edits the zone in place. Save runs finish, and Cancel leaves the menu open.
        pickChannels(c, svc, z, finish);
      }
    });

    if (!fav) {
      TextView ren = Neo.button(c, Txt.s(R.string.intercom_zones_rename), "txt",
          0xFF19D3FF);
      m.addView(ren, new LinearLayout.LayoutParams(lp));
      ren.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          askName(c, Txt.s(R.string.intercom_zones_rename_title), z.name, new NameDone() {
            @Override public void named(String name) {
              // The zone object is changed before saving, so rows built from this object show the
              // new name later. Unlike a new zone, the name is not checked against other zones
              // here.
              z.name = name;
              svc.store().saveZone(z);
              finish.run();
            }
          });
        }
      });
    }

    // delete just the zone - its channels stay in the master list.
    TextView del = Neo.button(c, Txt.s(R.string.intercom_zones_delete_keep), "close",
        0xFFFFB020);
    m.addView(del, new LinearLayout.LayoutParams(lp));
    del.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.intercom_zones_delete_title, z.name))
            .setMessage(Txt.s(R.string.intercom_zones_delete_message))
            .setPositiveButton(Txt.s(R.string.common_delete), new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface d, int w) {
                // deleteZone clears the active zone first when this zone was the active one.
                deleteZone(svc, z);
                finish.run();
              }
            })
            .setNegativeButton(Txt.s(R.string.common_cancel), null)
            .show();
      }
    });

    // a "delete everything in it" only makes sense when SOME channels are
    // not needed anywhere else - count them and say so, so it is never a
    // surprise. The single-source rule lives in channelsOnlyIn().
    if (!strong.isEmpty()) {
      TextView delAll = Neo.button(c, Txt.p(R.plurals.intercom_zones_delete_all, strong.size(), Integer.valueOf(strong.size())),
          "close", 0xFFFF5468);
      m.addView(delAll, new LinearLayout.LayoutParams(lp));
      // Example: a zone of 5 channels where 2 are in no other zone gets a button for 2 and a hint
      // that 3 are kept; when all 5 are only here, the "only here" hint is shown.
      m.addView(Neo.sheetHint(c, strong.size() == z.numbers.length
              ? Txt.s(R.string.intercom_zones_only_here)
              : Txt.p(R.plurals.intercom_zones_kept, z.numbers.length - strong.size(), Integer.valueOf(z.numbers.length - strong.size()))));
      delAll.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          new AlertDialog.Builder(c)
              .setTitle(Txt.p(R.plurals.intercom_zones_delete_all_title, strong.size(), z.name, Integer.valueOf(strong.size())))
              .setMessage(Txt.s(R.string.intercom_zones_delete_all_message))
              .setPositiveButton(Txt.s(R.string.common_delete), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                  // The zone goes first, then each channel id is looked up in the master list as
                  // it is now. A channel already gone is skipped, and the remaining ones are
                  // deleted through the service.
                  deleteZone(svc, z);
                  // collect the ids first, then look each one up in the
                  // current master list and delete it.
                  java.util.List<Long> doomed = new java.util.ArrayList<Long>();
                  for (ChannelStore.Channel ch : strong) doomed.add(Long.valueOf(ch.id));
                  for (long cid : doomed) {
                    for (ChannelStore.Channel ch : svc.store().all()) {
                      if (ch.id == cid) { svc.deleteChannel(ch); break; }
                    }
                  }
                  Toast.makeText(c, Txt.p(R.plurals.intercom_zones_deleted_toast, doomed.size(), z.name, Integer.valueOf(doomed.size())), Toast.LENGTH_LONG).show();
                  finish.run();
                }
              })
              .setNegativeButton(Txt.s(R.string.common_cancel), null)
              .show();
        }
      });
    }
    holder[0] = Neo.showSheet(c, m);
  }

  /** Remove a zone, and deselect it if it was the active one. */
  private static void deleteZone(RadioService svc, ChannelStore.Zone z) {
    // Going back to zone 0 first means the service never keeps an active id that no longer exists
    // in the store.
    if (svc.zoneId() == z.id) svc.setZone(0);
    svc.store().deleteZone(z.id);
  }

  /**
   * Channels that are in this zone and in no other zone; favourites do not
   * count as another zone, and the favourites zone itself has none.
   */
  private static List<ChannelStore.Channel> channelsOnlyIn(
      RadioService svc, ChannelStore.Zone z) {
    // Example: this zone holds {1,2,3}, zone B holds {3,4} and favourites holds {1}. elsewhere
    // becomes {3,4}, so channels 1 and 2 are returned, and 1 counts even though it is a favourite.
    java.util.Set<Integer> elsewhere = new java.util.HashSet<Integer>();
    for (ChannelStore.Zone other : svc.store().zones()) {
      if (other.id == z.id) continue;
      if ("★ Favourites".equals(other.name)) continue;
      for (int n : other.numbers) elsewhere.add(Integer.valueOf(n));
    }
    java.util.Set<Integer> mine = new java.util.HashSet<Integer>();
    for (int n : z.numbers) mine.add(Integer.valueOf(n));
    List<ChannelStore.Channel> out = new ArrayList<ChannelStore.Channel>();
    // The favourites zone returns an empty list, so its menu never offers delete-all.
    if ("★ Favourites".equals(z.name)) return out;
    // Walks the master list rather than the zone's numbers, so the result holds real channel
    // objects and numbers with no channel are ignored.
    for (ChannelStore.Channel ch : svc.store().all()) {
      if (mine.contains(Integer.valueOf(ch.number))
          && !elsewhere.contains(Integer.valueOf(ch.number))) out.add(ch);
    }
    return out;
  }

  // ------------------------------------------------------------ editors

  /** Tick the channels that belong to a zone, then save it. */
  private static void pickChannels(final Context c, final RadioService svc,
      final ChannelStore.Zone z, final Runnable done) {
    // Lists every stored channel with its current membership ticked. The dialog keeps ticked up to
    // date as boxes change, and only Save writes them back.
    final List<ChannelStore.Channel> all = svc.store().all();
    final String[] labels = new String[all.size()];
    final boolean[] ticked = new boolean[all.size()];
    java.util.Set<Integer> have = new java.util.HashSet<Integer>();
    for (int n : z.numbers) have.add(Integer.valueOf(n));
    for (int i = 0; i < all.size(); i++) {
      ChannelStore.Channel ch = all.get(i);
      // Each label is the number, the name (or an unnamed analog/digital placeholder when the name
      // is null or empty) and the receive frequency, separated by two spaces. Locale.US keeps the
      // number in ASCII digits.
      labels[i] = String.format(Locale.US, "%d  %s  %s",
          Integer.valueOf(ch.number),
          ch.name == null || ch.name.isEmpty() ? Txt.s(ch.isDigital()
              ? R.string.intercom_zones_unnamed_digital : R.string.intercom_zones_unnamed_analog) : ch.name,
          Txt.freqMhz(ch.rxFreq, 4));
      ticked[i] = have.contains(Integer.valueOf(ch.number));
    }
    new AlertDialog.Builder(c)
        .setTitle(z.name)
        .setMultiChoiceItems(labels, ticked,
            new DialogInterface.OnMultiChoiceClickListener() {
              @Override public void onClick(DialogInterface d, int w,
                  boolean v) { ticked[w] = v; }
            })
        .setPositiveButton(Txt.s(R.string.common_save), new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) {
            List<Integer> nums = new ArrayList<Integer>();
            // The new numbers follow master-list order, not the order the boxes were ticked. The
            // zone's array is replaced, saved, and only then is done run.
            for (int i = 0; i < all.size(); i++)
              if (ticked[i]) nums.add(Integer.valueOf(
                  all.get(i).number));
            z.numbers = new int[nums.size()];
            for (int i = 0; i < nums.size(); i++) z.numbers[i] = nums.get(i);
            svc.store().saveZone(z);
            done.run();
          }
        })
        .setNegativeButton(Txt.s(R.string.common_cancel), null)
        .show();
  }

  /**
   * Callback that receives a name only after it has been trimmed and checked.
   */
  private interface NameDone { void named(String s); }

  /** Ask for a name in a plain themed field. */
  private static void askName(Context c, String title, String start,
      final NameDone done) {
    float d = Theme.dp(c);
    // A single-line text field that capitalises words and starts with start, which is empty for a
    // new zone or the current name for a rename.
    final EditText in = new EditText(c);
    in.setHint(Txt.s(R.string.intercom_zones_name_hint));
    in.setText(start);
    in.setSingleLine(true);
    in.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    in.setTextColor(0xFFE2EDF7);
    in.setTypeface(Neo.uiSemi(c));
    LinearLayout wrap = new LinearLayout(c);
    wrap.setPadding((int)(22*d), (int)(8*d), (int)(22*d), 0);
    wrap.addView(in, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    new AlertDialog.Builder(c)
        .setTitle(title)
        .setView(wrap)
        .setPositiveButton(Txt.s(R.string.common_ok), new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) {
            // The name is trimmed first, so "  Base  " becomes "Base". An empty name or the
            // reserved favourites name gives a short toast and done is never called, so nothing is
            // created or renamed.
            String s = in.getText().toString().trim();
            if (s.isEmpty() || "★ Favourites".equals(s)) {
              Toast.makeText(c, Txt.s(R.string.intercom_zones_need_name_toast), Toast.LENGTH_SHORT)
                  .show();
              return;
            }
            done.named(s);
          }
        })
        .setNegativeButton(Txt.s(R.string.common_cancel), null)
        .show();
  }
}
