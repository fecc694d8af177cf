/*
 * Plays a YMODEM receiver on a thread against YModemSender, with two queues carrying the bytes
 * each way through a Wire. The receiver asks with 'C', reads the header block and the data blocks,
 * NAKs one block once and the first EOT, and closes with an empty block 0. The test then checks
 * the result, the bytes received, the header text, and the order of the power, PTT and phase
 * events. A second test halts the transfer before anything is sent.
 */
package com.zalbemex.radio.fw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** YModemSender against a YMODEM receiver that checks every block's number and CRC. */
public class YModemSenderTest {

    /**
     * Bytes travel as ints from 0 to 255; toLoader holds what the sender wrote, and toSender holds
     * what the receiver answers.
     */
    private final BlockingQueue<Integer> toLoader = new LinkedBlockingQueue<>(), toSender = new LinkedBlockingQueue<>();

    private final YModemSender.Wire wire = new YModemSender.Wire() {
        public void write(byte[] d) { for (byte b : d) toLoader.add(b & 0xFF); }
        public int read(int ms) throws IOException {
            try {
                // Waits up to ms and returns -1 when nothing came in time.
                Integer b = toSender.poll(ms, TimeUnit.MILLISECONDS);
                return b == null ? -1 : b;
            } catch (InterruptedException e) { throw new IOException(e); }
        }
        public void close() { }
    };

    private int next() throws InterruptedException {
        // A five-second limit keeps a stalled sender from hanging the test.
        Integer b = toLoader.poll(5, TimeUnit.SECONDS);
        if (b == null) throw new AssertionError("sender went quiet");
        return b;
    }

    /** One block as the receiver reads it: null when its CRC or number is broken. */
    private byte[] block(int first, int want) throws InterruptedException {
        // STX announces a 1024-byte block and anything else a 128-byte block, as YMODEM defines.
        int len = first == YModemSender.STX ? 1024 : 128;
        int no = next(), inv = next();
        byte[] d = new byte[len];
        for (int i = 0; i < len; i++) d[i] = (byte) next();
        // The CRC arrives high byte first. A mismatch returns null so that the caller NAKs, while
        // a wrong block number or complement fails the test at once.
        int crc = next() << 8 | next();
        assertEquals(want & 0xFF, no);
        assertEquals(0xFF, no ^ inv);
        return crc == YModemSender.crc16(d) ? d : null;
    }

    @Test public void sendsTheImageAfterPowerCyclingIntoTheLoader() throws Exception {
        byte[] image = new byte[2500];
        new Random(7).nextBytes(image);
        List<String> lines = new ArrayList<>();
        AtomicInteger retries = new AtomicInteger();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        String[] header = new String[1];
        Thread loader = new Thread(() -> {
            try {
                toSender.add((int) 'C');
                assertEquals(YModemSender.SOH, next());
                byte[] h = block(YModemSender.SOH, 0);
                // Block 0 holds the file name, a NUL and the size in decimal, padded with NULs;
                // turning the NULs into spaces and trimming gives "DMR003.TEST.V001.bin 2500".
                header[0] = new String(h, "US-ASCII").replace('\0', ' ').trim();
                toSender.add(YModemSender.ACK);
                toSender.add((int) 'C');
                for (int no = 1; ; ) {
                    int first = next();
                    if (first == YModemSender.EOT) break;
                    byte[] d = block(first, no);
                    // The first try of block 2 arrives "damaged": NAK it.
                    if (d == null || (no == 2 && retries.getAndIncrement() == 0)) {
                        toSender.add(YModemSender.NAK);
                        continue;
                    }
                    got.write(d);
                    no++;
                    toSender.add(YModemSender.ACK);
                }
                // The first EOT is NAKed and the second is ACKed, the usual YMODEM close; a 'C'
                // and an all-zero block 0 then end the batch.
                toSender.add(YModemSender.NAK);
                assertEquals(YModemSender.EOT, next());
                toSender.add(YModemSender.ACK);
                toSender.add((int) 'C');
                assertEquals(YModemSender.SOH, next());
                assertArrayEquals(new byte[128], block(YModemSender.SOH, 0));
                toSender.add(YModemSender.ACK);
            } catch (Throwable t) {
                // A failure in the receiver thread lands in header[0], so it surfaces through the
                // header assertion.
                header[0] = "receiver: " + t;
            }
        });
        loader.start();
        YModemSender.Result r = new YModemSender(null, s -> { })
                .watch(new YModemSender.Watch() {
                    public void phase(String p) { lines.add(p); }
                    public void block(int block, int total, long bytes) { }
                    public void retry() { lines.add("retry"); }
                })
                .send(image, "DMR003.TEST.V001.bin", "pwr", "ptt", wire,
                        (node, on) -> lines.add(node + "=" + on), false, () -> "DMR003.TEST.V001");
        loader.join(5000);
        assertTrue(r.toString(), r.ok());
        assertEquals("DMR003.TEST.V001", r.detail);
        assertEquals("DMR003.TEST.V001.bin 2500", header[0]);
        // PTT held (low) across the power cycle until the loader's 'C', then released.
        assertEquals("[loader, ptt=false, pwr=false, pwr=true, ptt=true, send, retry, end]", lines.toString());
        // Two 1K blocks, then 452 bytes in a 1K block padded with 0x1A.
        byte[] all = got.toByteArray();
        // 2500 = 1024 + 1024 + 452, hence three 1K blocks and 3072 bytes.
        assertEquals(3 * 1024, all.length);
        assertArrayEquals(image, java.util.Arrays.copyOf(all, 2500));
        assertEquals(0x1A, all[all.length - 1]);
    }

    @Test public void aHaltCancelsTheTransfer() {
        // With halt answering true the transfer stops, and a CAN must have been written to the
        // wire.
        YModemSender.Result r = new YModemSender(w -> true, s -> { }).halt(() -> true)
                .send(new byte[10], "x.bin", null, null, wire, null, false, () -> "tag");
        assertFalse(r.ok());
        assertTrue(toLoader.containsAll(List.of(YModemSender.CAN)));
    }
}
