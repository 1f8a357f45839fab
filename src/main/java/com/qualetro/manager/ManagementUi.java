/*
 * Builds the restaurant, menu, category, product, profile and QR screens and sends every edit to
 * the workspace server before treating it as saved. Screen methods such as menus() and
 * menuDetail() draw from cached JSON; when a cache is null they call load(), which fetches on the
 * network executor and calls render() again, so each screen is drawn once while loading and again
 * with data. Edits go through dialog(), which builds a request from the form, then save(), which
 * posts it and on success nulls the affected caches so the next render reloads them. A generation
 * counter, raised by clear(), makes any reply that arrives after a reset be ignored.
 */
package com.qualetro.manager;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native views for the core management workflow. Every change is submitted to
 * the server before it is shown as saved.
 */
final class ManagementUi {
    /**
     * Owning activity; supplies the view builders, shared loading flags, network executor and
     * navigation used by every screen here.
     */
    private final MainActivity activity;
    /**
     * Shared with the activity; clear() resets it along with the rest of this state.
     */
    final NativePricePopup pricePopup;
    /**
     * The open edit dialog, kept so clear() can dismiss it; dismiss listeners set it back to null
     * only if it still points at their own dialog.
     */
    AlertDialog editingDialog;
    private static final int INK = Color.rgb(25, 44, 34);
    private static final int MUTED = Color.rgb(107, 123, 112);
    private static final int GREEN = Color.rgb(4, 108, 49);

    /**
     * Caches filled by load(); null means not yet fetched or invalidated, and a screen that finds
     * null starts a load.
     */
    private JSONArray restaurants;
    private JSONArray menus;
    private JSONObject detail;
    private JSONObject profile;
    private JSONArray licenses;
    /**
     * Current selection chain restaurant → menu → category; 0 means nothing selected, and changing
     * a parent resets the children.
     */
    private int restaurantId;
    private int menuId;
    private int categoryId;
    /**
     * Product filter for menuDetail(); an empty string matches every product because contains("")
     * is true.
     */
    private String productSearch = "";
    RestaurantAddressUi addressUi;
    /**
     * Incremented by clear(); load() and save() capture it and drop their reply if it has changed,
     * so a reply to a logged-out or reset session cannot refill the caches.
     */
    private int generation;

    ManagementUi(MainActivity activity) {
        this.activity = activity;
        this.pricePopup = new NativePricePopup(activity);
    }

    /**
     * Drops the cached server data but keeps the selection ids, so the next render reloads the
     * same restaurant, menu and category.
     */
    void invalidate() { restaurants = null; menus = null; detail = null; profile = null; licenses = null; }
    /**
     * Full reset: the generation bump makes replies still in flight be ignored, then dialogs,
     * caches, selection and search are cleared.
     */
    void clear() {
        generation++;
        pricePopup.clear();
        if (editingDialog != null) { editingDialog.dismiss(); editingDialog = null; }
        invalidate(); restaurantId = menuId = categoryId = 0; productSearch = "";
    }

    /**
     * Linear search by "id"; returns null for a null array or no match, which callers treat as
     * "selection no longer valid".
     */
    private JSONObject find(JSONArray array, int id) {
        if (array == null) return null;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.optInt("id") == id) return item;
        }
        return null;
    }
    private JSONObject restaurant() { return find(restaurants, restaurantId); }

    /**
     * Fetches one workspace action in the background and stores the result in the matching cache.
     * The loading and uploading flags allow only one request at a time, so a second call while
     * busy is ignored.
     */
    private void load(String action) {
        if (activity.workspaceLoading || activity.uploading) return;
        activity.workspaceLoading = true; activity.workspaceError = "";
        int requestGeneration = generation;
        // The redraw is posted rather than called directly, because load() is itself called from
        // screen methods during render(); the loading state is drawn after the current pass ends.
        activity.getWindow().getDecorView().post(() -> { if (!activity.isDestroyed()) activity.render(); });
        activity.network.execute(() -> {
            JSONObject response = null; String error = "";
            try { response = activity.workspace.get(action); }
            catch (IOException failure) { error = failure.getMessage() == null ? "Die Verbindung ist fehlgeschlagen. Bitte erneut laden." : failure.getMessage(); }
            // Copied into final locals so the UI-thread lambda can capture them.
            final JSONObject result = response; final String message = error;
            activity.runOnUiThread(() -> {
                // Drops the reply if the activity is gone or clear() ran since the request
                // started; workspaceLoading was then reset by clearWorkspaceState().
                if (activity.isDestroyed() || activity.isFinishing() || requestGeneration != generation) return;
                activity.workspaceLoading = false;
                // A request can end the session; in that case all workspace state is dropped and
                // the login screen is shown instead of the result.
                if (!activity.auth.isLoggedIn()) {
                    activity.clearWorkspaceState(); activity.demoMode = false; activity.go("login"); return;
                }
                // An empty message means success; any IOException text becomes the error shown by
                // state().
                activity.workspaceError = message;
                if (result != null) {
                    if (action.equals("restaurants")) {
                        restaurants = result.optJSONArray("restaurants");
                        if (restaurants == null) activity.workspaceError = "Restaurantliste ungültig.";
                        else if (restaurant() == null) {
                            restaurantId = restaurants.length() > 0 ? restaurants.optJSONObject(0).optInt("id") : 0;
                            menus = null; detail = null;
                        }
                    // Menus and detail are taken only for the restaurant and menu still selected;
                    // a reply for an earlier choice leaves the cache empty, so render loads anew.
                    } else if (action.equals("menus&restaurant_id=" + restaurantId)) {
                        menus = result.optJSONArray("menus");
                    } else if (action.equals("menu_detail&menu_id=" + menuId)) {
                        detail = result;
                        // Same fallback for categories: if the remembered category is missing, the
                        // first category of the menu is selected, or 0 when the menu has none.
                        if (find(result.optJSONArray("categories"), categoryId) == null) {
                            JSONArray categories = result.optJSONArray("categories");
                            categoryId = categories != null && categories.length() > 0 ? categories.optJSONObject(0).optInt("id") : 0;
                        }
                    } else if (action.equals("profile")) {
                        profile = result.optJSONObject("profile"); licenses = result.optJSONArray("licenses");
                    }
                }
                activity.render();
            });
        });
    }

    /**
     * Draws the loading text or the error card with a retry that reloads the given action. Returns
     * true when it drew either one, so the caller should stop drawing its content.
     */
    private boolean state(String action) {
        if (activity.workspaceLoading) {
            activity.add(activity.page, activity.text("Wird von Servora geladen …", 13, MUTED, false));
            return true;
        }
        if (!activity.workspaceError.isEmpty()) {
            LinearLayout state = activity.card(activity.page);
            activity.add(state, activity.text(activity.workspaceError, 13, MUTED, false)); activity.space(state, 12);
            activity.add(state, activity.button("Erneut laden", false, () -> load(action)));
            return true;
        }
        return false;
    }
    /**
     * Returns true only when the restaurant list is cached; otherwise it shows the loading or
     * error state, or starts the load, and returns false.
     */
    private boolean ensureRestaurants() {
        if (restaurants != null) return true;
        if (!state("restaurants")) load("restaurants");
        return false;
    }

    /**
     * Changing restaurant invalidates the menus and detail, since both are fetched per restaurant,
     * and resets menu and category selection.
     */
    private void selectRestaurant(int id) {
        restaurantId = id; menus = null; detail = null; menuId = 0; categoryId = 0; activity.workspaceError = ""; activity.render();
    }
    /**
     * Does nothing for an empty or missing list; the dialog index maps straight back to the same
     * position in the restaurants array.
     */
    private void restaurantPicker() {
        if (restaurants == null || restaurants.length() == 0) return;
        String[] names = new String[restaurants.length()];
        for (int i = 0; i < names.length; i++) names[i] = restaurants.optJSONObject(i).optString("name");
        new AlertDialog.Builder(activity).setTitle("Restaurant auswählen")
                .setItems(names, (dialog, which) -> selectRestaurant(restaurants.optJSONObject(which).optInt("id"))).show();
    }

    /**
     * The summary card is drawn only once restaurants are loaded; the list of sections below is
     * always drawn, even while loading.
     */
    void home() {
        activity.heading("Alles im Blick.", "Dein Restaurant und seine Inhalte an einem Ort.");
        // With no restaurant selected the card invites creating one and its button goes to the
        // restaurants screen instead of menus.
        if (ensureRestaurants()) {
            JSONObject selected = restaurant();
            LinearLayout hero = activity.card(activity.page); hero.setBackground(activity.shape(GREEN, 19));
            activity.add(hero, activity.text(selected == null ? "Dein erstes Restaurant" : selected.optString("name"), 23, Color.WHITE, true));
            activity.space(hero, 10); activity.add(hero, activity.text(restaurants.length() + " " + (restaurants.length() == 1 ? "Restaurant" : "Restaurants") + " in deinem Konto", 13, Color.rgb(219, 239, 222), false));
            activity.space(hero, 16); activity.add(hero, activity.button(selected == null ? "Restaurant hinzufügen" : "Menüs & Preise öffnen", false, () -> activity.go(selected == null ? "restaurants" : "menus")));
        }
        activity.section("Deine Bereiche");
        activity.entry(activity.page, "Restaurants", "Bestehende Betriebe, Adresse und Kontakt", android.R.drawable.ic_menu_myplaces, () -> activity.go("restaurants"));
        activity.entry(activity.page, "Menüs & Preise", "Menüs, Kategorien und Produkte bearbeiten", android.R.drawable.ic_menu_agenda, () -> activity.go("menus"));
        activity.entry(activity.page, "Displays", "Bildschirme, TV-Designs und Szenen", android.R.drawable.ic_menu_view, () -> activity.go("displays"));
        activity.entry(activity.page, "Medien", "Bibliothek mit Bildvorschauen und Upload", android.R.drawable.ic_menu_gallery, () -> activity.go("media"));
        activity.entry(activity.page, "QR-Codes", "Öffentliche Speisekarte teilen", android.R.drawable.ic_menu_share, () -> activity.go("qr"));
        activity.entry(activity.page, "Profil", "Deine Kontaktdaten und Lizenzen", android.R.drawable.ic_menu_info_details, () -> activity.go("profile"));
    }

    /**
     * After ensureRestaurants() succeeds, state() still shows any leftover error, such as one from
     * a failed save, above the list.
     */
    void restaurants() {
        activity.heading("Deine Restaurants", "Vorhandene Betriebe laden oder ein Restaurant hinzufügen.");
        if (!ensureRestaurants()) return; state("restaurants");
        activity.add(activity.page, activity.button("Restaurant hinzufügen", true, () -> editRestaurant(null))); activity.space(activity.page, 18);
        if (restaurants.length() == 0) activity.add(activity.page, activity.text("Lege zuerst dein Restaurant an. Danach kannst du Menüs, Kategorien und Produkte hinzufügen.", 14, MUTED, false));
        for (int i = 0; i < restaurants.length(); i++) {
            JSONObject item = restaurants.optJSONObject(i);
            LinearLayout card = activity.card(activity.page);
            activity.add(card, activity.text(item.optString("name"), 20, INK, true)); activity.space(card, 7);
            activity.add(card, activity.text((item.optString("postal_code") + " " + item.optString("city")).trim(), 13, MUTED, false));
            if (!item.optString("phone").isEmpty()) { activity.space(card, 7); activity.add(card, activity.text("Telefon: " + item.optString("phone"), 13, MUTED, false)); }
            if (!item.optString("email").isEmpty()) { activity.space(card, 7); activity.add(card, activity.text(item.optString("email"), 13, MUTED, false)); }
            // Selects this restaurant before going to the menus screen, so menus for the
            // previously selected restaurant are cleared.
            activity.space(card, 14); activity.add(card, activity.button("Menüs öffnen", true, () -> { selectRestaurant(item.optInt("id")); activity.go("menus"); })); activity.space(card, 9);
            activity.add(card, activity.button("Restaurant bearbeiten", false, () -> editRestaurant(item)));
        }
        // Nulling the cache first makes ensureRestaurants() treat the list as missing while the
        // reload runs.
        activity.add(activity.page, activity.button("Restaurants aktualisieren", false, () -> { restaurants = null; load("restaurants"); }));
    }

    /**
     * Needs a loaded, valid restaurant; the menus cache is keyed by the selected restaurant id
     * through the action string.
     */
    void menus() {
        activity.heading("Menüs & Preise", "Restaurant → Menü → Kategorie → Produkt");
        if (!ensureRestaurants()) return;
        if (restaurant() == null) {
            activity.add(activity.page, activity.text("Zuerst ein Restaurant hinzufügen.", 15, INK, true));
            activity.space(activity.page, 16); activity.add(activity.page, activity.button("Restaurant hinzufügen", true, () -> activity.go("restaurants"))); return;
        }
        activity.add(activity.page, activity.button(restaurant().optString("name") + " · Wechseln", false, () -> restaurantPicker())); activity.space(activity.page, 18);
        String key = "menus&restaurant_id=" + restaurantId;
        // Errors are checked before the null cache, so a failed load shows the retry card instead
        // of starting another load on every render.
        if (state(key)) return; if (menus == null) { load(key); return; }
        activity.add(activity.page, activity.button("Menü hinzufügen", true, () -> editMenu(null))); activity.space(activity.page, 18);
        if (menus.length() == 0) activity.add(activity.page, activity.text("Für dieses Restaurant gibt es noch kein Menü.", 14, MUTED, false));
        for (int i = 0; i < menus.length(); i++) {
            JSONObject item = menus.optJSONObject(i); LinearLayout card = activity.card(activity.page);
            activity.add(card, activity.text(item.optString("menu_name"), 20, INK, true)); activity.space(card, 7);
            activity.add(card, activity.text(item.optBoolean("is_active") ? "Aktiv" : "Ausgeschaltet", 12, MUTED, true)); activity.space(card, 7);
            if (!item.optString("menu_description").isEmpty()) { activity.add(card, activity.text(item.optString("menu_description"), 13, MUTED, false)); activity.space(card, 12); }
            // Opening a menu clears the old detail and category so menuDetail() loads the chosen
            // menu and picks its first category.
            activity.add(card, activity.button("Kategorien & Produkte", true, () -> { menuId = item.optInt("id"); detail = null; categoryId = 0; activity.go("menu_detail"); })); activity.space(card, 9);
            activity.add(card, activity.button("Menü bearbeiten", false, () -> editMenu(item)));
        }
        activity.add(activity.page, activity.button("Menüs aktualisieren", false, () -> { menus = null; load(key); }));
    }

    /**
     * Renders one menu: a category picker, the selected category's card, its filtered products
     * with price buttons, and a count of products whose category id matches no category.
     */
    void menuDetail() {
        String key = "menu_detail&menu_id=" + menuId;
        // Until detail is loaded the heading shows a generic title, because the menu name comes
        // from the detail response.
        activity.heading(detail == null ? "Menü öffnen" : detail.optJSONObject("menu").optString("menu_name"), "Kategorien, Produkte und ihre Preisvarianten.");
        activity.add(activity.page, activity.button("Zur Menüauswahl", false, () -> activity.go("menus"))); activity.space(activity.page, 16);
        if (state(key)) return; if (detail == null) { load(key); return; }
        activity.add(activity.page, activity.button("Kategorie hinzufügen", true, () -> editCategory(null))); activity.space(activity.page, 16);
        // The detail response holds the menu's categories and all of its items; products are
        // filtered by categoryId below.
        JSONArray items = detail.optJSONArray("items"); JSONArray categories = detail.optJSONArray("categories"); JSONObject category = find(categories, categoryId);
        activity.add(activity.page, activity.button("PDF & Druck / Import", false, () -> new AlertDialog.Builder(activity).setTitle("Menü-Werkzeuge")
                .setItems(new String[]{"PDF & Druckvorlagen", "JSON-Menü importieren"}, (dialog, which) -> activity.openMenuTool(which == 0 ? "pdf" : "json", restaurantId, menuId)).show()));
        activity.space(activity.page, 16);
        if (category == null) activity.add(activity.page, activity.text("Lege eine Kategorie an, zum Beispiel Speisen oder Getränke.", 14, MUTED, false));
        else {
            // Builds the picker labels and finds the position of the current category so the
            // single-choice dialog opens with it checked.
            String[] names = new String[categories.length()]; int selected = 0;
            for (int i = 0; i < names.length; i++) { JSONObject item = categories.optJSONObject(i); names[i] = item.optString("category_name"); if (item.optInt("id") == categoryId) selected = i; }
            // Copied into a final local so the dialog lambda can capture it.
            int selectedIndex = selected;
            activity.add(activity.page, activity.button(category.optString("category_name") + " · Kategorie wechseln", false, () -> new AlertDialog.Builder(activity).setTitle("Kategorie auswählen")
                    .setSingleChoiceItems(names, selectedIndex, (dialog, which) -> { categoryId = categories.optJSONObject(which).optInt("id"); dialog.dismiss(); activity.render(); }).show()));
            activity.space(activity.page, 16);
            LinearLayout categoryCard = activity.card(activity.page);
            activity.add(categoryCard, activity.text(category.optString("category_name"), 19, INK, true)); activity.space(categoryCard, 7);
            activity.add(categoryCard, activity.text(category.optBoolean("is_active") ? "Kategorie aktiv" : "Kategorie ausgeschaltet", 12, MUTED, true));
            if (!category.optString("category_description").isEmpty()) { activity.space(categoryCard, 7); activity.add(categoryCard, activity.text(category.optString("category_description"), 13, MUTED, false)); }
            activity.space(categoryCard, 14); activity.add(categoryCard, activity.button("Kategorie bearbeiten", false, () -> editCategory(category))); activity.space(categoryCard, 9);
            activity.add(categoryCard, activity.button("Produkt hinzufügen", true, () -> editItem(null, category)));

            // The search text lives in productSearch and survives redraws and category changes
            // until "Alle zeigen" clears it.
            activity.add(activity.page, activity.button(productSearch.isEmpty() ? "Produkt suchen" : "Suche: " + productSearch, false, () -> {
                EditText query = new EditText(activity); query.setText(productSearch); query.setSingleLine(true); query.setPadding(activity.dp(20), activity.dp(10), activity.dp(20), activity.dp(10));
                new AlertDialog.Builder(activity).setTitle("Name oder Produktnummer").setView(query)
                        .setPositiveButton("Suchen", (dialog, which) -> { productSearch = query.getText().toString().trim(); activity.hideKeyboard(); activity.render(); })
                        .setNeutralButton("Alle zeigen", (dialog, which) -> { productSearch = ""; activity.render(); })
                        .setNegativeButton("Abbrechen", null).show();
            }));
            activity.space(activity.page, 14); int visibleProducts = 0;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Only products of the selected category are listed; the search then matches name
                // and product number together, compared in lower case.
                if (item.optInt("category_id") != categoryId) continue;
                String searchable = (item.optString("item_name") + " " + item.optString("product_number")).toLowerCase(Locale.GERMANY);
                if (!searchable.contains(productSearch.toLowerCase(Locale.GERMANY))) continue;
                visibleProducts++;
                LinearLayout card = activity.card(activity.page);
                LinearLayout productRow = activity.row();
                ImageView productPhoto = new ImageView(activity);
                productPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
                productPhoto.setBackground(activity.shape(Color.rgb(243, 247, 244), 10));
                productPhoto.setContentDescription("Produktbild wählen · " + item.optString("item_name"));
                productRow.addView(productPhoto, new LinearLayout.LayoutParams(activity.dp(76), activity.dp(76)));
                // Products with a stored image path get a server thumbnail; otherwise a camera
                // icon. Tapping either opens the gallery and then asks before changing the image.
                if (!item.optString("image_path").isEmpty()) activity.previews.load(productPhoto, "thumbnail&source=product&id=" + item.optInt("id"), "Produktbild wählen · " + item.optString("item_name"));
                else productPhoto.setImageResource(android.R.drawable.ic_menu_camera);
                productPhoto.setOnClickListener(ignored -> activity.imageGallery.choose(selectedImage -> confirmProductImage(item, selectedImage)));
                TextView productName = activity.text(item.optString("item_name"), 17, INK, true); productName.setPadding(activity.dp(14), 0, 0, 0);
                productRow.addView(productName, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); activity.add(card, productRow);
                activity.space(card, 8); priceControls(card, item, category); activity.space(card, 6);
                activity.add(card, activity.text(item.optBoolean("is_active") ? item.optString("item_description") : "Produkt ausgeschaltet", 12, MUTED, false));
                activity.space(card, 13); activity.add(card, activity.button("Produkt bearbeiten", false, () -> editItem(item, category)));
            }
            // Also shown when products exist but none match the current search.
            if (visibleProducts == 0) activity.add(activity.page, activity.text("In dieser Kategorie sind noch keine Produkte vorhanden.", 13, MUTED, false));
        }
        int uncategorized = 0;
        // Counts items across the whole menu whose category_id matches none of the returned
        // categories; such items can appear in no category view.
        for (int i = 0; i < items.length(); i++) if (find(categories, items.optJSONObject(i).optInt("category_id")) == null) uncategorized++;
        if (uncategorized > 0) { activity.space(activity.page, 16); activity.add(activity.page, activity.text(uncategorized + " Produkte haben keine gültige Kategorie. Bitte die Zuordnung im Webpanel prüfen.", 13, MUTED, false)); }
        activity.space(activity.page, 16); activity.add(activity.page, activity.button("Menü aktualisieren", false, () -> { detail = null; load(key); }));
    }
    /**
     * Draws one button per price. Price 1 is always shown; prices 2 and 3 only when the value is
     * present, not the text "null" and nonzero, so "0.00" is hidden and "3.50" is shown.
     */
    private void priceControls(LinearLayout parent, JSONObject item, JSONObject category) {
        JSONObject labels = labels(category);
        for (int number = 1; number <= 3; number++) {
            String value = item.optString("item_price" + number, "0.00");
            if (number <= 1 || (!value.isEmpty() && !value.equals("null") && new BigDecimal(value).signum() != 0)) {
                // Label priority: the item's own price name, then the category's price_names
                // entry, then "Preis n".
                String name = item.optString("item_price" + number + "_name"); if (name.isEmpty()) name = labels.optString("price_" + number); if (name.isEmpty()) name = "Preis " + number;
                int priceNumber = number; String priceName = name;
                // After the popup saves a price, the detail is nulled so the next render reloads
                // the menu with the new value.
                Button button = activity.button(name + ": " + activity.money(value), false, () -> pricePopup.open(item, priceNumber, priceName, () -> { detail = null; activity.render(); }));
                button.setContentDescription("Preis ändern · " + item.optString("item_name") + " · " + name); activity.add(parent, button);
                activity.space(parent, 6);
            }
        }
    }

    private String prices(JSONObject item, JSONObject category) {
        StringBuilder text = new StringBuilder(); JSONObject names = labels(category);
        for (int number = 1; number <= 3; number++) {
            String value = item.optString("item_price" + number, "0");
            if (number <= 1 || (!value.equals("0.00") && !value.equals("null") && !value.isEmpty())) {
                if (text.length() > 0) text.append(" · ");
                String name = item.optString("item_price" + number + "_name"); if (name.isEmpty()) name = names.optString("price_" + number);
                if (!name.isEmpty()) text.append(name).append(": ");
                text.append(activity.money(value));
            }
        }
        return text.toString();
    }
    /**
     * price_names is stored as a JSON string on the category; a missing key parses "{}", and
     * unparsable text also yields an empty object, so callers always get an object.
     */
    private JSONObject labels(JSONObject category) { try { return new JSONObject(category.optString("price_names", "{}")); } catch (Exception ignored) { return new JSONObject(); } }

    private LinearLayout form() { LinearLayout layout = activity.col(); layout.setPadding(activity.dp(22), activity.dp(14), activity.dp(22), activity.dp(14)); return layout; }
    /**
     * The LengthFilter caps typing at the column limit the caller passes, so over-long text cannot
     * be entered.
     */
    private EditText field(LinearLayout layout, String label, String value, int maxLength) { EditText input = activity.field(layout, label, value, false); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)}); return input; }
    /**
     * New entries start active; existing ones start with their stored is_active.
     */
    private CheckBox active(LinearLayout layout, JSONObject existing) { CheckBox checkBox = new CheckBox(activity); checkBox.setText("Aktiv"); checkBox.setChecked(existing == null || existing.optBoolean("is_active")); activity.add(layout, checkBox); activity.space(layout, 12); return checkBox; }
    /**
     * Builds the change set when Save is pressed; throwing stops the save and shows the message as
     * a toast.
     */
    private interface Changes { JSONObject get() throws Exception; }
    /**
     * Generic edit dialog. The request sent is {id, changes, revision?, parent_id?}: id 0 means
     * create, revision is sent only for existing records, and parent_id only when positive.
     */
    private AlertDialog dialog(String title, LinearLayout content, String kind, JSONObject existing, int parentId, Changes changes) {
        ScrollView scroll = new ScrollView(activity); scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroll).setNegativeButton("Abbrechen", null).setPositiveButton("Speichern", null).create();
        // The click handler is replaced after show, because the builder's default positive handler
        // would close the dialog before validation and the server reply.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Ignores Save while another load or upload runs, matching the single-request rule of
            // load().
            if (activity.workspaceLoading || activity.uploading) return;
            try {
                JSONObject entry = changes.get();
                JSONObject request = new JSONObject().put("id", existing == null ? 0 : existing.getInt("id")).put("changes", entry);
                if (existing != null) request.put("revision", existing.getString("revision"));
                if (parentId > 0) request.put("parent_id", parentId);
                activity.hideKeyboard();
                // Both buttons are disabled and the dialog made non-cancelable while saving, so
                // the request cannot be sent twice or abandoned midway.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                dialog.setCancelable(false);
                save(kind, request, dialog);
            } catch (Exception error) { activity.toast(error.getMessage() == null ? "Bitte Eingaben prüfen." : error.getMessage()); }
        }));
        // Remembered so clear() can dismiss it; callers may replace the dismiss listener, as
        // editRestaurant() does.
        editingDialog = dialog;
        dialog.setOnDismissListener(ignored -> { if (editingDialog == dialog) editingDialog = null; });
        dialog.show(); return dialog;
    }
    /**
     * Posts the request as the action kind + "_save" and, on success, invalidates the caches the
     * change affects and closes the dialog. On failure the dialog stays open with the server
     * message.
     */
    private void save(String kind, JSONObject request, AlertDialog dialog) {
        int requestGeneration = generation;
        activity.workspaceLoading = true; activity.workspaceError = "";
        activity.render();
        activity.network.execute(() -> {
            String error = "";
            try { activity.workspace.save(kind + "_save", request); } catch (IOException failure) { error = failure.getMessage() == null ? "Speichern ist fehlgeschlagen. Bitte erneut versuchen." : failure.getMessage(); }
            final String message = error;
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed() || activity.isFinishing() || requestGeneration != generation) return;
                activity.workspaceLoading = false;
                if (!activity.auth.isLoggedIn()) { activity.clearWorkspaceState(); activity.demoMode = false; activity.go("login"); return; }
                activity.workspaceError = message;
                if (message.isEmpty()) {
                    // Categories and items live inside the menu detail, so both clear detail;
                    // menus is cleared too so the menu list is reloaded.
                    if (kind.equals("restaurant")) restaurants = null;
                    else if (kind.equals("menu")) { menus = null; detail = null; }
                    else if (kind.equals("category") || kind.equals("item")) { detail = null; menus = null; }
                    else if (kind.equals("profile")) profile = null;
                    else if (kind.equals("display")) activity.accountDisplays = null;
                    dialog.dismiss(); activity.toast("Auf Servora gespeichert");
                } else {
                    // The Cancel button may be absent, as in the progress dialog from
                    // confirmProductImage(), hence the null checks.
                    dialog.setCancelable(true);
                    if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    dialog.setMessage(message);
                    // When the server could not confirm the save, it may already have been stored,
                    // so Save stays disabled to avoid a duplicate entry and the screen error asks
                    // for a reload first.
                    boolean unconfirmed = message.startsWith("Speichern konnte nicht bestätigt");
                    if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!unconfirmed);
                    activity.toast(message);
                    if (unconfirmed) activity.workspaceError = message + " Bitte die Ansicht erneut laden, bevor du einen neuen Eintrag anlegst.";
                }
                activity.render();
            });
        });
    }

    /**
     * Restaurant form split into three tab pages; all fields share one map, so collect() sends
     * every field whatever the visible tab.
     */
    private void editRestaurant(JSONObject existing) {
        LinearLayout form = form(); Map<String, EditText> fields = new LinkedHashMap<>();
        LinearLayout tabs = activity.row(); activity.add(form, tabs);
        LinearLayout general = activity.col(), location = activity.col(), contact = activity.col(); LinearLayout[] pages = {general, location, contact};
        String[] pageTitles = {"Allgemein", "Adresse", "Kontakt"};
        for (int page = 0; page < pages.length; page++) {
            int selected = page;
            // Each tab shows its own page and hides the others; opening the address tab also
            // notifies the address helper.
            tabs.addView(activity.button(pageTitles[page], false, () -> { for (int i = 0; i < pages.length; i++) pages[i].setVisibility(i == selected ? View.VISIBLE : View.GONE); if (selected == 1 && addressUi != null) addressUi.onVisible(); }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            activity.add(form, pages[page]); pages[page].setVisibility(page == 0 ? View.VISIBLE : View.GONE);
        }
        String[] keys = {"name", "description", "address", "postal_code", "city", "country", "state", "phone", "email"};
        String[] titles = {"Restaurantname", "Beschreibung", "Straße und Hausnummer", "Postleitzahl", "Ort", "Land", "Bundesland / Region", "Telefon", "E-Mail"};
        int[] limits = {255, 4000, 2000, 10, 100, 100, 120, 50, 255};
        // Fields go to pages by index: 0–1 (name, description) to Allgemein, 2–6 (address to
        // state) to Adresse, 7–8 (phone, email) to Kontakt. New restaurants get a default country.
        for (int i = 0; i < keys.length; i++) {
            EditText input = field(pages[i < 2 ? 0 : i < 7 ? 1 : 2], titles[i], existing == null ? (keys[i].equals("country") ? "Deutschland" : "") : existing.optString(keys[i]), limits[i]);
            if (keys[i].equals("phone")) input.setInputType(InputType.TYPE_CLASS_PHONE);
            if (keys[i].equals("email")) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            fields.put(keys[i], input);
        }
        // The chosen map hit, null after an address edit; like registration, the save sends its
        // coordinates and formatted address only when one is chosen.
        AddressLookup.Place[] chosen = new AddressLookup.Place[1];
        AlertDialog created = dialog(existing == null ? "Restaurant hinzufügen" : "Restaurant bearbeiten", form, "restaurant", existing, 0, () -> { JSONObject changes = collect(fields, "name"); if (chosen[0] != null) changes.put("latitude", Double.toString(chosen[0].latitude)).put("longitude", Double.toString(chosen[0].longitude)).put("formatted_address", chosen[0].label); return changes; });
        // Needs the created dialog and the location page, so it runs after dialog(); the saved
        // location of an existing restaurant is passed in.
        addressUi = new RestaurantAddressUi(activity, location, fields, created, addressLookup, addressMaps); addressUi.selected = found -> chosen[0] = found; addressUi.savedLocation(existing);
        RestaurantAddressUi closingAddressUi = addressUi;
        // Replaces the dismiss listener set in dialog(), so it repeats the editingDialog reset and
        // also closes the address helper, clearing the field only if no newer helper replaced it.
        created.setOnDismissListener(ignored -> { closingAddressUi.close(); if (addressUi == closingAddressUi) addressUi = null; if (editingDialog == created) editingDialog = null; });
    }
    /**
     * Passed to every RestaurantAddressUi this class creates.
     */
    AddressLookup addressLookup = new AddressLookup();
    AddressMap.Factory addressMaps = AddressMap::create;
    /**
     * Menus are created under the selected restaurant, which is sent as parent_id.
     */
    private void editMenu(JSONObject existing) {
        LinearLayout form = form(); EditText name = field(form, "Menüname", existing == null ? "" : existing.optString("menu_name"), 255);
        EditText description = field(form, "Beschreibung", existing == null ? "" : existing.optString("menu_description"), 4000);
        CheckBox isActive = active(form, existing);
        dialog(existing == null ? "Menü hinzufügen" : "Menü bearbeiten", form, "menu", existing, restaurantId, () -> {
            required(name); return new JSONObject().put("menu_name", name.getText().toString().trim()).put("menu_description", description.getText().toString().trim()).put("is_active", isActive.isChecked());
        });
    }

    /**
     * Categories are created under the current menu, sent as parent_id.
     */
    private void editCategory(JSONObject existing) {
        LinearLayout form = form(); EditText name = field(form, "Kategoriename", existing == null ? "" : existing.optString("category_name"), 255);
        EditText description = field(form, "Beschreibung", existing == null ? "" : existing.optString("category_description"), 4000);
        // A 6-character numeric field keeps the parsed value well inside int range; an empty field
        // omits sort_order from the changes.
        EditText order = field(form, "Reihenfolge (0 zuerst)", existing == null ? "" : String.valueOf(existing.optInt("sort_order")), 6); order.setInputType(InputType.TYPE_CLASS_NUMBER);
        CheckBox isActive = active(form, existing); EditText[] names = new EditText[3]; JSONObject currentNames = existing == null ? new JSONObject() : labels(existing);
        for (int number = 0; number < names.length; number++) names[number] = field(form, "Name für Preis " + (number + 1), currentNames.optString("price_" + (number + 1)), 80);
        dialog(existing == null ? "Kategorie hinzufügen" : "Kategorie bearbeiten", form, "category", existing, menuId, () -> {
            required(name); JSONObject entry = new JSONObject().put("category_name", name.getText().toString().trim()).put("category_description", description.getText().toString().trim()).put("is_active", isActive.isChecked());
            if (!order.getText().toString().isEmpty()) entry.put("sort_order", Integer.parseInt(order.getText().toString()));
            // Starts from a copy of the stored price_names so any extra keys are kept, then
            // overwrites price_1 to price_3, empty strings included.
            JSONObject priceNames = new JSONObject(currentNames.toString());
            for (int number = 0; number < names.length; number++) priceNames.put("price_" + (number + 1), names[number].getText().toString().trim());
            return entry.put("price_names", priceNames);
        });
    }

    /**
     * Product form: text fields go through collect(), while prices, order, image and active state
     * are added in the change lambda.
     */
    private void editItem(JSONObject existing, JSONObject category) {
        LinearLayout form = form(); Map<String, EditText> fields = new LinkedHashMap<>();
        String[] keys = {"item_name", "product_number", "item_description"}, titles = {"Produktname", "Produkt- / Kassennummer", "Beschreibung"};
        int[] limits = {255, 50, 4000};
        for (int i = 0; i < keys.length; i++) fields.put(keys[i], field(form, titles[i], existing == null ? "" : existing.optString(keys[i]), limits[i]));
        JSONObject labels = labels(category); EditText[] prices = new EditText[3];
        for (int number = 1; number <= 3; number++) {
            String label = labels.optString("price_" + number);
            // Stored prices use a dot; the form shows a comma, so "4.50" appears as "4,50", and a
            // missing or null price shows as "0,00".
            prices[number - 1] = field(form, "Preis " + number + " (€)" + (label.isEmpty() ? "" : " · " + label), existing == null ? "0,00" : ((!existing.isNull("item_price" + number) && !existing.optString("item_price" + number).isEmpty()) ? existing.optString("item_price" + number) : "0.00").replace('.', ','), 11);
            prices[number - 1].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            fields.put("item_price" + number + "_name", field(form, "Eigener Name für Preis " + number, existing == null ? "" : existing.optString("item_price" + number + "_name"), 80));
        }
        fields.put("allergens", field(form, "Allergene", existing == null ? "" : existing.optString("allergens"), 2000));
        fields.put("additives", field(form, "Zusatzstoffe", existing == null ? "" : existing.optString("additives"), 255));
        EditText order = field(form, "Reihenfolge (0 zuerst)", existing == null ? "" : String.valueOf(existing.optInt("sort_order")), 6); order.setInputType(InputType.TYPE_CLASS_NUMBER);
        // One-element arrays serve as mutable holders the button lambdas can change; the image is
        // sent only if one of them touched it.
        CheckBox isActive = active(form, existing); JSONObject[] selectedImage = {null}; boolean[] imageChanged = {false};
        TextView imageStatus = activity.text(existing == null || existing.optString("image_path").isEmpty() ? "Noch kein Produktbild" : "Produktbild hinterlegt", 13, MUTED, false);
        activity.add(form, imageStatus); activity.space(form, 9);
        activity.add(form, activity.button("Produktbild aus Bibliothek wählen", false, () -> mediaPicker(0, image -> { selectedImage[0] = image; imageChanged[0] = true; imageStatus.setText(image.optString("title")); })));
        activity.space(form, 8); activity.add(form, activity.button("Produktbild entfernen", false, () -> { selectedImage[0] = null; imageChanged[0] = true; imageStatus.setText("Kein Produktbild"); })); activity.space(form, 12);
        dialog(existing == null ? "Produkt hinzufügen" : "Produkt bearbeiten", form, "item", existing, category.optInt("id"), () -> {
            JSONObject entry = collect(fields, "item_name");
            for (int number = 1; number <= 3; number++) {
                // Commas become dots before checking: "12,5" becomes "12.5", matches, and
                // setScale(2) gives "12.50". "012" and "1.234" are rejected. At most 8 integer
                // digits plus two decimals, which fits the 11-character field.
                String value = prices[number - 1].getText().toString().trim().replace(',', '.');
                // Marks the failing field and throws, so dialog() toasts the message and keeps the
                // form open.
                if (!value.matches("(?:0|[1-9]\\d{0,7})(?:\\.\\d{1,2})?")) { prices[number - 1].setError("Preis mit bis zu zwei Nachkommastellen"); throw new IOException("Bitte die Preise prüfen."); }
                entry.put("item_price" + number, new BigDecimal(value).setScale(2).toPlainString());
            }
            if (!order.getText().toString().isEmpty()) entry.put("sort_order", Integer.parseInt(order.getText().toString()));
            // JSONObject.NULL explicitly removes the image; otherwise the chosen media's id and
            // source are sent.
            if (imageChanged[0]) entry.put("image_media", selectedImage[0] == null ? JSONObject.NULL :
                    new JSONObject().put("id", selectedImage[0].optInt("id")).put("source", selectedImage[0].optString("source")));
            return entry.put("is_active", isActive.isChecked());
        });
    }

    private interface MediaSelection { void accept(JSONObject media); }

    /**
     * Defers to the activity's image gallery and forwards the chosen media to the caller.
     */
    private void mediaPicker(int productId, MediaSelection selection) {
        activity.imageGallery.choose(selection::accept);
    }

    /**
     * Asks before applying a gallery image to a product from the list. The request carries only
     * image_media, plus the product's id and revision.
     */
    private void confirmProductImage(JSONObject product, JSONObject media) {
        new AlertDialog.Builder(activity).setTitle("Produktbild ändern")
                .setMessage(media.optString("title") + " für „" + product.optString("item_name") + "“ verwenden?")
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Übernehmen", (dialog, which) -> {
                    try {
                        JSONObject request = new JSONObject().put("id", product.getInt("id"))
                                .put("revision", product.getString("revision"))
                                .put("changes", new JSONObject().put("image_media",
                                        new JSONObject().put("id", media.getInt("id")).put("source", media.getString("source"))));
                        // The progress dialog doubles as the save dialog: save() closes it on
                        // success or shows the error in it on failure.
                        AlertDialog progress = new AlertDialog.Builder(activity).setMessage("Produktbild wird gespeichert …")
                                .setNegativeButton("Schließen", null).create();
                        progress.show();
                        save("item", request, progress);
                    } catch (Exception error) { activity.toast("Bitte Menü aktualisieren."); }
                }).show();
    }

    /**
     * Checks the required field first, then returns every field trimmed in insertion order, so
     * untouched fields are sent too. A null key skips the check.
     */
    private JSONObject collect(Map<String, EditText> fields, String requiredKey) throws Exception {
        if (requiredKey != null) required(fields.get(requiredKey));
        JSONObject result = new JSONObject();
        for (Map.Entry<String, EditText> field : fields.entrySet()) result.put(field.getKey(), field.getValue().getText().toString().trim());
        return result;
    }
    /**
     * Flags the field, moves focus to it and throws so the caller aborts the save.
     */
    private void required(EditText input) throws IOException { if (input.getText().toString().trim().isEmpty()) { input.setError("Bitte einen Namen eingeben"); input.requestFocus(); throw new IOException("Name fehlt."); } }

    /**
     * Draws only after the profile action has loaded; licenses come from the same response.
     */
    void profile() {
        activity.heading("Dein Profil", "Kontaktinformationen und vorhandene Lizenzen."); if (state("profile")) return; if (profile == null) { load("profile"); return; }
        LinearLayout card = activity.card(activity.page); activity.add(card, activity.text((profile.optString("first_name") + " " + profile.optString("last_name")).trim(), 21, INK, true));
        activity.space(card, 9); activity.add(card, activity.text(profile.optString("email"), 13, MUTED, false)); activity.space(card, 14);
        activity.add(card, activity.button("Kontaktdaten bearbeiten", true, () -> editProfile()));
        activity.section("Deine Lizenzen"); if (licenses == null || licenses.length() == 0) activity.add(activity.page, activity.text("Keine Lizenzen in deinem Konto vorhanden.", 13, MUTED, false));
        for (int i = 0; licenses != null && i < licenses.length(); i++) {
            JSONObject license = licenses.optJSONObject(i); LinearLayout item = activity.card(activity.page);
            activity.add(item, activity.text(license.optString("lizenz_typ"), 17, INK, true)); activity.space(item, 7);
            activity.add(item, activity.text("Status: " + license.optString("status") + " · Zahlung: " + paymentLabel(license.optString("payment_status")), 12, MUTED, false));
            // A missing end date shows a "not yet activated" text; ISO dates are reformatted by
            // dateLabel().
            activity.space(item, 7); activity.add(item, activity.text("Ende: " + dateLabel(license.optString("end_datum", "Noch nicht aktiviert")), 12, MUTED, false));
            // Severity picks the colour: 2 red, 1 amber, anything else muted; nonzero severities
            // are drawn bold.
            LicenseExpiry.Status expiry = LicenseExpiry.describe(license.optString("end_datum"), LicenseExpiry.today());
            activity.space(item, 7); int color = MUTED;
                        if (expiry.severity == 2) color = Color.rgb(170, 35, 35); else if (expiry.severity == 1) color = Color.rgb(145, 92, 0);
                        activity.add(item, activity.text(expiry.text, 13, color, expiry.severity > 0));
        }
        activity.space(activity.page, 12); activity.add(activity.page, activity.button("Profil aktualisieren", false, () -> { profile = null; load("profile"); })); activity.space(activity.page, 12);
        activity.add(activity.page, activity.button("Abmelden", false, () -> activity.signOut(false)));
    }
    /**
     * Maps known payment codes to German labels; unknown codes are shown as they are, and an empty
     * value as "Nicht angegeben".
     */
    private String paymentLabel(String value) {
        switch (value) { case "paid": return "Bezahlt"; case "unpaid": return "Offen"; case "pending": return "Ausstehend"; case "refunded": return "Erstattet"; case "failed": return "Fehlgeschlagen"; default: return value.isEmpty() ? "Nicht angegeben" : value; }
    }
    /**
     * Only text starting with yyyy-MM-dd is reformatted to dd.MM.yyyy, using just the first ten
     * characters so any time part is dropped. Strict parsing sends impossible dates back
     * unchanged.
     */
    private String dateLabel(String isoDate) {
        if (!isoDate.matches("\\d{4}-\\d{2}-\\d{2}(?:[ T].*)?")) return isoDate;
        try { SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY); input.setLenient(false); return new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(input.parse(isoDate.substring(0, 10))); }
        catch (Exception ignored) { return isoDate; }
    }
    /**
     * Reached only from the profile card, so profile is already loaded; the loaded profile is also
     * the existing record, so its id and revision go with the request.
     */
    private void editProfile() {
        LinearLayout form = form(); Map<String, EditText> fields = new LinkedHashMap<>();
        String[] keys = {"first_name", "last_name", "phone", "mobile", "address", "postal_code", "city", "country"};
        String[] titles = {"Vorname", "Nachname", "Telefon", "Mobiltelefon", "Adresse", "Postleitzahl", "Ort", "Land"};
        int[] limits = {100, 100, 20, 20, 2000, 10, 100, 100};
        for (int i = 0; i < keys.length; i++) fields.put(keys[i], field(form, titles[i], profile.optString(keys[i]), limits[i]));
        dialog("Kontaktdaten bearbeiten", form, "profile", profile, 0, () -> collect(fields, null));
    }

    /**
     * Shows the selected restaurant's QR image from the server, its public menu link, and actions
     * to open or share that link.
     */
    void qr() {
        activity.heading("Menü-QR", "Die öffentliche Speisekarte deines Restaurants teilen."); if (!ensureRestaurants()) return;
        if (restaurant() == null) { activity.add(activity.page, activity.text("Zuerst ein Restaurant hinzufügen.", 14, MUTED, false)); activity.add(activity.page, activity.button("Restaurants öffnen", true, () -> activity.go("restaurants"))); return; }
        JSONObject current = restaurant(); activity.add(activity.page, activity.button(current.optString("name") + " · Wechseln", false, () -> restaurantPicker())); activity.space(activity.page, 16);
        LinearLayout card = activity.card(activity.page); ImageView qr = new ImageView(activity); qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        card.addView(qr, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(245))); activity.previews.load(qr, "restaurant_qr&restaurant_id=" + restaurantId, "Menü-QR für " + current.optString("name")); activity.space(card, 12);
        String url = current.optString("menu_url"); activity.add(card, activity.text(url, 12, MUTED, false)); activity.space(card, 14);
        // The link opens in the in-app tool only when it starts with the expected public menu
        // prefix; any other value does nothing here.
        activity.add(card, activity.button("Speisekarte öffnen", true, () -> { if (url.startsWith("https://qualetro.com/public_menu.php?restaurant=")) activity.openTool(url); })); activity.space(card, 10);
        activity.add(card, activity.button("Menü-Link teilen", false, () -> activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), "Speisekarte teilen"))));
        activity.space(activity.page, 12); activity.entry(activity.page, "TV-Verbindung", "Vorhandene Verbindungscodes deiner Displays", android.R.drawable.ic_menu_view, () -> activity.go("displays"));
    }

    /**
     * Displays keep their revision under record_revision, so a copy is made with it stored as
     * revision, the key dialog() sends; a missing record_revision makes getString throw and shows
     * the reload toast.
     */
    void editDisplay(JSONObject existing) {
        LinearLayout form = form(); EditText name = field(form, "Displayname", existing.optString("name"), 255);
        EditText description = field(form, "Beschreibung", existing.optString("description"), 4000);
        try {
            dialog("Display bearbeiten", form, "display", new JSONObject(existing.toString()).put("revision", existing.getString("record_revision")), 0, () -> { required(name); return new JSONObject().put("name", name.getText().toString().trim()).put("description", description.getText().toString().trim()); });
        } catch (Exception error) { activity.toast("Bitte Displays aktualisieren."); }
    }
}
