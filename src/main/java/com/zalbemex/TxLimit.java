/*
 * Normalises a transmit time limit given in seconds and derives what other code needs from it:
 * milliseconds for a phone-side timer, seconds for the module's own timeout, whether to show a
 * heat warning, a display label, and the index in a preset list. valid is the single normalisation
 * step that nearly every method runs first: a negative stored value means the default 120, 0 means
 * unlimited, and 1–9 are raised to 10.
 */
package com.zalbemex;

import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.i18n.Txt;

/**
 * 发射时长限制的秒数规则 — 纯常量与函数, 不碰 Android / 电台。
 * 0 = 不限; 模块侧发射计时见 {@link #moduleTot}。
 */
public final class TxLimit {

    /** 不限。 */
    public static final int NONE = 0;
    /** 发射时长预设选项 (秒); 0=不限 排最后。 */
    public static final int[] PRESETS_S = {30, 60, 120, 180, 300, 600, NONE};

    /** 未设时的默认秒数。 */
    public static final int DEFAULT_S = 120;
    /** 自定义秒数下限。 */
    public static final int MIN_CUSTOM_S = 10;
    /** 模块发射计时上限(秒)。 */
    public static final int MODULE_MAX_S = 255;
    /** 超过这秒数(或不限)时需要提示热量风险。 */
    public static final int WARN_ABOVE_S = 120;
    /** 长发不松的热风险提示文案。 */
    public static String heatWarning() {
        // The text comes from a string resource through Txt, so the warning is resolved at call
        // time rather than held as a constant.
        return Txt.s(R.string.device_txlimit_heat_warning);
    }
    /** 测试会话的固定时长(秒)。 */
    public static final int TEST_SESSION_S = 28;
    /** 模块 TOT 比手机上限多留的余量(秒)。 */
    public static final int MODULE_MARGIN_S = 2;

    /**
     * Only constants and static functions live here, so the class is not instantiable.
     */
    private TxLimit() {}

    /** 把任意秒数归一到合法值: 负=DEFAULT_S(未设), 0=不限, 其余小值抬到 MIN_CUSTOM_S。 */
    public static int valid(int s) {
        if (s < 0) return DEFAULT_S;
        if (s == 0) return NONE;
        // For example, 5 → 10 and 45 → 45; there is no upper bound at this step.
        return Math.max(MIN_CUSTOM_S, s);
    }

    /** 有会话值(>0, 不钳位)走会话值, 否则归一持久值。 */
    public static int effective(int persisted, int inSession) {
        // A session value of 5 is used as given, without being raised to 10. A session value of 0
        // or less falls back to the normalised persisted value.
        return inSession > 0 ? inSession : valid(persisted);
    }

    /** 秒数 → 毫秒; NONE → -1。 */
    public static long limitMs(int s) {
        int v = valid(s);
        // Multiplying by 1000L forces long arithmetic: 120 → 120000.
        return v == NONE ? -1L : v * 1000L;
    }

    /** 秒数 → 毫秒上限(int); 不限 → Integer.MAX_VALUE。 */
    public static int capMs(int totSec) {
        long ms = limitMs(totSec);
        // Unlimited (-1 from limitMs) maps to Integer.MAX_VALUE. Because valid has no upper bound,
        // the min keeps very large second counts inside int.
        return ms < 0L ? Integer.MAX_VALUE : (int) Math.min(Integer.MAX_VALUE, ms);
    }

    /** 手机上限 → 模块 TOT(秒) = 设定 + 余量, 不超过 MODULE_MAX_S。不限或超过 MODULE_MAX_S → 0。 */
    public static int moduleTot(int phoneS) {
        int v = valid(phoneS);
        // Examples: 120 → 122; 254 → 255 through the min; 300 → 0, so the module timer is switched
        // off rather than shorter than the phone limit.
        if (v == NONE || v > MODULE_MAX_S) return 0;
        return Math.min(MODULE_MAX_S, v + MODULE_MARGIN_S);
    }

    /** 是否需要提示(不限或超过 WARN_ABOVE_S)。 */
    public static boolean needsWarning(int s) {
        int v = valid(s);
        // The default 120 gives no warning; 180 or unlimited does.
        return v == NONE || v > WARN_ABOVE_S;
    }

    /** 解析自定义秒数输入 → 秒数(≥MIN_CUSTOM_S), 非法→-1。 */
    public static int parseCustom(String input) {
        try {
            int v = Integer.parseInt((input == null ? "" : input).trim());
            // Input "0" gives -1 here, so custom entry cannot choose unlimited. Surrounding
            // whitespace is trimmed first.
            return v >= MIN_CUSTOM_S ? v : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** 显示名: 不限 / 秒 / 分 / 分+秒。 */
    public static String name(int s) { return nameMsg(s).text(); }

    /** {@link #name} 的消息形式, 单位词走资源键。 */
    public static Msg nameMsg(int s) {
        int v = valid(s);
        if (v == NONE) return Msg.of(R.string.device_txlimit_none);
        if (v < 60) return Msg.of(R.string.device_txlimit_seconds, v);
        // For example, 150 → 2 minutes 30 seconds, and 180 → 3 minutes.
        int m = v / 60, r = v % 60;
        return r == 0 ? Msg.of(R.string.device_txlimit_minutes, m)
                      : Msg.of(R.string.device_txlimit_minutes_seconds, m, r);
    }

    /** 当前值在 {@link #PRESETS_S} 中的下标; 不在(自定义值)→ -1。 */
    public static int presetIndex(int s) {
        int v = valid(s);
        // Because the value is normalised first, a negative (unset) value finds 120 at index 2,
        // and 0 finds the last index.
        for (int i = 0; i < PRESETS_S.length; i++) if (PRESETS_S[i] == v) return i;
        return -1;
    }
}
