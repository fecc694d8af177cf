/*
 * Runnable that captures a RadioService, a Scheduler.Entry, a Winlink, an int and two booleans,
 * and on run passes them unchanged to the service's
 * _lambda$runScheduleNow$235$com_zalbemex_radio_RadioService method.
 */
package com.zalbemex;

import com.zalbemex.radio.winlink.Winlink;

public final /* synthetic */ class RadioService$$ExternalSyntheticLambda113 implements Runnable {
    public final /* synthetic */ RadioService f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ Scheduler.Entry f$2;
    public final /* synthetic */ Winlink f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ boolean f$5;

    public /* synthetic */ RadioService$$ExternalSyntheticLambda113(RadioService radioService, boolean z, Scheduler.Entry entry, Winlink winlink, int i, boolean z2) {
        this.f$0 = radioService;
        this.f$1 = z;
        this.f$2 = entry;
        this.f$3 = winlink;
        this.f$4 = i;
        this.f$5 = z2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Arguments arrive in constructor order: z, entry, winlink, i, z2.
        this.f$0._lambda$runScheduleNow$235$com_zalbemex_radio_RadioService(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
