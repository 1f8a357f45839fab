/*
 * Stand-in backend: restaurants, menus, categories, products, profile, image library and images
 * of api/manager_workspace.php.
 *
 * Shared state (other areas read and change it, in the shapes of stubs/data/workspace.json):
 * restaurants {id, account_id, …}, menus {id, restaurant_id, …}, categories {id, menu_id, …,
 * price_names object}, items {id, category_id, …, image_media {id, source} or null}. Revisions are
 * numbers raised on every save. The system image album (image_album in the seed) holds titles,
 * colours and shapes; its images, restaurant logos and menu QR codes are drawn here (java.awt,
 * headless; the QR code with zxing).
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;

final class Workspace {
    static JSONArray restaurants, menus, categories, items;
    /** The system album: categories {id, category_name} and images {id, category_id, title, color, shape}. */
    static JSONObject album;
    static final String MENU_URL = "https://qualetro.com/public_menu.php?restaurant=";
    private static final int PAGE = 6;
    private static final String PRICE = "(?:0|[1-9]\\d{0,7})(?:\\.\\d{1,2})?";

    static void register() {
        System.setProperty("java.awt.headless", "true");
        JSONObject seed = Stub.seed("workspace.json");
        restaurants = seed.getJSONArray("restaurants");
        menus = seed.getJSONArray("menus");
        categories = seed.getJSONArray("categories");
        items = seed.getJSONArray("items");
        album = seed.getJSONObject("image_album");
        Stub.ACTIONS.put("restaurants", Workspace::restaurantList);
        Stub.ACTIONS.put("restaurant_save", request -> save(request, restaurants, "restaurant",
                restaurant(request, request.json().optInt("id")), "account_id", request.accountId(), "name", new JSONObject()
                        .put("name", "").put("description", "").put("address", "").put("postal_code", "")
                        .put("city", "").put("country", "").put("state", "").put("phone", "").put("email", "")
                        .put("latitude", 0.0).put("longitude", 0.0).put("formatted_address", "")));
        Stub.ACTIONS.put("menus", request -> {
            JSONObject restaurant = restaurant(request, Integer.parseInt(request.query.getOrDefault("restaurant_id", "0")));
            if (restaurant == null) return Stub.fail(403, "Dieses Restaurant gehört nicht zu deinem Konto.");
            return Stub.ok(new JSONObject().put("menus", rows(menus, "restaurant_id", restaurant.getInt("id"))));
        });
        Stub.ACTIONS.put("menu_save", request -> {
            JSONObject body = request.json();
            return save(request, menus, "menu", menu(request, body.optInt("id")), "restaurant_id",
                    restaurant(request, body.optInt("parent_id")) == null ? 0 : body.optInt("parent_id"), "menu_name",
                    new JSONObject().put("menu_name", "").put("menu_description", "").put("is_active", true));
        });
        Stub.ACTIONS.put("menu_detail", Workspace::menuDetail);
        Stub.ACTIONS.put("category_save", request -> {
            JSONObject body = request.json();
            int menuId = menu(request, body.optInt("parent_id")) == null ? 0 : body.optInt("parent_id");
            return save(request, categories, "category", category(request, body.optInt("id")), "menu_id", menuId,
                    "category_name", new JSONObject().put("category_name", "").put("category_description", "")
                            .put("is_active", true).put("sort_order", rows(categories, "menu_id", menuId).length() + 1)
                            .put("price_names", new JSONObject().put("price_1", "").put("price_2", "").put("price_3", "")));
        });
        Stub.ACTIONS.put("item_save", request -> {
            JSONObject body = request.json();
            int categoryId = category(request, body.optInt("parent_id")) == null ? 0 : body.optInt("parent_id");
            JSONObject blank = new JSONObject();
            for (String key : new String[]{"item_name", "product_number", "item_description", "item_price1_name",
                    "item_price2_name", "item_price3_name", "allergens", "additives"}) blank.put(key, "");
            blank.put("item_price1", "0.00").put("item_price2", "0.00").put("item_price3", "0.00")
                    .put("sort_order", rows(items, "category_id", categoryId).length() + 1).put("is_active", true)
                    .put("image_media", JSONObject.NULL);
            return save(request, items, "item", item(request, body.optInt("id")), "category_id", categoryId, "item_name", blank);
        });
        Stub.ACTIONS.put("profile", request -> {
            JSONObject account = request.account, profile = new JSONObject().put("id", account.getInt("id"))
                    .put("revision", account.optInt("revision", 1));
            for (String key : new String[]{"first_name", "last_name", "email", "phone", "mobile", "address", "postal_code", "city", "country"}) {
                profile.put(key, account.optString(key));
            }
            JSONArray licenses = new JSONArray();
            for (Object entry : rows(Auth.licenses, "account_id", request.accountId())) {
                JSONObject license = (JSONObject) entry;
                String end = license.optString("end_datum");
                // A licence not yet activated has no end date (a zero date is not sent).
                licenses.put(new JSONObject().put("lizenz_typ", license.optString("lizenz_typ")).put("status", license.optString("status"))
                        .put("payment_status", license.optString("payment_status")).put("end_datum", end.startsWith("0000") ? null : end));
            }
            return Stub.ok(new JSONObject().put("profile", profile).put("licenses", licenses));
        });
        Stub.ACTIONS.put("profile_save", request -> {
            JSONObject blank = new JSONObject();
            for (String key : new String[]{"first_name", "last_name", "phone", "mobile", "address", "postal_code", "city", "country"}) blank.put(key, "");
            JSONObject account = request.json().optInt("id") == request.accountId() ? request.account : null;
            return save(request, Auth.accounts, "account", account, null, 0, null, blank);
        });
        Stub.ACTIONS.put("image_library", Workspace::library);
        Stub.ACTIONS.put("thumbnail", Workspace::image);
        Stub.ACTIONS.put("image_view", Workspace::image);
        Stub.ACTIONS.put("restaurant_qr", Workspace::qr);
    }

    /** The rows whose key has that value. */
    static JSONArray rows(JSONArray all, String key, int value) {
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optInt(key) == value) found.put(all.getJSONObject(i));
        return found;
    }

    /** The signed-in account's restaurant, menu, category or product with that id, or null. */
    static JSONObject restaurant(Stub.Request request, int id) {
        JSONObject row = Stub.find(restaurants, "id", id);
        return row != null && row.optInt("account_id") == request.accountId() ? row : null;
    }

    static JSONObject menu(Stub.Request request, int id) {
        JSONObject row = Stub.find(menus, "id", id);
        return row != null && restaurant(request, row.optInt("restaurant_id")) != null ? row : null;
    }

    static JSONObject category(Stub.Request request, int id) {
        JSONObject row = Stub.find(categories, "id", id);
        return row != null && menu(request, row.optInt("menu_id")) != null ? row : null;
    }

    static JSONObject item(Stub.Request request, int id) {
        JSONObject row = Stub.find(items, "id", id);
        return row != null && category(request, row.optInt("category_id")) != null ? row : null;
    }

    private static Stub.Reply restaurantList(Stub.Request request) {
        JSONArray list = new JSONArray();
        for (Object entry : rows(restaurants, "account_id", request.accountId())) {
            JSONObject restaurant = new JSONObject(entry.toString());
            restaurant.remove("account_id");
            list.put(restaurant.put("menu_url", MENU_URL + restaurant.getInt("id")));
        }
        return Stub.ok(new JSONObject().put("restaurants", list));
    }

    private static Stub.Reply menuDetail(Stub.Request request) {
        JSONObject menu = menu(request, Integer.parseInt(request.query.getOrDefault("menu_id", "0")));
        if (menu == null) return Stub.fail(403, "Dieses Menü gehört nicht zu deinem Konto.");
        JSONArray menuCategories = sorted(rows(categories, "menu_id", menu.getInt("id"))), menuItems = new JSONArray();
        for (Object category : menuCategories) {
            for (Object entry : sorted(rows(items, "category_id", ((JSONObject) category).getInt("id")))) {
                JSONObject item = new JSONObject(entry.toString());
                JSONObject media = item.optJSONObject("image_media");
                item.remove("image_media");
                menuItems.put(item.put("image_path", media == null ? "" : "/uploads/" + media.optString("source") + "/" + media.optInt("id")));
            }
        }
        return Stub.ok(new JSONObject().put("menu", menu).put("categories", menuCategories).put("items", menuItems));
    }

    private static JSONArray sorted(JSONArray rows) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) list.add(rows.getJSONObject(i));
        list.sort((a, b) -> a.optInt("sort_order") != b.optInt("sort_order") ? Integer.compare(a.optInt("sort_order"), b.optInt("sort_order"))
                : Integer.compare(a.optInt("id"), b.optInt("id")));
        return new JSONArray(list);
    }

    /**
     * The save envelope {id, changes, revision, parent_id}: id 0 creates a row from blank under the
     * parent (parentId 0 = parent missing or foreign); otherwise row is the signed-in account's
     * record (null = missing or foreign) and its revision must match. Only blank's keys are taken,
     * typed like blank's values; a change to the required key must not be empty.
     */
    private static Stub.Reply save(Stub.Request request, JSONArray rows, String kind, JSONObject row, String parentKey,
                                   int parentId, String required, JSONObject blank) {
        JSONObject body = request.json(), changes = body.optJSONObject("changes");
        boolean create = body.optInt("id") == 0 && parentKey != null;
        if (changes == null) return Stub.fail(400, "Keine Änderungen übermittelt.");
        if (create ? parentId == 0 : row == null) return Stub.fail(403, "Dieser Eintrag gehört nicht zu deinem Konto.");
        if (!create && !String.valueOf(row.optInt("revision", 1)).equals(body.optString("revision"))) {
            return Stub.fail(409, "Dieser Eintrag wurde inzwischen geändert. Bitte die Ansicht neu laden und erneut speichern.");
        }
        JSONObject next = new JSONObject();
        for (String key : changes.keySet()) {
            if (!blank.has(key)) continue;
            Object template = blank.get(key), value = changes.get(key);
            if (key.equals("image_media")) {
                if (value != JSONObject.NULL && !(value instanceof JSONObject && picture(request, (JSONObject) value, 1) != null)) {
                    return Stub.fail(400, "Dieses Bild ist nicht in deiner Bibliothek.");
                }
            } else if (template instanceof Boolean) value = changes.optBoolean(key);
            else if (template instanceof Integer) value = changes.optInt(key);
            else if (template instanceof Double) value = changes.optDouble(key);
            else if (template instanceof JSONObject) value = changes.optJSONObject(key) == null ? template : changes.getJSONObject(key);
            else value = value == JSONObject.NULL ? "" : String.valueOf(value).trim();
            if (key.matches("item_price\\d") && !value.toString().matches(PRICE)) return Stub.fail(400, "Bitte die Preise prüfen.");
            if (key.matches("item_price\\d")) value = new BigDecimal(value.toString()).setScale(2).toPlainString();
            next.put(key, value);
        }
        if (required != null && (create ? next.optString(required) : next.optString(required, "x")).isEmpty()) {
            return Stub.fail(400, "Bitte einen Namen eingeben.");
        }
        if (create) {
            int above = 0;
            for (int i = 0; i < rows.length(); i++) above = Math.max(above, rows.getJSONObject(i).optInt("id"));
            row = new JSONObject(blank.toString()).put("id", Stub.nextId(kind, above)).put(parentKey, parentId).put("revision", 0);
            rows.put(row);
        }
        for (String key : next.keySet()) row.put(key, next.get(key));
        row.put("revision", row.optInt("revision", 1) + 1);
        return Stub.ok(new JSONObject().put("id", row.getInt("id")).put("revision", row.getInt("revision")).put("message", "Gespeichert."));
    }

    /** image_library: the system album or the account's own images, by category and name, a page at a time. */
    private static Stub.Reply library(Stub.Request request) {
        Map<String, String> query = request.query;
        boolean system = query.getOrDefault("source", "").equals("system");
        int offset = Integer.parseInt(query.getOrDefault("offset", "0")), category = Integer.parseInt(query.getOrDefault("category_id", "0"));
        String search = query.getOrDefault("q", "").trim().toLowerCase(Locale.GERMANY);
        JSONArray found = new JSONArray(), page = new JSONArray();
        JSONArray all = system ? album.getJSONArray("images") : Media.items;
        for (int i = 0; i < all.length(); i++) {
            JSONObject image = all.getJSONObject(i);
            int imageCategory = system ? image.optInt("category_id") : image.optString("category").equals("backgrounds") ? 2 : 1;
            if (!system && (image.optInt("account_id") != request.accountId() || !image.optString("mime").startsWith("image/"))) continue;
            if (category != 0 && imageCategory != category) continue;
            if (!image.optString("title").toLowerCase(Locale.GERMANY).contains(search)) continue;
            found.put(new JSONObject().put("id", image.getInt("id")).put("source", system ? "system" : image.optString("source"))
                    .put("title", image.optString("title")).put("category_id", imageCategory));
        }
        for (int i = offset; i < Math.min(found.length(), offset + PAGE); i++) page.put(found.get(i));
        JSONArray groups = system ? album.getJSONArray("categories") : new JSONArray()
                .put(new JSONObject().put("id", 1).put("category_name", "Produkte"))
                .put(new JSONObject().put("id", 2).put("category_name", "Hintergründe"));
        return Stub.ok(new JSONObject().put("items", page).put("categories", groups)
                .put("next_offset", offset + page.length()).put("has_more", offset + page.length() < found.length()));
    }

    /** thumbnail / image_view: PNG of a system image, a product's image, a restaurant logo or an own image. */
    private static Stub.Reply image(Stub.Request request) throws IOException {
        int size = request.query.get("action").equals("image_view") ? 800 : 240;
        int id = Integer.parseInt(request.query.getOrDefault("id", "0"));
        String source = request.query.getOrDefault("source", "");
        BufferedImage image;
        if (source.equals("product")) {
            JSONObject item = item(request, id);
            image = item == null || item.isNull("image_media") ? null : picture(request, item.getJSONObject("image_media"), size);
        } else if (source.equals("restaurant")) {
            JSONObject restaurant = restaurant(request, id);
            image = restaurant == null ? null : drawn(Color.getHSBColor(id * 0.23f % 1, 0.6f, 0.7f), "circle", size);
        } else {
            image = picture(request, new JSONObject().put("source", source).put("id", id), size);
        }
        return image == null ? Stub.fail(404, "Bild nicht gefunden.") : png(image);
    }

    /** The image {source, id} (system album or the account's media/photo), at most size pixels a side, or null. */
    private static BufferedImage picture(Stub.Request request, JSONObject media, int size) {
        String source = media.optString("source");
        int id = media.optInt("id");
        if (source.equals("system")) {
            JSONObject image = Stub.find(album.getJSONArray("images"), "id", id);
            return image == null ? null : drawn(Color.decode(image.getString("color")), image.getString("shape"), size);
        }
        for (int i = 0; i < Media.items.length(); i++) {
            JSONObject item = Media.items.getJSONObject(i);
            if (item.optInt("id") != id || !item.optString("source").equals(source) || item.optInt("account_id") != request.accountId()) continue;
            byte[] bytes = Media.bytes(source, id);
            try {
                BufferedImage original = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
                if (original == null) return null;
                double scale = Math.min(1, (double) size / Math.max(original.getWidth(), original.getHeight()));
                BufferedImage scaled = new BufferedImage(Math.max(1, (int) (original.getWidth() * scale)),
                        Math.max(1, (int) (original.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = scaled.createGraphics();
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                graphics.drawImage(original, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
                graphics.dispose();
                return scaled;
            } catch (IOException unreadable) {
                return null;
            }
        }
        return null;
    }

    /** A plain square picture: a light ground with one solid shape in the colour. */
    private static BufferedImage drawn(Color color, String shape, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setColor(new Color(243, 240, 232));
        graphics.fillRect(0, 0, size, size);
        graphics.setColor(color);
        int inset = size / 6, side = size - 2 * inset;
        if (shape.equals("square")) graphics.fillRoundRect(inset, inset, side, side, size / 10, size / 10);
        else if (shape.equals("triangle")) graphics.fillPolygon(new int[]{size / 2, size - inset, inset}, new int[]{inset, size - inset, size - inset}, 3);
        else graphics.fillOval(inset, inset, side, side);
        graphics.dispose();
        return image;
    }

    /** restaurant_qr: a QR code (PNG) of the restaurant's public menu link. */
    private static Stub.Reply qr(Stub.Request request) throws Exception {
        JSONObject restaurant = restaurant(request, Integer.parseInt(request.query.getOrDefault("restaurant_id", "0")));
        if (restaurant == null) return Stub.fail(404, "Restaurant nicht gefunden.");
        BitMatrix matrix = new QRCodeWriter().encode(MENU_URL + restaurant.getInt("id"), BarcodeFormat.QR_CODE, 400, 400,
                Map.of(EncodeHintType.MARGIN, 2));
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) image.setRGB(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
        }
        return png(image);
    }

    private static Stub.Reply png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Stub.Reply(200, "image/png", out.toByteArray());
    }
}
