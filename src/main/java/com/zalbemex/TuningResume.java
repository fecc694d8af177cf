/*
 * Turns the last tuning position into a JSON string and back, then decides where a restart should
 * tune. save writes one of two things, always with the transmit power: a full VFO snapshot (built
 * by channelJson) together with the mode flag and a return channel number, or just a channel
 * number. parse reverses that string into a Saved, rebuilding the VFO through channelFrom. plan
 * takes a Saved, the caller's radio state and two channel lookups, and produces a Plan: either
 * resume the VFO, or tune a channel number with an optional power cap. Callers persist the string
 * and act on the Plan.
 */
package com.zalbemex;

import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记住上次停住的 VFO / 信道, 连同当时的发射功率, 序列化成 JSON 字符串,
 * 供下次启动或重新拿到电台时恢复。
 *
 * <p>纯数据 + 决策 (不碰 Context / 无线电): {@link #save} 序列化, {@link #parse} 解析,
 * {@link #plan} 决定要切到哪里以及发射功率上限。</p>
 */
public final class TuningResume {

    /** 记忆偏好 key. */
    public static final String PREF = "tuning";

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private TuningResume() {}

    /** 把 VFO 记忆态序列化成 JSON — 不存 id/number, 取回时按 VFO 重配. */
    static JSONObject channelJson(ChannelStore.Channel ch) throws JSONException {
        JSONObject o = new JSONObject();
        // A null name is stored as "" and a null m17dest as "@ALL", so channelFrom reads back the
        // same defaults. The key names here must stay in step with the keys channelFrom reads.
        o.put("name", ch.name == null ? "" : ch.name)
                .put("type", ch.type)
                .put("rx", ch.rxFreq).put("tx", ch.txFreq).put("power", ch.power)
                .put("band", ch.band).put("sq", ch.sq)
                .put("rxType", ch.rxType).put("rxCode", ch.rxSubCode)
                .put("txType", ch.txType).put("txCode", ch.txSubCode)
                .put("relay", ch.relay)
                .put("mode", ch.mode).put("cc", ch.cc)
                .put("inSlot", ch.inSlot).put("outSlot", ch.outSlot)
                .put("callType", ch.contactType).put("call", ch.txContact)
                .put("encrypt", ch.encryptSw).put("interrupt", ch.interrupt)
                .put("softSq", ch.softSq).put("softSqLevel", ch.softSqLevel)
                .put("rxOnly", ch.rxOnly).put("monitor", ch.monitor)
                .put("m17dest", ch.m17dest == null ? "@ALL" : ch.m17dest);
        JSONArray gs = new JSONArray();
        // A null groups array is written as an empty JSON array, so channelFrom always rebuilds a
        // non-null int[].
        if (ch.groups != null) for (int g : ch.groups) gs.put(g);
        o.put("groups", gs);
        return o;
    }

    /** {@link #channelJson} 的逆 — id = -1, number = 0. */
    static ChannelStore.Channel channelFrom(JSONObject o) {
        ChannelStore.Channel c = new ChannelStore.Channel();
        // id -1 and number 0 mark the rebuilt channel as not coming from the store, because
        // channelJson never saves either field.
        c.id = -1L;
        c.number = 0;
        c.name = o.optString("name", "");
        c.type = o.optInt("type", 1);
        c.rxFreq = o.optInt("rx");
        // If "tx" is missing, the receive frequency is reused, which gives a simplex channel.
        c.txFreq = o.optInt("tx", c.rxFreq);
        // Power is normalised to 0 or 1: a stored 2 or -1 becomes 0.
        c.power = o.optInt("power", 0) == 1 ? 1 : 0;
        c.band = o.optInt("band", 1);
        c.sq = o.optInt("sq", 2);
        c.rxType = o.optInt("rxType");
        c.rxSubCode = o.optInt("rxCode");
        c.txType = o.optInt("txType");
        c.txSubCode = o.optInt("txCode");
        c.relay = o.optInt("relay", 2);
        c.mode = o.optInt("mode");
        c.cc = o.optInt("cc", 1);
        c.inSlot = o.optInt("inSlot");
        c.outSlot = o.optInt("outSlot");
        c.contactType = o.optInt("callType", 1);
        c.txContact = o.optInt("call");
        c.encryptSw = o.optInt("encrypt", 2);
        c.interrupt = o.optInt("interrupt", 2);
        c.softSq = o.optBoolean("softSq");
        c.softSqLevel = o.optInt("softSqLevel", 5);
        c.rxOnly = o.optBoolean("rxOnly");
        c.monitor = o.optBoolean("monitor");
        c.m17dest = o.optString("m17dest", "@ALL");
        JSONArray gs = o.optJSONArray("groups");
        c.groups = new int[gs == null ? 0 : gs.length()];
        // org.json's optInt returns 0 for a non-numeric entry, so a bad group entry turns into 0
        // rather than failing.
        for (int i = 0; i < c.groups.length; i++) c.groups[i] = gs.optInt(i);
        return c;
    }

    /**
     * 序列化上次停住的频率。{@code vfo} 非 null 时记 VFO 全态 + {@code fromMode} / {@code returnNumber}
     * + VFO 的发射功率; 否则记 {@code last} 的信道号与发射功率。两者皆无返回 null(调用方不写)。
     */
    public static String save(ChannelStore.Channel vfo, boolean fromMode, int returnNumber,
                              ChannelStore.Channel last) {
        // Any JSONException gives null, the same as having nothing to save, so the caller writes
        // nothing.
        try {
            JSONObject o = new JSONObject();
            // When both vfo and last are given, vfo takes priority and last is ignored.
            if (vfo != null) {
                o.put("on", "vfo").put("fromMode", fromMode)
                        .put("return", returnNumber)
                        .put("power", vfo.power).put("vfo", channelJson(vfo));
            } else if (last != null) {
                // Only the channel number and power are kept, not the channel's contents; plan
                // later checks that the number still exists.
                o.put("on", "channel").put("channel", last.number).put("power", last.power);
            } else {
                return null;
            }
            return o.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * {@link #save} 的解析结果: {@code onVfo} 为真时带 {@code vfo} / {@code fromMode} / {@code returnNumber};
     * 否则带信道号 {@code channel}。
     */
    public static final class Saved {
        public boolean onVfo;
        public boolean fromMode;
        public int channel;                // 非 onVfo 时 = 记下的信道号; 否则 0
        public int returnNumber = -1;      // onVfo 时记下的回退信道号(-1 = 没有)
        public int power;                  // 记下的发射功率, 只取 0/1(非 1 一律 0)
        public ChannelStore.Channel vfo;   // onVfo 时 = 记忆的 VFO 全态; 否则 null
    }

    /** 解析 {@link #save} 的 blob(null/空/坏 JSON/不识别结构 → null)。 */
    public static Saved parse(String blob) {
        if (blob == null || blob.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(blob);
            Saved s = new Saved();
            // An "on" value that is neither "vfo" nor "channel", or a missing one, falls to the
            // final else and returns null.
            s.onVfo = "vfo".equals(o.optString("on"));
            // Power is clamped to 0/1 in the same way as in channelFrom, so plan only ever
            // compares against 0 or 1.
            s.power = o.optInt("power", 0) == 1 ? 1 : 0;
            if (s.onVfo) {
                JSONObject v = o.optJSONObject("vfo");
                // A VFO record without its "vfo" object counts as unreadable rather than as a VFO
                // with defaults.
                if (v == null) return null;
                s.vfo = channelFrom(v);
                s.fromMode = o.optBoolean("fromMode");
                // A missing "return" key gives -1, which plan treats as no return channel.
                s.returnNumber = o.optInt("return", -1);
            } else if ("channel".equals(o.optString("on"))) {
                // A channel record leaves returnNumber at its -1 default, so plan's fallback path
                // goes straight to fallback.
                s.channel = o.optInt("channel");
            } else {
                return null;
            }
            return s;
        } catch (JSONException e) {
            // Text that is not valid JSON ends up here and yields null.
            return null;
        }
    }

    /** {@link #plan} 的决策结果: 是否进 VFO, 要切的信道 + 发射功率上限(-1=不钳)。 */
    public static final class Plan {
        public final boolean vfo;       // true=恢复 VFO; false=切到 channel
        public final int channel;       // vfo==false 时用
        public final int powerCap;      // 该信道实际发射功率 > 存的 → 钳到存的(-1=不钳)
        Plan(boolean vfo, int channel, int powerCap) { this.vfo = vfo; this.channel = channel; this.powerCap = powerCap; }
    }

    /**
     * 纯决策 (不碰 Android / 电台): 决定启动恢复要切到的信道 + 发射功率上限。
     * @param saved         上次停住的记忆 (null → 回退信道, 不钳)
     * @param inChannelMode 与 poweredOn 同为真时才恢复 VFO
     * @param poweredOn     与 inChannelMode 同为真时才恢复 VFO
     * @param fallback      存的号不可用时用的默认信道
     * @param isKnownChan   该信道号是否存在
     * @param powerOf       信道号 → 该信道当前发射功率
     */
    public static Plan plan(Saved saved, boolean inChannelMode, boolean poweredOn, int fallback,
                            IntPredicate isKnownChan, IntUnaryOperator powerOf) {
        // With nothing saved, plan tunes the fallback channel and applies no power cap.
        if (saved == null) return new Plan(false, fallback, -1);
        // The VFO is restored only when all four conditions hold. The channel field of that Plan
        // is an unused 0. A VFO record that fails this check goes on to the channel logic below,
        // using its returnNumber.
        if (saved.onVfo && saved.vfo != null && inChannelMode && poweredOn) return new Plan(true, 0, -1);
        // 记的信道号还在就用它, 否则试回退信道号, 再不行用 fallback。
        int want;
        // Trace: saved channel 5 still known → want 5. Channel 5 gone → returnNumber is -1 for
        // channel records → fallback. A VFO record with return 12 that is known → 12, otherwise
        // fallback.
        if (!saved.onVfo && saved.channel > 0 && isKnownChan.test(saved.channel)) {
            want = saved.channel;
        } else {
            want = (saved.returnNumber > 0 && isKnownChan.test(saved.returnNumber)) ? saved.returnNumber : fallback;
        }
        // 目标信道发射功率高于存的 → 钳到存的。
        int cap = (want > 0 && powerOf.applyAsInt(want) > saved.power) ? saved.power : -1;
        // The cap is computed only for want > 0, so a non-positive fallback never calls powerOf.
        // For example, saved power 0 with a target channel at power 1 gives cap 0. Because saved
        // power is 0 or 1, a saved 1 caps only channels whose power is above 1.
        return new Plan(false, want, cap);
    }
}
