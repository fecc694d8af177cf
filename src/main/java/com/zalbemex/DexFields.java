/*
 * A small reader of Dalvik executables for the device report. It walks the string, type, field
 * and method tables and the class definitions, and answers two questions about an app: which
 * static String fields start out holding a wanted text (a device path), and which methods use
 * such a text, through const-string or through one of those fields, together with the value the
 * method goes on to write there (the next short const-string or small constant) or "read".
 */
package com.zalbemex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Static string fields and path use in a classes.dex. */
final class DexFields {

    private final ByteBuffer b;
    private final int strings, stringsOff, typesOff, fieldsOff, methodsOff, classes, classesOff;

    private DexFields(byte[] dex) {
        b = ByteBuffer.wrap(dex).order(ByteOrder.LITTLE_ENDIAN);
        strings = b.getInt(0x38);
        stringsOff = b.getInt(0x3C);
        typesOff = b.getInt(0x44);
        fieldsOff = b.getInt(0x54);
        methodsOff = b.getInt(0x5C);
        classes = b.getInt(0x60);
        classesOff = b.getInt(0x64);
    }

    /** Rows {class descriptor, field name, value} for static String fields whose value passes. */
    static List<String[]> staticStrings(byte[] dex, Predicate<String> want) {
        List<String[]> out = new ArrayList<>();
        if (!isDex(dex)) return out;
        new DexFields(dex).walk(want, out, null);
        return out;
    }

    /**
     * Rows {class descriptor, method name, field name or "", path, value written or "read"}: one
     * for each use of a wanted text in a method's code.
     */
    static List<String[]> lineUse(byte[] dex, Predicate<String> want) {
        List<String[]> out = new ArrayList<>();
        if (!isDex(dex)) return out;
        DexFields d = new DexFields(dex);
        List<String[]> fields = new ArrayList<>();
        Map<Integer, String[]> byField = new HashMap<>();
        d.walk(want, fields, byField);
        d.code(want, byField, out);
        return out;
    }

    private static boolean isDex(byte[] dex) {
        return dex != null && dex.length > 0x70 && dex[0] == 'd' && dex[1] == 'e' && dex[2] == 'x';
    }

    // --- tables ---------------------------------------------------------------------------

    private String string(int idx) {
        if (idx < 0 || idx >= strings) return "";
        int p = b.getInt(stringsOff + idx * 4);
        int[] at = { p };
        int len = uleb(at);
        // Modified UTF-8; device paths are ASCII, anything else is kept as one char per unit.
        StringBuilder sb = new StringBuilder(len);
        p = at[0];
        while (sb.length() < len) {
            int c = b.get(p++) & 0xFF;
            if (c >= 0xE0) {
                c = (c & 0x0F) << 12 | (b.get(p++) & 0x3F) << 6 | (b.get(p++) & 0x3F);
            } else if (c >= 0xC0) {
                c = (c & 0x1F) << 6 | (b.get(p++) & 0x3F);
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    private String type(int idx) {
        return string(b.getInt(typesOff + idx * 4));
    }

    private int uleb(int[] at) {
        int v = 0, shift = 0, c;
        do {
            c = b.get(at[0]++) & 0xFF;
            v |= (c & 0x7F) << shift;
            shift += 7;
        } while ((c & 0x80) != 0);
        return v;
    }

    /** Static String fields with wanted values: into rows, and by field index when asked. */
    private void walk(Predicate<String> want, List<String[]> rows, Map<Integer, String[]> byField) {
        for (int c = 0; c < classes; c++) {
            int def = classesOff + c * 32;
            int data = b.getInt(def + 24), values = b.getInt(def + 28);
            if (data == 0 || values == 0) continue;
            int[] at = { data };
            int statics = uleb(at);
            uleb(at);
            uleb(at);
            uleb(at);
            int[] va = { values };
            int n = uleb(va);
            int field = 0;
            for (int i = 0; i < statics; i++) {
                field += uleb(at);
                uleb(at);
                if (i >= n) continue;
                int head = b.get(va[0]++) & 0xFF;
                int kind = head & 0x1F, arg = head >> 5;
                if (kind == 0x17) {
                    String v = string((int) sized(va, arg + 1));
                    if (want.test(v)) {
                        String[] row = { type(b.getShort(fieldsOff + field * 8) & 0xFFFF),
                                string(b.getInt(fieldsOff + field * 8 + 4)), v };
                        rows.add(row);
                        if (byField != null) byField.put(field, row);
                    }
                } else {
                    skipValue(va, kind, arg);
                }
            }
        }
    }

    private long sized(int[] at, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) v |= (long) (b.get(at[0]++) & 0xFF) << (8 * i);
        return v;
    }

    private void skipValue(int[] at, int kind, int arg) {
        if (kind == 0x1C) {                       // array
            for (int n = uleb(at), i = 0; i < n; i++) nextValue(at);
        } else if (kind == 0x1D) {                // annotation
            uleb(at);
            for (int n = uleb(at), i = 0; i < n; i++) {
                uleb(at);
                nextValue(at);
            }
        } else if (kind != 0x1E && kind != 0x1F) { // null and boolean carry no bytes
            at[0] += arg + 1;
        }
    }

    private void nextValue(int[] at) {
        int head = b.get(at[0]++) & 0xFF;
        skipValue(at, head & 0x1F, head >> 5);
    }

    // --- code -----------------------------------------------------------------------------

    private void code(Predicate<String> want, Map<Integer, String[]> byField, List<String[]> out) {
        for (int c = 0; c < classes; c++) {
            int data = b.getInt(classesOff + c * 32 + 24);
            if (data == 0) continue;
            int[] at = { data };
            int sf = uleb(at), inf = uleb(at), dm = uleb(at), vm = uleb(at);
            for (int i = 0; i < sf + inf; i++) {
                uleb(at);
                uleb(at);
            }
            for (int group = 0; group < 2; group++) {
                int method = 0;
                for (int i = 0, n = group == 0 ? dm : vm; i < n; i++) {
                    method += uleb(at);
                    uleb(at);
                    int codeOff = uleb(at);
                    if (codeOff != 0) method(method, codeOff, want, byField, out);
                }
            }
        }
    }

    private void method(int method, int codeOff, Predicate<String> want, Map<Integer, String[]> byField,
                        List<String[]> out) {
        int units = b.getInt(codeOff + 12);
        int base = codeOff + 16;
        String cls = null, name = null;
        String[] open = null;   // the row of the last path seen, still waiting for its value
        for (int pc = 0; pc < units; ) {
            int at = base + pc * 2;
            int op = b.get(at) & 0xFF;
            String text = null, field = "";
            if (op == 0x1A) text = string(b.getShort(at + 2) & 0xFFFF);
            else if (op == 0x1B) text = string(b.getInt(at + 2));
            else if (op == 0x62) {                  // sget-object
                String[] f = byField.get(b.getShort(at + 2) & 0xFFFF);
                if (f != null) {
                    text = f[2];
                    field = f[1];
                }
            }
            if (text != null && want.test(text)) {
                if (open != null) out.add(open);
                if (cls == null) {
                    cls = type(b.getShort(methodsOff + method * 8) & 0xFFFF);
                    name = string(b.getInt(methodsOff + method * 8 + 4));
                }
                open = new String[] { cls, name, field, text, "read" };
            } else if (open != null && text != null && text.length() <= 16 && !text.startsWith("/")) {
                open[4] = text;
                out.add(open);
                open = null;
            } else if (open != null && (op == 0x12 || op == 0x13)) {
                // const/4 and const/16: the written number.
                open[4] = String.valueOf(op == 0x12 ? (byte) (b.get(at + 1)) >> 4 : b.getShort(at + 2));
                out.add(open);
                open = null;
            }
            pc += size(op, at);
        }
        if (open != null) out.add(open);
    }

    /** Code units of the instruction at this offset, payload tables included. */
    private int size(int op, int at) {
        if (op == 0x00) {
            int ident = b.getShort(at) & 0xFFFF;
            if (ident == 0x0100) return (b.getShort(at + 2) & 0xFFFF) * 2 + 4;
            if (ident == 0x0200) return (b.getShort(at + 2) & 0xFFFF) * 4 + 2;
            if (ident == 0x0300) {
                long bytes = (b.getShort(at + 2) & 0xFFFF) * (b.getInt(at + 4) & 0xFFFFFFFFL);
                return (int) ((bytes + 1) / 2 + 4);
            }
            return 1;
        }
        return SIZE[op];
    }

    private static final byte[] SIZE = new byte[256];

    static {
        // Units per opcode by instruction format; unused opcodes count 1.
        String[] ranges = {
                "01-01:1", "02-02:2", "03-03:3", "04-04:1", "05-05:2", "06-06:3", "07-07:1", "08-08:2",
                "09-09:3", "0a-12:1", "13-13:2", "14-14:3", "15-16:2", "17-17:3", "18-18:5", "19-1a:2",
                "1b-1b:3", "1c-1c:2", "1d-1e:1", "1f-20:2", "21-21:1", "22-23:2", "24-26:3", "27-28:1",
                "29-29:2", "2a-2c:3", "2d-3d:2", "3e-43:1", "44-6d:2", "6e-72:3", "73-73:1", "74-78:3",
                "79-8f:1", "90-af:2", "b0-cf:1", "d0-e2:2", "e3-f9:1", "fa-fb:4", "fc-fd:3", "fe-ff:2" };
        for (String r : ranges) {
            int from = Integer.parseInt(r.substring(0, 2), 16), to = Integer.parseInt(r.substring(3, 5), 16);
            for (int op = from; op <= to; op++) SIZE[op] = (byte) (r.charAt(6) - '0');
        }
        SIZE[0] = 1;
    }
}
