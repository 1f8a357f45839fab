/*
 * Drives the native display setup page in stages: show() first loads the account's restaurants,
 * then the device options, and only after both have arrived does it offer the create, activate and
 * pair actions. Both loads go through load(), which fetches on the activity's network executor,
 * stores the outcome in restaurants, options or error, and then asks the activity to re-render, so
 * show() runs again after every load. Each action builds a form of spinners and fields and passes
 * a deferred payload builder to sendDialog(), which validates it, saves it through the workspace
 * and, on success, clears the cached state and moves to the displays page.
 */
package com.qualetro.manager;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeDeviceUi {
    /**
     * Null means not loaded yet, and an empty array means the account has no restaurants; show()
     * handles these two cases differently.
     */
    private JSONArray restaurants;
    /**
     * Device options response, read for its "formats", "displays" and "licenses" arrays; null
     * until a device_options load succeeds.
     */
    private JSONObject options;
    /**
     * Stops overlapping loads. show() calls load() on every render, so without this flag each
     * re-render while waiting would start another request.
     */
    private boolean loading;
    /**
     * An empty string means no error; show() calls isEmpty() on it, so it must never be null.
     */
    private String error = "";
    private final MainActivity activity;
    /**
     * The dialog currently open from sendDialog(), or null. The dismiss listener only clears it
     * while it still refers to that same dialog, so closing an older dialog cannot drop a newer
     * one.
     */
    AlertDialog activeDialog;

    NativeDeviceUi(MainActivity activity) { this.activity = activity; }

    /**
     * The next show() reloads restaurants and options. The loading flag is left as it is, so a
     * request already running still completes and stores its result.
     */
    void clear() { restaurants = null; options = null; error = ""; }

    void show() {
        activity.heading("Displays einrichten", "Restaurant auswählen, Display anlegen und anschließend verbinden.");
        // Branch order matters because each branch returns early. Retry clears error first;
        // otherwise the next render would land back in this branch instead of the loading branch.
        if (restaurants == null && !error.isEmpty()) {
            activity.add(activity.page, activity.text(error, 14, 0xFF192C22, false));
            activity.add(activity.page, activity.button("Erneut prüfen", false, () -> { error = ""; load("restaurants"); }));
            return;
        }
        if (restaurants == null) {
            // load() refuses to start while loading is set, so this call is harmless on repeated
            // renders.
            if (!loading) load("restaurants");
            activity.add(activity.page, activity.text("Restaurants werden geladen …", 14, 0xFF6B7B70, false));
            return;
        }
        // Creating a display needs a restaurant_id, so with no restaurants the only offered step
        // is the restaurants page.
        if (restaurants.length() == 0) {
            activity.add(activity.page, activity.text("Lege zuerst ein Restaurant an. Jedes neue Display wird diesem Restaurant zugeordnet.", 16, 0xFF192C22, false));
            activity.space(activity.page, 16);
            activity.add(activity.page, activity.button("Restaurant hinzufügen", true, () -> activity.go("restaurants")));
            return;
        }
        activity.add(activity.page, activity.text("Neue Displays benötigen ein Restaurant aus deinem Konto.", 14, 0xFF6B7B70, false));
        activity.space(activity.page, 14);
        // Restaurants are already loaded at this point, so the error comes from the options load;
        // retry discards options and reloads only device_options.
        if (!error.isEmpty()) {
            activity.add(activity.page, activity.text(error, 14, 0xFF192C22, false));
            activity.space(activity.page, 12);
            activity.add(activity.page, activity.button("Erneut prüfen", false, () -> { error = ""; options = null; load("device_options"); }));
            return;
        }
        if (options == null) {
            if (!loading) load("device_options");
            activity.add(activity.page, activity.text("Einrichtung wird geladen …", 14, 0xFF6B7B70, false));
            return;
        }
        // Buttons appear only once both restaurants and options are non-null; create, activate and
        // pair read them without null checks.
        activity.add(activity.page, activity.button("Display hinzufügen", true, this::create));
        activity.space(activity.page, 12);
        activity.add(activity.page, activity.button("Vorhandenes Display aktivieren", false, this::activate));
        activity.space(activity.page, 12);
        activity.add(activity.page, activity.button("TV verbinden", false, this::pair));
        activity.space(activity.page, 12);
        activity.add(activity.page, activity.text("Aktivieren verwendet eine bereits verfügbare Lizenz. Hier wird keine Lizenz gekauft. Verbinden ordnet einen am TV angezeigten Verbindungscode einem bestehenden Display zu.", 13, 0xFF6B7B70, false));
    }

    private void load(String action) {
        if (loading) return; loading = true;
        activity.network.execute(() -> {
            JSONObject value = null;
            // Any exception is swallowed, so a thrown call and a null return both reach the UI
            // thread as a null result.
            try { value = activity.workspace.get(action); } catch (Exception ignored) { }
            JSONObject result = value;
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed()) return;
                loading = false;
                // Every failure, for either action, sets the same generic message that show()
                // renders; a restaurants reply without its list sets its own message.
                if (result == null) error = "Die native Display-Einrichtung ist auf dem Server noch nicht verfügbar. Bitte später erneut prüfen.";
                else if (action.equals("restaurants")) { restaurants = result.optJSONArray("restaurants"); if (restaurants == null) error = "Restaurantliste ungültig."; }
                else options = result;
                // render() rebuilds the page, which calls show() again with the updated state.
                activity.render();
            });
        });
    }

    private Spinner choose(LinearLayout content, String label, JSONArray rows, String field) {
        activity.add(content, activity.text(label, 13, 0xFF6B7B70, false));
        Spinner spinner = new Spinner(activity); String[] values = new String[rows.length()];
        // The entries keep the order of rows, so a spinner's selected position indexes back into
        // the same array when the payload is built. A row without the field shows an empty entry.
        for (int index = 0; index < values.length; index++) values[index] = rows.optJSONObject(index).optString(field);
        spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, values));
        activity.add(content, spinner); activity.space(content, 12); return spinner;
    }
    private LinearLayout form() { LinearLayout layout = activity.col(); layout.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12)); return layout; }
    /**
     * Called only when the positive button is pressed, so it reads the spinner and text values at
     * that moment; any exception it throws becomes the dialog's status text.
     */
    interface Body { JSONObject get() throws Exception; }

    private void create() {
        JSONArray formats = options.optJSONArray("formats"); if (formats == null || formats.length() == 0) { activity.toast("Keine Display-Formate verfügbar."); return; }
        LinearLayout content = form(); Spinner restaurant = choose(content, "Restaurant", restaurants, "name");
        EditText name = activity.field(content, "Displayname", "", false); Spinner format = choose(content, "Bildformat", formats, "label");
        // Created once per dialog, so every retry from the same dialog sends the same request_id.
        String requestId = UUID.randomUUID().toString();
        // getInt and getString throw when a row lacks "id", and that message is shown in the
        // status line.
        sendDialog("Display hinzufügen", content, "display_create", () -> new JSONObject().put("restaurant_id", restaurants.getJSONObject(restaurant.getSelectedItemPosition()).getInt("id")).put("name", name.getText().toString().trim()).put("format", formats.getJSONObject(format.getSelectedItemPosition()).getString("id")).put("request_id", requestId));
    }

    /**
     * Missing arrays count as empty, so callers can simply test length().
     */
    private JSONArray rows(String name) { JSONArray rows = options.optJSONArray(name); return rows == null ? new JSONArray() : rows; }
    private void activate() {
        JSONArray displays = rows("displays"), licenses = rows("licenses");
        if (displays.length() == 0) { activity.info("Zuerst ein Display anlegen", "Lege ein Display für dein Restaurant an."); return; }
        if (licenses.length() == 0) { activity.info("Keine verfügbare Lizenz", "In deinem Konto liegt keine unzugeordnete, freigegebene Lizenz vor. Es wurde nichts gekauft oder aktiviert."); return; }
        LinearLayout content = form(); Spinner display = choose(content, "Display", displays, "name");
        Spinner license = choose(content, "Verfügbare Lizenz", licenses, "label");
        activity.add(content, activity.text("Die Laufzeit beginnt mit der Aktivierung. Bitte wähle das richtige Display.", 13, 0xFF6B7B70, false));
        sendDialog("Vorhandene Lizenz aktivieren", content, "display_activate", () -> new JSONObject().put("display_id", displays.getJSONObject(display.getSelectedItemPosition()).getInt("id")).put("license_id", licenses.getJSONObject(license.getSelectedItemPosition()).getInt("id")));
    }

    private void pair() {
        JSONArray displays = rows("displays");
        if (displays.length() == 0) { activity.info("Zuerst ein Display anlegen", "Lege ein Display für dein Restaurant an."); return; }
        LinearLayout content = form(); Spinner display = choose(content, "Display", displays, "name");
        // Keeps the typed token out of the view's saved instance state, so it is not restored when
        // the activity is recreated.
        EditText token = activity.field(content, "Verbindungslink oder Token vom TV", "", false); token.setSaveEnabled(false);
        sendDialog("TV verbinden", content, "display_pair", () -> new JSONObject().put("display_id", displays.getJSONObject(display.getSelectedItemPosition()).getInt("id")).put("token", pairToken(token.getText().toString())));
    }

    // Accepts a bare 32-character hex token or an https link on the service host
    // carrying it as the "token" parameter; anything else is rejected.
    static String pairToken(String raw) throws Exception {
        String value = raw.trim();
        // A trimmed value of exactly 32 lowercase hex digits is returned as it is; uppercase hex
        // fails this test and falls through to link parsing.
        if (value.matches("[a-f0-9]{32}")) return value;
        Uri uri = Uri.parse(value);
        String token = uri.getQueryParameter("token");
        // A link needs all of these: https scheme, the expected host and a token parameter of 32
        // lowercase hex digits. With an http scheme or another host it reaches the exception.
        if ("https".equals(uri.getScheme()) && "signage.example".equals(uri.getHost())
                && token != null && token.matches("[a-f0-9]{32}")) return token;
        throw new IllegalArgumentException("Bitte den aktuellen Verbindungslink oder Token vom TV eingeben.");
    }

    private void sendDialog(String title, LinearLayout content, String action, Body body) {
        TextView status = activity.text("", 13, 0xFF192C22, false); activity.add(content, status);
        ScrollView scroll = new ScrollView(activity); scroll.addView(content);
        // The positive button gets a null listener here and is replaced in the show listener, so
        // pressing it does not auto-dismiss; the dialog stays open for validation messages and
        // during the save.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroll).setNegativeButton("Abbrechen", null).setPositiveButton("Übernehmen", null).create();
        activeDialog = dialog; dialog.setOnDismissListener(ignored -> { if (activeDialog == dialog) activeDialog = null; });
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignoredClick -> {
            // Ignores clicks that arrive after the button was disabled for a running save.
            if (!dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()) return;
            // Only display_create checks the name here; the other actions rely on the body
            // throwing for missing selections or an invalid token.
            JSONObject payload; try { payload = body.get(); if (action.equals("display_create") && payload.optString("name").isEmpty()) throw new IllegalArgumentException("Bitte einen Displaynamen eingeben."); } catch (Exception error) { status.setText(error.getMessage()); return; }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // While the save runs, both buttons and back-cancel are locked so the dialog cannot be
            // closed or resubmitted.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false); dialog.setCancelable(false);
            status.setText("Wird auf Plakato gespeichert …"); activity.hideKeyboard();
            activity.network.execute(() -> {
                JSONObject response = null; String failure = "";
                // A save that throws stores its message, or a general sentence when it has none;
                // one that returns null without throwing leaves failure empty, so the status line
                // is blanked.
                try { response = activity.workspace.save(action, payload); } catch (Exception error) { failure = error.getMessage() == null ? "Der Vorgang konnte nicht abgeschlossen werden." : error.getMessage(); }
                JSONObject result = response; String message = failure;
                activity.runOnUiThread(() -> {
                    if (activity.isDestroyed()) return;
                    if (result != null) {
                        dialog.dismiss();
                        // Drops the cached lists and the activity's display data and invalidates
                        // management, so the displays page loads fresh data.
                        clear(); activity.accountDisplays = null; activity.management.invalidate(); activity.go("displays");
                        activity.info("Auf Plakato gespeichert", result.optString("message", "Der Vorgang wurde bestätigt."));
                    } else {
                        status.setText(message); dialog.setCancelable(true);
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                        // After an error reporting that the save could not be confirmed, submit
                        // stays disabled, so the same payload cannot be resent; only cancel is
                        // possible.
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!message.startsWith("Speichern konnte nicht bestätigt"));
                    }
                });
            });
        }));
        dialog.show();
    }
}
