/*
 * Wraps a deferred call as a Runnable. The constructor captures a MainActivity, two EditTexts, a
 * TextView and a Button, and run() passes them in that order to a static MainActivity method, on
 * whichever thread runs it.
 */
package com.qualetro.manager;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda77 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ TextView f$3;
    public final /* synthetic */ Button f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda77(MainActivity mainActivity, EditText editText, EditText editText2, TextView textView, Button button) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = textView;
        this.f$4 = button;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The fields are final, so every run() passes the same captured views.
        MainActivity.$r8$lambda$Qa_JGQFFNkH1Q8pH6y6jdJwUAiA(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
