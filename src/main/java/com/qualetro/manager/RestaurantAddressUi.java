/*
 * Geocodes the restaurant address typed into shared form fields and previews the chosen hit on a
 * map. Edits to the address fields discard any earlier hit. A search runs on the keyboard's Done
 * action, through the retry button, or once as a delayed automatic lookup when the section first
 * becomes visible. Lookups run on the activity's network executor and post back to the UI thread,
 * where a generation counter drops answers from an older search or a closed instance. A chosen hit
 * fills country and state and is passed to the selected callback.
 */
package com.qualetro.manager;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

final class RestaurantAddressUi {
    private final MainActivity activity; private final Map<String, EditText> fields; private final BooleanSupplier visible; private final AddressLookup lookup;
    /**
     * The handler runs on the main looper so the delayed first lookup in refresh executes on the
     * UI thread.
     */
    final TextView status; final Button search; final LinearLayout results; final TextView mapStatus; final AddressMap.Preview map; private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = () -> search(true);
    /**
     * generation rises on every search, edit and close. applying is true while select writes
     * fields, so the text watchers ignore those writes. opened makes onVisible act once, saved
     * holds a stored position from savedLocation, and selected does nothing until the owner
     * replaces it.
     */
    private int generation; private boolean closed, applying, opened; private AddressLookup.Place saved; Consumer<AddressLookup.Place> selected = ignored -> {};

    /**
     * In this variant, lookups count as active only while the given dialog is showing.
     */
    RestaurantAddressUi(MainActivity activity, LinearLayout box, Map<String, EditText> fields, AlertDialog dialog, AddressLookup lookup, AddressMap.Factory mapFactory) { this(activity, box, fields, dialog::isShowing, lookup, mapFactory); }
    RestaurantAddressUi(MainActivity activity, LinearLayout box, Map<String, EditText> fields, BooleanSupplier visible, AddressLookup lookup, AddressMap.Factory mapFactory) {
        this.activity = activity; this.fields = fields; this.visible = visible; this.lookup = lookup; activity.space(box, 12);
        activity.add(box, activity.text("Restaurant auf der Karte", 16, Color.rgb(25, 44, 34), true)); activity.space(box, 8);
        activity.add(box, activity.text("Prüfe die Position deiner Adresse. Änderungen werden erst mit Speichern übernommen.", 12, Color.DKGRAY, false)); activity.space(box, 10);
        status = activity.text("Straße, Hausnummer und Ort oder Postleitzahl eingeben. Die Tastatureingabe anschließend mit Fertig abschließen.", 12, Color.DKGRAY, false); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        search = activity.button("Erneut versuchen", false, this::search); search.setVisibility(View.GONE); activity.add(box, search); activity.space(box, 8); activity.add(box, status);
        results = activity.col(); activity.add(box, results); mapStatus = activity.text("", 12, Color.DKGRAY, false); activity.add(box, mapStatus);
        // The map reports status text that may arrive off the UI thread, so it is applied through
        // runOnUiThread. Messages starting with "Karte konnte" or "Der Kartendienst" also reveal
        // the retry button.
        map = mapFactory.create(activity, box, text -> activity.runOnUiThread(() -> {
            if (closed) return;
            mapStatus.setText(text);
            search.setVisibility(text.startsWith("Karte konnte") || text.startsWith("Der Kartendienst") ? View.VISIBLE : View.GONE);
        }));
        activity.space(box, 8); TextView attribution = activity.text("© OpenStreetMap-Mitwirkende", 11, Color.rgb(4, 108, 49), false);
        activity.add(box, attribution); attribution.setOnClickListener(view -> activity.info("Kartendaten", "© OpenStreetMap-Mitwirkende · Open Database License (ODbL). Lizenzinformationen: www.openstreetmap.org/copyright"));
        // Any edit to these five fields outside select drops the saved position and the pending
        // first lookup, and increments generation so in-flight answers are ignored. It also sends
        // null to selected so the owner forgets the previous hit.
        for (String key : new String[]{"address", "postal_code", "city", "country", "state"}) fields.get(key).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                if (applying || closed) return; generation++; saved = null; handler.removeCallbacks(refresh); results.removeAllViews(); map.clear(); selected.accept(null); mapStatus.setText(""); status.setText("Adresse geändert. Bitte die vollständige Eingabe auf der Tastatur mit Fertig abschließen."); search.setEnabled(true); search.setVisibility(View.GONE);
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        // Done on these four fields starts a visible search, while state, which select fills, has
        // no such action.
        for (String key : new String[]{"address", "postal_code", "city", "country"}) { EditText field = fields.get(key); field.setImeOptions(EditorInfo.IME_ACTION_DONE); field.setOnEditorActionListener((view, action, event) -> { if (action == EditorInfo.IME_ACTION_DONE) { search(false); return true; } return false; }); }
    }
    private String value(String key) { return fields.get(key).getText().toString().trim(); }
    /**
     * Work counts only while this instance is open, the activity is alive and the owner reports
     * the section as visible.
     */
    private boolean active() { return !closed && !activity.isDestroyed() && visible.getAsBoolean(); }
    /**
     * Runs at most once. A saved position is shown directly, and otherwise a quiet lookup runs
     * after 250 ms unless an edit or close cancels it first.
     */
    void onVisible() { if (opened || closed) return; opened = true; if (saved != null) { map.show(saved); status.setText("Gespeicherte Kartenposition. Bitte die Lage prüfen."); } else handler.postDelayed(refresh, 250); }
    /**
     * Both coordinates must be present, with latitude within ±85, longitude within ±180, and not
     * both zero, so {"latitude":0,"longitude":0} is ignored. Country and state come from the
     * current field values rather than from the JSON.
     */
    void savedLocation(JSONObject location) { if (location == null) return; double latitude = location.optDouble("latitude", Double.NaN), longitude = location.optDouble("longitude", Double.NaN); if (!Double.isNaN(latitude) && !Double.isNaN(longitude) && Math.abs(latitude) <= 85 && Math.abs(longitude) <= 180 && (latitude != 0 || longitude != 0)) saved = new AddressLookup.Place(latitude, longitude, location.optString("formatted_address"), value("country"), value("state"), ""); }
    void search() { search(false); }
    /**
     * quiet marks the automatic lookup: validation errors are not shown, and lookup.automatic is
     * used instead of lookup.search.
     */
    private void search(boolean quiet) {
        if (!active()) return; handler.removeCallbacks(refresh); String query;
        try { query = AddressLookup.query(value("address"), value("city"), value("postal_code"), value("country")); }
        catch (IOException validationError) { if (!quiet) status.setText(validationError.getMessage()); return; }
        // request records this search's generation so its answer can later be matched against
        // newer edits or searches.
        int request = ++generation; search.setVisibility(View.GONE); search.setEnabled(false); results.removeAllViews(); map.clear(); mapStatus.setText(""); status.setText("Adresse wird gesucht …"); activity.hideKeyboard();
        activity.network.execute(() -> {
            // Failures become user messages. Any other IOException keeps its own message, and any
            // other exception gets a generic one.
            List<AddressLookup.Place> found = null; String failure = ""; try { found = quiet ? lookup.automatic(query) : lookup.search(query); }
            catch (SocketTimeoutException timeout) { failure = "Der Adressdienst antwortet nicht rechtzeitig. Bitte später erneut versuchen; deine Eingaben bleiben erhalten."; }
            catch (UnknownHostException network) { failure = "Der Adressdienst kann gerade nicht aufgelöst werden. Deine Eingaben bleiben erhalten."; }
            catch (SSLException security) { failure = "Die sichere Verbindung zum Adressdienst konnte nicht aufgebaut werden. Deine Eingaben bleiben erhalten."; }
            catch (IOException expected) { failure = expected.getMessage(); } catch (Exception unexpected) { failure = "Die Adresssuche ist gerade nicht verfügbar. Deine Eingaben bleiben erhalten."; }
            List<AddressLookup.Place> places = found; String message = failure; activity.runOnUiThread(() -> {
                // Only the answer to the newest search on an active instance is applied.
                if (!active() || request != generation) return; search.setEnabled(true);
                if (places == null) { status.setText(message); search.setVisibility(View.VISIBLE); return; }
                // An empty quiet result only suggests a full search, while an explicit search
                // reports that nothing matched.
                if (places.isEmpty()) { status.setText(quiet ? "Bitte auf „Adresse auf Karte prüfen“ tippen, um die vollständige Adresse zu suchen." : "Keine passende Adresse gefunden. Bitte Straße, Hausnummer und Ort prüfen; manuelle Eingaben bleiben erhalten."); return; }
                // A single hit is applied without asking only when matches confirms it. Otherwise
                // every hit becomes a choice button.
                if (places.size() == 1 && matches(places.get(0))) select(places.get(0), request);
                else { status.setText("Bitte den passenden Treffer wählen und die Kartenposition prüfen."); for (AddressLookup.Place item : places) { Button choice = activity.button(item.label, false, () -> select(item, request)); results.addView(choice); activity.space(results, 6); } }
            }); });
    }
    /**
     * "Müller-Straße 5" becomes "mullerstrasse5": NFD splits ü into u plus a combining mark, marks
     * are removed, the text is lowercased, ß becomes ss, and everything except a–z and 0–9 is
     * dropped.
     */
    private static String normalized(String value) { return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.GERMAN).replace("ß", "ss").replaceAll("[^a-z0-9]", ""); }
    /**
     * The hit needs a house number, and street plus house must equal the typed address after
     * normalizing. City and country are compared normalized only when filled in, and the postal
     * code is compared exactly only when filled in.
     */
    private boolean matches(AddressLookup.Place place) { return !place.house.isEmpty() && normalized(value("address")).equals(normalized(place.street + " " + place.house)) && (value("city").isEmpty() || normalized(value("city")).equals(normalized(place.city))) && (value("postal_code").isEmpty() || value("postal_code").equals(place.postcode)) && (value("country").isEmpty() || normalized(value("country")).equals(normalized(place.country))); }
    private void select(AddressLookup.Place place, int request) {
        // The generation check repeats here because a choice button can be tapped after a newer
        // search or edit. applying keeps the writes below from clearing the hit through the text
        // watchers.
        if (!active() || request != generation) return; applying = true;
        // Country is overwritten only when the hit has one, while state is always set to the hit's
        // region, even if that empties it.
        try { if (!place.country.isEmpty()) fields.get("country").setText(place.country); fields.get("state").setText(place.region); } finally { applying = false; }
        status.setText((place.house.isEmpty() ? "Ungefähre Position – keine Hausnummer im Treffer. " : "Gefundene Adresse: ") + place.label + (place.region.isEmpty() ? " · Keine Region geliefert; bei Bedarf manuell ergänzen." : "")); selected.accept(place); map.show(place); results.removeAllViews();
    }
    /**
     * Incrementing generation makes every pending lookup answer and choice button ignore this
     * closed instance.
     */
    void close() { closed = true; generation++; handler.removeCallbacks(refresh); map.close(); }
}
