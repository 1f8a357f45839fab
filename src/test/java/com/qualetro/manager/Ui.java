/*
 * Test helpers that drive the app as a user does: find views by their text, type, click, and
 * wait for background work while the main looper runs.
 */
package com.qualetro.manager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

final class Ui {
    private Ui() {}

    static View root(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
        }
    }

    /** The first visible text view (button, label, field) whose text contains the given text, or null. */
    static TextView find(View root, String text) {
        for (TextView view : texts(root)) if (view.getText().toString().contains(text)) return view;
        return null;
    }

    static boolean shows(Activity activity, String text) { return find(root(activity), text) != null; }

    /** The first view of that type in the tree, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits for the text, then clicks the clickable view with exactly that text, else the first view that contains it. */
    static void click(Activity activity, String text) {
        awaitText(activity, text);
        TextView view = null;
        for (TextView candidate : texts(root(activity))) {
            if (candidate.isClickable() && candidate.getText().toString().equals(text)) {
                view = candidate;
                break;
            }
        }
        if (view == null) view = find(root(activity), text);
        view.performClick();
        idle();
    }

    /** Types into the field below the label. */
    static EditText type(Activity activity, String label, String value) {
        awaitText(activity, label);
        List<TextView> all = texts(root(activity));
        for (int i = 0; i < all.size() - 1; i++) {
            if (all.get(i).getText().toString().equals(label) && !(all.get(i) instanceof EditText)) {
                for (int j = i + 1; j < all.size(); j++) {
                    if (all.get(j) instanceof EditText) {
                        all.get(j).setText(value);
                        return (EditText) all.get(j);
                    }
                }
            }
        }
        fail("no field \"" + label + "\"");
        return null;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds; fails after 30 seconds. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                throw new IllegalStateException(exception);
            }
        }
        fail("timed out waiting for " + what);
    }

    static void awaitText(Activity activity, String text) { await("\"" + text + "\"", () -> shows(activity, text)); }
}
