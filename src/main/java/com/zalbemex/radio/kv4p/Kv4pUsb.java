/*
 * Finds known USB serial bridges, gets permission for them and runs the KV4P link over one as a
 * bulk byte pipe. open() claims the interfaces and sends the bridge setup and DTR/RTS control
 * messages built by UsbBridge. It then registers a detach receiver and starts a reader thread. The
 * reader polls the bulk IN endpoint and passes data to the listener. Writes go out in chunks under
 * a lock. The detach receiver, repeated read timeouts that find the device gone, and three failed
 * writes in a row all end in lost(). lost() closes everything once and informs the listener.
 */
package com.zalbemex.radio.kv4p;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * A bulk byte pipe over a USB serial bridge. The bridges differ only in their
 * control messages; data goes over the first interface with a bulk IN/OUT pair.
 */
public final class Kv4pUsb implements Kv4pTransport
{

    public static final String PORT = "usb:kv4p";

    private final Context app;
    private final UsbDevice device;
    private final UsbBridge.Chip chip;
    private UsbDeviceConnection conn;
    private UsbInterface dataIfc;
    private UsbInterface ctlIfc;
    private UsbEndpoint in, out;
    /**
     * Interface id of the control interface, passed as the index of every control message.
     */
    private int ctlIndex;
    private volatile Listener listener;
    private BroadcastReceiver detach;
    private Thread reader;
    private volatile boolean open;
    private final Object writeLock = new Object();
    private final AtomicBoolean lostOnce = new AtomicBoolean();
    private volatile long bytesIn;
    private volatile long bytesOut;
    /**
     * Consecutive failed bulk writes, across write calls; any successful transfer resets it.
     */
    private volatile int writeFailures;

    /** The attached device that answers to a bridge we know, or null. */
    public static UsbDevice find(Context ctx)
    {
        // Returns the first match in the device map's iteration order; findAll gives a stable
        // order.
        UsbManager usb = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (usb == null) return null;
        try
        {
            for (UsbDevice d : usb.getDeviceList().values())
                if (UsbBridge.chipFor(d.getVendorId(), d.getProductId()) != null) return d;
        }
        catch (Throwable ignored) { }
        return null;
    }

    /** Every known bridge on the bus, sorted by device name so the order is
     *  stable. */
    public static List<UsbDevice> findAll(Context ctx)
    {
        List<UsbDevice> out = new ArrayList<>();
        UsbManager usb = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (usb == null) return out;
        try
        {
            for (UsbDevice d : usb.getDeviceList().values())
                if (UsbBridge.chipFor(d.getVendorId(), d.getProductId()) != null) out.add(d);
        }
        catch (Throwable ignored) { }
        // Sorting by device name keeps the list order, and so byKey's first match, the same
        // between calls.
        out.sort((a, b) -> a.getDeviceName().compareTo(b.getDeviceName()));
        return out;
    }

    /** A key for the device: its id and serial number where available,
     *  otherwise its device name. */
    public static String key(UsbDevice d)
    {
        if (d == null) return null;
        try
        {
            String sn = d.getSerialNumber();
            if (sn != null && !sn.isEmpty())
                return UsbBridge.id(d.getVendorId(), d.getProductId()) + "_" + sn;
        }
        catch (Throwable ignored) { } /* needs the permission it may not yet hold */
        // Falls back to the bus device name, which identifies the port rather than the unit.
        return d.getDeviceName();
    }

    /** The attached device a {@link #key} names, or null if it is unplugged. */
    public static UsbDevice byKey(Context ctx, String key)
    {
        if (key == null) return null;
        // Scans only known bridges, so a key for any other device never matches.
        for (UsbDevice d : findAll(ctx))
            if (key.equals(key(d))) return d;
        return null;
    }

    public static boolean hasPermission(Context ctx, UsbDevice d)
    {
        UsbManager usb = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        return usb != null && d != null && usb.hasPermission(d);
    }

    public static final String ACTION_PERMISSION = "com.zalbemex.radio.KV4P_USB_PERMISSION";

    /**
     * Ask the user for access to the bridge. The answer arrives as a broadcast;
     * if permission is already held, the callback runs at once.
     */
    public static void requestPermission(Context ctx, UsbDevice d, Consumer<Boolean> done)
    {
        // The application context keeps the receiver and the pending intent from holding an
        // activity.
        Context app = ctx.getApplicationContext();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The callback always runs exactly once: at once for a missing service, missing device or
        // permission already held, otherwise from the broadcast.
        if (usb == null || d == null) { done.accept(false); return; }
        if (usb.hasPermission(d)) { done.accept(true); return; }
        BroadcastReceiver r = new BroadcastReceiver()
        {
            @Override public void onReceive(Context c, Intent i)
            {
                // The receiver is one-shot and unregisters itself before reporting the answer.
                try { app.unregisterReceiver(this); } catch (Throwable ignored) { }
                done.accept(i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            }
        };
        IntentFilter f = new IntentFilter(ACTION_PERMISSION);
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
        else app.registerReceiver(r, f);
        // The intent is limited to this package. It is mutable from API 31 because the system adds
        // EXTRA_PERMISSION_GRANTED to it.
        PendingIntent pi = PendingIntent.getBroadcast(app, 0,
                new Intent(ACTION_PERMISSION).setPackage(app.getPackageName()),
                Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        usb.requestPermission(d, pi);
    }

    /** Human-readable identity for logs. Guarded: some fields throw without
     *  permission to the device. */
    public static String describe(UsbDevice d)
    {
        if (d == null) return "no kv4p bridge attached";
        StringBuilder sb = new StringBuilder();
        sb.append(UsbBridge.chipFor(d.getVendorId(), d.getProductId()))
          .append(' ').append(UsbBridge.id(d.getVendorId(), d.getProductId()));
        try { if (d.getManufacturerName() != null) sb.append(" ").append(d.getManufacturerName()); }
        catch (Throwable ignored) { }
        try { if (d.getProductName() != null) sb.append(" «").append(d.getProductName()).append('»'); }
        catch (Throwable ignored) { }
        sb.append(", ").append(d.getInterfaceCount()).append(" interface(s)");
        return sb.toString();
    }

    public Kv4pUsb(Context ctx, UsbDevice device)
    {
        this.app = ctx.getApplicationContext();
        this.device = device;
        // chip may be null for a device no bridge matches; only find() and findAll() filter for
        // known bridges.
        this.chip = UsbBridge.chipFor(device.getVendorId(), device.getProductId());
    }

    @Override public String name() { return describe(device); }
    @Override public boolean isOpen() { return open; }
    @Override public long[] byteCounts() { return new long[]{bytesIn, bytesOut}; }

    @Override
    public synchronized void open(Listener listener) throws IOException
    {
        // Setup order matters: permission, openDevice, pick interfaces, claim control then data,
        // bridge setup at 115200 baud, then DTR and RTS raised.
        if (open) return;
        // Cleared so that a line reopened after a drop can report its next loss.
        lostOnce.set(false);
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        if (usb == null) throw new IOException("no USB host service on this phone");
        if (!usb.hasPermission(device)) throw new IOException("USB permission not granted for the kv4p");
        conn = usb.openDevice(device);
        if (conn == null) throw new IOException("the kv4p's USB device would not open");

        try
        {
            pickInterfaces();

            /* CDC-ACM splits control and data across separate interfaces; the
               control interface has to be claimed as well. */
            if (ctlIfc != null && ctlIfc != dataIfc)
                if (!conn.claimInterface(ctlIfc, true))
                    throw new IOException("control interface busy");
            if (!conn.claimInterface(dataIfc, true))
                throw new IOException("data interface busy");

            for (UsbBridge.Ctl c : UsbBridge.open(chip, 115200, ctlIndex)) control(c);
            control(UsbBridge.lines(chip, true, true, ctlIndex));
        }
        catch (IOException e)
        {
            // Any setup failure releases whatever was claimed and closes the connection, so the
            // line stays closed with no listener.
            closeQuietly();
            throw e;
        }

        // The listener and open flag are set only after setup succeeds; the reader thread starts
        // last so it sees both.
        this.listener = listener;
        this.open = true;
        watchDetach();
        reader = new Thread(this::readLoop, "kv4p-usb-rx");
        reader.setDaemon(true);
        reader.start();
    }

    private void pickInterfaces() throws IOException
    {
        dataIfc = null;
        ctlIfc = null;
        // Within one interface the last bulk endpoint seen in each direction wins; the data
        // interface is the first that has both directions.
        for (int i = 0; i < device.getInterfaceCount(); i++)
        {
            UsbInterface iface = device.getInterface(i);
            UsbEndpoint ein = null, eout = null;
            for (int j = 0; j < iface.getEndpointCount(); j++)
            {
                UsbEndpoint ep = iface.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
                {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) ein = ep;
                    else eout = ep;
                }
            }
            /* On CDC-ACM the first communications-class interface is the
               control interface; the data interface is the first with a bulk
               IN/OUT pair. */
            if (chip == UsbBridge.Chip.CDC_ACM && iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM
                    && ctlIfc == null)
                ctlIfc = iface;
            if (ein != null && eout != null && dataIfc == null)
            {
                dataIfc = iface;
                in = ein;
                out = eout;
            }
        }
        if (dataIfc == null) throw new IOException("no bulk endpoints on the kv4p's USB device");
        // Bridges without a separate control interface take their control messages on the data
        // interface.
        if (ctlIfc == null) ctlIfc = dataIfc;
        ctlIndex = ctlIfc.getId();
    }

    private void control(UsbBridge.Ctl c) throws IOException
    {
        // Timeout is 1000 ms; a negative result is a failed or timed-out transfer.
        UsbDeviceConnection k = conn;
        if (k == null) throw new IOException("kv4p USB line closed");
        int r = k.controlTransfer(c.type, c.request, c.value, c.index,
                c.data, c.data == null ? 0 : c.data.length, 1000);
        if (r < 0) throw new IOException("USB control " + c + " failed");
    }

    /** Drive the bridge's DTR and RTS lines while open. */
    @Override
    public void lines(boolean dtr, boolean rts) throws IOException
    {
        if (!open) throw new IOException("kv4p USB line closed");
        control(UsbBridge.lines(chip, dtr, rts, ctlIndex));
    }

    /** Play the bridge's restart sequence: each step sets DTR and RTS, then
     *  waits the given milliseconds. */
    @Override
    public boolean restartRadio() throws IOException
    {
        // Each step is {dtr, rts, delayMs}, with 1 meaning raised. For example {1, 0, 100} raises
        // DTR, drops RTS and waits 100 ms. An empty table means this bridge has no restart.
        int[][] steps = UsbBridge.restart(chip);
        if (steps.length == 0) return false;
        for (int[] s : steps)
        {
            // lines() throws if the link is closed, so a restart only works on an open link.
            lines(s[0] == 1, s[1] == 1);
            if (s[2] > 0) try { Thread.sleep(s[2]); }
            catch (InterruptedException e)
            {
                // The interrupt flag is restored before the failure is reported, so the caller can
                // still see it.
                Thread.currentThread().interrupt();
                throw new IOException("interrupted");
            }
        }
        return true;
    }

    @Override
    public void write(byte[] buf) throws IOException
    {
        if (!open) throw new IOException("kv4p USB line closed");
        synchronized (writeLock)
        {
            /* Send in chunks of at most 16 KiB; a transfer may take less, so
               loop until the whole buffer is sent. */
            int off = 0;
            while (off < buf.length)
            {
                // A 40000-byte buffer goes as 16384, 16384 and 7232 bytes. If a transfer takes
                // fewer, the next chunk starts where it stopped.
                int len = Math.min(16384, buf.length - off);
                // Only a buffer that fits in one chunk is sent without copying.
                byte[] chunk = (off == 0 && len == buf.length) ? buf : Arrays.copyOfRange(buf, off, off + len);
                UsbDeviceConnection c = conn;
                if (c == null) throw new IOException("kv4p USB line closed");
                int n = c.bulkTransfer(out, chunk, len, 1000);
                if (n < 0)
                {
                    // The third failure in a row closes the line and reports it; the IOException
                    // is thrown either way.
                    if (++writeFailures >= 3) lost("three USB writes failed in a row");
                    throw new IOException("USB write failed");
                }
                writeFailures = 0;
                off += n;
                bytesOut += n;
            }
        }
    }

    private void readLoop()
    {
        // Reads several packets at a time: a 64-byte packet size gives the 512 minimum, a 512-byte
        // packet size gives 4096.
        int cap = Math.max(512, in.getMaxPacketSize() * 8);
        byte[] buf = new byte[cap];
        int idleTimeouts = 0;
        while (open)
        {
            // The 200 ms timeout lets the loop notice a cleared open flag soon after close().
            UsbDeviceConnection c = conn;
            if (c == null) return; /* closed from our side or after a loss */
            int n = c.bulkTransfer(in, buf, cap, 200);
            if (n > 0)
            {
                idleTimeouts = 0;
                bytesIn += n;
                Listener l = listener;
                if (l == null) continue;
                try { l.bytes(buf, n); }
                catch (Throwable t) { l.log("kv4p receive handler: " + t); }
            }
            else if (n < 0)
            {
                // A transfer fails once close() has shut the connection; that is not reported as a
                // loss.
                if (!open) return; /* close() from our side */
                /* Failed transfers are also timeouts; every 25th in a row,
                   check the device is still on the bus. */
                if (++idleTimeouts % 25 == 0 && !stillAttached())
                {
                    lost("the kv4p is no longer on the USB bus");
                    return;
                }
            }
        }
    }

    private boolean stillAttached()
    {
        // No USB service, or an error while listing, counts as detached.
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        if (usb == null) return false;
        try
        {
            for (UsbDevice d : usb.getDeviceList().values())
                if (d.getDeviceName().equals(device.getDeviceName())) return true;
        }
        catch (Throwable ignored) { }
        return false;
    }

    private void watchDetach()
    {
        detach = new BroadcastReceiver()
        {
            @Override public void onReceive(Context c, Intent i)
            {
                // A broadcast without a device is taken to mean ours is gone.
                UsbDevice gone = i.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (gone == null || gone.getDeviceName().equals(device.getDeviceName()))
                    lost("the kv4p was unplugged");
            }
        };
        IntentFilter f = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        try
        {
            // Exported from API 33 because detach broadcasts come from the system. If registering
            // fails, the reader's bus check is the only unplug detection left.
            if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(detach, f, Context.RECEIVER_EXPORTED);
            else app.registerReceiver(detach, f);
        }
        catch (Throwable t) { detach = null; }
    }

    private void lost(String reason)
    {
        // compareAndSet makes sure only the first of the detach receiver, reader and writer
        // reports; the listener is read before close() clears it.
        if (!lostOnce.compareAndSet(false, true)) return;
        Listener l = listener;
        close();
        if (l != null) l.lost(reason);
    }

    @Override
    public synchronized void close()
    {
        // open goes false first so the reader treats the failed transfers that follow as its own
        // close.
        open = false;
        listener = null;
        if (detach != null)
        {
            try { app.unregisterReceiver(detach); } catch (Throwable ignored) { }
            detach = null;
        }
        closeQuietly();
    }

    private void closeQuietly()
    {
        // Each release is guarded separately so one failure does not stop the rest; the control
        // interface is released only if it is a separate interface.
        try { if (conn != null && dataIfc != null) conn.releaseInterface(dataIfc); }
        catch (Throwable ignored) { }
        try { if (conn != null && ctlIfc != null && ctlIfc != dataIfc) conn.releaseInterface(ctlIfc); }
        catch (Throwable ignored) { }
        try { if (conn != null) conn.close(); }
        catch (Throwable ignored) { }
        conn = null;
    }

}
