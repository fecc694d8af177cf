/*
 * Captures a prediction job, its label and eight numeric arguments in final fields, so the call
 * can be handed to an executor or thread and run later. run passes them unchanged and in order to
 * a method on the stored WebHost.
 */
package com.zalbemex.radio.web;

/**
 * Holds onto a Prediction Job and the values it needs for the job
 */
public final class PredictionTask implements Runnable {
    public final WebHost host;
    public final WebHost.PredJob job;
    public final String label;
    public final double value1;
    public final double value2;
    public final double value3;
    public final double value4;
    public final double value5;
    public final double value6;
    public final double value7;
    public final double value8;

    public PredictionTask(WebHost host, WebHost.PredJob job, String label, double value1, double value2, double value3, double value4, double value5, double value6, double value7, double value8) {
        this.host = host;
        this.job = job;
        this.label = label;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.value6 = value6;
        this.value7 = value7;
        this.value8 = value8;
    }

    /**
     * The fields are final, so the values set in the constructor are visible on whichever thread
     * calls run.
     */
    public final void run() {
        host._lambda$prediction$4$com_zalbemex_radio_web_WebHost(job, label, value1, value2, value3, value4, value5, value6, value7, value8);
    }
}
