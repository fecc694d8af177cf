/*
 * Keeps Winlink messages as one .b2f file per message id inside per-folder directories under a
 * root. Empty .read files beside inbox messages record which ones were read. Every public method
 * is synchronized on the store, so saves, moves, listings and deletions through one instance never
 * interleave. Files are named from the sanitized message id, so saving the same id into a folder
 * again replaces the earlier copy.
 */
package com.zalbemex.radio.winlink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The Winlink mailbox — one set of {@code .b2f} files per folder.
 * <pre>
 *   <store>/inbox    received messages
 *   <store>/outbox   messages queued to send
 *   <store>/sent     messages already sent
 *   inbox/<mid>.read   empty marker = message already read
 * </pre>
 */
public final class WinlinkStore {

    public static final String INBOX = "inbox";
    public static final String OUTBOX = "outbox";
    public static final String SENT = "sent";

    private final File root;

    public WinlinkStore(File root) {
        this.root = root;
        // The mkdirs results are ignored; if a folder is missing later, listFiles returns null and
        // the readers treat that folder as empty.
        for (String f : new String[] {INBOX, OUTBOX, SENT}) new File(root, f).mkdirs();
    }

    /** One stored message plus the folder it belongs to. */
    public static final class Item {
        public final String folder;
        public final B2Message m;

        Item(String folder, B2Message m) {
            this.folder = folder;
            this.m = m;
        }
    }

    /** Every message in a folder, newest first. */
    public synchronized List<Item> list(String folder) {
        List<Item> out = new ArrayList<>();
        File[] files = new File(root, folder).listFiles((d, n) -> n.endsWith(".b2f"));
        // A null result means the folder is missing or unreadable; an empty list is returned.
        if (files == null) return out;
        for (File f : files) {
            try {
                out.add(new Item(folder, B2Message.parse(Files.readAllBytes(f.toPath()))));
            } catch (Exception ignored) {
                // skip unreadable or unparseable files
            }
        }
        // Sorts by time() descending (b before a), so a message with time 200 comes before one
        // with time 100.
        out.sort((a, b) -> Long.compare(b.m.time(), a.m.time()));
        return out;
    }

    public synchronized int count(String folder) {
        File[] files = new File(root, folder).listFiles((d, n) -> n.endsWith(".b2f"));
        return files == null ? 0 : files.length;
    }

    /** Number of inbox messages without a read marker. */
    public synchronized int unread() {
        File[] files = new File(root, INBOX).listFiles((d, n) -> n.endsWith(".b2f"));
        if (files == null) return 0;
        int n = 0;
        for (File f : files) {
            // The marker name comes from the file name, so abc.b2f maps to abc.read; names written
            // by save never contain dots, so only the suffix changes.
            if (!new File(f.getParentFile(), f.getName().replace(".b2f", ".read")).exists()) n++;
        }
        return n;
    }

    public synchronized boolean isRead(String mid) {
        return new File(new File(root, INBOX), safe(mid) + ".read").exists();
    }

    public synchronized void markRead(String mid) {
        try {
            // createNewFile leaves an existing marker alone, so marking twice is harmless; a
            // failure leaves the message unread.
            new File(new File(root, INBOX), safe(mid) + ".read").createNewFile();
        } catch (IOException ignored) {
        }
    }

    public synchronized void save(String folder, B2Message msg) throws IOException {
        // Write to a temp file then rename, so an interrupted write
        // can never leave a truncated .b2f behind.
        File dest = new File(new File(root, folder), safe(msg.mid) + ".b2f");
        // The temp name ends in .tmp rather than .b2f, so list, count and unread never pick up a
        // half-written file.
        File tmp = new File(dest.getPath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(msg.toBytes());
            // Forces the bytes to disk before the rename makes the file visible.
            fos.getFD().sync();
        }
        if (!tmp.renameTo(dest)) {
            // Rename failed; remove an existing destination and retry.
            dest.delete();
            if (!tmp.renameTo(dest)) throw new IOException("could not save " + dest.getName());
        }
    }

    /** Is this message already stored in the given folder? */
    public synchronized boolean has(String folder, String mid) {
        return new File(new File(root, folder), safe(mid) + ".b2f").exists();
    }

    /** Move a message from outbox to sent; delete it if the move fails. */
    public synchronized void markSent(String mid) {
        File src = new File(new File(root, OUTBOX), safe(mid) + ".b2f");
        // The file keeps its name in sent, so has(SENT, mid) finds it afterwards; a missing outbox
        // file makes this a no-op.
        if (src.exists() && !src.renameTo(new File(new File(root, SENT), src.getName()))) {
            src.delete();
        }
    }

    /**
     * Delete every message in a folder (and its read markers). Only the
     * inbox and sent folders may be cleared; the outbox holds unsent mail and is
     * never wiped.
     */
    public synchronized int deleteAll(String folder) {
        if (!INBOX.equals(folder) && !SENT.equals(folder)) return 0;
        int removed = 0;
        File[] files = new File(root, folder).listFiles((d, n) -> n.endsWith(".b2f") || n.endsWith(".read"));
        if (files != null) {
            for (File f : files) {
                // Read markers are deleted too but only .b2f files are counted.
                if (f.delete() && f.getName().endsWith(".b2f")) removed++;
            }
        }
        return removed;
    }

    public synchronized void delete(String folder, String mid) {
        new File(new File(root, folder), safe(mid) + ".b2f").delete();
        // Removing the marker means a later message reusing this id starts unread.
        new File(new File(root, folder), safe(mid) + ".read").delete();
    }

    private static String safe(String mid) {
        // Every character other than letters, digits, underscore and hyphen becomes an underscore,
        // so "AB.12/x" becomes "AB_12_x"; distinct ids can collide, as "a.b" and "a/b" both give
        // "a_b".
        return mid.replaceAll("[^A-Za-z0-9_-]", "_");
    }
}
