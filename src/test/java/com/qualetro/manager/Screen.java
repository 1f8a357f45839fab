/*
 * Test helpers for the workspace screens: sign in, the topmost showing dialog (also when a later
 * dialog over it has closed), tapping the clickable view around a text, list dialogs and images.
 */
package com.qualetro.manager;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

final class Screen {
    private Screen() {}

    /** Signs in with the seeded account and opens the start page once the restaurants are loaded. */
    static MainActivity signedIn() throws Exception {
        AuthSessionClient.INSTANCE.login("wirt@restaurant.example", "tavolo123");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Ui.awaitText(activity, "Restaurants in deinem Konto");
        return activity;
    }

    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    static View top(MainActivity activity) {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    static boolean shows(MainActivity activity, String text) { return Ui.find(top(activity), text) != null; }

    static void await(MainActivity activity, String text) { Ui.await("\"" + text + "\"", () -> shows(activity, text)); }

    static boolean enabled(MainActivity activity, String text) { return Ui.find(top(activity), text).isEnabled(); }

    /** Waits for the text, then clicks the view showing exactly the text (else containing it), or the nearest enclosing view that takes clicks. */
    static void tap(MainActivity activity, String text) {
        await(activity, text);
        View view = Ui.find(top(activity), text);
        for (TextView exact : Ui.texts(top(activity))) {
            if (exact.getText().toString().equals(text)) { view = exact; break; }
        }
        assertNotNull("no view shows \"" + text + "\"", view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        Ui.idle();
    }

    /** Saves the topmost dialog and waits until it closed and the screen reloaded. */
    static void save(MainActivity activity) {
        tap(activity, "Speichern");
        Ui.await("saved", () -> dialog() == null && !activity.workspaceLoading);
    }

    /** The field below the label, in the topmost dialog or page. */
    static EditText field(MainActivity activity, String label) {
        List<TextView> all = Ui.texts(top(activity));
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getText().toString().equals(label) && !(all.get(i) instanceof EditText)) {
                for (int j = i + 1; j < all.size(); j++) if (all.get(j) instanceof EditText) return (EditText) all.get(j);
            }
        }
        throw new AssertionError("no field \"" + label + "\"");
    }

    static EditText type(MainActivity activity, String label, String value) {
        EditText field = field(activity, label);
        field.setText(value);
        return field;
    }

    /** The first field of the topmost dialog. */
    static EditText field(MainActivity activity) {
        for (TextView view : Ui.texts(top(activity))) if (view instanceof EditText) return (EditText) view;
        throw new AssertionError("no field");
    }

    /** Picks the entry of the topmost list dialog that starts with the text. */
    static void pick(String entry) {
        ListView list = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(entry)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Ui.idle();
                return;
            }
        }
        throw new AssertionError("no entry \"" + entry + "\"");
    }

    /** The image view with that description, or null. */
    static ImageView image(View root, String description) {
        if (root instanceof ImageView && description.equals(String.valueOf(root.getContentDescription()))) return (ImageView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ImageView found = image(((ViewGroup) root).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits until the image view with that description shows a loaded bitmap of that width, and returns it. */
    static Bitmap loaded(MainActivity activity, String description, int width) {
        Ui.await("image " + description, () -> {
            ImageView view = image(top(activity), description);
            return view != null && view.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width;
        });
        return ((BitmapDrawable) image(top(activity), description).getDrawable()).getBitmap();
    }

    /** The text of the QR code in the bitmap, read with the stand-in backend's zxing library. */
    static String qrText(Bitmap bitmap) throws Exception {
        File[] jars = new File(System.getProperty("stub.dir", "target"), "stub-lib").listFiles((dir, name) -> name.startsWith("core-"));
        ClassLoader zxing = new URLClassLoader(new URL[]{jars[0].toURI().toURL()}, null);
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Object source = zxing.loadClass("com.google.zxing.RGBLuminanceSource").getConstructor(int.class, int.class, int[].class)
                .newInstance(width, height, pixels);
        Object binarizer = zxing.loadClass("com.google.zxing.common.HybridBinarizer")
                .getConstructor(zxing.loadClass("com.google.zxing.LuminanceSource")).newInstance(source);
        Object image = zxing.loadClass("com.google.zxing.BinaryBitmap")
                .getConstructor(zxing.loadClass("com.google.zxing.Binarizer")).newInstance(binarizer);
        Class<?> reader = zxing.loadClass("com.google.zxing.qrcode.QRCodeReader");
        Object result = reader.getMethod("decode", image.getClass()).invoke(reader.getConstructor().newInstance(), image);
        return (String) result.getClass().getMethod("getText").invoke(result);
    }
}
