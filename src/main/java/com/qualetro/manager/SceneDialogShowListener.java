/*
 * Bridges a dialog's show event to MainActivity's scene save. The constructor captures the
 * activity, an AlertDialog, five EditTexts, a CheckBox and a CheckBox array, two JSONObjects and a
 * TextView. onShow forwards all but the activity in constructor order. The object must be set as
 * the dialog's OnShowListener before the dialog is shown for the call to happen.
 */
package com.qualetro.manager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public final class SceneDialogShowListener implements DialogInterface.OnShowListener {
    private final MainActivity activity;
    private final AlertDialog dialog;
    private final EditText name;
    private final EditText duration;
    private final EditText start;
    private final EditText end;
    private final CheckBox enabled;
    private final EditText background;
    private final CheckBox[] weekdays;
    private final JSONObject display;
    private final JSONObject scene;
    private final TextView error;

    /**
     * Stores each argument unchanged in its field, with no null checks.
     */
    public SceneDialogShowListener(MainActivity activity, AlertDialog dialog, EditText name, EditText duration, EditText start, EditText end, CheckBox enabled, EditText background, CheckBox[] weekdays, JSONObject display, JSONObject scene, TextView error) {
        this.activity = activity;
        this.dialog = dialog;
        this.name = name;
        this.duration = duration;
        this.start = start;
        this.end = end;
        this.enabled = enabled;
        this.background = background;
        this.weekdays = weekdays;
        this.display = display;
        this.scene = scene;
        this.error = error;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Argument order must match the target's parameter order exactly, since several arguments
        // share a type and a swap would still compile.
        activity.saveAccountScene(dialog, name, duration, start, end, enabled, background, weekdays, display, scene, error);
    }
}
