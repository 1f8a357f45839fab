/*
 * Bridges a dialog's show event to a static MainActivity method. The constructor captures the
 * activity, an AlertDialog, five EditTexts, a CheckBox and a CheckBox array, two JSONObjects and a
 * TextView. onShow forwards all twelve in constructor order, followed by the DialogInterface that
 * was shown. The object must be set as the dialog's OnShowListener before the dialog is shown for
 * the call to happen.
 */
package com.qualetro.manager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda26 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ CheckBox f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ CheckBox[] f$8;
    public final /* synthetic */ JSONObject f$9;
    public final /* synthetic */ JSONObject f$10;
    public final /* synthetic */ TextView f$11;

    /**
     * Stores each argument unchanged in the field of the same position, with no null checks.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda26(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, EditText editText4, CheckBox checkBox, EditText editText5, CheckBox[] checkBoxArr, JSONObject jSONObject, JSONObject jSONObject2, TextView textView) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = checkBox;
        this.f$7 = editText5;
        this.f$8 = checkBoxArr;
        this.f$9 = jSONObject;
        this.f$10 = jSONObject2;
        this.f$11 = textView;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        // Argument order must match the target's parameter order exactly, since several arguments
        // share a type and a swap would still compile.
        MainActivity.$r8$lambda$QUJIjHXkKcq9Qubm5wDJg7WuRjY(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, dialogInterface);
    }
}
