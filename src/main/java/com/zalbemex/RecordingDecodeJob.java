/*
 * Decodes a saved audio recording for SSTV pictures or APRS packets on a background thread, and
 * lists and stores recordings under Downloads/DMR/Audio. start allows only one unfinished job at a
 * time and publishes it through current. run loads the file as 8 kHz mono with load8k, then either
 * feeds it to the APRS decoder or runs a VIS-triggered scan followed by a Robot36 pass. Progress,
 * stage, summary, error and done are volatile fields, and pictures and packets are synchronized
 * lists, so other threads can poll them while the job runs; save writes pictures as PNGs and
 * describe formats packets.
 */
package com.zalbemex;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Environment;

import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.pkt.APRSPacketDecoder;
import com.zalbemex.radio.pkt.Ax25;
import com.zalbemex.radio.pkt.SSTVImageDecoderIQ;
import com.zalbemex.radio.pkt.SSTVMode;
import com.zalbemex.radio.pkt.SSTVVISDetector;
import com.zalbemex.radio.pkt.SSTVVISResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class RecordingDecodeJob {
    static final String[] AUDIO = {".wav", ".mp3", ".m4a", ".aac", ".ogg", ".opus", ".flac", ".3gp", ".amr"};

    public static final String UPLOADED = "Uploaded";

    static File audioRoot() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DMR/Audio");
    }

    /**
     * Looks one directory level below the audio root and skips files of 44 bytes or less. It sorts
     * newest first and copies the first max entries, so the caller gets an independent list.
     */
    public static List<File> recordings(int max) {
        List<File> out = new ArrayList<>();
        File[] groups = audioRoot().listFiles();
        if (groups == null) return out;
        for (File dir : groups) {
            File[] files = dir.isDirectory() ? dir.listFiles() : null;
            if (files == null) continue;
            for (File f : files) {
                if (isAudio(f.getName()) && f.length() > 44) out.add(f);
            }
        }
        out.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return out.size() > max ? new ArrayList<>(out.subList(0, max)) : out;
    }

    public static File recording(String group, String name) {
        // Rejects any group or name that contains ".." or a slash, so the file must sit directly
        // in a group folder; returns null unless the file exists and has an audio extension.
        if (group == null || name == null || group.contains("..") || name.contains("..") ||
                group.contains("/") || name.contains("/") || name.contains("\\")) return null;
        File f = new File(new File(audioRoot(), group), name);
        return f.isFile() && isAudio(name) ? f : null;
    }

    public static File saveUpload(String suggestedName, InputStream in) throws IOException {
        // Keeps only the part after the last slash or backslash, and turns every character other
        // than letters, digits, dot, underscore, space and hyphen into an underscore.
        String name = suggestedName == null ? "" : suggestedName.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._ -]", "_").trim();
        if (name.isEmpty() || !isAudio(name))
            throw new IOException("Upload an audio file: WAV, MP3, M4A, AAC, OGG, Opus or FLAC");
        File dir = new File(audioRoot(), UPLOADED);
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        // isAudio has already passed, so the name ends in a dotted extension and dot is never
        // negative.
        int dot = name.lastIndexOf('.');
        String stem = name.substring(0, dot), ext = name.substring(dot);
        File target = new File(dir, name);
        // An existing name gets a counter before the extension: "a.wav" becomes "a_2.wav", then
        // "a_3.wav".
        for (int n = 2; target.exists(); n++) target = new File(dir, stem + "_" + n + ext);
        try (FileOutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[65536];
            long total = 0;
            for (int got; (got = in.read(buf)) > 0; ) {
                out.write(buf, 0, got);
                // The size check runs after each write, so an upload fails once it passes 200 MiB.
                // The catch then deletes the partial file, as it does after any other read or
                // write failure.
                if ((total += got) > 200L * 1024 * 1024) throw new IOException("the file is larger than 200 MB");
            }
        } catch (IOException e) {
            target.delete();
            throw e;
        }
        return target;
    }

    static boolean isAudio(String name) {
        String n = name.toLowerCase(Locale.US);
        for (String ext : AUDIO) if (n.endsWith(ext)) return true;
        return false;
    }

    public static final String SSTV = "sstv", APRS = "aprs";

    /**
     * These are volatile because the decode thread writes them while other threads poll them; done
     * becomes true in every outcome, including cancel and error.
     */
    public volatile String stage = "", summary, error;
    public volatile int percent;
    public volatile boolean done;
    public final List<String> pictures = Collections.synchronizedList(new ArrayList<>());
    public final List<String> packets = Collections.synchronizedList(new ArrayList<>());
    public final long startedAt = System.currentTimeMillis();
    public final String mode;
    public final File file;

    private final RecordingDecoder dec = new RecordingDecoder();

    private static volatile RecordingDecodeJob current;

    public static RecordingDecodeJob current() {
        return current;
    }

    /**
     * Synchronized so that two callers cannot both pass the busy check; returns null when the job
     * has started, otherwise a localized reason.
     */
    public static synchronized String start(String mode, File file, RadioService svc) {
        RecordingDecodeJob cur = current;
        if (cur != null && !cur.done)
            return Txt.s(R.string.modes_rec_err_busy, cur.file.getName());
        if (file == null || !file.isFile()) return Txt.s(R.string.modes_rec_err_missing);
        if (!SSTV.equals(mode) && !APRS.equals(mode)) return Txt.s(R.string.modes_rec_err_mode);
        RecordingDecodeJob job = new RecordingDecodeJob(mode, file);
        current = job;
        Thread t = new Thread(() -> job.run(svc), "decode-recording");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        return null;
    }

    private RecordingDecodeJob(String mode, File file) {
        this.mode = mode;
        this.file = file;
    }

    public void cancel() {
        dec.cancel();
    }

    private void run(RadioService svc) {
        try {
            stage = Txt.s(R.string.modes_rec_stage_reading);
            short[] s8 = load8k(file);
            long fromName = RecordingDecoder.startFromName(file.getName());
            // When the name holds no time, the start is taken as the file's modification time
            // minus its length; 80,000 samples at 8 kHz give 10,000 ms.
            long start = fromName <= 0 ? file.lastModified() - s8.length * 1000L / 8000L : fromName;
            String dur = RecordingDecoder.clock(s8.length * 1000L / 8000L);
            final Msg result;
            if (APRS.equals(mode)) {
                stage = Txt.s(R.string.modes_rec_stage_aprs);
                int n = dec.aprs(s8, new RecordingDecoder.Listener() {
                    public void progress(int p) {
                        percent = p;
                    }

                    public void packet(byte[] frame, long msInRec) {
                        packets.add(describe(frame, msInRec, start));
                    }
                });
                // A cancelled run returns here; the finally block still clears the stage and sets
                // done, but percent stays where it stopped.
                if (dec.cancelled()) {
                    summary = Txt.s(R.string.modes_rec_stopped);
                    return;
                }
                if (n > 0) {
                    try {
                        // Packets are also saved beside the recording as "<name>.aprs.txt"; a
                        // failed write is ignored and does not change the result.
                        Files.write(new File(file.getParentFile(), file.getName() + ".aprs.txt").toPath(),
                                (String.join("\n", packets) + "\n").getBytes(StandardCharsets.UTF_8));
                    } catch (Throwable ignored) {
                    }
                }
                result = n == 0 ? Msg.of(R.string.modes_rec_aprs_none, dur)
                        : Msg.plural(R.plurals.modes_rec_aprs_found, n, n, dur);
            } else {
                stage = Txt.s(R.string.modes_rec_stage_sstv);
                List<long[]> spans = new ArrayList<>();
                // The VIS scan reports progress from 0 to 50 percent, and the Robot36 pass maps
                // its own progress onto 50 to 100.
                int vis = anyMode(s8, start, spans);
                if (dec.cancelled()) {
                    summary = Txt.s(R.string.modes_rec_stopped);
                    return;
                }
                stage = Txt.s(R.string.modes_rec_stage_robot);
                final int[] robot = {0};
                dec.sstv(s8, new RecordingDecoder.Listener() {
                    public void progress(int p) {
                        percent = 50 + p / 2;
                    }

                    public void picture(int[] argb, int w, int h, int lines, boolean full, long msInRec) {
                        // skip Robot36 pictures overlapping an image already decoded by VIS
                        long sliceStart = msInRec - lines * 150L;
                        // Each line counts 150 ms back from the picture's end. A 240-line picture
                        // ending at 60,000 ms starts at 24,000 ms, so it is dropped if any VIS
                        // span, such as 30,000 to 50,000 ms, overlaps it.
                        for (long[] s : spans)
                            if (sliceStart < s[1] && msInRec > s[0]) return;
                        Bitmap b = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
                        String pic = save(b, "Robot36", full, start + msInRec);
                        if (pic != null) {
                            pictures.add(pic);
                            robot[0]++;
                        }
                    }
                });
                if (dec.cancelled()) {
                    summary = Txt.s(R.string.modes_rec_stopped);
                    return;
                }
                int total = vis + robot[0];
                int full = 0;
                // Full pictures are counted by file name, which relies on save adding "_partial"
                // only to incomplete ones.
                for (String p : pictures) if (!p.contains("_partial")) full++;
                result = total == 0 ? Msg.of(R.string.modes_rec_sstv_none, dur)
                        : Msg.plural(R.plurals.modes_rec_sstv_found, total, total, full, dur);
            }
            summary = result.text();
            percent = 100;
            if (svc != null)
                svc.history("pkt", Msg.of(R.string.modes_rec_event_decoded, file.getName(), result));
        } catch (Throwable t) {
            // Any failure becomes the error text, using the exception's string form when it has no
            // message.
            error = t.getMessage() == null ? t.toString() : t.getMessage();
        } finally {
            stage = "";
            done = true;
        }
    }

    /**
     * Doubles every sample to reach 16 kHz, then slides a 2 s window in 0.5 s steps looking for a
     * VIS header. On a known mode it streams the audio to an image decoder and saves the picture
     * if at least 12 lines arrived. Each saved picture's span, in milliseconds, goes into covered,
     * and the method returns how many were saved.
     */
    private int anyMode(short[] s8, long startMs, List<long[]> covered) {
        int RATE = 16000;
        short[] s16 = new short[s8.length * 2];
        for (int i = 0; i < s8.length; i++) s16[2 * i + 1] = s16[2 * i] = s8[i];
        SSTVVISDetector vis = new SSTVVISDetector(RATE);
        int WIN = RATE * 2, STEP = RATE / 2, found = 0;
        short[] win = new short[WIN];
        for (int pos = 0; pos + WIN <= s16.length && !dec.cancelled(); ) {
            percent = (int) (50L * pos / s16.length);
            System.arraycopy(s16, pos, win, 0, WIN);
            SSTVVISResult r = vis.detectVIS(win);
            SSTVMode.Mode mode = r == null || r.visCode == -1 ? null : SSTVMode.getModeByVIS(r.visCode);
            if (mode == null) {
                pos += STEP;
                continue;
            }
            int imageStart = pos + r.imageStartSample;
            // This local decoder shadows the field, so cancellation is checked through this.dec.
            SSTVImageDecoderIQ dec = new SSTVImageDecoderIQ(mode, RATE);
            dec.initStreaming();
            // Feeding starts one second before the image start, clamped at zero, so the decoder
            // also sees the lead-in.
            int per = mode.fullLineSamples(RATE), feedFrom = Math.max(0, imageStart - RATE);
            int lastLine = imageStart;
            for (int off = feedFrom; off < s16.length && !dec.isComplete() && !this.dec.cancelled(); ) {
                int n = Math.min(1024, s16.length - off);
                short[] chunk = Arrays.copyOfRange(s16, off, off + n);
                int aheadLines = dec.getProcessedLines();
                dec.processChunk(chunk);
                if (dec.getProcessedLines() > aheadLines) lastLine = off + n;
                // give up once no new line has arrived for a few line periods
                double limit = (dec.getProcessedLines() == 0 ? 3.5 : 3.0) * per;
                // The allowance is 3.5 line periods before the first line and 3 afterwards,
                // counted from the end of the last chunk that added a line.
                if (off + n - lastLine > limit) break;
                off += n;
            }
            dec.finalizeStreaming();
            int lines = dec.getProcessedLines();
            if (lines >= 12) {
                long a = (long) imageStart * 1000 / RATE, b = (long) lastLine * 1000 / RATE;
                // A picture counts as whole when the decoder has finished or is at most 4 lines
                // short of its total.
                boolean whole = dec.isComplete() || lines >= dec.getTotalLines() - 4;
                String pic = save(dec.getCurrentBitmap(), mode.name.replaceAll("[^A-Za-z0-9]", ""), whole, startMs + b);
                if (pic != null) {
                    pictures.add(pic);
                    found++;
                    covered.add(new long[]{a, b});
                }
                pos += STEP;
                // Resuming one second before the last decoded line skips over the picture just
                // saved; with lastLine at 1,600,000 samples, the next window starts at 1,584,000.
                pos = Math.max(pos, lastLine - RATE);
            } else pos += STEP;
        }
        return found;
    }

    static short[] load8k(File file) throws IOException {
        byte[] head = new byte[12];
        try (FileInputStream in = new FileInputStream(file)) {
            // Reads the first 12 bytes to tell a RIFF/WAVE file from other formats; a read of
            // fewer than 12 bytes is reported as an empty file.
            if (in.read(head) < 12) throw new IOException("the file is empty");
        }
        if ("RIFF".equals(new String(head, 0, 4, StandardCharsets.US_ASCII)) &&
                "WAVE".equals(new String(head, 8, 4, StandardCharsets.US_ASCII))) {
            try {
                return RecordingDecoder.read8k(java.nio.file.Files.readAllBytes(file.toPath()));
            } catch (IOException unpcm) {
                // A WAV that read8k refuses with a message about 16-bit goes on to the platform
                // decoder, while other WAV errors are thrown.
                if (!unpcm.getMessage().contains("16-bit")) throw unpcm;
            }
        }
        MediaExtractor ex = new MediaExtractor();
        MediaCodec codec = null;
        try {
            ex.setDataSource(file.getAbsolutePath());
            int track = -1;
            MediaFormat format = null;
            // Takes the first track whose MIME type starts with "audio/".
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    track = i;
                    format = f;
                    break;
                }
            }
            if (track < 0) throw new IOException("no audio in the file");
            ex.selectTrack(track);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inDone = false, outDone = false;
            while (!outDone) {
                if (!inDone) {
                    // Both dequeue calls wait up to 10,000 microseconds, so input feeding and
                    // output draining take turns in one loop until the end-of-stream flag comes
                    // out.
                    int i = codec.dequeueInputBuffer(10000);
                    if (i >= 0) {
                        ByteBuffer in = codec.getInputBuffer(i);
                        int n = ex.readSampleData(in, 0);
                        if (n < 0) {
                            codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inDone = true;
                        } else {
                            codec.queueInputBuffer(i, 0, n, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                int o = codec.dequeueOutputBuffer(info, 10000);
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat f = codec.getOutputFormat();
                    // The decoder may report its real output rate and channel count here, and
                    // these replace the values from the container.
                    rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (o >= 0) {
                    ByteBuffer out = codec.getOutputBuffer(o);
                    out.position(info.offset);
                    out.limit(info.offset + info.size);
                    ShortBuffer sb = out.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                    // downmix to mono
                    while (sb.remaining() >= channels) {
                        // Averages each frame of interleaved 16-bit samples into one little-endian
                        // sample; a trailing partial frame is left unread.
                        int sum = 0;
                        for (int c = 0; c < channels; c++) sum += sb.get();
                        short s = (short) (sum / channels);
                        pcm.write(s & 0xff);
                        pcm.write((s >> 8) & 0xff);
                    }
                    codec.releaseOutputBuffer(o, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outDone = true;
                    // The cap of 400 MiB of mono 16-bit data is about 209.7 million samples, or
                    // roughly 73 minutes at 48 kHz.
                    if (pcm.size() > 400L * 1024 * 1024) throw new IOException("the recording is too long");
                }
            }
            codec.stop();
            codec.release();
            codec = null;
            byte[] bytes = pcm.toByteArray();
            short[] s16 = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s16);
            // The rate is checked only after the whole file has been decoded.
            if (rate < 8000)
                throw new IOException("the sample rate is below 8 kHz");
            return RecordingDecoder.to8k(s16, rate);
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException("this audio format cannot be read on this phone (" + t.getMessage() + ")");
        } finally {
            if (codec != null) codec.release();
            ex.release();
        }
    }

    /**
     * Writes the bitmap as a PNG under Downloads/DMR/SSTV, named by mode, the picture's time and a
     * "_partial" marker. It adds a counter when the name is taken and sets the file's time to
     * whenMs. It returns the file name, or null for a null bitmap or any failure.
     */
    private static String save(Bitmap b, String mode, boolean full, long whenMs) {
        if (b == null) return null;
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DMR/SSTV");
            dir.mkdirs();
            String base = "SSTV_" + mode + "_" +
                    new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(whenMs)) + "_rec" + (full ? "" : "_partial");
            File f = new File(dir, base + ".png");
            for (int n = 2; f.exists(); n++) f = new File(dir, base + "_" + n + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            f.setLastModified(whenMs);
            return f.getName();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Builds a line with the offset within the recording, the wall-clock time, the TNC2 form of
     * the frame and, when the APRS decoder accepts the frame, a description after a dash. If
     * formatting throws, the raw bytes are listed instead.
     */
    static String describe(byte[] ax25, long msInRec, long startMs) {
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(startMs + msInRec));
        String stamp = RecordingDecoder.clock(msInRec) + "  " + time;
        try {
            APRSPacketDecoder.APRSPacket p = APRSPacketDecoder.decode(ax25);
            String d = p != null && p.isValid ? APRSPacketDecoder.describe(p) : null;
            return stamp + "  " + Ax25.tnc2(ax25) +
                    (d == null || d.trim().isEmpty() ? "" : "  — " + d.trim());
        } catch (Throwable t) {
            return stamp + "  " + Arrays.toString(ax25);
        }
    }
}
