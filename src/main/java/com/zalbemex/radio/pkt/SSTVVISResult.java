/*
 * What SSTVVISDetector found in a window: the VIS code, or -1, and the sample in the window where
 * the picture begins, which is the end of the VIS stop bit.
 */
package com.zalbemex.radio.pkt;

public final class SSTVVISResult {
    public final int visCode;
    public final int imageStartSample;

    SSTVVISResult(int visCode, int imageStartSample) {
        this.visCode = visCode;
        this.imageStartSample = imageStartSample;
    }
}
