/*
 * Defines the operations a radio module driver offers: opening its link, a boot handshake,
 * queries, settings, diagnostic frames, keying, power control and raw register access. Nearly
 * every command declares IOException, so each call must handle a failing link. Default methods
 * cover modules without a feature: releasing the key line, the boot timeout and the polite time do
 * nothing; the bootloader route throws; health probes report neutral values; the protocol name is
 * fixed and DMR is assumed.
 */
package com.zalbemex;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface ModuleEngine {
    DeviceProfile profile();
    void open() throws IOException;
    void close();
    boolean isOpen();

    void bootHandshake(Runnable onDone, boolean cold) throws IOException;

    void queryVersion() throws IOException;
    void queryInit() throws IOException;
    void queryCallerInfo() throws IOException;
    void sendSms(int callType, int id, int group, String text) throws IOException;
    void fetchSms() throws IOException;
    void queryRssi() throws IOException;
    int[] rssiCounts();

    boolean rawSession();

    Frame diag40(byte[] frame40) throws IOException;
    /**
     * Same as diag40 but with a timeout chosen by the caller.
     */
    Frame diag40(byte[] frame40, int timeoutMs) throws IOException;
    List<Frame> diag40n(byte[] frame40, int count, int timeoutMs) throws IOException;

    void diagCommand(int cmd) throws IOException;
    void diagCommand(int cmd, int arg) throws IOException;
    void diagPcm(int blockSeq, byte[] pcm) throws IOException;
    void diagSine(int samples, int amp, int hz) throws IOException;

    /**
     * No-op by default, for engines with nothing to release.
     */
    default void releaseKeyLine() throws IOException {
    }

    void ptt(boolean down) throws IOException;

    // Keys the transmitter like PTT unless the engine has its own route.
    default void symbolKey(boolean down) throws IOException {
        // With no override, symbol keying is the same as PTT.
        ptt(down);
    }

    Map<Integer, RadioEngine.CommandStats> stats();
    long unansweredForMs();

    String pttNode();

    void setInterrupt(boolean on) throws IOException;

    int readRaw(int timeoutMs) throws IOException;
    void writeRaw(byte[] data) throws IOException;

    String powerNode();

    String powerState();

    void powerOff() throws IOException;
    boolean powerOn() throws IOException;

    void powerCycle() throws IOException;

    /**
     * By default the module stays powered; the returned text is a status message for the caller.
     */
    default String handBackPowerOff() throws IOException {
        return "module kept on (this radio)";
    }

    void setMic(int level) throws IOException;
    void setSquelch(int level) throws IOException;
    void setMonitor(boolean on) throws IOException;
    void setMonitorRaw(int level) throws IOException;
    void setVolume(int level) throws IOException;
    void setTot(int seconds) throws IOException;

    /**
     * Ignored by default; unlike the other setters, it declares no IOException.
     */
    default void setBootTot(int seconds) {
    }

    default void setPolite(int seconds) throws IOException {
    }

    void setSpkEn(boolean on) throws IOException;

    void setAnalog(int id, int rxHz, int txHz, int power, int bw, int txCtcss, int rxCtcss,
            int squelch, int micGain, int volume, int threshold) throws IOException;
    void setDigital(int id, int rxHz, int txHz, int[] cssi, int txDev, int power, int bw,
            int rxCtcss, int txCtcss, int squelch, int micGain, int volume, int threshold) throws IOException;

    default String protocol() {
        return "mcu68";
    }

    default void loaderOpen() throws IOException {
        // Callers must catch this for modules that have no bootloader route.
        throw new IOException("no bootloader route on this module");
    }

    default boolean writeStalled() { return false; }

    /**
     * Long.MAX_VALUE means no report has been seen, so any age threshold counts as exceeded.
     */
    default long sinceModuleReportMs() { return Long.MAX_VALUE; }

    /**
     * -1 marks the count as not available on this engine.
     */
    default long receptionLineBytes() { return -1; }

    default boolean dmr() {
        return true;
    }

    boolean waitBooted(long timeoutMs);

    /**
     * These neutral defaults give zero counts and times and ignore the speaker level.
     */
    default int unansweredInARow() { return 0; }
    default void setSpeakerLevel(int tenths) {}
    default long lastSpeakerCmdAt() { return 0; }

    default void reopenPort() throws IOException {}

    /**
     * A default of false means the link is never reported dead.
     */
    default boolean linkDead() { return false; }

    void startDivert();
    void stopDivert();
}
