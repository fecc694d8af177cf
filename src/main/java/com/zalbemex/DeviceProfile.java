/*
 * Describes the phone's radio hardware: how the module is reached (protocol, ports, speeds),
 * which lines switch power, PTT and audio, which audio path carries sound, the bands, the signal
 * scale, the module's text quirks and the stock app beside it. The built-in profiles are written in
 * the same JSON form as the entries of the signed profile list, so one reader (fromJson) serves
 * both; ProfileRegistry picks between the built-in profile and a newer list entry. detect() is the
 * profile in force, detectBuiltIn() the one this APK ships for the phone. A kv4p radio replaces
 * the phone's profile while it is chosen, with the bands of its module.
 */
package com.zalbemex;

import android.os.Build;

import com.zalbemex.radio.i18n.Txt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/** The hardware profile of a phone (or an attached kv4p radio). */
public final class DeviceProfile implements Cloneable {

    /** The path that carries received and transmitted audio. */
    public enum Audio { UART_PCM, KV4P, TINY_SERVICE, CAMCORDER, EXTMODULE }

    /** The phone's sound card read directly (root sdalsa helper), with its mixer lines. */
    public static final class DirectAudio {
        public int card, captureDevice, playbackDevice, rate = 48000;
        public int capturePeriod = 1024, capturePeriods = 4, playbackPeriods = 4;
        public String[] rxOn = {}, txOn = {}, rxOff = {}, txOff = {};
    }

    /** The chosen kv4p module ("vhf" or "uhf") while a kv4p radio is in use, else null. */
    public static volatile String kv4p;

    public String id = "unknown", name = "", source = "built-in", restrictedBy;
    public int revision;
    public boolean supported, verified, txBlocked, txTestUnverified, moduleLoader;
    public boolean pttSenderOpen;
    /** Absent nodes, lines and the vendor serial library stay null. */
    public String protocol = "mcu68", controlPort = "", pcmPort, serialLib;
    public int baud = 57600, pcmBaud = 230400;
    public String stockApp = "", stockService = "";
    public String powerNode, pttNode, rxDetectNode;
    public String[][] lineSetup, rxLinesOn, rxLinesOff, txLinesOn, txLinesOff, muteLines;
    public String[] sepolicy = {}, pttActions = {}, pttKey;
    public int[] stockCommands = {};
    public Audio audio = Audio.UART_PCM;
    public DirectAudio directAudio;
    public boolean appPlayback, appTxAudible, bootMicInterrupt, radioBlocksCharging, portToApp;
    public boolean rssi = true, sendStopStatus, smsUtf8, smsArmorBody, smsShortHeader;
    public boolean txAudioOnSendStart, keypad, timeSlots = true, vhfWideOnly, radioTakesUsb;
    public boolean noBootBroadcast;
    public int analogVolume = 5, fixedModuleVolume = -1;
    public int scanDwellMs = 1500, scopeReadMs = 60, scopeSettleMs = 40, minKeyGapMs = 300;
    public int txAudioLeadMs = 120, txAudioTailMs = 150, txReleaseHoldMs = 100, pollPauseMs = 50;
    public double rssiStepDb = 1.0, rssiOffsetDb = 0, rssiMaxDbm = -40;
    /** Tunable ranges as [low, high] pairs in Hz. */
    public long[] bandsHz = {136_000_000L, 174_000_000L, 400_000_000L, 480_000_000L};

    /**
     * The profiles this APK ships, in the signed list's entry form. The match block names the
     * model texts (manufacturer, model and device, lower case) a phone is recognised by.
     */
    private static final String[] BUILT_IN = {
            "{id:'unihertz-atomxl',name:'Unihertz Atom XL',revision:1,supported:true,"
                    + "verified:true,moduleLoader:true,protocol:'agold',controlPort:'/dev/ttyACM0',baud:0,"
                    + "powerNode:'/sys/bus/platform/drivers/mcu/mcu_power',audio:'CAMCORDER',"
                    + "radioTakesUsb:true,match:{model:['atom_xl','atom xl']}}",
            "{id:'ulefone-armor26ultra',name:'Ulefone Armor 26 Ultra',revision:1,supported:true,verified:true,"
                    + "moduleLoader:true,protocol:'mcu68',controlPort:'/dev/ttyS1',baud:57600,"
                    + "pcmPort:'/dev/ttyS2',pcmBaud:230400,audio:'UART_PCM',bootMicInterrupt:true,"
                    + "match:{model:['armor 26 ultra']}}",
            "{id:'ulefone-armor3wt',name:'Ulefone Armor 3WT',revision:1,supported:true,"
                    + "protocol:'agold-legacy',controlPort:'" + ExtModuleLink.CONTROL_PORT + "',baud:0,"
                    + "audio:'EXTMODULE',smsUtf8:true,match:{model:['armor 3wt','armor_3wt']}}",
    };

    /** The kv4p radio's profile; the bands follow the chosen module. */
    private static final String KV4P = "{id:'kv4p',name:'kv4p HT',revision:1,supported:true,"
            + "verified:true,protocol:'kv4p',baud:115200,audio:'KV4P',timeSlots:false,"
            + "rssiStepDb:0.5,appTxAudible:false}";

    /** The profile in force: the registry's choice (built-in or a newer signed entry). */
    public static DeviceProfile detect() {
        return ProfileRegistry.active();
    }

    /** The profile this APK ships for the phone (or for the chosen kv4p radio). */
    public static DeviceProfile detectBuiltIn() {
        try {
            if (kv4p != null) {
                DeviceProfile p = fromJson(new JSONObject(KV4P));
                p.bandsHz = "uhf".equals(kv4p) ? new long[]{400_000_000L, 470_000_000L}
                        : new long[]{134_000_000L, 174_000_000L};
                return p;
            }
            String phone = (Build.MANUFACTURER + " " + Build.MODEL + " " + vendorModel() + " "
                    + Build.DEVICE).toLowerCase(Locale.ROOT);
            for (String entry : BUILT_IN) {
                JSONObject o = new JSONObject(entry);
                JSONArray models = o.getJSONObject("match").getJSONArray("model");
                for (int i = 0; i < models.length(); i++)
                    if (phone.contains(models.getString(i))) return fromJson(o);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        DeviceProfile unknown = new DeviceProfile();
        unknown.name = displayName(unknown, Build.MANUFACTURER, Build.MODEL);
        return unknown;
    }

    /** A profile from a JSON entry; keys are the field names, absent keys keep the defaults. */
    public static DeviceProfile fromJson(JSONObject o) throws JSONException {
        DeviceProfile p = new DeviceProfile();
        p.id = o.getString("id");
        p.name = o.optString("name", p.id);
        p.revision = o.optInt("revision", 0);
        p.supported = o.optBoolean("supported", true);
        p.verified = o.optBoolean("verified", false);
        p.txBlocked = o.optBoolean("txBlocked", false);
        p.txTestUnverified = o.optBoolean("txTestUnverified", false);
        p.moduleLoader = o.optBoolean("moduleLoader", false);
        p.pttSenderOpen = o.optBoolean("pttSenderOpen", false);
        p.protocol = o.optString("protocol", p.protocol);
        p.controlPort = o.optString("controlPort", "");
        p.pcmPort = o.optString("pcmPort", null);
        p.serialLib = o.optString("serialLib", null);
        p.baud = o.optInt("baud", p.baud);
        p.pcmBaud = o.optInt("pcmBaud", p.pcmBaud);
        p.stockApp = o.optString("stockApp", "");
        p.stockService = o.optString("stockService", "");
        p.powerNode = o.optString("powerNode", null);
        p.pttNode = o.optString("pttNode", null);
        p.rxDetectNode = o.optString("rxDetectNode", null);
        p.lineSetup = pairs(o.optJSONArray("lineSetup"));
        p.rxLinesOn = pairs(o.optJSONArray("rxLinesOn"));
        p.rxLinesOff = pairs(o.optJSONArray("rxLinesOff"));
        p.txLinesOn = pairs(o.optJSONArray("txLinesOn"));
        p.txLinesOff = pairs(o.optJSONArray("txLinesOff"));
        p.muteLines = pairs(o.optJSONArray("muteLines"));
        p.sepolicy = strings(o.optJSONArray("sepolicy"));
        p.pttActions = strings(o.optJSONArray("pttActions"));
        p.pttKey = o.has("pttKey") ? strings(o.optJSONArray("pttKey")) : null;
        JSONArray cmds = o.optJSONArray("stockCommands");
        p.stockCommands = new int[cmds == null ? 0 : cmds.length()];
        for (int i = 0; i < p.stockCommands.length; i++) p.stockCommands[i] = cmds.getInt(i);
        p.audio = Audio.valueOf(o.optString("audio", p.audio.name()));
        JSONObject da = o.optJSONObject("directAudio");
        if (da != null) {
            DirectAudio d = new DirectAudio();
            d.card = da.optInt("card", d.card);
            d.captureDevice = da.optInt("captureDevice", d.captureDevice);
            d.playbackDevice = da.optInt("playbackDevice", d.playbackDevice);
            d.rate = da.optInt("rate", d.rate);
            d.capturePeriod = da.optInt("capturePeriod", d.capturePeriod);
            d.capturePeriods = da.optInt("capturePeriods", d.capturePeriods);
            d.playbackPeriods = da.optInt("playbackPeriods", d.playbackPeriods);
            d.rxOn = strings(da.optJSONArray("rxOn"));
            d.txOn = strings(da.optJSONArray("txOn"));
            d.rxOff = strings(da.optJSONArray("rxOff"));
            d.txOff = strings(da.optJSONArray("txOff"));
            p.directAudio = d;
        }
        p.appPlayback = o.optBoolean("appPlayback", false);
        p.appTxAudible = o.optBoolean("appTxAudible", false);
        p.bootMicInterrupt = o.optBoolean("bootMicInterrupt", false);
        p.radioBlocksCharging = o.optBoolean("radioBlocksCharging", false);
        p.portToApp = o.optBoolean("portToApp", false);
        p.rssi = o.optBoolean("rssi", p.rssi);
        p.sendStopStatus = o.optBoolean("sendStopStatus", false);
        p.smsUtf8 = o.optBoolean("smsUtf8", false);
        p.smsArmorBody = o.optBoolean("smsArmorBody", false);
        p.smsShortHeader = o.optBoolean("smsShortHeader", false);
        p.txAudioOnSendStart = o.optBoolean("txAudioOnSendStart", false);
        p.keypad = o.optBoolean("keypad", false);
        p.timeSlots = o.optBoolean("timeSlots", p.timeSlots);
        p.vhfWideOnly = o.optBoolean("vhfWideOnly", false);
        p.radioTakesUsb = o.optBoolean("radioTakesUsb", false);
        p.noBootBroadcast = o.optBoolean("noBootBroadcast", false);
        p.analogVolume = o.optInt("analogVolume", p.analogVolume);
        p.fixedModuleVolume = o.optInt("fixedModuleVolume", p.fixedModuleVolume);
        p.scanDwellMs = o.optInt("scanDwellMs", p.scanDwellMs);
        p.scopeReadMs = o.optInt("scopeReadMs", p.scopeReadMs);
        p.scopeSettleMs = o.optInt("scopeSettleMs", p.scopeSettleMs);
        p.minKeyGapMs = o.optInt("minKeyGapMs", p.minKeyGapMs);
        p.txAudioLeadMs = o.optInt("txAudioLeadMs", p.txAudioLeadMs);
        p.txAudioTailMs = o.optInt("txAudioTailMs", p.txAudioTailMs);
        p.txReleaseHoldMs = o.optInt("txReleaseHoldMs", p.txReleaseHoldMs);
        p.pollPauseMs = o.optInt("pollPauseMs", p.pollPauseMs);
        p.rssiStepDb = o.optDouble("rssiStepDb", p.rssiStepDb);
        p.rssiOffsetDb = o.optDouble("rssiOffsetDb", p.rssiOffsetDb);
        p.rssiMaxDbm = o.optDouble("rssiMaxDbm", p.rssiMaxDbm);
        JSONArray bands = o.optJSONArray("bandsHz");
        if (bands != null) {
            p.bandsHz = new long[bands.length()];
            for (int i = 0; i < p.bandsHz.length; i++) p.bandsHz[i] = bands.getLong(i);
        }
        return p;
    }

    private static String[][] pairs(JSONArray a) throws JSONException {
        if (a == null) return null;
        String[][] out = new String[a.length()][];
        for (int i = 0; i < out.length; i++) out[i] = strings(a.getJSONArray(i));
        return out;
    }

    private static String[] strings(JSONArray a) throws JSONException {
        String[] out = new String[a == null ? 0 : a.length()];
        for (int i = 0; i < out.length; i++) out[i] = a.getString(i);
        return out;
    }

    /** A copy with the two trust flags set as given (advisories narrow a profile this way). */
    public DeviceProfile copy(boolean supported, boolean verified) {
        try {
            DeviceProfile p = (DeviceProfile) super.clone();
            p.supported = supported;
            p.verified = verified;
            return p;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The vendor's own model name (ro.product.vendor.model), or "". */
    public static String vendorModel() {
        try {
            Object v = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, "ro.product.vendor.model", "");
            return v == null ? "" : ((String) v).trim();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }

    /** Whether the profile in force can tune this frequency. */
    public static boolean inBands(long hz) {
        return detect().tunable(hz);
    }

    /** The phone's name: the profile's for a known phone, else maker and model. */
    public static String displayName(DeviceProfile p, String manufacturer, String model) {
        if (p != null && p.supported) return p.name;
        String m = model == null ? "" : model.trim();
        String maker = manufacturer == null ? "" : manufacturer.trim();
        return maker.isEmpty() || m.toLowerCase(Locale.ROOT).startsWith(maker.toLowerCase(Locale.ROOT))
                ? m : maker + " " + m;
    }

    /** The bands as text, e.g. "136–174 MHz and 400–480 MHz". */
    public String bandsText() {
        String out = "";
        for (int i = 0; i + 1 < bandsHz.length; i += 2) {
            String band = mhz(bandsHz[i]) + "–" + mhz(bandsHz[i + 1]) + " MHz";
            out = out.isEmpty() ? band : Txt.s(R.string.device_profile_bands_and, out, band);
        }
        return out;
    }

    private static String mhz(long hz) {
        return hz % 1_000_000L == 0 ? String.valueOf(hz / 1_000_000L)
                : String.format(Locale.US, "%.3f", hz / 1e6).replaceAll("0+$", "");
    }

    /** Whether a band pair holds this frequency (edges included). */
    public boolean tunable(long hz) {
        for (int i = 0; i + 1 < bandsHz.length; i += 2)
            if (hz >= bandsHz[i] && hz <= bandsHz[i + 1]) return true;
        return false;
    }

    public boolean kv4p() { return "kv4p".equals(protocol); }

    /** DMR modules; the SA818 class and the kv4p radio are analog only. */
    public boolean dmr() { return !kv4p() && !"sa818".equals(protocol); }

    public boolean hasContacts() { return dmr(); }

    /** DMR texts, or pager and M17 texts the app sends as audio. */
    public boolean hasMessages() { return dmr() || appTxAudio(); }

    /** True when the app carries the transmit audio (not the vendor's audio service). */
    public boolean appTxAudio() { return audio != Audio.TINY_SERVICE; }

    /** A module that takes this app's firmware by YMODEM (the Agold modules have their own loader). */
    public boolean firmwareLoader() {
        return moduleLoader && "mcu68".equals(protocol);
    }

    /** The module runs firmware that sends M17 symbols itself: only this app's firmware does. */
    public boolean symbolEngine() { return firmwareLoader(); }

    /** Whether the Agold module loader (replace and restore) is available. */
    public boolean agoldLoader(android.content.Context ctx) {
        return moduleLoader && "agold".equals(protocol);
    }

    /** Whether the firmware catalogue lists images for this phone. */
    public boolean firmwareCatalogued() {
        return "ulefone-armor26ultra".equals(id) || "unihertz-atomxl".equals(id);
    }

    /** A quiet frequency for the first listen check: PMR channel 1 when tunable, else mid first band. */
    public long listenTestHz() {
        return tunable(446_006_250L) ? 446_006_250L
                : bandsHz.length >= 2 ? (bandsHz[0] + bandsHz[1]) / 2 / 12_500 * 12_500 : 446_006_250L;
    }

    /** The module's power switch. */
    public SysfsGpio power() { return new SysfsGpio(powerNode, "1"); }

    /** The signal-scale offset at this frequency. */
    public double rssiOffsetFor(long hz) { return rssiOffsetDb; }

    /** The layout of the module's text body, as RadioEngine builds it. */
    public String textBody() {
        if ("agold-legacy".equals(protocol)) return "extmodule (UTF-16LE, 24-bit id)";
        if ("agold".equals(protocol)) return "agold (UTF-16LE, zero tail)";
        if (smsUtf8 && !smsArmorBody) return "UTF-8";
        if (smsShortHeader) return "short header (UTF-16LE)";
        return "armor (UTF-16LE)";
    }
}
