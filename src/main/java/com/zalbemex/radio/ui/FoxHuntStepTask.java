/*
 * Holds everything one fox-hunt step needs and, on run, hands all of it unchanged, in constructor
 * order, to the static FoxHuntDialog._lambda$show$12. The one-element arrays (stepCounter,
 * stepLimit, runningFlag, progress, resultHolder, messageHolder) are shared by reference, so
 * writes made through them are seen by every holder of the same array.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

import com.zalbemex.RadioService;
import com.zalbemex.radio.coverage.Terrain;
import com.solravio.FoxPredictor;

import java.util.concurrent.ExecutorService;

/** Runnable that passes its captured state on to FoxHuntDialog. */
public final class FoxHuntStepTask implements Runnable {
    /**
     * The reference is final but the array contents stay writable; these single-slot arrays carry
     * the shared mutable state.
     */
    public final int[] stepCounter;
    public final RadioService service;
    public final int[] stepLimit;
    public final boolean[] runningFlag;
    public final Context context;
    public final double[] origin;
    public final int[] progress;
    public final FoxPredictor.TerrainCache terrainCache;
    public final TextView statusView;
    public final FoxPredictor.Result[] resultHolder;
    public final FoxHuntDialog.HuntLayer huntLayer;
    public final FoxHuntDialog.PlotView plotView;
    public final MapView mapView;
    public final TextView detailView;
    public final double[][] track;
    public final ExecutorService executor;
    public final Terrain terrain;
    public final Handler handler;
    public final String[] messageHolder;

    /**
     * Stores references only and copies no array, so callers and FoxHuntDialog see each other's
     * updates.
     */
    public FoxHuntStepTask(int[] stepCounter, RadioService service, int[] stepLimit, boolean[] runningFlag, Context context, double[] origin, int[] progress, FoxPredictor.TerrainCache terrainCache, TextView statusView, FoxPredictor.Result[] resultHolder, FoxHuntDialog.HuntLayer huntLayer, FoxHuntDialog.PlotView plotView, MapView mapView, TextView detailView, double[][] track, ExecutorService executor, Terrain terrain, Handler handler, String[] messageHolder) {
        this.stepCounter = stepCounter;
        this.service = service;
        this.stepLimit = stepLimit;
        this.runningFlag = runningFlag;
        this.context = context;
        this.origin = origin;
        this.progress = progress;
        this.terrainCache = terrainCache;
        this.statusView = statusView;
        this.resultHolder = resultHolder;
        this.huntLayer = huntLayer;
        this.plotView = plotView;
        this.mapView = mapView;
        this.detailView = detailView;
        this.track = track;
        this.executor = executor;
        this.terrain = terrain;
        this.handler = handler;
        this.messageHolder = messageHolder;
    }

    @Override
    public final void run() {
        // Argument order must match the receiving method's parameters. Swapping two same-typed
        // holders such as stepCounter and stepLimit would still compile but would mix up their
        // roles.
        FoxHuntDialog._lambda$show$12(this.stepCounter, this.service, this.stepLimit, this.runningFlag, this.context, this.origin, this.progress, this.terrainCache, this.statusView, this.resultHolder, this.huntLayer, this.plotView, this.mapView, this.detailView, this.track, this.executor, this.terrain, this.handler, this.messageHolder);
    }
}
