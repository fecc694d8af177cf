/*
 * Opens each audio input source in turn at 8 kHz, mono, 16-bit, and throws away a short settling
 * read. It then fills a buffer for the requested time and adds one formatted line per source to a
 * text report. The overall level comes from rmsDbfs and the tone level from toneDbfs, both in dBFS
 * against a full scale of 32768, and their difference shows how far the tone stands above the
 * whole signal. A source that fails to initialize or throws gets its own line, and the loop moves
 * on to the next source.
 */
package com.zalbemex;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Locale;

/**
 * Reads each audio input source briefly and reports its overall level and the
 * level of a given tone. Only levels are reported; the sample buffers are not
 * kept once the method returns.
 */
public final class AudioSourceProbe {
	
	private AudioSourceProbe() {}

	/**
	 * SOURCES and NAMES are parallel arrays: entry i of NAMES labels entry i of SOURCES, so both
	 * must change together.
	 */
	static final int[] SOURCES = {
			MediaRecorder.AudioSource.DEFAULT,
			MediaRecorder.AudioSource.MIC,
			MediaRecorder.AudioSource.CAMCORDER,
			MediaRecorder.AudioSource.VOICE_RECOGNITION,
			MediaRecorder.AudioSource.VOICE_COMMUNICATION,
			MediaRecorder.AudioSource.UNPROCESSED,
			MediaRecorder.AudioSource.VOICE_PERFORMANCE,
	};

	static final String[] NAMES = {
			"DEFAULT", "MIC", "CAMCORDER", "VOICE_RECOGNITION", "VOICE_COMMUNICATION",
			"UNPROCESSED", "VOICE_PERFORMANCE",
	};

	static final int RATE = 8000;

	/** Reads each source for {@code millis} ms and describes what it heard. */
	public static String run(int millis, double toneHz) {
		StringBuilder out = new StringBuilder();
		// The duration is clamped to 500..10000 ms; for example, millis 2000 gives 8000 * 2000 /
		// 1000 = 16000 samples, and millis 100 is raised to 500 ms, which gives 4000 samples.
		int count = RATE * Math.max(500, Math.min(10000, millis)) / 1000;
		for (int i = 0; i < SOURCES.length; i++) {
			AudioRecord record = null;
			try {
				int minimum = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				// The requested buffer is never smaller than 4096 bytes, even where the platform
				// minimum is lower.
				record = new AudioRecord(SOURCES[i], RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, 4096));
				// A source the device lacks leaves the record uninitialized instead of throwing;
				// the finally block still releases it.
				if (record.getState() != AudioRecord.STATE_INITIALIZED) {
					out.append(String.format(Locale.US, "%-20s not available\n", NAMES[i]));
					continue;
				}
				short[] buffer = new short[count];
				record.startRecording();
				// RATE / 5 is 1600 samples, which is 200 ms at 8 kHz.
				short[] discard = new short[RATE / 5]; // settle for 200 ms
				record.read(discard, 0, discard.length);
				int read = 0;
				// A read may return fewer samples than asked, so the loop adds up partial reads; a
				// zero or negative result ends it early, and both levels are then computed over
				// only the samples actually read.
				while (read < count) {
					int got = record.read(buffer, read, count - read);
					if (got <= 0) break;
					read += got;
				}
				
				double level = rmsDbfs(buffer, read);
				double tone = toneDbfs(buffer, read, toneHz, RATE);
				out.append(String.format(Locale.US, "%-20s %5d samples  level %6.1f dBFS  %4.0f Hz %6.1f dBFS"
								+ "  (tone %+5.1f dB against the rest)\n",
						NAMES[i], read, level, toneHz, tone, tone - level));
			} catch (Throwable t) {
				out.append(String.format(Locale.US, "%-20s failed: %s\n", NAMES[i], t.getMessage()));
			} finally {
				if (record != null) {
					// stop is wrapped on its own so that a stop failing on a record that never
					// started recording cannot skip release.
					try { record.stop(); } catch (Throwable ignored) {}
					record.release();
				}
			}
		}
		return out.toString();
	}

	static double rmsDbfs(short[] samples, int count) {
		double sum = 0;
		for (int i = 0; i < count; i++) sum += (double) samples[i] * samples[i];
		// An empty or all-zero buffer falls to the -120 dBFS floor instead of taking the log of
		// zero.
		double rms = count == 0 ? 0 : Math.sqrt(sum / count);
		return rms <= 0 ? -120 : 20 * Math.log10(rms / 32768.0);
	}

	/**
	 * The single-bin DFT (Goertzel) at a known frequency, so a tone sitting
	 * quietly under broadband noise is still visible; {@link #rmsDbfs} scores
	 * the same source high and the tone disappears into the total.
	 */
	static double toneDbfs(short[] samples, int count, double toneHz, int rate) {
		if (count == 0) return -120;
		// omega is the tone's phase advance per sample; for example, 1000 Hz at 8000 Hz gives
		// pi/4, so coeff is 2cos(pi/4), about 1.414.
		double omega = 2 * Math.PI * toneHz / rate;
		double coeff = 2 * Math.cos(omega);
		double previous = 0, before = 0;
		for (int i = 0; i < count; i++) {
			double current = coeff * previous - before + samples[i];
			before = previous;
			previous = current;
		}
		// This is the squared magnitude of the single bin; clamping at 0 keeps rounding from
		// producing a negative value under the square root.
		double power = Math.max(0, previous * previous + before * before - coeff * previous * before);
		// 2/count turns the bin magnitude into peak amplitude, and dividing by sqrt 2 turns it
		// into RMS, so a pure sine scores the same here as in rmsDbfs; for example, a full-scale
		// sine gives about -3 dBFS in both.
		double amplitude = 2 * Math.sqrt(power) / count / Math.sqrt(2);
		return amplitude <= 0 ? -120 : 20 * Math.log10(amplitude / 32768.0);
	}

}
