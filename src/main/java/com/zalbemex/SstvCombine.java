/*
 * Stacks several same-sized shots of one SSTV image. plan() decodes every file into ARGB pixel
 * arrays and has SstvStack.combine pick a reference and per-shot offsets. It records which shots
 * align and which alignments are reliable. Because the Plan's arrays are public, a caller can
 * change them before rendering. save() and png() both render through SstvStack.place; save()
 * writes a PNG beside the first shot and returns a file or a reason.
 */
package com.zalbemex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.pkt.SstvStack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Combining several shots of one SSTV image into a single image */
public final class SstvCombine {

    /** Images to be stacked */
    public static final class Plan {
        /**
         * One file per shot; pixels, dy, dx, use and sure follow the same order.
         */
        public final List<File> files;
        /**
         * Row-major ARGB arrays, each w*h long.
         */
        public final List<int[]> pixels;
        public final int w, h;
        public int ref;               // index of the reference image
        public int[] dy, dx;          // alignment offsets per image
        /**
         * Public, so a caller may toggle shots before render(), used() or save().
         */
        public boolean[] use;         // joined into the stack
        public boolean[] sure;        // alignment is reliable

        Plan(List<File> files, List<int[]> pixels, int w, int h) {
            this.files = files; this.pixels = pixels; this.w = w; this.h = h;
        }

        /** the stack of the joined shots, aligned (ARGB) */
        public int[] render() {
            // Passes the current offsets and use flags on every call and returns the argb field of
            // the placement.
            return SstvStack.place(pixels, w, h, dy, dx, use).argb;
        }

        public int used() {
            int n = 0;
            for (boolean b : use) if (b) n++;
            return n;
        }

        /** 1-based shot numbers that are joined but whose alignment is not reliable */
        public String unsure() {
            StringBuilder s = new StringBuilder();
            // With use {T,T,T} and sure {T,F,F}, this gives "2, 3".
            for (int i = 0; i < sure.length; i++) if (use[i] && !sure[i])
                s.append(s.length() == 0 ? "" : ", ").append(i + 1);
            return s.toString();
        }
    }

    /** Result of the save attempt */
    public static final class Result {
        public final File file;        // null on failure
        public final String message;   // reason on failure, confirmation on success
        Result(File file, String message) { this.file = file; this.message = message; }
    }

    private SstvCombine() {}

    /**
     * Reads the shots and aligns them. message[0] gets the reason when the result is null.
     */
    public static Plan plan(List<File> inputs, String[] message) {
        // message needs at least one slot; it is written only when null is returned.
        if (inputs.size() < 2) {
            message[0] = Txt.s(R.string.modes_sstv_combine_two);
            return null;
        }
        List<int[]> pixels = new ArrayList<>();
        int w = -1, h = -1;
        for (File f : inputs) {
            Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (bmp == null) {
                message[0] = Txt.s(R.string.modes_sstv_combine_unreadable, f.getName());
                return null;
            }
            // The first decoded shot fixes the size that every later shot must match, and a
            // mismatched bitmap is recycled before returning.
            if (w < 0) { w = bmp.getWidth(); h = bmp.getHeight(); }
            else if (bmp.getWidth() != w || bmp.getHeight() != h) {
                bmp.recycle();
                message[0] = Txt.s(R.string.modes_sstv_combine_sizes);
                return null;
            }
            // Each bitmap is copied out and recycled at once, so only the pixel arrays stay in
            // memory through the loop.
            int[] p = new int[w * h];
            bmp.getPixels(p, 0, w, 0, 0, w, h);
            bmp.recycle();
            pixels.add(p);
        }
        Plan plan = new Plan(inputs, pixels, w, h);
        // Its aligned flags become the initial use set, and its reference and offsets are copied
        // into the plan.
        SstvStack.Result stats = SstvStack.combine(pixels, w, h, 0.3);
        plan.ref = stats.ref;
        // The clones give the plan its own arrays, so later edits leave the combine result
        // untouched.
        plan.dy = stats.dy.clone();
        plan.dx = stats.dx.clone();
        plan.use = stats.aligned.clone();
        plan.sure = stats.sure.clone();
        return plan;
    }

    /** Renders and saves the stack beside the originals */
    public static Result save(Plan plan) {
        // used() counts the current flags, so shots toggled off can drop a plan below two.
        if (plan.used() < 2) {
            // fewer than two joined shots: nothing to combine
            return new Result(null, Txt.s(R.string.modes_sstv_combine_one));
        }
        int[] argb = plan.render();
        Bitmap stacked = Bitmap.createBitmap(argb, plan.w, plan.h, Bitmap.Config.ARGB_8888);
        // Written into the first shot's folder; the name carries a yyyyMMdd_HHmmss timestamp and
        // the joined count, so three shots end in _3x.png.
        File dir = plan.files.get(0).getParentFile();
        String name = "SSTV_combined_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                + "_" + plan.used() + "x.png";
        File out = new File(dir, name);
        // try-with-resources closes the stream, and finally recycles the bitmap on success and on
        // failure.
        try (FileOutputStream os = new FileOutputStream(out)) {
            stacked.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text null.
            return new Result(null,
                    Txt.s(R.string.modes_sat_save_failed, String.valueOf(e.getMessage())));
        } finally {
            stacked.recycle();
        }
        return new Result(out, Txt.p(R.plurals.modes_sstv_combine_done, plan.used(),
                plan.used(), out.getName()));
    }

    /** The stack as PNG bytes (same pixels save writes) */
    public static byte[] png(Plan plan) {
        // Same pixels as save(), kept in memory; there is no used() check and no failure result
        // here.
        int[] argb = plan.render();
        Bitmap stacked = Bitmap.createBitmap(argb, plan.w, plan.h, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        stacked.compress(Bitmap.CompressFormat.PNG, 100, os);
        stacked.recycle();
        return os.toByteArray();
    }
}
