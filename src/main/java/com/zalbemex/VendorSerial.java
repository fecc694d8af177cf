/*
 * Copies a vendor native serial library and a C++ runtime into the app's private lib folder, loads
 * both, and records which of two Java wrapper classes, PRI or PLAIN, the library's JNI symbols
 * support. load must succeed before openPort does anything, because it sets the shared volatile
 * bound. openPort reads bound to pick the wrapper, then hides the chosen class behind Port, so
 * callers only ever see a descriptor and a release call.
 */
package com.zalbemex;

import android.content.Context;
import android.util.Log;

import com.talvora.port.SerialPort;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads the firmware's vendor serial library and binds whichever native serial wrapper it
 * exports, so ports can be opened through it from the app's own process.
 */
public final class VendorSerial {
    private static final String TAG = "VendorSerial";

    static final String PRI = "com.mitaren.prizeinterphone.serial.port.SerialPort";
    static final String PLAIN = "com.talvora.port.SerialPort";

    /**
     * Class name of the wrapper chosen at load; null until a load succeeds and never reset, so
     * every later load call returns true at once.
     */
    private static volatile String bound;

    /**
     * The wrapper the library exports, from its JNI symbols: the plain one only when it alone is
     * present, otherwise the vendor one.
     */
    static String wrapperFor(String jniSymbols) {
        // Example: symbols naming only PLAIN + ".open" give PLAIN; symbols naming both, neither,
        // or an empty string give PRI.
        return jniSymbols.contains(PLAIN + ".open") && !jniSymbols.contains(PRI + ".open")
                ? PLAIN : PRI;
    }

    /** True when the symbols name either wrapper, or when no symbols could be read at all. */
    static boolean haveWrapper(String jniSymbols) {
        // An empty string counts as a pass, so an unreadable symbol list does not block loading; a
        // non-empty list naming neither open entry fails.
        return jniSymbols.isEmpty() || jniSymbols.contains(PRI + ".open")
                || jniSymbols.contains(PLAIN + ".open");
    }

    /** Copies the library (and a libc++ for it) into the app's files, loads it, binds its wrapper. */
    public static synchronized boolean load(Context ctx, String vendorLib) {
        if (bound != null) {
            return true;
        }
        if (vendorLib == null) {
            return false;
        }
        try {
            File src = new File(vendorLib);
            File dir = new File(ctx.getFilesDir(), "lib");
            dir.mkdirs();
            // Load the C++ runtime first: the one next to the library, else the system's.
            File cxx = new File(src.getParentFile(), "libc++.so");
            if (!cxx.exists()) {
                cxx = new File("/system/lib64/libc++.so");
            }
            // A failing runtime load is only logged; the library load below still decides the
            // result.
            if (cxx.exists()) {
                try {
                    System.load(copy(cxx, dir).getAbsolutePath());
                } catch (Throwable t) {
                    Log.w(TAG, "libc++: " + t);
                }
            }
            // Symbols are read from the source path before copying, and bound is set only after
            // System.load returns, so a failed load leaves the class unbound and a later call may
            // retry.
            String symbols = DeviceReport.jniSymbols(src);
            if (!haveWrapper(symbols)) {
                Log.w(TAG, "load " + vendorLib + ": no serial wrapper symbols");
                return false;
            }
            String wrapper = wrapperFor(symbols);
            System.load(copy(src, dir).getAbsolutePath());
            bound = wrapper;
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "load " + vendorLib + ": " + t);
            return false;
        }
    }

    private static File copy(File src, File dir) throws IOException {
        File to = new File(dir, src.getName());
        // Only presence and length are compared, so an existing copy of the same size is reused as
        // it is.
        if (!to.exists() || to.length() != src.length()) {
            try (InputStream in = new FileInputStream(src);
                    OutputStream out = new FileOutputStream(to)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
            }
        }
        return to;
    }

    public static boolean isLoaded() {
        return bound != null;
    }

    /** The two calls we use, so the caller neither knows nor cares which wrapper it got. */
    public interface Port {
        FileDescriptor fd();

        void release();
    }

    /** Opens through the wrapper bound at load time; null if none is bound or the open fails. */
    public static Port openPort(String path, int baud) {
        String cls = bound;
        if (cls == null) {
            return null;
        }
        try {
            return open(cls, path, baud);
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, cls + ": " + e);
            return null;
        }
    }

    private static Port open(String cls, String path, int baud) {
        // Both branches wrap the class's static openPort result in an anonymous Port that forwards
        // fd and release; a null result stays null.
        if (PLAIN.equals(cls)) {
            SerialPort p = SerialPort.openPort(path, baud);
            return p == null ? null : new Port() {
                @Override
                public FileDescriptor fd() {
                    return p.fd();
                }
                @Override
                public void release() {
                    p.release();
                }
            };
        }
        com.mitaren.prizeinterphone.serial.port.SerialPort p =
                com.mitaren.prizeinterphone.serial.port.SerialPort.openPort(path, baud);
        return p == null ? null : new Port() {
            @Override
            public FileDescriptor fd() {
                return p.fd();
            }
            @Override
            public void release() {
                p.release();
            }
        };
    }

}
