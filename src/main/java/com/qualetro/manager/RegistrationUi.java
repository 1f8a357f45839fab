/*
 * Builds a three-tab account registration form inside a host layout, keeps its inputs in a map
 * from field key to EditText, and sends the collected values through RegistrationClient on the
 * activity's network executor. show must run first: it resets all per-screen state and creates the
 * views that submit, showStatus and close depend on. The address tab is handled by
 * RestaurantAddressUi, whose selected callback keeps place in step with the address fields, so
 * coordinates go out only for a map hit that is still current. A successful registration replaces
 * the form with a confirmation screen, and close empties the password fields and stops address
 * work when the screen is left.
 */
package com.qualetro.manager;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RegistrationUi {
    private final MainActivity activity;
    /**
     * Keys are the names sent as registration data, and the LinkedHashMap keeps form order. The
     * password fields are never put here, so they are read, disabled and cleared separately.
     */
    final Map<String, EditText> fields = new LinkedHashMap<>();
    final List<PasswordVisibilityToggle> visibilityControls = new ArrayList<>(); EditText password, confirm; TextView status; Button submit;
    /**
     * closed starts true until show runs, so the address UI's visibility check and showStatus
     * treat an unshown screen as closed. busy blocks submit and the login button while a request
     * runs, and completed blocks any submit after success.
     */
    private LinearLayout host; private boolean closed = true, completed; boolean busy; AddressLookup.Place place; RegistrationClient client = new RegistrationClient(); AddressLookup lookup = new AddressLookup(); AddressMap.Factory maps = AddressMap::create; RestaurantAddressUi addressUi;

    RegistrationUi(MainActivity activity) { this.activity = activity; }
    void show(LinearLayout root) {
        // Every flag and collection is reset here so one instance can be shown again after close.
        // Without clearing fields and visibilityControls, controls from an earlier screen would
        // still be read, disabled and masked.
        host = root; closed = false; busy = false; completed = false; fields.clear(); visibilityControls.clear(); place = null; ScrollView scroll = new ScrollView(activity); LinearLayout box = activity.col(); box.setPadding(activity.dp(24), activity.dp(24), activity.dp(24), activity.dp(24)); scroll.addView(box); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        activity.add(box, activity.text("WeMenu", 25, 0xff046c31, true)); activity.space(box, 12); activity.add(box, activity.text("Konto erstellen", 26, 0xff192c22, true)); activity.space(box, 10);
        activity.add(box, activity.text("Dein Zugang für Restaurants, Menüs und Displays. * Pflichtfelder. Nach der Registrierung bestätigst du deine E-Mail-Adresse.", 13, 0xff6b7b70, false)); activity.space(box, 18);
        LinearLayout tabs = activity.row(); activity.add(box, tabs); String[] labels = {"Konto", "Kontakt", "Adresse"}; LinearLayout[] pages = {activity.col(), activity.col(), activity.col()};
        // Each tab button shows its own page, hides the other two and restyles all three buttons.
        // Choosing the address tab (page 2) calls onVisible, which starts the one-time automatic
        // map lookup only on its first call.
        for (int i = 0; i < 3; i++) { final int page = i; tabs.addView(activity.button(labels[i], false, () -> { activity.hideKeyboard(); for (int j = 0; j < 3; j++) { pages[j].setVisibility(j == page ? View.VISIBLE : View.GONE); Button b = (Button) tabs.getChildAt(j); b.setBackground(activity.shape(j == page ? 0xff046c31 : 0xffe8f2e8, 16)); b.setTextColor(j == page ? 0xffffffff : 0xff046c31); } if (page == 2 && addressUi != null) addressUi.onVisible(); }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); }
        ((Button) tabs.getChildAt(0)).setBackground(activity.shape(0xff046c31, 16)); ((Button) tabs.getChildAt(0)).setTextColor(0xffffffff);
        for (int i = 0; i < 3; i++) { activity.add(box, pages[i]); pages[i].setVisibility(i == 0 ? View.VISIBLE : View.GONE); }
        field(pages[0], "first_name", "Vorname *", 100, InputType.TYPE_CLASS_TEXT); field(pages[0], "last_name", "Nachname *", 100, InputType.TYPE_CLASS_TEXT); field(pages[0], "email", "E-Mail-Adresse *", 254, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); password = secret(pages[0], "Passwort * (mind. 6 Zeichen)"); confirm = secret(pages[0], "Passwort bestätigen *");
        field(pages[1], "phone", "Telefonnummer", 50, InputType.TYPE_CLASS_PHONE); field(pages[1], "mobile", "Mobiltelefon", 50, InputType.TYPE_CLASS_PHONE); activity.add(pages[1], activity.text("Kontakt- und Adressangaben sind im bestehenden Registrierungsablauf optional und können später ergänzt werden.", 12, 0xff6b7b70, false));
        // The country field is returned by field so it can be prefilled. The state field is filled
        // from a map hit and is removed in submit before sending.
        field(pages[2], "address", "Straße und Hausnummer", 2000, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS); field(pages[2], "district", "Bezirk / Stadtteil", 100, InputType.TYPE_CLASS_TEXT); field(pages[2], "postal_code", "Postleitzahl", 10, InputType.TYPE_CLASS_TEXT); field(pages[2], "city", "Ort", 100, InputType.TYPE_CLASS_TEXT); field(pages[2], "country", "Land", 100, InputType.TYPE_CLASS_TEXT).setText("Deutschland"); field(pages[2], "state", "Bundesland / Region (Kartenprüfung)", 120, InputType.TYPE_CLASS_TEXT); activity.add(pages[2], activity.text("Die Region dient der Kartenprüfung. Bezirk / Stadtteil kannst du separat ergänzen.", 12, 0xff6b7b70, false));
        // The visibility supplier makes address lookups stop once this screen is closed. The
        // selected callback stores the chosen hit in place and receives null whenever an address
        // field is edited.
        addressUi = new RestaurantAddressUi(activity, pages[2], fields, () -> !closed, lookup, maps); addressUi.selected = found -> place = found; activity.space(box, 16);
        // When the client is unavailable the form stays fully usable, and submit stops after
        // validation with a notice instead of sending.
        status = activity.text(client.available() ? "" : "Du kannst alle Felder ausprobieren. Das Absenden ist in dieser Testversion noch nicht freigeschaltet.", 13, 0xff6b7b70, false); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); activity.add(box, status); activity.space(box, 12); submit = activity.button("Konto erstellen", true, this::submit); activity.add(box, submit);
        activity.space(box, 12); activity.add(box, activity.button("Zur Anmeldung", false, () -> { if (!busy) activity.go("login"); })); activity.space(box, 12); activity.updates.attach(box);
        // Giving the host focus keeps the first text field from taking focus and opening the
        // keyboard when the screen appears.
        host.setFocusableInTouchMode(true); host.requestFocus(); activity.hideKeyboard();
    }
    /**
     * The hint drops the required marker, so "Vorname *" becomes "Vorname". With saving disabled,
     * typed text is not carried over by view state restoration, and the LengthFilter caps input at
     * max characters, for example 10 for postal_code.
     */
    private EditText field(LinearLayout p, String key, String label, int max, int type) { EditText f = activity.field(p, label, "", false); f.setInputType(type); f.setBackground(activity.shape(0xffffffff, 12)); f.setHint(label.replace(" *", "")); f.setSaveEnabled(false); f.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)}); fields.put(key, f); return f; }
    /**
     * The typeface is read before setInputType and set again afterwards because the password
     * variation replaces the field's font. The empty filter array leaves the password without a
     * length cap, and the hint and the toggle's label depend on whether the label starts with
     * "Passwort bestätigen".
     */
    private EditText secret(LinearLayout p, String label) { EditText f = activity.field(p, label, "", false); Typeface font = f.getTypeface(); f.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); f.setTypeface(font); f.setBackground(activity.shape(0xffffffff, 12)); f.setHint(label.startsWith("Passwort bestätigen") ? "Passwortbestätigung" : "Passwort"); f.setSaveEnabled(false); f.setFilters(new InputFilter[0]); if (Build.VERSION.SDK_INT >= 26) f.setAutofillHints("newPassword"); visibilityControls.add(new PasswordVisibilityToggle(activity, p, f, label.startsWith("Passwort bestätigen") ? "Passwortbestätigung" : "Passwort")); return f; }
    private void submit() {
        // The busy and completed checks stop a second request from repeated taps. Field values are
        // trimmed but passwords are not. validate returns an empty string when the input is
        // acceptable.
        if (busy || completed) return; Map<String, String> data = new LinkedHashMap<>(); for (Map.Entry<String, EditText> e : fields.entrySet()) data.put(e.getKey(), e.getValue().getText().toString().trim()); data.remove("state"); String passwordText = password.getText().toString(), confirmText = confirm.getText().toString(); String problem = RegistrationClient.validate(data, passwordText, confirmText);
        if (!problem.isEmpty()) { showStatus(problem); return; } if (!client.available()) { showStatus("Die Registrierung ist in dieser Testversion noch nicht freigeschaltet. Deine Daten wurden nicht gesendet."); return; }
        // Coordinates and the formatted address are added only when a map hit is selected. Any
        // address edit resets place to null, so coordinates from an earlier address are never
        // sent.
        if (place != null) { data.put("latitude", Double.toString(place.latitude)); data.put("longitude", Double.toString(place.longitude)); data.put("formatted_address", place.label); }
        busy = true; submit.setEnabled(false); for (EditText f : fields.values()) f.setEnabled(false);
        maskPasswords();
        for (PasswordVisibilityToggle control : visibilityControls) control.setEnabled(false);
        // Both password fields are emptied before the request, which uses the passwordText and
        // confirmText strings captured above. A retryable failure therefore requires typing the
        // passwords again.
        password.setText(""); confirm.setText(""); password.setEnabled(false); confirm.setEnabled(false); activity.hideKeyboard(); status.setText("Konto wird erstellt …");
        // Any exception becomes a null result carrying its message, and only
        // RegistrationClient.Rejected counts as retryable.
        activity.network.execute(() -> { RegistrationClient.Result result; String failureMessage = ""; boolean retryable = false; try { result = client.register(data, passwordText, confirmText); } catch (Exception failure) { result = null; failureMessage = failure.getMessage(); retryable = failure instanceof RegistrationClient.Rejected; }
            RegistrationClient.Result finalResult = result; String finalFailureMessage = failureMessage;
            boolean finalRetryable = retryable;
            // The outcome is dropped if the screen was closed or the activity destroyed meanwhile.
            // After a non-retryable failure, submit and every field stay disabled, leaving only
            // the message and the login button.
            activity.runOnUiThread(() -> { if (closed || activity.isDestroyed()) return; busy = false; if (finalResult != null) showSuccess(finalResult); else { showStatus(finalFailureMessage); submit.setEnabled(finalRetryable); if (finalRetryable) { for (EditText f : fields.values()) f.setEnabled(true); password.setEnabled(true); confirm.setEnabled(true); for (PasswordVisibilityToggle control : visibilityControls) control.setEnabled(true); } } }); });
    }
    private void showSuccess(RegistrationClient.Result result) {
        // completed is set first so submit cannot run again. The address UI is closed before the
        // form views are removed so its pending lookups and map are discarded.
        completed = true; maskPasswords(); password.setText(""); confirm.setText(""); submit.setVisibility(View.GONE); if (addressUi != null) { addressUi.close(); addressUi = null; } place = null; activity.hideKeyboard(); host.removeAllViews();
        ScrollView scroll = new ScrollView(activity); LinearLayout box = activity.col(); box.setPadding(activity.dp(24), activity.dp(32), activity.dp(24), activity.dp(24)); scroll.addView(box); host.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        activity.add(box, activity.text("WeMenu", 25, 0xff046c31, true)); activity.space(box, 28); activity.add(box, activity.text("Konto erstellt", 28, 0xff192c22, true)); activity.space(box, 18); activity.add(box, activity.text("Bitte bestätige deine E-Mail-Adresse.", 20, 0xff046c31, true)); activity.space(box, 16);
        status = activity.text(result.message, 15, 0xff192c22, false); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); activity.add(box, status); activity.space(box, 16);
        // The mailbox hint appears only when the result reports the email as sent, and the spacing
        // after it is added either way.
        if (result.emailSent) activity.add(box, activity.text("Öffne den Bestätigungslink in deinem E-Mail-Postfach. Prüfe auch den Spam-Ordner. Falls keine E-Mail ankommt, kontaktiere WeMenu. Bitte registriere dich nicht erneut.", 14, 0xff6b7b70, false)); activity.space(box, 24);
        activity.add(box, activity.button("Zur Anmeldung", true, () -> activity.go("login"))); activity.space(box, 14); activity.add(box, activity.text("Eine Anmeldung ist erst nach der E-Mail-Bestätigung möglich.", 13, 0xff6b7b70, false)); box.setFocusableInTouchMode(true); box.requestFocus();
    }
    /**
     * Posting defers scrolling until the status view has been laid out with its new text, so
     * getWidth and getHeight give its actual size. The closed check skips scrolling once the
     * screen is left.
     */
    private void showStatus(String text) { status.setText(text); status.post(() -> { if (!closed) status.requestRectangleOnScreen(new Rect(0, 0, status.getWidth(), status.getHeight()), false); }); }
    void maskPasswords() { for (PasswordVisibilityToggle control : visibilityControls) control.mask(); }
    /**
     * The null checks cover a close before show has created the password fields or the address UI.
     * Setting addressUi to null makes a repeated close skip closing it twice.
     */
    void close() { closed = true; maskPasswords(); if (password != null) password.setText(""); if (confirm != null) confirm.setText(""); if (addressUi != null) { addressUi.close(); addressUi = null; } place = null; }
}
