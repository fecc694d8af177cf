/*
 * Captures one plot request (terrain, origin, options, sample list and a generation number)
 * together with the views and holders to update. On run it passes them all, in constructor order,
 * to FoxHuntDialog._lambda$show$11.
 */
package com.zalbemex.radio.ui;

import android.os.Handler;
import android.widget.TextView;

import com.zalbemex.radio.coverage.Terrain;
import com.solravio.FoxPredictor;

import java.util.List;

/** Runnable that passes its captured state on to FoxHuntDialog. */
public final class FoxHuntPlotTask implements Runnable {
    public final boolean enabled;
    public final Terrain terrain;
    public final double[] origin;
    public final FoxPredictor.Options options;
    /**
     * Raw List, so the element type is not checked here.
     */
    public final List samples;
    public final Handler handler;
    /**
     * generation is a value fixed when the task is built, while currentGeneration is a shared
     * holder. Both are passed on, so the receiver can compare the value captured here with the one
     * current at run time.
     */
    public final int generation;
    public final int[] currentGeneration;
    public final String[] messageHolder;
    public final TextView statusView;
    public final FoxPredictor.Result[] resultHolder;
    public final FoxHuntDialog.HuntLayer huntLayer;
    public final FoxHuntDialog.PlotView plotView;
    public final MapView mapView;
    public final TextView detailView;

    public FoxHuntPlotTask(boolean enabled, Terrain terrain, double[] origin, FoxPredictor.Options options, List samples, Handler handler, int generation, int[] currentGeneration, String[] messageHolder, TextView statusView, FoxPredictor.Result[] resultHolder, FoxHuntDialog.HuntLayer huntLayer, FoxHuntDialog.PlotView plotView, MapView mapView, TextView detailView) {
        this.enabled = enabled;
        this.terrain = terrain;
        this.origin = origin;
        this.options = options;
        this.samples = samples;
        this.handler = handler;
        this.generation = generation;
        this.currentGeneration = currentGeneration;
        this.messageHolder = messageHolder;
        this.statusView = statusView;
        this.resultHolder = resultHolder;
        this.huntLayer = huntLayer;
        this.plotView = plotView;
        this.mapView = mapView;
        this.detailView = detailView;
    }

    @Override
    public final void run() {
        // Argument order must match the receiving method. enabled, generation and the arrays are
        // passed as captured, with no check made here.
        FoxHuntDialog._lambda$show$11(this.enabled, this.terrain, this.origin, this.options, this.samples, this.handler, this.generation, this.currentGeneration, this.messageHolder, this.statusView, this.resultHolder, this.huntLayer, this.plotView, this.mapView, this.detailView);
    }
}
