/*
 * Click listener that holds a PktDialog, a SharedPreferences, twelve EditText fields and several
 * int[] and boolean[] arrays, and on each click hands every one of them, with the clicked view, to
 * that dialog's _lambda$settings$98$com_zalbemex_radio_ui_PktDialog method. It reads, checks and
 * changes nothing itself; all behaviour lives in the target method.
 */
package com.zalbemex.radio.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

public final /* synthetic */ class PktDialog$$ExternalSyntheticLambda20 implements View.OnClickListener {
    public final /* synthetic */ PktDialog f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ SharedPreferences f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    /**
     * The int[] and boolean[] fields hold references, so element changes made by the target method
     * are seen by any other code holding the same arrays, and by later clicks.
     */
    public final /* synthetic */ int[] f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ EditText f$9;
    public final /* synthetic */ EditText f$10;
    public final /* synthetic */ EditText f$11;
    public final /* synthetic */ int[] f$12;
    public final /* synthetic */ int[] f$13;
    public final /* synthetic */ int[] f$14;
    public final /* synthetic */ int[] f$15;
    public final /* synthetic */ EditText f$16;
    public final /* synthetic */ boolean[] f$17;
    public final /* synthetic */ EditText f$18;
    public final /* synthetic */ boolean[] f$19;
    public final /* synthetic */ EditText f$20;

    /**
     * Arguments are stored as f$0 to f$20 in the order received and forwarded in that same order,
     * so any change here must match the target method's parameter list.
     */
    public /* synthetic */ PktDialog$$ExternalSyntheticLambda20(PktDialog pktDialog, EditText editText, SharedPreferences sharedPreferences, EditText editText2, EditText editText3, EditText editText4, int[] iArr, EditText editText5, EditText editText6, EditText editText7, EditText editText8, EditText editText9, int[] iArr2, int[] iArr3, int[] iArr4, int[] iArr5, EditText editText10, boolean[] zArr, EditText editText11, boolean[] zArr2, EditText editText12) {
        this.f$0 = pktDialog;
        this.f$1 = editText;
        this.f$2 = sharedPreferences;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = iArr;
        this.f$7 = editText5;
        this.f$8 = editText6;
        this.f$9 = editText7;
        this.f$10 = editText8;
        this.f$11 = editText9;
        this.f$12 = iArr2;
        this.f$13 = iArr3;
        this.f$14 = iArr4;
        this.f$15 = iArr5;
        this.f$16 = editText10;
        this.f$17 = zArr;
        this.f$18 = editText11;
        this.f$19 = zArr2;
        this.f$20 = editText12;
    }

    @Override
    public final void onClick(View view) {
        // Every click reuses the same captured objects; the clicked view is appended as the last
        // argument.
        this.f$0._lambda$settings$98$com_zalbemex_radio_ui_PktDialog(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, this.f$17, this.f$18, this.f$19, this.f$20, view);
    }
}
