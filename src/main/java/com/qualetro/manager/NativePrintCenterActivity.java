/*
 * Lets a logged-in user create and edit print drafts from a catalog fetched through the workspace
 * client, preview them, export them as PDF and save them back. A catalog load fills a list screen;
 * picking a product or project opens an editor whose spinners and text fields are gathered into
 * the project and data objects. Preview, save, catalog load and PDF export each run on one
 * single-thread executor and report back on the UI thread. Shared flags coordinate them: busy
 * blocks every button, ticket discards stale previews, dirty guards leaving, and uncertain blocks
 * saving after a failed save. Every callback finishes the activity if the auth session generation
 * changed while the job ran.
 */
package com.qualetro.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state lives in these fields and is rebuilt whenever list or editor clears the content
 * column, so each screen switch starts from a known state.
 */
public final class NativePrintCenterActivity extends Activity {
    /**
     * When set before onCreate, these transports are handed to the workspace and media clients in
     * place of the ones they build themselves.
     */
    static WorkspaceClient.Transport fixtureWorkspace;
    static MediaPreviewLoader.Transport fixtureImages;

    private final AuthSessionClient auth = AuthSessionClient.INSTANCE;
    /**
     * One worker thread runs every job in submission order, so a save can never overlap a preview
     * or an export.
     */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    /**
     * Catalog rows shown in the editor spinners, kept in the same order as the spinner items so a
     * selected position indexes straight into them.
     */
    private final List<JSONObject> variantRows = new ArrayList<>();
    private final List<JSONObject> templateRows = new ArrayList<>();
    private final List<JSONObject> restaurantRows = new ArrayList<>();
    /**
     * Keyed by data key in insertion order; gather walks this map to build the data object and
     * updatePageFields finds the page text fields here.
     */
    private final Map<String, EditText> fields = new LinkedHashMap<>();
    private WorkspaceClient workspace;
    private MediaPreviewLoader media;
    private Typeface font;
    private LinearLayout root, content, proofBox;
    /**
     * Package-visible so the open save dialog can be reached from outside the class.
     */
    AlertDialog confirmation;
    private TextView status;
    /**
     * project holds project metadata (ids, product, variant, template, revision); edited holds the
     * form data last gathered or loaded.
     */
    private JSONObject catalog, project, edited;
    /**
     * The last successful preview; export requires it and changed() clears it, so a PDF always
     * matches the input that was previewed.
     */
    private PrintProof proof;
    private Spinner restaurants, variants, templates, orientation, legacyStyle;
    private EditText name;
    /**
     * busy blocks clicks and back presses while a job runs; dirty marks unsaved edits; uncertain
     * is set when a save's outcome is unknown; creating distinguishes a new draft from an existing
     * project.
     */
    private boolean busy, dirty, uncertain, creating;
    /**
     * Monotonic counter of input changes; preview records its value and drops its result if the
     * counter moved meanwhile.
     */
    private int ticket;
    /**
     * Generated once per new draft in create and sent with each create request.
     */
    private String requestId;

    /**
     * Named subtype for previews; it adds nothing to NativePrintDocument and lets its
     * constructor's IOException reach the caller.
     */
    static final class PrintProof extends NativePrintDocument {
        PrintProof(JSONObject project, JSONObject data, JSONObject catalog) throws IOException {
            super(project, data, catalog);
        }
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Without a session there is nothing to load, so the screen closes before any client or
        // view is built.
        if (!auth.isLoggedIn()) { finish(); return; }
        font = Typeface.createFromAsset(getAssets(), "inter.ttf");
        workspace = fixtureWorkspace == null ? new WorkspaceClient(auth) : new WorkspaceClient(auth, fixtureWorkspace);
        media = fixtureImages == null ? new MediaPreviewLoader(this, auth) : new MediaPreviewLoader(this, auth, fixtureImages);
        root = col(); root.setFitsSystemWindows(false);
        // Padding adds the system window insets to the base margins, so content stays clear of
        // bars while drawing behind them; the insets are then consumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(dp(18) + insets.getSystemWindowInsetLeft(), dp(8) + insets.getSystemWindowInsetTop(), dp(18) + insets.getSystemWindowInsetRight(), dp(12) + insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        root.setBackgroundColor(0xFFF4F8F5); setContentView(root);
        root.addView(button("Zurück zur App", this::onBackPressed));
        root.addView(text("Print Center", 23));
        status = text("Druckprojekte werden geladen …", 13); status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(status);
        // The scroll view takes all remaining height through weight 1, so only the list or editor
        // scrolls while the back button, title and status stay fixed.
        ScrollView scroll = new ScrollView(this); scroll.addView(content = col()); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        load();
    }

    /**
     * Converts density-independent units to pixels, rounded; at density 2.0, dp(18) gives 36.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private LinearLayout col() { LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); return c; }
    private TextView text(String value, int size) { TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setTypeface(font); t.setTextColor(0xFF192C22); t.setPadding(0, dp(8), 0, dp(8)); return t; }
    /**
     * Every button made here ignores taps while busy is set, which is the single guard against
     * starting a second job from the UI.
     */
    private Button button(String label, Runnable action) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextColor(0xFF046C31);
        b.setTypeface(font);
        b.setMinHeight(dp(48)); b.setStateListAnimator(null);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0xFFE6F1E8); bg.setCornerRadius(dp(14));
        b.setBackground(bg);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(0, dp(5), 0, dp(7));
        b.setLayoutParams(params); b.setOnClickListener(v -> { if (!busy) action.run(); });
        return b;
    }
    // Bumping the ticket invalidates any preview still being rendered for older input.
    private void changed() { dirty = true; ticket++; proof = null; if (proofBox != null) proofBox.removeAllViews(); }
    /**
     * Name and restaurant stay locked for existing projects even when editing is re-enabled,
     * because both are only enabled when creating is true.
     */
    private void editable(boolean enabled) {
        for (EditText field : fields.values()) field.setEnabled(enabled);
        if (name != null) name.setEnabled(enabled && creating); if (variants != null) variants.setEnabled(enabled); if (templates != null) templates.setEnabled(enabled);
        if (legacyStyle != null) legacyStyle.setEnabled(enabled);
        if (orientation != null) orientation.setEnabled(enabled); if (restaurants != null) restaurants.setEnabled(enabled && creating);
    }

    /**
     * Fetches the catalog off the UI thread; the session generation is read first so a login
     * change during the request can be detected.
     */
    private void load() {
        busy = true; long generation = auth.sessionGeneration();
        jobs.execute(() -> {
            JSONObject result = null; String error = "";
            // Any failure leaves result null and keeps the exception message for the status line.
            try { result = workspace.get("print_catalog"); } catch (Exception exception) { error = exception.getMessage(); }
            final JSONObject loaded = result; final String message = error;
            runOnUiThread(() -> {
                // A destroyed activity gets no UI updates; busy is cleared before the other checks
                // so the screen never stays locked.
                if (isDestroyed()) return; long now = auth.sessionGeneration(); busy = false;
                if (generation != now) { finish(); return; }
                // On failure the content is replaced by an explanation and a retry button that
                // calls load again.
                if (loaded == null) { status.setText(message); content.removeAllViews(); content.addView(text("Druckprojekte derzeit nicht verfügbar. Bitte später erneut versuchen.", 14)); content.addView(button("Erneut laden", this::load)); return; }
                catalog = loaded; list();
            });
        });
    }

    /**
     * Builds the overview and resets all editor state, including uncertain, so reloading after an
     * unclear save re-enables saving.
     */
    private void list() {
        content.removeAllViews(); project = null; proof = null; dirty = false; uncertain = false; creating = false;
        status.setText("Druckprojekte · zentrale Vorlagen und Preise");
        JSONArray products = catalog.optJSONArray("products");
        content.addView(text("Neues Druckprojekt", 18));
        // Missing or non-object entries are skipped; each product button opens a fresh draft for
        // that product.
        if (products != null) for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i); if (product != null) content.addView(button(product.optString("name"), () -> create(product)));
        }
        content.addView(text("Deine Projekte", 18)); JSONArray rows = catalog.optJSONArray("projects");
        if (rows == null || rows.length() == 0) content.addView(text("Keine Druckprojekte vorhanden.", 14));
        else for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null) content.addView(button(row.optString("name") + " · " + row.optString("status"), () -> edit(row)));
        }
        content.addView(button("Aktualisieren", this::load));
    }

    /**
     * Opens the editor for a new draft; a product without a slug makes getString throw and ends in
     * the error status.
     */
    private void create(JSONObject product) {
        try {
            JSONArray restaurantList = catalog.optJSONArray("restaurants");
            // A draft needs a restaurant id when it is gathered, so creation is refused while the
            // catalog lists none.
            if (restaurantList == null || restaurantList.length() == 0) { status.setText("Bitte zuerst ein Restaurant hinzufügen."); return; }
            // Id 0 and source "catalog" mark the draft as new; pages starts at 1 until gather
            // copies the variant's page count.
            project = new JSONObject().put("id", 0).put("source", "catalog").put("product", product.getString("slug")).put("name", product.optString("name")).put("pages", 1);
            edited = new JSONObject(); creating = true; requestId = java.util.UUID.randomUUID().toString(); editor();
        } catch (Exception ignored) { status.setText("Produkt konnte nicht geöffnet werden."); }
    }

    /**
     * Opens an existing project unless the row is marked read-only, in which case the row's reason
     * is shown instead.
     */
    private void edit(JSONObject row) {
        if (row.optBoolean("read_only")) { status.setText(row.optString("read_only_reason")); return; }
        // Both objects are re-parsed from text, so edits made in the editor never touch the
        // catalog rows; a row without a data object falls into the catch.
        try { project = new JSONObject(row.toString()); edited = new JSONObject(row.getJSONObject("data").toString()); creating = false; editor(); }
        catch (Exception ignored) { status.setText("Projektdaten unvollständig."); }
    }

    /**
     * Returns the catalog rows under the given key whose product_slug names the same product after
     * alias mapping, in catalog order; a missing array gives an empty list.
     */
    private List<JSONObject> matching(String key, String product) {
        List<JSONObject> result = new ArrayList<>(); JSONArray rows = catalog.optJSONArray(key);
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && sameProduct(row.optString("product_slug"), product)) result.add(row);
        }
        return result;
    }

    /**
     * For example, "menucard" and "menuekarte" both map to "menuekarten" and compare equal;
     * unknown slugs compare unchanged.
     */
    static boolean sameProduct(String left, String right) { return alias(left).equals(alias(right)); }
    // Maps alternative product slugs onto their catalog spelling.
    private static String alias(String value) { if (value.equals("visitenkarte")) value = "visitenkarten"; else if (value.equals("menuekarte") || value.equals("menucard")) value = "menuekarten"; else if (value.equals("broschuere")) value = "broschueren"; return value; }

    /**
     * Adds a caption and a spinner over the given labels to the content column; selection order
     * matches the list order.
     */
    private Spinner choose(String label, List<String> values) {
        content.addView(text(label, 14)); Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        content.addView(spinner); return spinner;
    }

    /**
     * The caption is tagged "label:" plus the key so updatePageFields can hide it together with
     * its field.
     */
    private void field(String key, String label, String value) {
        TextView caption = text(label, 13); caption.setTag("label:" + key); content.addView(caption);
        EditText edit = new EditText(this); edit.setTag(key); edit.setTypeface(font); edit.setText(value);
        // Page texts and the address may span lines; all other fields stay single-line.
        edit.setSingleLine(!key.startsWith("page_text_") && !key.equals("address"));
        // Page texts may hold up to 4000 characters, every other field 1000.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(key.startsWith("page_text_") ? 4000 : 1000)});
        fields.put(key, edit); content.addView(edit);
        // Every keystroke, including text set by the code, marks the editor dirty and invalidates
        // the current preview.
        edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { changed(); }
            public void afterTextChanged(android.text.Editable editable) {}
        });
    }

    /**
     * Builds the whole edit form from project, edited and catalog, picking spinner positions that
     * match the stored ids, then attaches listeners.
     */
    private void editor() {
        // Fields and preview from the previous form are dropped so gather and updatePageFields
        // only see views on screen.
        content.removeAllViews(); fields.clear(); proof = null; proofBox = null; dirty = false; uncertain = false;
        content.addView(button("Projektliste", this::leaveEditor));
        content.addView(text(creating ? "Neuer Entwurf" : project.optString("name"), 21));
        name = new EditText(this); name.setTag("project_name"); name.setText(project.optString("name")); name.setEnabled(creating);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)}); content.addView(name);
        restaurantRows.clear(); JSONArray restaurantList = catalog.optJSONArray("restaurants");
        if (restaurantList != null) for (int i = 0; i < restaurantList.length(); i++) {
            JSONObject restaurant = restaurantList.optJSONObject(i);
            if (restaurant != null) restaurantRows.add(restaurant);
        }
        List<String> restaurantNames = new ArrayList<>(); for (JSONObject restaurant : restaurantRows) restaurantNames.add(restaurant.optString("name"));
        restaurants = choose("Restaurant", restaurantNames); int restaurantIndex = 0;
        // Position falls back to 0 when no restaurant id matches, for example on a new draft where
        // restaurant_id is absent.
        for (int i = 0; i < restaurantRows.size(); i++) if (restaurantRows.get(i).optInt("id") == project.optInt("restaurant_id")) restaurantIndex = i;
        restaurants.setSelection(restaurantIndex); restaurants.setEnabled(creating);
        variantRows.clear(); variantRows.addAll(matching("variants", project.optString("product")));
        // Each label joins title, format and gross price in German number style, e.g. a price of
        // 12.5 appears as "12,50 €".
        List<String> variantNames = new ArrayList<>(); for (JSONObject row : variantRows) variantNames.add(row.optString("title") + " · " + row.optString("format_label") + " · " + String.format(Locale.GERMANY, "%.2f €", row.optDouble("customer_price_gross")));
        variants = choose("Format, Auflage & Preis", variantNames);
        // The last matching id wins; without a match the spinner keeps its first item.
        for (int i = 0; i < variantRows.size(); i++) if (variantRows.get(i).optInt("id") == project.optInt("variant_id")) variants.setSelection(i);
        templateRows.clear(); templateRows.addAll(matching("templates", project.optString("product")));
        List<String> templateNames = new ArrayList<>(); for (JSONObject row : templateRows) templateNames.add(row.optString("name"));
        templates = choose("Design-Vorlage", templateNames);
        for (int i = 0; i < templateRows.size(); i++) if (templateRows.get(i).optString("slug").equals(project.optString("template_slug"))) templates.setSelection(i);
        // Legacy projects hide the template spinner and instead choose one of three fixed styles,
        // stored as data key "template".
        boolean legacy = project.optString("source").equals("legacy");
        templates.setVisibility(legacy ? View.GONE : View.VISIBLE);
        legacyStyle = legacy ? choose("Bestehende Layouts", java.util.Arrays.asList("classic", "modern", "creative")) : null;
        // An unknown stored style gives indexOf -1, which max turns into the first style,
        // "classic".
        if (legacyStyle != null) legacyStyle.setSelection(Math.max(0, java.util.Arrays.asList("classic", "modern", "creative").indexOf(edited.optString("template", "classic"))));
        orientation = choose("Ausrichtung", java.util.Arrays.asList("Querformat", "Hochformat"));
        // Only the stored value "portrait" selects position 1; anything else, including absent,
        // shows landscape.
        orientation.setSelection(edited.optString("orientation").equals("portrait") ? 1 : 0);
        // The selected restaurant and template provide defaults; an empty object stands in when
        // the catalog offers none, so defaults become empty strings.
        JSONObject restaurant = restaurantRows.isEmpty() ? new JSONObject() : restaurantRows.get(restaurantIndex);
        // A spinner without a selection reports -1, clamped here to the first template.
        JSONObject template = templateRows.isEmpty() ? new JSONObject() : templateRows.get(Math.max(0, templates.getSelectedItemPosition()));
        // Each row is key, caption and default value; saved data overrides the default in the loop
        // below.
        String[][] defaults = {{"restaurant_name", "Restaurantname", restaurant.optString("name")}, {"slogan", "Slogan", ""},
            {"address", "Adresse", restaurant.optString("address") + " " + restaurant.optString("postal_code") + " " + restaurant.optString("city")},
            {"phone", "Telefon", restaurant.optString("phone")}, {"email", "E-Mail", restaurant.optString("email")}, {"website", "Webseite", ""},
            {"qr_text", "QR-Beschriftung", "Speisekarte scannen"}, {"primary_color", "Hauptfarbe (#RRGGBB)", template.optString("primary_color", "#0f7a3b")},
            {"accent_color", "Akzentfarbe (#RRGGBB)", template.optString("accent_color", "#111111")},
            {"secondary_color", "Hintergrund (#RRGGBB)", "#ffffff"},
            {"text_color", "Textfarbe (#RRGGBB)", "#192c22"}, {"font", "Schriftart", "Inter"}};
        // A stored value wins over the default and both are trimmed, so an address built from
        // empty parts collapses to an empty string.
        for (String[] item : defaults) field(item[0], item[1], edited.optString(item[0], item[2]).trim());
        // Copies colors from the selected template; a "dark" layout_key switches background and
        // text to the dark pair.
        content.addView(button("Vorlagenfarben übernehmen", () -> {
            if (templateRows.isEmpty()) return; JSONObject item = templateRows.get(templates.getSelectedItemPosition());
            fields.get("primary_color").setText(item.optString("primary_color")); fields.get("accent_color").setText(item.optString("accent_color"));
            fields.get("secondary_color").setText(item.optString("layout_key").equals("dark") ? "#102719" : "#ffffff");
            fields.get("text_color").setText(item.optString("layout_key").equals("dark") ? "#ffffff" : "#192c22");
        }));
        // Fields are created for the largest page count of any variant, capped at 64, and
        // updatePageFields later hides pages beyond the chosen variant.
        int maxPages = 1; for (JSONObject row : variantRows) maxPages = Math.max(maxPages, row.optInt("pages", 1));
        for (int page = 1; page <= Math.min(maxPages, 64); page++) field("page_text_" + page, "Zusätzlicher Text · Seite " + page, edited.optString("page_text_" + page));
        content.addView(button("Vorschau erstellen", this::preview)); content.addView(button("PDF speichern", this::export));
        content.addView(button(creating ? "Entwurf erstellen" : "Entwurf auf Kartenwerk speichern", this::confirmSave));
        proofBox = col(); content.addView(proofBox);
        // Spinners fire onItemSelected once after layout; the first flag ignores that call so
        // opening the editor does not mark it dirty.
        AdapterView.OnItemSelectedListener changeListener = new AdapterView.OnItemSelectedListener() {
            boolean first = true;
            // A new variant can change the page count, so page fields are re-evaluated after
            // marking the change.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { if (first) { first = false; return; } changed(); updatePageFields(); }
            public void onNothingSelected(AdapterView<?> parent) {}
        };
        variants.setOnItemSelectedListener(changeListener);
        // Choosing a template marks the editor dirty and clears the preview, except for the first
        // call after layout; for new drafts it also loads the template's colors.
        templates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean first = true;
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (first) first = false; else changed();
                if (creating && position < templateRows.size()) {
                    JSONObject item = templateRows.get(position); fields.get("primary_color").setText(item.optString("primary_color")); fields.get("accent_color").setText(item.optString("accent_color"));
                    fields.get("secondary_color").setText(item.optString("layout_key").equals("dark") ? "#102719" : "#ffffff");
                    fields.get("text_color").setText(item.optString("layout_key").equals("dark") ? "#ffffff" : "#192c22");
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Orientation marks the editor dirty and clears the preview, except for the first call
        // after layout.
        orientation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean first = true;
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { if (first) { first = false; return; } changed(); }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        if (legacyStyle != null) legacyStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { changed(); }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Runs once now so page fields match the initially selected variant.
        updatePageFields(); status.setText("Entwurf · Änderungen erst nach Bestätigung speichern. Keine Bestellung.");
    }

    /**
     * Shows only the page text fields whose page number is within the selected variant's page
     * count.
     */
    private void updatePageFields() {
        // With no variants, or a variant whose pages is below 1, one page is assumed.
        int pages = variantRows.isEmpty() ? 1 : Math.max(1, variantRows.get(Math.max(0, variants.getSelectedItemPosition())).optInt("pages", 1));
        for (Map.Entry<String, EditText> entry : fields.entrySet()) if (entry.getKey().startsWith("page_text_")) {
            // The page number follows the ten-character prefix "page_text_"; with a two-page
            // variant "page_text_3" and its caption are hidden.
            int page = Integer.parseInt(entry.getKey().substring(10)); int visible = page <= pages ? View.VISIBLE : View.GONE;
            entry.getValue().setVisibility(visible); View label = content.findViewWithTag("label:" + entry.getKey()); if (label != null) label.setVisibility(visible);
        }
    }

    /**
     * Reads the form into a new data object and copies restaurant, variant and template choices
     * into project; errors are thrown as IOException with user-facing text.
     */
    private JSONObject gather() throws Exception {
        JSONObject values = new JSONObject();
        for (Map.Entry<String, EditText> entry : fields.entrySet()) {
            String value = entry.getValue().getText().toString().trim();
            // Every key ending in "_color" must be "#" plus six hex digits, e.g. "#0f7a3b";
            // validation ends before project is changed.
            if (entry.getKey().endsWith("_color") && !value.matches("#[0-9a-fA-F]{6}")) throw new IOException("Bitte gültige Farben im Format #RRGGBB eingeben.");
            values.put(entry.getKey(), value);
        }
        values.put("orientation", orientation.getSelectedItemPosition() == 1 ? "portrait" : "landscape");
        if (legacyStyle != null) values.put("template", legacyStyle.getSelectedItem().toString());
        // Checked before indexing, because the restaurant spinner has no items when the catalog
        // lists no restaurants.
        if (restaurantRows.isEmpty()) throw new IOException("Restaurant fehlt.");
        // A restaurant row without an integer id makes getInt throw, aborting the gather.
        project.put("restaurant_id", restaurantRows.get(restaurants.getSelectedItemPosition()).getInt("id"));
        if (!variantRows.isEmpty()) {
            JSONObject variant = variantRows.get(variants.getSelectedItemPosition());
            project.put("variant_id", variant.getInt("id")).put("format_label", variant.optString("format_label")).put("pages", Math.max(1, variant.optInt("pages", 1)));
        }
        if (!templateRows.isEmpty()) project.put("template_slug", templateRows.get(templates.getSelectedItemPosition()).optString("slug"));
        // edited is replaced only after all checks pass, so a failed gather keeps the last valid
        // data.
        edited = values; return values;
    }

    /**
     * Validates and gathers the form, then renders the proof off the UI thread with inputs locked.
     */
    private void preview() {
        try { gather(); } catch (Exception error) { status.setText(error.getMessage()); return; }
        // expected records the ticket after this bump; any later change moves ticket on and marks
        // this render as stale.
        busy = true; editable(false); proof = null; proofBox.removeAllViews(); int expected = ++ticket; long generation = auth.sessionGeneration();
        // Captured as locals so the background job reads the objects current at start rather than
        // the fields.
        final JSONObject projectSnapshot = project, dataSnapshot = edited; status.setText("Druckvorschau wird erstellt …");
        jobs.execute(() -> {
            PrintProof result = null; String error = "";
            try {
                // The catalog is passed as well, for the document to read from while it is built.
                result = new PrintProof(projectSnapshot, dataSnapshot, catalog);
                // "Inter" uses the bundled asset font, "Times" the system serif, and any other
                // name the system sans-serif.
                boolean inter = dataSnapshot.optString("font", "Inter").equals("Inter");
                result.font = inter ? font : Typeface.create(dataSnapshot.optString("font").equals("Times") ? "serif" : "sans-serif", Typeface.NORMAL);
                // A missing logo is tolerated and the proof is drawn without it.
                try { result.logo = media.fetch("thumbnail&source=restaurant&id=" + projectSnapshot.getInt("restaurant_id"), generation); } catch (IOException ignored) {}
                // Both images are fetched with the captured session generation, passed along with
                // each request.
                try { result.qr = media.fetch("restaurant_qr&restaurant_id=" + projectSnapshot.getInt("restaurant_id"), generation); }
                catch (IOException ignored) { if (!result.legacy) throw new IOException("Menü-QR konnte nicht geladen werden. Bitte erneut versuchen."); }
                // Drawing every page once to a bare canvas here makes drawing errors surface as a
                // preview failure instead of during onDraw.
                for (int page = 0; page < result.pages; page++) result.draw(new Canvas(), page);
            } catch (Exception exception) { error = exception.getMessage() == null ? "Druckvorschau konnte nicht erstellt werden. Bitte erneut versuchen." : exception.getMessage(); }
            final PrintProof ready = result; final String failure = error;
            runOnUiThread(() -> {
                if (isDestroyed()) return; long now = auth.sessionGeneration(); busy = false;
                if (generation != now) { finish(); return; } editable(true);
                // The result is discarded when input changed during rendering; the user must
                // request a new preview.
                if (expected != ticket) { status.setText("Eingabe geändert. Bitte Vorschau erneut erstellen."); return; }
                // An empty message with a result present means success; any exception text is
                // shown as is, and an exception without text shows a fixed failure sentence.
                if (!failure.isEmpty() || ready == null) { status.setText(failure); return; }
                proof = ready;
                for (int page = 0; page < ready.pages; page++) {
                    final int pageIndex = page; android.view.View view = new android.view.View(this) {
                        // The page is scaled so its w by h coordinates fill the view exactly.
                        protected void onDraw(Canvas canvas) { canvas.save(); canvas.scale(getWidth() / ready.w, getHeight() / ready.h); ready.draw(canvas, pageIndex); canvas.restore(); }
                        // Height follows the page aspect ratio; a view 1000 wide for w 200 and h
                        // 100 is measured 500 tall.
                        protected void onMeasure(int width, int height) { int measuredWidth = android.view.View.MeasureSpec.getSize(width); setMeasuredDimension(measuredWidth, Math.round(measuredWidth * ready.h / ready.w)); }
                    };
                    view.setContentDescription("Druckvorschau · Seite " + (page + 1));
                    proofBox.addView(text("Seite " + (page + 1) + " / " + ready.pages, 12));
                    proofBox.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                // Shows the page count with singular or plural noun and the format label, or "85 x
                // 55 mm" when project has none.
                status.setText("Druckvorschau · " + ready.pages + (ready.pages == 1 ? " Seite" : " Seiten") + " · " + project.optString("format_label", "85 x 55 mm"));
            });
        });
    }

    /**
     * Asks the system document picker for a PDF target; the result returns to onActivityResult
     * under request code 611.
     */
    private void export() { if (proof == null) { status.setText("Bitte zuerst eine gültige Vorschau erstellen."); return; } try { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf").putExtra(Intent.EXTRA_TITLE, "Druckentwurf.pdf"), 611); } catch (Exception exception) { status.setText("Datei kann nicht gespeichert werden."); } }

    /**
     * Validates and asks for confirmation; nothing is sent until the dialog's positive button
     * calls save.
     */
    private void confirmSave() {
        if (project == null || uncertain) return;
        // New drafts additionally need a name plus at least one variant and template, since the
        // create request sends all three.
        try { gather(); if (creating && (name.getText().toString().trim().isEmpty() || variantRows.isEmpty() || templateRows.isEmpty())) throw new IOException("Bitte Projektname, Variante und Vorlage wählen."); }
        catch (Exception error) { status.setText(error.getMessage()); return; }
        // The message repeats the project name and states that no order is placed.
        confirmation = new AlertDialog.Builder(this).setTitle(creating ? "Entwurf erstellen?" : "Entwurf speichern?").setMessage(name.getText() + " · Es wird keine Bestellung aufgegeben.")
            .setNegativeButton("Abbrechen", null).setPositiveButton("Speichern", (dialog, which) -> save()).show();
    }

    /**
     * Sends the gathered draft as a create or save request; runs only after confirmSave has
     * gathered the current form.
     */
    private void save() {
        // Rechecked here because the dialog may be confirmed after another job started or after an
        // earlier save failed.
        if (busy || uncertain) return; busy = true; editable(false); long generation = auth.sessionGeneration();
        boolean creatingNow = creating; JSONObject projectSnapshot = project, data = edited; String projectName = name.getText().toString().trim();
        jobs.execute(() -> {
            JSONObject result = null; String error = "";
            try {
                // Restaurant id and the full data object go with every request; missing keys in
                // project make the request fail before sending.
                JSONObject body = new JSONObject().put("restaurant_id", projectSnapshot.getInt("restaurant_id")).put("data", data);
                // A new draft sends product, variant, template, name and the request id generated
                // in create.
                if (creatingNow) body.put("product", projectSnapshot.getString("product")).put("variant_id", projectSnapshot.getInt("variant_id"))
                    .put("template_slug", projectSnapshot.getString("template_slug")).put("name", projectName).put("request_id", requestId);
                else {
                    // Existing projects are addressed by id, source and revision.
                    body.put("id", projectSnapshot.getInt("id")).put("source", projectSnapshot.getString("source"))
                        .put("revision", projectSnapshot.getString("revision"));
                    // Product, variant and template are sent only when the catalog offers both
                    // variants and templates, with the product slug mapped to its catalog
                    // spelling.
                    if (!variantRows.isEmpty() && !templateRows.isEmpty()) body.put("product", alias(projectSnapshot.getString("product")))
                        .put("variant_id", projectSnapshot.getInt("variant_id")).put("template_slug", projectSnapshot.getString("template_slug"));
                }
                // Create and save use different actions; the response must carry the stored
                // project to refresh the editor.
                result = workspace.save(creatingNow ? "print_project_create" : "print_project_save", body);
            } catch (Exception exception) { error = exception.getMessage() == null ? "Speichern ist fehlgeschlagen." : exception.getMessage(); }
            final JSONObject response = result; final String failure = error;
            runOnUiThread(() -> {
                if (isDestroyed()) return; long now = auth.sessionGeneration(); busy = false;
                if (generation != now) { finish(); return; } editable(true);
                // Without a response the outcome is unknown, so further saves stay blocked until a
                // reload through list clears uncertain.
                if (response == null) { uncertain = true; status.setText(failure + " Bitte Projektliste neu laden und Ergebnis prüfen."); content.addView(button("Projektliste neu laden", this::load)); return; }
                // The editor is rebuilt from the returned project, now with creating false, so
                // name and restaurant become locked.
                dirty = false; creating = false; JSONObject saved = response.optJSONObject("project"); if (saved != null) { project = saved; edited = saved.optJSONObject("data"); editor(); }
                status.setText(creatingNow ? "Entwurf erstellt." : "Entwurf gespeichert.");
            });
        });
    }

    /**
     * Reloads the catalog to return to the list, asking first when there are unsaved changes.
     */
    private void leaveEditor() { if (dirty) new AlertDialog.Builder(this).setTitle("Änderungen verwerfen?").setNegativeButton("Weiter bearbeiten", null).setPositiveButton("Verwerfen", (dialog, which) -> load()).show(); else load(); }
    /**
     * Back does nothing while a job runs, leaves the editor when a project is open, and otherwise
     * closes the screen.
     */
    @Override public void onBackPressed() { if (busy) return; if (project != null) leaveEditor(); else super.onBackPressed(); }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful reply to request 611 with a target and a still-valid proof is handled.
        if (requestCode != 611 || resultCode != RESULT_OK || data == null || data.getData() == null || proof == null) return;
        Uri target = data.getData(); busy = true; PrintProof ready = proof;
        jobs.execute(() -> {
            String message; PdfDocument document = new PdfDocument();
            try (OutputStream stream = getContentResolver().openOutputStream(target)) {
                if (stream == null) throw new IOException();
                for (int page = 0; page < ready.pages; page++) {
                    // Each page gets a PDF page of the proof's rounded size, numbered from 1.
                    PdfDocument.Page pdfPage = document.startPage(new PdfDocument.PageInfo.Builder(Math.round(ready.w), Math.round(ready.h), page + 1).create());
                    ready.draw(pdfPage.getCanvas(), page); document.finishPage(pdfPage);
                }
                document.writeTo(stream); message = "PDF gespeichert.";
            } catch (Exception exception) { message = "PDF konnte nicht gespeichert werden."; } finally { document.close(); }
            final String outcome = message;
            runOnUiThread(() -> { if (!isDestroyed()) { busy = false; status.setText(outcome); } });
        });
    }
    /**
     * shutdownNow interrupts the running job; later UI callbacks return early because isDestroyed
     * is then true.
     */
    @Override protected void onDestroy() { jobs.shutdownNow(); if (media != null) media.close(); super.onDestroy(); }
}
