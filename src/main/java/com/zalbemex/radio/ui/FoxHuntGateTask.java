/*
 * Carries signal-gate state (level holders, value buffer and the FoxSignalGate) and the four text
 * views it updates. On run it forwards all of it to FoxHuntDialog._lambda$show$1.
 */
package com.zalbemex.radio.ui;

import android.widget.TextView;

import com.zalbemex.RadioService;
import com.solravio.FoxSignalGate;

/** Runnable that passes its captured state on to FoxHuntDialog. */
public final class FoxHuntGateTask implements Runnable {
    public final boolean[] runningFlag;
    public final RadioService service;
    /**
     * lastLevel, peakLevel and tickCounter are one-element arrays, so updates the receiver makes
     * stay in the shared arrays.
     */
    public final int[] lastLevel;
    public final int[] peakLevel;
    public final double[] values;
    public final FoxSignalGate gate;
    public final TextView strengthView;
    public final TextView reasonView;
    public final TextView peakView;
    public final TextView hintView;
    public final int[] tickCounter;

    public FoxHuntGateTask(boolean[] runningFlag, RadioService service, int[] lastLevel, int[] peakLevel, double[] values, FoxSignalGate gate, TextView strengthView, TextView reasonView, TextView peakView, TextView hintView, int[] tickCounter) {
        this.runningFlag = runningFlag;
        this.service = service;
        this.lastLevel = lastLevel;
        this.peakLevel = peakLevel;
        this.values = values;
        this.gate = gate;
        this.strengthView = strengthView;
        this.reasonView = reasonView;
        this.peakView = peakView;
        this.hintView = hintView;
        this.tickCounter = tickCounter;
    }

    @Override
    public final void run() {
        // Arguments go in constructor order; the two int[] level holders share a type, so their
        // order is not checked by the compiler.
        FoxHuntDialog._lambda$show$1(this.runningFlag, this.service, this.lastLevel, this.peakLevel, this.values, this.gate, this.strengthView, this.reasonView, this.peakView, this.hintView, this.tickCounter);
    }
}
