/*
 * Wraps a deferred sign-in as a Runnable. The constructor captures a MainActivity, two EditTexts, a
 * TextView and a Button, and run() passes the views in that order to the activity's signIn, on
 * whichever thread runs it.
 */
package com.qualetro.manager;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class SignInAction implements Runnable {
    private final MainActivity activity;
    private final EditText email;
    private final EditText password;
    private final TextView error;
    private final Button submit;

    public SignInAction(MainActivity activity, EditText email, EditText password, TextView error, Button submit) {
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.error = error;
        this.submit = submit;
    }

    @Override
    public void run() {
        // The fields are final, so every run() passes the same captured views.
        activity.signIn(email, password, error, submit);
    }
}
