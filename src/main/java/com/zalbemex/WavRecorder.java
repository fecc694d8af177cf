/*
 * Writes 8 kHz mono 16-bit PCM to a WAV file in the public Downloads folder, one file for each
 * start and stop pair. start reserves a 44-byte header, write appends raw frames and counts them
 * in dataBytes, and stop seeks back to fill in the real header or deletes a file that is too
 * short. All three share raf, file and dataBytes and are synchronized, so frames and the stop from
 * different threads do not interleave.
 */
package com.zalbemex;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records decoded audio (8 kHz mono 16-bit PCM) to a .wav file, so a transmission can be listened
 * to again later.
 *
 * Files are grouped per radio: <Downloads>/DMR/Audio/<sanitized-radio>/<timestamp>_<tag>.wav
 *
 * Lifecycle: start() when a transmission begins, the caller write()s PCM frames for its duration,
 * stop() at its end. Only frames actually fed in are written.
 */
public final class WavRecorder {

    private static final int RATE = 8000;
    private static final int BITS = 16;
    private static final int CHANNELS = 1;

    private final String folder;        // sanitized radio name, "Unknown" if none
    private RandomAccessFile raf;
    private long dataBytes;
    private File file;

    public WavRecorder(String radioId) {
        // Characters that are not allowed in file names are stripped; for example, "A/B:1" becomes
        // the folder "AB1".
        this.folder = radioId == null ? "Unknown" : radioId.replaceAll("[\\\\/:*?\"<>|]", "");
    }

    /** Opens a new WAV, named by current time plus tag. */
    public synchronized void start(String tag) throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "DMR/Audio/" + folder);
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // Names follow yyyyMMdd_HHmmss, with "_" and the tag appended only when a tag is given.
        file = new File(dir, ts + (tag == null || tag.isEmpty() ? "" : "_" + tag) + ".wav");
        raf = new RandomAccessFile(file, "rw");
        raf.write(new byte[44]);   // placeholder header, patched at stop
        dataBytes = 0;
    }

    public synchronized boolean isRecording() { return raf != null; }

    public synchronized File file() { return file; }

    /** Appends decoded PCM frames while recording. */
    public synchronized void write(byte[] pcm, int len) throws IOException {
        // Frames that arrive while no file is open are ignored.
        if (raf == null) return;
        raf.write(pcm, 0, len);
        dataBytes += len;
    }

    /**
     * Closes and finalises the WAV, patching the header sizes. Returns the file, or null and deletes it
     * if it holds under 8000 bytes of audio (half a second).
     */
    public synchronized File stop() throws IOException {
        if (raf == null) return null;
        File f = file;
        // At 8000 samples a second and 2 bytes each, one second is 16000 bytes, so 8000 bytes is
        // half a second.
        if (dataBytes < 8000) {   // under half a second
            raf.close(); raf = null; f.delete(); file = null;
            return null;
        }
        raf.seek(0);
        // dataBytes is cast to int to fit the header's 32-bit size fields.
        raf.write(header((int) dataBytes, RATE, CHANNELS, BITS));
        raf.close(); raf = null; file = null;
        return f;
    }

    /** A canonical 44-byte PCM WAV header. */
    static byte[] header(int dataLen, int sampleRate, int channels, int bits) {
        int byteRate = sampleRate * channels * bits / 8;
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus its first 8 bytes, which is 36 + dataLen; for
        // this recorder the byte rate is 8000 * 1 * 16 / 8 = 16000 and the block align is 2.
        b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1)   // PCM
                .putShort((short) channels).putInt(sampleRate).putInt(byteRate)
                .putShort((short) (channels * bits / 8)).putShort((short) bits)
                .put("data".getBytes()).putInt(dataLen);
        return b.array();
    }
}
