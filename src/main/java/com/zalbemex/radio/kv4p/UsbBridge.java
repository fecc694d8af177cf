/*
 * The USB-serial bridges kv4p boards carry and the control transfers each needs: line setup at a
 * baud rate, the DTR/RTS leads, and the lead sequence that pulses the ESP32's EN pin so the board
 * restarts and sends its HELLO. The vendor/product pairs are the ones res/xml/kv4p_usb.xml lists
 * for the attach filter; the two must name the same devices.
 */
package com.zalbemex.radio.kv4p;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Control messages of the USB-serial bridge chips. */
public final class UsbBridge {
    private UsbBridge() {}

    public enum Chip { CDC_ACM, CP210X, CH34X, FTDI }

    /** One control transfer. */
    public static final class Ctl {
        public final int type, request, value, index;
        public final byte[] data;

        Ctl(int type, int request, int value, int index, byte[] data) {
            this.type = type;
            this.request = request;
            this.value = value;
            this.index = index;
            this.data = data;
        }

        @Override public String toString() {
            return String.format(Locale.US, "%02X/%02X value %04X index %04X%s", type, request,
                    value & 0xFFFF, index & 0xFFFF, data == null ? "" : " +" + data.length + " bytes");
        }
    }

    /** The chip of a known bridge, or null. */
    public static Chip chipFor(int vid, int pid) {
        switch (id(vid, pid)) {
            case "1a86:7523": return Chip.CH34X;     // CH340
            case "1a86:55d4": return Chip.CDC_ACM;   // CH9102
            case "10c4:ea60": return Chip.CP210X;    // CP2102
            case "0403:6001": return Chip.FTDI;      // FT232R
            case "303a:1001": return Chip.CDC_ACM;   // ESP32-S3 USB serial
            default: return null;
        }
    }

    public static String id(int vid, int pid) {
        return String.format(Locale.US, "%04x:%04x", vid, pid);
    }

    /** Line setup: 8 data bits, no parity, one stop bit at the given baud. */
    public static List<Ctl> open(Chip chip, int baud, int ctlIndex) {
        List<Ctl> out = new ArrayList<>();
        switch (chip) {
            case CDC_ACM:
                // SET_LINE_CODING: rate, 1 stop bit, no parity, 8 bits.
                out.add(new Ctl(0x21, 0x20, 0, ctlIndex, new byte[] {
                        (byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24), 0, 0, 8 }));
                break;
            case CP210X:
                out.add(new Ctl(0x41, 0x00, 1, ctlIndex, null));                 // IFC_ENABLE
                out.add(new Ctl(0x41, 0x1E, 0, ctlIndex, new byte[] {             // SET_BAUDRATE
                        (byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24) }));
                out.add(new Ctl(0x41, 0x03, 0x0800, ctlIndex, null));            // SET_LINE_CTL 8N1
                break;
            case CH34X:
                out.add(new Ctl(0x40, 0xA1, 0, 0, null));                        // serial init
                out.add(new Ctl(0x40, 0x9A, 0x1312, ch34xDivisor(baud), null));  // prescaler, divisor
                out.add(new Ctl(0x40, 0x9A, 0x2518, 0x00C3, null));              // LCR: rx, tx, 8N1
                break;
            case FTDI:
                out.add(new Ctl(0x40, 0x00, 0, ctlIndex + 1, null));             // reset
                out.add(new Ctl(0x40, 0x03, ftdiDivisor(baud), ctlIndex + 1, null));
                out.add(new Ctl(0x40, 0x04, 0x0008, ctlIndex + 1, null));        // 8N1
                break;
        }
        return out;
    }

    /** Sets both modem-control leads. */
    public static Ctl lines(Chip chip, boolean dtr, boolean rts, int ctlIndex) {
        int bits = (dtr ? 1 : 0) | (rts ? 2 : 0);
        switch (chip) {
            case CP210X: return new Ctl(0x41, 0x07, 0x0300 | bits, ctlIndex, null);        // SET_MHS
            case CH34X:
                // The chip takes the leads inverted: DTR is bit 5, RTS bit 6.
                return new Ctl(0x40, 0xA4, ~((dtr ? 0x20 : 0) | (rts ? 0x40 : 0)) & 0xFFFF, 0, null);
            case FTDI: return new Ctl(0x40, 0x01, 0x0300 | bits, ctlIndex + 1, null);     // SET_MODEM_CTRL
            default: return new Ctl(0x21, 0x22, bits, ctlIndex, null);                    // SET_CONTROL_LINE_STATE
        }
    }

    /**
     * {dtr, rts, delayMs} steps that restart the board: RTS alone pulls EN low, then both leads
     * back up let it run (with IO0 high, so it boots its firmware). Empty where that is not wired.
     */
    public static int[][] restart(Chip chip) {
        return new int[][] { { 0, 1, 100 }, { 1, 1, 0 } };
    }

    /**
     * CH34x baud register: (256 - divisor) << 8 | factor bit | prescaler. Prescaler 3 with the
     * factor bit runs the divisor from 12 MHz; without the bit from half that, preferred when the
     * divisor is even.
     */
    static int ch34xDivisor(int baud) {
        // Example: 115200 takes 12 MHz / 104, the same as 6 MHz / 52: 0xCC03.
        for (int ps = 3; ps >= 0; ps--) {
            long clock = 12_000_000L >> (3 * (3 - ps));
            long div = Math.round((double) clock / baud);
            if (div < 9 || div > 255) continue;
            return (int) (div % 2 == 0 ? (256 - div / 2) << 8 | ps : (256 - div) << 8 | 0x04 | ps);
        }
        return 0xCC03;
    }

    /** FTDI divisor of its 3 MHz base, eighths in the top bits. */
    static int ftdiDivisor(int baud) {
        // Example: 115200 gives 26 and no fraction (3 MHz / 115200 = 26.04).
        int eighths = Math.round(3_000_000f * 8 / baud);
        int whole = eighths >> 3;
        int[] code = { 0, 3, 2, 4, 1, 5, 6, 7 };
        return whole | code[eighths & 7] << 14;
    }
}
