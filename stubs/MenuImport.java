/*
 * Stand-in backend: the menu JSON import (menu_editor.php import_ki_data and
 * menu_json_import.php apply_product_images). Both read the posted document (the app has already
 * unwrapped it and normalized each product's prices to at most three "12,50 €" or
 * {label, price} entries) and change Workspace.categories/items of that menu. A full import adds
 * every category and product (no de-duplication); images only sets the image of existing products
 * of the menu matched by name. An image entry names an image of the account's media library by its
 * path, file name or title (the stand-in fetches nothing). Session required (401), no CSRF.
 */
import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class MenuImport {
    private static final Pattern PRICE = Pattern.compile("(\\d{1,8}),(\\d{2}) €");

    static void register() {
        Stub.PAGES.put("/menu_editor.php", MenuImport::handle);
        Stub.PAGES.put("/menu_json_import.php", MenuImport::handle);
    }

    private static Stub.Reply handle(Stub.Request request) {
        if (request.account == null) return Stub.fail(401, "Bitte erneut anmelden.");
        if (!request.method.equals("POST")) return Stub.fail(405, "Nur POST.");
        JSONObject body = request.json();
        boolean images = request.path.equals("/menu_json_import.php");
        if (!body.optString("action").equals(images ? "apply_product_images" : "import_ki_data")) return Stub.fail(400, "Unbekannte Aktion.");
        JSONObject restaurant = Print.restaurant(request, body.optInt("restaurant_id"));
        JSONObject menu = Stub.find(Workspace.menus, "id", body.optInt("menu_id"));
        if (restaurant == null || menu == null || menu.optInt("restaurant_id") != restaurant.getInt("id")) return Stub.fail(404, "Menü nicht gefunden.");
        JSONObject data = body.optJSONObject("data");
        JSONArray categories = data == null ? null : data.optJSONArray("categories");
        if (categories == null || categories.length() == 0) return Stub.fail(400, "Keine Kategorien im Import.");
        return images ? images(request, menu.getInt("id"), categories) : full(request, menu.getInt("id"), categories);
    }

    private static Stub.Reply full(Stub.Request request, int menuId, JSONArray categories) {
        int sort = 0, imported = 0;
        for (int i = 0; i < Workspace.categories.length(); i++) {
            JSONObject row = Workspace.categories.getJSONObject(i);
            if (row.optInt("menu_id") == menuId) sort = Math.max(sort, row.optInt("sort_order"));
        }
        for (int c = 0; c < categories.length(); c++) {
            JSONObject source = categories.getJSONObject(c);
            JSONObject category = new JSONObject().put("id", Stub.nextId("category", maxId(Workspace.categories))).put("menu_id", menuId)
                    .put("category_name", text(source, "name", "category_name", "title"))
                    .put("category_description", text(source, "description", "category_description"))
                    .put("is_active", true).put("sort_order", ++sort)
                    .put("price_names", new JSONObject().put("price_1", "").put("price_2", "").put("price_3", "")).put("revision", 1);
            Workspace.categories.put(category);
            JSONArray products = products(source);
            for (int p = 0; p < products.length(); p++) {
                JSONObject product = products.getJSONObject(p);
                JSONObject item = new JSONObject().put("id", Stub.nextId("item", maxId(Workspace.items))).put("category_id", category.getInt("id"))
                        .put("item_name", text(product, "name", "item_name", "title"))
                        .put("product_number", text(product, "product_number", "number", "nr"))
                        .put("item_description", text(product, "description", "item_description"))
                        .put("allergens", text(product, "allergens")).put("additives", text(product, "additives"))
                        .put("sort_order", p + 1).put("is_active", true).put("revision", 1);
                JSONObject image = media(request, text(product, "image", "image_path", "bild"));
                item.put("image_media", image == null ? JSONObject.NULL : image);
                JSONArray prices = product.optJSONArray("prices");
                for (int n = 1; n <= 3; n++) {
                    Object entry = prices == null ? null : prices.opt(n - 1);
                    JSONObject labelled = entry instanceof JSONObject ? (JSONObject) entry : null;
                    item.put("item_price" + n, amount(labelled != null ? labelled.opt("price") : entry))
                            .put("item_price" + n + "_name", labelled != null ? labelled.optString("label") : "");
                }
                Workspace.items.put(item);
                imported++;
            }
        }
        return Stub.ok(new JSONObject().put("imported_categories", categories.length()).put("imported_items", imported));
    }

    private static Stub.Reply images(Stub.Request request, int menuId, JSONArray categories) {
        int updated = 0, skipped = 0;
        for (int c = 0; c < categories.length(); c++) {
            JSONArray products = products(categories.getJSONObject(c));
            for (int p = 0; p < products.length(); p++) {
                JSONObject product = products.getJSONObject(p);
                String image = text(product, "image", "image_path", "bild");
                if (image.isEmpty()) continue;
                JSONObject media = media(request, image);
                String name = text(product, "name", "item_name", "title");
                boolean found = false;
                for (int i = 0; media != null && i < Workspace.items.length(); i++) {
                    JSONObject item = Workspace.items.getJSONObject(i);
                    JSONObject category = Stub.find(Workspace.categories, "id", item.optInt("category_id"));
                    if (category == null || category.optInt("menu_id") != menuId || !item.optString("item_name").trim().equalsIgnoreCase(name)) continue;
                    item.put("image_media", media).put("revision", item.optInt("revision") + 1);
                    found = true;
                }
                if (found) updated++; else skipped++;
            }
        }
        return Stub.ok(new JSONObject().put("updated", updated).put("skipped", skipped));
    }

    private static JSONArray products(JSONObject category) {
        JSONArray products = category.optJSONArray("items") != null ? category.optJSONArray("items") : category.optJSONArray("products");
        return products == null ? new JSONArray() : products;
    }

    /** The first non-empty value of the keys as text; a list is joined with commas. */
    private static String text(JSONObject object, String... keys) {
        for (String key : keys) {
            Object value = object.opt(key);
            String text = value == null || value == JSONObject.NULL ? "" : String.valueOf(value).trim();
            if (value instanceof JSONArray) text = ((JSONArray) value).join(", ").replace("\"", "");
            if (!text.isEmpty()) return text;
        }
        return "";
    }

    /** "12,50 €" → "12.50"; anything else (text the app could not normalize, none) → "0.00". */
    private static String amount(Object price) {
        Matcher match = PRICE.matcher(price == null ? "" : String.valueOf(price).trim());
        return match.matches() ? new BigDecimal(match.group(1) + "." + match.group(2)).toPlainString() : "0.00";
    }

    /** The account's library image that an image entry names (path, file name or title) as image_media, or null. */
    private static JSONObject media(Stub.Request request, String entry) {
        if (entry.isEmpty()) return null;
        String file = entry.substring(entry.lastIndexOf('/') + 1);
        for (int i = 0; i < Media.items.length(); i++) {
            JSONObject row = Media.items.getJSONObject(i);
            String path = row.optString("path");
            if (row.optInt("account_id") != request.accountId() || row.optString("mime").startsWith("video/")) continue;
            if (entry.equals(path) || file.equalsIgnoreCase(path.substring(path.lastIndexOf('/') + 1)) || entry.equalsIgnoreCase(row.optString("title"))) {
                return new JSONObject().put("id", row.getInt("id")).put("source", row.getString("source"));
            }
        }
        return null;
    }

    private static int maxId(JSONArray rows) {
        int max = 0;
        for (int i = 0; i < rows.length(); i++) max = Math.max(max, rows.getJSONObject(i).optInt("id"));
        return max;
    }
}
