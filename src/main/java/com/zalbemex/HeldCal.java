/*
 * Keeps a per-profile set of 41 calibration numbers for a held radio under the app's files
 * directory, and runs a two-call cycle that decides whether a new fit replaces them. The first
 * onCall fits parameters from frames and stages them, together with the signal level, source and
 * frame count. The second call decodes the check PCM with both the caller's current parameters and
 * the staged ones, counts clean frames and link lock, and leaves the decision to HeldFit.keep. A
 * kept fit is written as text along with a note file; every path clears the staged fit and sets
 * the status that line() returns.
 */
package com.zalbemex;

import android.content.Context;

import com.solravio.HeldFit;
import com.solravio.HeldPath;
import com.zalbemex.radio.i18n.Msg;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Accepted held-radio calibration store and import rules. */
public final class HeldCal {
    private final File dir;
    private final String profile;
    /**
     * Fit staged by the first onCall; null means the next call fits anew instead of checking.
     * Every check call and reset set it back to null.
     */
    private double[] pending;
    private String fitSrc = "";
    /**
     * Level stored with the staged fit; it holds -999 only until the first fit is staged.
     */
    private int fitDbm = -999;
    private int fitFrames;
    private Msg line;

    public HeldCal(Context context, String profile) {
        // A null profile maps to "unknown", so such callers share held_unknown.txt.
        this.profile = profile == null ? "unknown" : profile;
        dir = new File(context.getFilesDir(), "m17");
        // The mkdirs result is ignored; if the directory is still missing, write later throws and
        // writeNote silently does nothing.
        if (!dir.isDirectory()) dir.mkdirs();
    }

    public File acceptedFile() {
        return new File(dir, "held_" + profile + ".txt");
    }

    /**
     * Null when the file is absent, holds fewer than 41 numbers, or has a token that does not
     * parse.
     */
    public double[] accepted() {
        return read(acceptedFile());
    }

    public String line() {
        return line == null ? "" : line.text();
    }

    public Msg lineMsg() {
        return line;
    }

    public void reset() {
        // Delete results are ignored, so resetting with no saved files still succeeds.
        acceptedFile().delete();
        new File(dir, "held_" + profile + ".note").delete();
        pending = null;
        line = Msg.of(R.string.service_m17cal_shipped);
    }

    /**
     * Stages a fit on the first call; on the next call keeps it only if {@link HeldFit#keep} accepts it
     * against the current parameters. Returns true when the fit was written.
     */
    public boolean onCall(List<HeldFit.Frame> frames, short[] decodePcm, String source, int dbm, double[] fromPcm) {
        String src = source == null ? "" : source;
        if (pending == null) {
            double[] fitted = HeldFit.fit(frames);
            if (fitted == null) {
                // Nothing is staged, so the next call tries to fit again rather than checking.
                line = Msg.of(R.string.service_m17cal_shipped_frames, frames.size());
                return false;
            }
            pending = fitted;
            fitSrc = src;
            fitDbm = dbm;
            fitFrames = frames.size();
            line = Msg.of(R.string.service_m17cal_fit_waiting, fitFrames, fitDbm);
            return false;
        }

        // Both parameter sets decode the same PCM, so the two clean counts compare like with like.
        int fromClean = clean(decodePcm, fromPcm);
        int toClean = clean(decodePcm, pending);
        boolean locked = locks(decodePcm, pending);
        boolean keep = HeldFit.keep(toClean, fromClean, locked, fitDbm, dbm, fitSrc, src);
        if (keep) {
            // If write throws, the exception escapes before pending is cleared, so the fit stays
            // staged for the next call.
            write(acceptedFile(), pending);
            writeNote(fitFrames, fitDbm, dbm);
            line = Msg.of(R.string.service_m17cal_fitted, fitFrames, fitDbm, dbm);
            pending = null;
            return true;
        }
        line = Msg.of(locked ? R.string.service_m17cal_not_kept_locked : R.string.service_m17cal_not_kept_nolock,
                toClean, fromClean);
        pending = null;
        return false;
    }

    private int clean(short[] pcm, double[] params) {
        // Under 800 samples counts as zero clean frames instead of decoding.
        if (pcm == null || pcm.length < 800 || params == null) return 0;
        int clean = 0;
        for (HeldPath.FrameHit hit : HeldPath.decode(pcm, pcm.length, params, true)) {
            // A frame is clean only when it carries stream data with zero LICH errors.
            if (hit.stream != null && hit.stream.lichErrors == 0) clean++;
        }
        return clean;
    }

    private boolean locks(short[] pcm, double[] params) {
        if (pcm == null || params == null) return false;
        for (HeldPath.FrameHit hit : HeldPath.decode(pcm, pcm.length, params, true)) {
            // Returns at the first decoded LSF whose link CRC checks.
            if (hit.lsf() && hit.link.crcOk) return true;
        }
        return false;
    }

    private void writeNote(int frames, int from, int to) {
        try {
            // Any failure here is swallowed and leaves no note, so it never undoes a kept fit.
            String note = String.format(Locale.US, "frames %d\nfitDbm %d\ncheckDbm %d\ndate %s\n", frames, from, to,
                    new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
            Files.write(new File(dir, "held_" + profile + ".note").toPath(), note.getBytes("UTF-8"));
        } catch (Exception ignored) {
        }
    }

    private static double[] read(File file) {
        try {
            if (!file.isFile()) return null;
            String[] tokens = new String(Files.readAllBytes(file.toPath()), "UTF-8").trim().split("\\s+");
            // Tokens past the 41st are ignored.
            if (tokens.length < 41) return null;
            double[] params = new double[41];
            for (int i = 0; i < 41; i++) params[i] = Double.parseDouble(tokens[i]);
            return params;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void write(File file, double[] params) {
        try {
            StringBuilder text = new StringBuilder();
            // Eight decimals per line with Locale.US, so the decimal point is a dot that
            // Double.parseDouble in read accepts.
            for (double param : params) text.append(String.format(Locale.US, "%.8f\n", param));
            Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
