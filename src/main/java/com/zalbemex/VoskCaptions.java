/*
 * Runs offline Vosk speech recognition for captions, handling model download, unpacking, RAM
 * checks and loading through a CaptionModelSlot on one background loader thread. want and setModel
 * drive ensureLoaded, whose thread re-reads the volatile wantedName and wanted fields so that
 * switches and releases made mid-load take effect. start opens one utterance thread that drains a
 * queue filled by feed8kMono, which upsamples 8 kHz audio to the 16 kHz the recognizer expects.
 * Results pass through emitText into finalText and on to the Listener, and status is kept in
 * English while a localized form is shown.
 */
package com.zalbemex;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.zalbemex.radio.i18n.Txt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * Offline captions: runs a Vosk model in-process.
 *
 * Utterance-based: one recognizer session runs while audio flows and ends on a pause or a stop.
 *
 * A missing model is downloaded once:
 *   https://alphacephei.com/vosk/models/<model>.zip -> filesDir/models/<model>/
 */
public final class VoskCaptions {
   private static final String TAG = "VoskCaptions";

    /** The English models offered, smallest first. */
   public static final String[] MODELS = {
      "vosk-model-small-en-us-0.15",
      "vosk-model-en-us-0.22-lgraph",
      "vosk-model-en-us-0.22",
      "vosk-model-en-us-0.42-gigaspeech"
   };

    /** The model used until another is chosen. */
   public static final String DEFAULT_MODEL = "vosk-model-en-us-0.22-lgraph";

    /** How long the audio must pause before an utterance is considered ended. */
   public static final long PAUSE_MS = 2500;

    /** Size of each model of MODELS once unpacked, in MB. */
   static final int[] UNPACKED_MB = {67, 204, 2733, 3844};

   /**
    * Holds the loaded model; ensureLoaded uses its claim and unclaim calls so that at most one
    * loader thread runs at a time.
    */
   private final CaptionModelSlot<Model> slot;
   /**
    * Transcript of the current utterance: start clears it, emitText appends to it and the
    * utterance thread reads it at the end, each time under its own lock because these run on
    * different threads.
    */
   private final StringBuilder finalText = new StringBuilder();

   public interface Listener {
      /** A finished sentence (append). Called off the UI thread. */
      void sentence(String text);

      /** In-progress, unfinished text (replace). Called off the UI thread. */
      void partial(String text);

      /** An already localized status line shown to the user. */
      void status(String message);

      /** End of the utterance, with the full transcript. */
      void finished(String finalText);
   }

    /** A label for each model of MODELS, in the same order. */
   public static String[] modelLabels() {
      return new String[] {
         Txt.s(R.string.service_vosk_small),
         Txt.s(R.string.service_vosk_better),
         Txt.s(R.string.service_vosk_best),
         Txt.s(R.string.service_vosk_max)
      };
   }

    /** The unpacked size of a model in bytes; 0 for a model not listed. */
   public static long needBytes(String model) {
      for (int i = 0; i < MODELS.length; i++) {
         // Entries line up with MODELS by index; for example, the small model gives 67 << 20 =
         // 70,254,592 bytes.
         if (MODELS[i].equals(model)) return (long) UNPACKED_MB[i] << 20;
      }
      return 0;
   }

    /** Whether a model is safe to offer on a phone of this total RAM. */
   public static boolean fitsPhone(String model, long totalRam) {
      // An unlisted model passes 0 bytes to the slot's check.
      return CaptionModelSlot.fitsPhone(needBytes(model), totalRam);
   }

    /** The phone's RAM, in bytes. */
   public static long totalMem(Context ctx) {
      try {
         ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
         ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
         am.getMemoryInfo(mi);
         return mi.totalMem;
      } catch (Throwable e) {
         // Any failure reads as 0 RAM, and that 0 is what fitsPhone then receives.
         return 0;
      }
   }

    /** A size in GB from 1 GB up, else in MB. */
   public static String sizeText(long bytes) {
      // Example: 2733 MB is 2,865,758,208 bytes, which is at least 1 GB, so it prints as "2.7 GB";
      // 204 MB stays "204 MB".
      return bytes >= 1L << 30 ? String.format(Locale.US, "%.1f GB", bytes / 1073741824.0)
                               : (bytes >> 20) + " MB";
   }

    private final Context ctx;
   private final Listener listener;

   /**
    * Queue of the running utterance; null when none runs, so feed8kMono and stop do nothing
    * between utterances.
    */
   private volatile LinkedBlockingQueue<byte[]> queue;

   /**
    * English status text; start matches its leading word, so that check relies on the English
    * wording of the status strings.
    */
   private volatile String status = "idle";
    // Status text travels in two languages: the English one feeds the debug log, the localized
    // one is what reaches the caption window.
   private volatile String shown;
   private volatile boolean active;

    /**
     * Set by want and cleared by release; while it is false the loader downloads but does not
     * load, and a model that lands after release is freed.
     */
    private volatile boolean wanted;

    /**
     * Model the loader should end up with; it is re-read on every loader round, so the last name
     * set wins.
     */
    private volatile String wantedName;

   public VoskCaptions(Context ctx, Listener listener) {
      this.ctx = ctx.getApplicationContext();
      this.listener = listener;
      wantedName = DEFAULT_MODEL;
      // The slot calls openModel with a model name whenever it loads one.
      slot = new CaptionModelSlot<>(this::openModel);
      try {
         // Any failure here is ignored, so construction never fails on the log level.
         LibVosk.setLogLevel(LogLevel.WARNINGS);
      } catch (Throwable ignored) {
      }
   }

    public static File modelDir(Context ctx, String model) {
      return new File(new File(ctx.getFilesDir(), "models"), model);
   }

    public static boolean modelPresent(Context ctx, String model) {
      // A model counts as present only when am/final.mdl exists inside its folder, the same file
      // the loader and the unpacker check.
      return new File(modelDir(ctx, model), "am/final.mdl").exists();
   }

    public String status() {
      return status;
   }

    public String loadedName() {
      return slot.name();
   }

    public boolean isLoading() {
      return slot.isLoading();
   }

    /** Deletes a model from disk; true if it is gone afterwards. */
   public static boolean deleteModel(Context ctx, String model) {
      File dir = modelDir(ctx, model);
      // A folder that is already missing counts as deleted.
      if (!dir.exists()) return true;
      deleteTree(dir);
      return !dir.exists();
   }

    private static void deleteTree(File f) {
      // listFiles returns null for a plain file, so the recursion stops at files and empties each
      // folder before deleting it; File.delete cannot remove a non-empty folder.
      File[] kids = f.listFiles();
      if (kids != null) {
         for (File k : kids) deleteTree(k);
      }
      f.delete();
   }

    /** The model's bytes on disk. */
   public static long modelBytes(Context ctx, String model) {
      return treeBytes(modelDir(ctx, model));
   }

    private static long treeBytes(File f) {
      if (f.isFile()) return f.length();
      File[] kids = f.listFiles();
      long sum = 0;
      if (kids != null) {
         for (File k : kids) sum += treeBytes(k);
      }
      return sum;
   }

    public boolean isActive() {
      return active;
   }

    /** Switches to another model and makes sure it gets loaded. */
   public void setModel(String model) {
      // A null or empty name keeps the current choice; the loader goes on to load only when wanted
      // is set, otherwise it stops after the download.
      if (model != null && !model.isEmpty()) wantedName = model;
      ensureLoaded();
   }

    /**
     * Loads a model in the background, downloading it first if not present, without recording,
     * so the first transmission does not wait for it.
     */
   public void want(String model) {
      wanted = true; setModel(model);
   }

    /**
     * Drops the model: a model still loading is freed once it lands, a loaded one is freed now,
     * and a running utterance is asked to end.
     */
   public void release() {
      // Clearing wanted first lets a loader thread still inside slot.load free the model as soon
      // as that call returns.
      wanted = false;
      stop();
      slot.free();
      status = "idle";
      shown = null;
   }

    private Model openModel(String name) throws IOException {
      return new Model(modelDir(ctx, name).getAbsolutePath());
   }

    /** Background: ensure the wanted model is downloaded and loaded. Single-flight. */
   private void ensureLoaded() {
      // Early exits: the wanted model is already held, or another loader holds the claim and
      // compares its name with wantedName once its load ends.
      if (slot.holds(wantedName)) return;
      if (!slot.claim()) return;
      new Thread(() -> {
         try {
            for (;;) {
               String name = wantedName;
               if (slot.holds(name)) return;
               File dir = modelDir(ctx, name);
               // Refuse a model the phone's total RAM cannot hold before downloading it.
               long ram = memory()[0];
               if (!fitsPhone(name, ram)) {
                  Log.w(TAG, "model " + name + " needs " + (needBytes(name) >> 20)
                                   + " MB, phone " + (ram >> 20) + " MB: not loaded");
                  setStatus(R.string.service_vosk_too_big, needBytes(name) >> 20, ram >> 20);
                  return;
               }
               if (!new File(dir, "am/final.mdl").exists()) {
                  downloadAndUnzip(dir, name);
               }
               // Download-only mode: report it, then stop if this is still the wanted model, or
               // else loop to fetch the newly wanted one.
               if (!wanted) {
                  setStatus(R.string.service_vosk_downloaded);
                  if (name.equals(wantedName)) return;
                  continue;
               }
               // Check the new model against total and free RAM, counting the one loaded now.
               long need = Math.max(treeBytes(dir), needBytes(name));
               // Zero when nothing is loaded; otherwise the loaded model's size on disk.
               long current = slot.name() == null ? 0 : modelBytes(ctx, slot.name());
               long[] mem = memory();
               if (!CaptionModelSlot.fits(need, mem[0], mem[1], current)) {
                  Log.w(TAG, "model " + name + " needs " + (need >> 20) + " MB, phone "
                                   + (mem[0] >> 20) + " MB, free " + (mem[1] >> 20)
                                   + " MB: not loaded");
                  setStatus(R.string.service_vosk_too_big, need >> 20, mem[0] >> 20);
                  return;
               }
               setStatus(R.string.service_vosk_loading);
               slot.load(name);
               // release may have run during the load, in which case the fresh model is freed at
               // once.
               if (!wanted) {
                  slot.free();
                  return;
               }
               setStatus(R.string.service_vosk_ready);
               if (name.equals(wantedName)) return;
               // The model was switched while loading; load that one too.
            }
         } catch (Throwable t) {
            Log.e(TAG, "model load failed", t);
            // String.valueOf turns a null message into the text "null" instead of failing the
            // format.
            setStatus(R.string.service_vosk_error, String.valueOf(t.getMessage()));
         } finally {
            // Runs on every exit path, so that a later ensureLoaded can start a new loader.
            slot.unclaim();
         }
      }, "caption-model").start();
   }

    /** Total and available RAM, in bytes; zeros if they cannot be read. */
   private long[] memory() {
      try {
         ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
         ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
         am.getMemoryInfo(mi);
         return new long[] {mi.totalMem, mi.availMem};
      } catch (Throwable e) {
         return new long[] {0, 0};
      }
   }

    /** Keeps the English form for logs and passes the localized one to the listener. */
   private void setStatus(int resId, Object... args) {
      // Both forms use the same arguments; a failure in the listener is swallowed so that status
      // reporting never breaks the loader.
      String english = Txt.en(resId, args);
      String localized = Txt.s(resId, args);
      status = english;
      shown = localized;
      Log.i(TAG, english);
      try {
         listener.status(localized);
      } catch (Throwable ignored) {
      }
   }

    private void downloadAndUnzip(File modelDir, String name) throws Exception {
      // The archive is saved to the cache folder first and deleted after it has been unpacked.
      File zip = new File(ctx.getCacheDir(), name + ".zip");
      HttpURLConnection conn =
         (HttpURLConnection) new URL(
                                         "https://alphacephei.com/vosk/models/" + name + ".zip")
                                         .openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(60000);
      // Any status other than 200 becomes an exception with a localized message, which the
      // loader's catch then shows through setStatus.
      if (conn.getResponseCode() != 200) {
         int code = conn.getResponseCode();
         conn.disconnect();
         throw new Exception(Txt.s(R.string.service_vosk_http, code));
      }
      long total = conn.getContentLengthLong();

       // Download the archive.
      try (InputStream in = new BufferedInputStream(conn.getInputStream());
            FileOutputStream out = new FileOutputStream(zip)) {
         byte[] buf = new byte[65536];
         int n;
         long done = 0;
         long nextReport = -1;
         while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            done += n;
             // Report download progress every 5%.
            long pct = total > 0 ? done * 100 / total : -1;
            if (pct != nextReport && pct % 5 == 0) {
               nextReport = pct;
               setStatus(R.string.service_vosk_downloading, name.replace("vosk-model-", ""),
                  total / (1024 * 1024), pct);
            }
         }
      } finally {
         conn.disconnect();
      }

       // Unpack: the archive is rooted at <model-name>/...
      setStatus(R.string.service_vosk_unpacking);
      // Entries go into the parent of the model's own folder, where their leading model name
      // recreates that folder.
      File parent = modelDir.getParentFile();
      parent.mkdirs();
      try (ZipInputStream zin =
              new ZipInputStream(new BufferedInputStream(
                 new FileInputStream(zip)))) {
         ZipEntry e;
         byte[] buf = new byte[65536];
         while ((e = zin.getNextEntry()) != null) {
            File out = new File(parent, e.getName());
             // zip-slip guard
            if (!out.getCanonicalPath().startsWith(parent.getCanonicalPath() + File.separator)) continue;
            if (e.isDirectory()) {
               out.mkdirs();
               continue;
            }
            out.getParentFile().mkdirs();
            try (FileOutputStream fo = new FileOutputStream(out)) {
               int n;
               while ((n = zin.read(buf)) > 0) fo.write(buf, 0, n);
            }
         }
      }
      zip.delete();
      // Success is judged by the file modelPresent checks, so the archive's root name must equal
      // the model name.
      if (!new File(modelDir, "am/final.mdl").exists()) {
         throw new Exception("the model archive did not contain " + name);
      }
   }

    /** Starts one utterance: an engine session from first audio to its pause. */
   public synchronized void start() {
      // A second start while an utterance runs is ignored; the method is synchronized so that two
      // callers cannot both pass this test.
      if (active) return;
      active = true;
      synchronized (finalText) {
         finalText.setLength(0);
      }
      final LinkedBlockingQueue<byte[]> q = new LinkedBlockingQueue<>();
      // The queue is published before the thread runs, so feed8kMono can queue audio while the
      // recognizer is still being built.
      queue = q;
      new Thread(() -> {
         Recognizer rec = null;
         try {
            // When another model is still loaded it serves this utterance; with no model at all
            // the utterance ends at once, finished still fires from the finally block, and any
            // queued audio is dropped along with the queue.
            if (!slot.holds(wantedName)) {
               // Start loading in the background and show why captions are not there yet.
               ensureLoaded();
               if (slot.model() == null) {
                  // The listed English prefixes pick the progress or refusal lines worth repeating
                  // in their localized form; any other state shows the preparing message.
                  listener.status(status.startsWith("downloading") || status.startsWith("unpacking")
                        || status.startsWith("loading") || status.startsWith("not") ? shown
                                                                                    : Txt.s(R.string.service_vosk_preparing));
                  return;
               }
            }
            // Hold the slot so the model is not freed while the recognizer is built on it.
            synchronized (slot) {
                Model m = slot.model();
               if (m == null) return;
               // The 16000 rate must match what feed8kMono produces.
               rec = new Recognizer(m, 16000.0f);
            }
             String partial = "";
             long t0 = System.currentTimeMillis();
             long bytes = 0;
             int chunks = 0;
            byte[] data;
             // The utterance ends on a poll timeout (a pause) or on the empty stop chunk.
             while ((data = q.poll(PAUSE_MS, TimeUnit.MILLISECONDS)) != null) {
               if (data.length == 0) break;
               // End of utterance.
               bytes += data.length;
               chunks++;
               // When acceptWaveForm returns true, its result becomes a sentence and the partial
               // text is reset; otherwise only partial text that changed and is not empty is sent.
               if (rec.acceptWaveForm(data, data.length)) {
                  emitText(rec.getResult());
                  partial = "";
               } else {
                  String p = text(rec.getPartialResult(), "partial");
                  if (!p.equals(partial)) {
                     if (!p.isEmpty()) listener.partial(p);
                     partial = p;
                  }
               }
            }
            Log.i(TAG, "utterance end: " + (data == null ? "pause" : "stop") + ", " + chunks
                    + " chunks, " + bytes + " bytes in " + (System.currentTimeMillis() - t0)
                    + " ms, queue " + q.size());
            emitText(rec.getFinalResult());   // flush what the engine still holds
         } catch (Throwable t) {
            Log.w(TAG, "utterance: " + t);
         } finally {
            if (rec != null) {
               try {
                  rec.close();
               } catch (Throwable ignored) {
               }
            }
            // queue is cleared so feeding stops, and active so start can run again; finished
            // always fires, even after an early return or an error, with the trimmed transcript or
            // an empty string.
            queue = null;
            active = false;
            String full;
            synchronized (finalText) {
               full = finalText.toString().trim();
            }
            listener.finished(full);
         }
      }, "caption-utterance").start();
   }

    private void emitText(String resultJson) {
      String s = text(resultJson, "text");
      if (CaptionFilter.fillerOnly(s)) return;   // engine noise (checked before any append)
      synchronized (finalText) {
         if (finalText.length() > 0) finalText.append(' ');
         finalText.append(s);
      }
      listener.sentence(s);
   }

    /**
     * Malformed JSON or a missing field yields an empty string.
     */
    private static String text(String json, String field) {
      try {
         return new JSONObject(json).optString(field, "").trim();
      } catch (Throwable t) {
         return "";
      }
   }

    static final int MAX_QUEUE_CHUNKS = 400;   // above this many queued chunks, drop audio

    /**
     * Feeds a block of 16-bit little-endian mono 8 kHz audio. The engine takes 16 kHz, so this
     * upsamples by 2, putting the average of each two neighbouring samples between them.
     */
   public void feed8kMono(byte[] s8k, int len) {
      LinkedBlockingQueue<byte[]> q = queue;
      if (q == null) return;
      // The size is checked before any conversion, so a backlog costs no work.
      if (q.size() > MAX_QUEUE_CHUNKS) {
         Log.w(TAG, "queue full, dropping audio");
         return;
      }
      // Example: len 320 is 160 samples and yields 640 bytes; an odd trailing byte is ignored, and
      // a block of fewer than two samples is dropped.
      int n = len / 2;
      if (n < 2) return;
      byte[] out = new byte[n * 2 * 2];
      // Seeding prev with the first sample makes the first interpolated sample equal to it; with
      // samples 100 and 200 the output is 100, 100, 150, 200.
      short prev = (short) ((s8k[1] << 8) | (s8k[0] & 0xff));
      for (int i = 0; i < n; i++) {
         short next = (short) ((s8k[2 * i + 1] << 8) | (s8k[2 * i] & 0xff));
         // The sum is formed as an int, so it cannot overflow before the shift.
         short mid = (short) ((prev + next) >> 1);
         out[4 * i] = (byte) (mid & 0xff);   // interpolated sample, then the original one
         out[4 * i + 1] = (byte) (mid >> 8);
         out[4 * i + 2] = (byte) (next & 0xff);
         out[4 * i + 3] = (byte) (next >> 8);
         prev = next;
      }
      // The queue is unbounded, so offer always succeeds; the cap above is the only limit.
      q.offer(out);
   }

    /** Asks the in-flight utterance to finish what it has and end. Non-blocking. */
   public void stop() {
      LinkedBlockingQueue<byte[]> q = queue;
      if (q != null) q.offer(new byte[0]);
      // Empty chunk acts as the end-of-stream signal.
   }
}
