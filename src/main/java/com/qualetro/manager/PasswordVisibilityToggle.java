/*
 * Adds a show-or-hide button to a password EditText by moving the field into a new row with the
 * button. The row takes the field's old position in its parent. The field starts masked, and every
 * state change goes through setVisible, which keeps the selection and updates the icon and
 * accessibility text.
 */
package com.qualetro.manager;

import android.graphics.Color;
import android.os.Build;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

final class PasswordVisibilityToggle {
    final EditText input;
    final ImageButton button;
    private final String label;
    /**
     * Starts false, because the constructor masks the field.
     */
    private boolean visible;

    PasswordVisibilityToggle(MainActivity activity, LinearLayout parent, EditText field, String fieldLabel) {
        input = field;
        label = fieldLabel;
        // The index is read before removal so the row takes the field's former place.
        int index = parent.indexOfChild(field);
        parent.removeView(field);
        LinearLayout row = activity.row();
        row.setBackground(activity.shape(Color.WHITE, 12));
        row.addView(field, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        button = new ImageButton(activity);
        button.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
        button.setBackground(activity.shape(0xffe8f2e8, 12));
        row.addView(button, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        parent.addView(row, index);
        button.setOnClickListener(view -> {
            // Clicks are ignored while the field is disabled.
            if (input.isEnabled()) setVisible(!visible);
        });
        setVisible(false);
    }

    private void setVisible(boolean shown) {
        int start = input.getSelectionStart();
        int end = input.getSelectionEnd();
        // A null transformation shows the plain text.
        input.setTransformationMethod(shown
                ? null
                : PasswordTransformationMethod.getInstance());
        // Offsets are -1 when there is no selection; restored offsets are clamped to the current
        // length.
        if (start >= 0 && end >= 0) {
            // Preserve both cursor and selection when the transformation changes.
            input.setSelection(Math.min(start, input.length()), Math.min(end, input.length()));
        }
        visible = shown;
        button.setImageResource(shown
                ? R.drawable.ic_password_hidden
                : R.drawable.ic_password_visible);
        // Content description names the action the next tap performs.
        button.setContentDescription(label + (shown ? " verbergen" : " anzeigen"));
        button.setSelected(shown);
        // setStateDescription exists only from API level 30.
        if (Build.VERSION.SDK_INT >= 30) {
            button.setStateDescription(shown ? "Sichtbar" : "Verborgen");
        }
    }

    /**
     * Forces the masked state, whatever the current state is.
     */
    void mask() {
        setVisible(false);
    }

    /**
     * Enables only the button; the field's own enabled state is left unchanged.
     */
    void setEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }
}
