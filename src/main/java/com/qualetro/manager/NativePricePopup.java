/*
 * Shows a dialog that adjusts one of an item's three prices in whole-cent steps and saves it
 * through the workspace. open parses the current price into a long cent count, shared by the step
 * buttons, the display refresh and the save handler through one-element arrays. The per-press step
 * comes from private preferences and stays unset until the user picks one. Saving runs on the
 * network executor and posts back to the UI thread, which discards the result if the activity is
 * gone or the auth session has changed since the dialog opened.
 */
package com.qualetro.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;

import org.json.JSONObject;

final class NativePricePopup {
    /**
     * Upper bound in cents for the initial price and for the Up button, so value never exceeds it
     * and the subtraction in the guards cannot overflow.
     */
    private static final long MAX_CENTS = 9_999_999_999L;

    private final MainActivity activity;
    /**
     * Allowed step sizes in cents; a stored step is only accepted if it appears here.
     */
    private final int[] steps = {1, 5, 10, 50, 100};
    AlertDialog dialog;
    AlertDialog stepDialog;

    NativePricePopup(MainActivity activity) { this.activity = activity; }

    /**
     * Dismisses the step chooser before the main dialog and drops both references, so a later open
     * starts without stale dialogs.
     */
    void clear() {
        if (stepDialog != null) stepDialog.dismiss();
        if (dialog != null) dialog.dismiss();
        stepDialog = null;
        dialog = null;
    }

    /**
     * Slots outside 1..3 are ignored silently; otherwise any open dialog is closed first.
     */
    void open(JSONObject item, int slot, String label, Runnable onSaved) {
        if (slot < 1 || slot > 3) return;
        clear();
        // Captured so the save callback can tell whether the session changed while the request
        // ran.
        final long session = activity.auth.sessionGeneration();
        final String field = "item_price" + slot;
        final long initial;
        try {
            // Converts the decimal string to cents: "12.5" becomes 1250. A third decimal such as
            // "12.345" gives 1234.5, so longValueExact throws and the popup is refused; a missing
            // field defaults to "0.00".
            initial = new BigDecimal(item.optString(field, "0.00"))
                .movePointRight(2).longValueExact();
        }
        catch (Exception stale) {
            activity.toast("Preis ist nicht verfügbar. Bitte Menü aktualisieren.");
            return;
        }
        if (initial < 0 || initial > MAX_CENTS) {
            activity.toast("Preis außerhalb des zulässigen Bereichs.");
            return;
        }
        final long[] value = {initial};
        // The stored step is checked against steps; a missing or foreign value becomes 0, which
        // means no step is chosen and both arrows stay disabled.
        final int[] stepCents = {activity.getSharedPreferences("price_controls", Activity.MODE_PRIVATE)
            .getInt("step_cents", 0)};
        boolean knownStep = false;
        for (int candidate : steps) {
            if (candidate == stepCents[0]) knownStep = true;
        }
        if (!knownStep) stepCents[0] = 0;

        LinearLayout body = activity.col();
        body.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12));
        activity.add(body, activity.text(label + " · Bisher " + activity.money(amount(initial)), 13, Color.DKGRAY, false));
        TextView amountText = activity.text(activity.money(amount(value[0])), 30, Color.rgb(4, 108, 49), true);
        amountText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        activity.add(body, amountText);
        Button stepButton = activity.button(stepCents[0] == 0
            ? "Schrittweite wählen"
            : "Schrittweite: " + activity.money(amount(stepCents[0])), false, () -> {});
        activity.add(body, stepButton);
        activity.space(body, 12);
        LinearLayout controls = activity.row();
        Button minus = activity.button("▼ Runter", false, () -> {});
        Button plus = activity.button("▲ Hoch", true, () -> {});
        controls.addView(minus, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        controls.addView(plus, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        activity.add(body, controls);
        TextView hint = activity.text(stepCents[0] == 0
            ? "Wähle zuerst, um wie viel der Preis pro Tastendruck geändert wird."
            : "Mit den Tasten ändern; erst Speichern übernimmt den Preis.",
            12, Color.DKGRAY, false);
        activity.add(body, hint);

        // Refreshes the display and enablement; with value 3 and step 5, Down is disabled because
        // the price would go negative. Save is only enabled once the value differs from the
        // initial cents.
        Runnable state = () -> {
            amountText.setText(activity.money(amount(value[0])));
            minus.setEnabled(stepCents[0] > 0 && value[0] >= stepCents[0]);
            plus.setEnabled(stepCents[0] > 0 && value[0] <= MAX_CENTS - stepCents[0]);
            // The positive button exists only after the dialog is shown, hence the guard.
            if (dialog != null && dialog.isShowing()) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(value[0] != initial);
            }
        };
        View.OnClickListener chooseStep = ignored -> {
            String[] labels = new String[steps.length];
            for (int index = 0; index < steps.length; index++) {
                labels[index] = activity.money(amount(steps[index]));
            }
            // Kept in a field so clear can dismiss the chooser along with the main dialog.
            stepDialog = new AlertDialog.Builder(activity)
                .setTitle("Betrag pro Tastendruck")
                .setItems(labels, (chooser, selected) -> {
                    // The choice is persisted, so later popups start with the same step.
                    stepCents[0] = steps[selected];
                    activity.getSharedPreferences("price_controls", Activity.MODE_PRIVATE)
                        .edit()
                        .putInt("step_cents", stepCents[0])
                        .apply();
                    stepButton.setText("Schrittweite: " + activity.money(amount(stepCents[0])));
                    hint.setText("Mit den Tasten ändern; erst Speichern übernimmt den Preis.");
                    state.run();
                })
                .setNegativeButton("Abbrechen", null)
                .create();
            stepDialog.show();
        };
        stepButton.setOnClickListener(chooseStep);
        minus.setOnClickListener(ignored -> {
            if (stepCents[0] > 0 && value[0] >= stepCents[0]) {
                value[0] -= stepCents[0];
                state.run();
            }
        });
        plus.setOnClickListener(ignored -> {
            if (stepCents[0] > 0 && value[0] <= MAX_CENTS - stepCents[0]) {
                value[0] += stepCents[0];
                state.run();
            }
        });
        dialog = new AlertDialog.Builder(activity)
            .setTitle("Preis ändern · " + item.optString("item_name"))
            .setView(body)
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Speichern", null)
            .create();
        // Save is re-enabled by state.run here because its button only exists once the dialog is
        // showing.
        dialog.setOnShowListener(ignored -> {
            state.run();
            // Own click handler keeps the dialog open while the save request runs.
            Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            save.setOnClickListener(sender -> {
                // Captured so the callback acts on this dialog even if the field is reassigned or
                // cleared by a later open.
                AlertDialog activeDialog = dialog;
                final String requested = amount(value[0]);
                // While saving, the dialog cannot be cancelled and every control is locked.
                activeDialog.setCancelable(false);
                activeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                activeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                plus.setEnabled(false);
                minus.setEnabled(false);
                stepButton.setEnabled(false);
                hint.setText("Preis wird gespeichert …");
                activity.network.execute(() -> {
                    String message = "";
                    boolean committed = false;
                    try {
                        // Sends the item id, its revision, its category as parent and only the
                        // changed price field; committed becomes true only if save returns without
                        // throwing.
                        activity.workspace.save("item_save", new JSONObject()
                            .put("id", item.getInt("id"))
                            .put("revision", item.getString("revision"))
                            .put("parent_id", item.getInt("category_id"))
                            .put("changes", new JSONObject().put(field, requested)));
                        committed = true;
                    }
                    catch (Exception error) { message = error.getMessage() == null ? "Speichern ist fehlgeschlagen. Bitte erneut versuchen." : error.getMessage(); }
                    final String detail = message;
                    final boolean success = committed;
                    activity.runOnUiThread(() -> {
                        // A destroyed activity or a new session makes the result irrelevant, so
                        // the dialog is simply closed without a toast or onSaved.
                        if (activity.isDestroyed() || session != activity.auth.sessionGeneration()) {
                            activeDialog.dismiss();
                            return;
                        }
                        if (success) {
                            activeDialog.dismiss();
                            activity.toast("Preis gespeichert.");
                            onSaved.run();
                        }
                        else {
                            activeDialog.setCancelable(true);
                            activeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                            hint.setText(detail);
                            // For this message the steppers and Save stay locked, so only Cancel
                            // is possible; other errors re-enable editing.
                            if (!detail.startsWith("Speichern konnte nicht bestätigt")) {
                                stepButton.setEnabled(true);
                                state.run();
                            }
                        }
                    });
                });
            });
        });
        dialog.show();
    }

    /**
     * Formats cents as a two-decimal string, e.g. 1250 becomes "12.50"; it is used both for
     * display and as the saved value.
     */
    private static String amount(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }
}
