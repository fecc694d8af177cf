/*
 * The second kv4p radio of the dual band. It is its own Kv4pEngine on the other line: a second
 * USB bridge (remembered by its key), or the remembered Bluetooth unit while the first radio is on
 * USB. Its receive audio plays through its own Kv4pAudio, behind the gate the dual band sets, and
 * it listens on its own channel: the one kept by number, else the first analog channel inside its
 * band. The engine's events stay here (squelch edges, a lost line); the service hears of changes
 * through the Runnable it passes.
 */
package com.zalbemex;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;

import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.kv4p.Kv4pBluetooth;
import com.zalbemex.radio.kv4p.Kv4pFrames;
import com.zalbemex.radio.kv4p.Kv4pTransport;
import com.zalbemex.radio.kv4p.Kv4pUsb;

import java.io.IOException;

/** A second kv4p radio listening beside the first. */
public final class Kv4pSecond {

    static final String KEY = "kv4pSecond", CHANNEL = "kv4pSecondChannel";

    private final RadioService svc;
    private final Runnable changed;
    private final SharedPreferences prefs;
    private final Kv4pEngine engine;
    private final Kv4pAudio audio;
    private volatile boolean receiving, bluetooth;
    private volatile ChannelStore.Channel channel;

    /** changed runs whenever the radio comes up, goes down, or its squelch moves. */
    public Kv4pSecond(RadioService svc, Runnable changed) {
        this.svc = svc;
        this.changed = changed;
        prefs = svc.getSharedPreferences(Kv4pChoice.PREFS, Context.MODE_PRIVATE);
        engine = new Kv4pEngine(svc.profile(), new Events(), this::line);
        engine.setHost(new Host());
        audio = new Kv4pAudio(engine);
    }

    /** Opens the line and starts listening; why not, or null. The channel follows the HELLO. */
    public String connect() {
        if (engine.isOpen()) return null;
        try {
            engine.open();
            engine.powerOn();
        } catch (IOException e) {
            engine.close();
            return String.valueOf(e.getMessage());
        }
        audio.startRx(true);
        svc.history("kv4p", Msg.of(R.string.service_kv4p_second_up, engine.lineName()));
        new Thread(() -> {
            // The band is known from the HELLO; without one the profile's bands stand.
            for (int i = 0; i < 20 && engine.hello() == null && engine.isOpen(); i++) {
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
            ChannelStore.Channel c = pick();
            if (c != null) tune(c);
            changed.run();
        }, "kv4p-b-up").start();
        return null;
    }

    public void close() {
        audio.stopRx();
        engine.close();
        receiving = false;
        changed.run();
    }

    public boolean up() { return engine.isOpen(); }

    /** This radio's band, or null before it said which. */
    public DualBand.Unit unit() {
        Kv4pFrames.Hello h = engine.hello();
        return h == null ? null : new DualBand.Unit(h.uhf());
    }

    public ChannelStore.Channel channel() { return channel; }

    public boolean receiving() { return receiving; }

    public boolean keyed() { return engine.keyed(); }

    /** The signal of the last state report, dBm; -999 without one. */
    public int rssiDbm() {
        Kv4pFrames.DeviceState s = engine.state();
        return s == null ? -999 : (int) Math.round(Kv4pEngine.rssiDbm(svc.profile(), s.rssi));
    }

    /** Listens on c from now on. */
    private void tune(ChannelStore.Channel c) {
        channel = c;
        prefs.edit().putInt(CHANNEL, c.number).apply();
        engine.setAnalog(c.rxFreq, c.txFreq > 0 ? c.txFreq : c.rxFreq, c.band, c.power, c.sq,
                c.txType, c.txSubCode, c.rxType, c.rxSubCode, 0, 0);
    }

    /** Whether the dual band plays what this radio hears. */
    void gate(AudioBackend.Gate g) { audio.setGate(g); }

    /** The channel kept by number, else the first analog one in band that the first radio is not on. */
    private ChannelStore.Channel pick() {
        ChannelStore.Channel first = svc.current();
        ChannelStore.Channel kept = svc.store().byNumber(prefs.getInt(CHANNEL, 0));
        if (kept != null && !kept.isDigital() && !kept.isM17() && engine.inRange(kept.rxFreq)) return kept;
        for (ChannelStore.Channel c : svc.store().all())
            if (!c.isDigital() && !c.isM17() && engine.inRange(c.rxFreq) && (first == null || c.rxFreq != first.rxFreq))
                return c;
        return null;
    }

    /** The other line: a USB bridge the first radio does not use, else the remembered Bluetooth unit. */
    private Kv4pTransport line() {
        Context c = svc;
        UsbDevice d = Kv4pUsb.byKey(c, prefs.getString(KEY, null));
        if (d == null) {
            ModuleEngine a = svc.engine();
            UsbDevice taken = a instanceof Kv4pEngine && !((Kv4pEngine) a).onBluetooth() ? Kv4pUsb.find(c) : null;
            for (UsbDevice u : Kv4pUsb.findAll(c))
                if (taken == null || !u.getDeviceName().equals(taken.getDeviceName())) { d = u; break; }
        }
        if (d != null) {
            if (!Kv4pUsb.hasPermission(c, d)) {
                Kv4pUsb.requestPermission(c, d, ok -> { if (ok) connect(); });
                return null;
            }
            prefs.edit().putString(KEY, Kv4pUsb.key(d)).apply();
            bluetooth = false;
            return new Kv4pUsb(c, d);
        }
        String bt = Kv4pChoice.lastBluetooth(c);
        if (bt == null || bt.equalsIgnoreCase(String.valueOf(Kv4pChoice.bluetooth(c))) || !Kv4pBluetooth.hasPermission(c))
            return null;
        bluetooth = true;
        return new Kv4pBluetooth(c, bt);
    }

    private final class Events implements RadioEngine.Events {
        @Override public void log(String text) { svc.log("kv4p B: " + text); }
        @Override public void ack(int cmd, boolean ok) { }
        @Override public void callerInfo(int callType, int dmrId, int cc, int slot, int callMode) { }
        @Override public void sms(int data, int id, String text) { }
        @Override public void version(int m, String fw) { }
        @Override public void rssi(int raw, double dbm) { }
        @Override public void booted(String banner) { }
        @Override public void status(int code, String name) {
            if (code != 1 && code != 2) return;
            receiving = code == 1;
            changed.run();
        }
    }

    private final class Host implements Kv4pEngine.Host {
        @Override public void physicalPtt(boolean down) { }
        @Override public void radioEndedTx(String why) { }
        @Override public void lost(String reason) {
            audio.stopRx();
            receiving = false;
            svc.log("kv4p B lost: " + reason);
            svc.history("kv4p", Msg.of(bluetooth ? R.string.service_kv4p_second_bt_lost
                    : R.string.service_kv4p_second_lost));
            changed.run();
        }
    }
}
