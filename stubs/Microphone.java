/*
 * Stand-in for the phone's microphone, in a quiet room. Robolectric's AudioRecord hands out a
 * buffer the moment it is asked; the phone's microphone hands out samples as they are recorded, so
 * a read waits as long as its samples take at the recording's rate. This one hears silence.
 */

import android.media.AudioRecord;

import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;

final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final AudioRecord record;

    Microphone(AudioRecord record) {
        this.record = record;
    }

    /** Waits while this many bytes are recorded. */
    private int recorded(int bytes) {
        long ns = bytes * 1_000_000_000L / (record.getSampleRate() * record.getChannelCount() * 2L);
        try {
            Thread.sleep(ns / 1_000_000, (int) (ns % 1_000_000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return bytes;
    }

    @Override public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
        Arrays.fill(b, off, off + n, (byte) 0);
        return recorded(n);
    }

    @Override public int readInShortArray(short[] s, int off, int n, boolean blocking) {
        Arrays.fill(s, off, off + n, (short) 0);
        return recorded(n * 2) / 2;
    }
}
