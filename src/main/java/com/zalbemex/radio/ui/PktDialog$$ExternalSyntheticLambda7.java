/*
 * Click listener that keeps a PktDialog and four EditText fields and, on each click, passes the
 * four fields in stored order plus the clicked view to that dialog's
 * _lambda$objectSheet$65$com_zalbemex_radio_ui_PktDialog method.
 */
package com.zalbemex.radio.ui;

import android.view.View;
import android.widget.EditText;

public final /* synthetic */ class PktDialog$$ExternalSyntheticLambda7 implements View.OnClickListener {
    public final /* synthetic */ PktDialog f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;

    public /* synthetic */ PktDialog$$ExternalSyntheticLambda7(PktDialog pktDialog, EditText editText, EditText editText2, EditText editText3, EditText editText4) {
        this.f$0 = pktDialog;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = editText3;
        this.f$4 = editText4;
    }

    @Override
    public final void onClick(View view) {
        // The same four fields go out on every click; the view is always last.
        this.f$0._lambda$objectSheet$65$com_zalbemex_radio_ui_PktDialog(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
