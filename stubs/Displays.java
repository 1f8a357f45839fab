/*
 * Stand-in backend: TV displays of api/manager_workspace.php (displays, display_save, scene_patch,
 * display_preview, device_options, display_create, display_pair, display_activate, display_editor,
 * display_edit), seeded from stubs/data/displays.json.
 *
 * A display {id, account_id, restaurant_id, name, description, format, width, height, orientation,
 * heartbeat (Unix seconds, 0 = never), access_code, revision (config), record_revision (record and
 * preview), scene_builder, scenes_enabled, request_id, config {scenes [...]}} keeps its scenes in
 * config; the pages are built from that config. display_activate stands in for the licence server
 * and always refuses: it never assigns a licence.
 */
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Displays {
    static JSONArray displays, formats, tvs;
    static JSONObject seed;
    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");

    /** A refused request: the message is shown by the app. */
    static final class Refused extends RuntimeException {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    static void register() {
        seed = Stub.seed("displays.json");
        displays = seed.getJSONArray("displays");
        formats = seed.getJSONArray("formats");
        tvs = seed.getJSONArray("tvs_waiting");
        long now = Instant.now().getEpochSecond();
        for (int i = 0; i < displays.length(); i++) {
            JSONObject display = displays.getJSONObject(i);
            long age = display.optLong("heartbeat_age", -1);
            display.put("heartbeat", age < 0 ? 0 : now - age).remove("heartbeat_age");
            format(display, Stub.find(formats, "id", display.getString("format")));
        }
        handle("displays", Displays::list);
        handle("display_save", Displays::save);
        handle("scene_patch", Displays::patch);
        handle("display_preview", Displays::preview);
        handle("device_options", Displays::options);
        handle("display_create", Displays::create);
        handle("display_pair", Displays::pair);
        handle("display_activate", request -> Stub.fail(403,
                "Die Lizenzaktivierung ist über diesen Server nicht möglich. Es wurde keine Lizenz zugeordnet."));
        handle("display_editor", Displays::editor);
        handle("display_edit", Displays::edit);
    }

    private static void handle(String action, Stub.Handler handler) {
        Stub.ACTIONS.put(action, request -> {
            try {
                return handler.handle(request);
            } catch (Refused refused) {
                return Stub.fail(refused.status, refused.getMessage());
            }
        });
    }

    private static void format(JSONObject display, JSONObject format) {
        display.put("format", format.getString("id")).put("width", format.getInt("width"))
                .put("height", format.getInt("height")).put("orientation", format.getString("orientation"));
    }

    /** The account's display with that id, else refused. */
    private static JSONObject own(Stub.Request request, int id) {
        JSONObject display = Stub.find(displays, "id", id);
        if (display == null || display.getInt("account_id") != request.accountId()) throw new Refused(422, "Dieses Display gibt es in deinem Konto nicht.");
        return display;
    }

    private static void checkRevision(JSONObject display, String key, Object sent) {
        if (!String.valueOf(display.get(key)).equals(String.valueOf(sent))) {
            throw new Refused(409, "„" + display.getString("name") + "“ wurde inzwischen geändert. Bitte die Ansicht neu laden.");
        }
    }

    private static List<JSONObject> owned(Stub.Request request) {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < displays.length(); i++) {
            if (displays.getJSONObject(i).getInt("account_id") == request.accountId()) rows.add(displays.getJSONObject(i));
        }
        return rows;
    }

    private static JSONArray scenes(JSONObject config) {
        if (!config.has("scenes")) config.put("scenes", new JSONArray());
        return config.getJSONArray("scenes");
    }

    /** A saved change: config revision for scene work, record revision always (preview cache key). */
    private static void bump(JSONObject display, boolean config) {
        if (config) display.put("revision", display.getInt("revision") + 1);
        display.put("record_revision", display.getInt("record_revision") + 1);
    }

    // ---- displays list, display_save, scene_patch, display_preview

    private static Stub.Reply list(Stub.Request request) {
        List<JSONObject> rows = owned(request);
        int offset = Math.max(0, Integer.parseInt(request.query.getOrDefault("offset", "0"))), size = seed.getInt("page_size");
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(rows.size(), offset + size); i++) page.put(row(rows.get(i)));
        boolean more = offset + size < rows.size();
        return Stub.ok(new JSONObject().put("displays", page).put("has_more", more).put("next_offset", more ? offset + size : 0));
    }

    private static JSONObject row(JSONObject display) {
        JSONObject row = new JSONObject();
        for (String key : new String[]{"id", "name", "description", "width", "height", "orientation", "access_code",
                "revision", "record_revision", "scene_builder", "scenes_enabled"}) row.put(key, display.get(key));
        long heartbeat = display.getLong("heartbeat");
        row.put("heartbeat_recent", heartbeat > 0 && Instant.now().getEpochSecond() - heartbeat < 300);
        row.put("last_heartbeat", heartbeat == 0 ? "" : DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").format(Instant.ofEpochSecond(heartbeat).atZone(BERLIN)));
        long until = 0;
        for (int i = 0; i < Auth.licenses.length(); i++) {
            JSONObject license = Auth.licenses.getJSONObject(i);
            String end = license.optString("end_datum");
            if (String.valueOf(display.get("id")).equals(String.valueOf(license.opt("display_id"))) && !end.startsWith("0000")) {
                until = Math.max(until, LocalDate.parse(end.substring(0, 10)).atTime(12, 0).toEpochSecond(ZoneOffset.UTC));
            }
        }
        row.put("license_until", until);
        JSONArray scenes = new JSONArray(), stored = scenes(display.getJSONObject("config"));
        for (int i = 0; i < stored.length(); i++) {
            JSONObject scene = stored.getJSONObject(i), out = new JSONObject().put("index", i);
            for (String key : new String[]{"name", "enabled", "duration", "start_time", "end_time", "weekdays", "background_type", "background_color"}) {
                out.put(key, scene.opt(key));
            }
            scenes.put(out);
        }
        return row.put("scenes", scenes);
    }

    private static Stub.Reply save(Stub.Request request) {
        JSONObject body = request.json(), changes = body.getJSONObject("changes");
        if (body.optInt("id") == 0) throw new Refused(422, "Neue Displays bitte über „Display hinzufügen“ anlegen.");
        JSONObject display = own(request, body.getInt("id"));
        checkRevision(display, "record_revision", body.opt("revision"));
        String name = changes.optString("name").trim(), description = changes.optString("description").trim();
        if (name.isEmpty() || name.length() > 255) throw new Refused(422, "Bitte einen Displaynamen mit höchstens 255 Zeichen eingeben.");
        if (description.length() > 4000) throw new Refused(422, "Die Beschreibung ist zu lang.");
        display.put("name", name).put("description", description);
        bump(display, false);
        return Stub.ok(new JSONObject());
    }

    private static Stub.Reply patch(Stub.Request request) {
        JSONObject body = request.json(), changes = body.getJSONObject("changes");
        JSONObject display = own(request, body.getInt("display_id"));
        checkRevision(display, "revision", body.opt("revision"));
        JSONObject scene = scenes(display.getJSONObject("config")).optJSONObject(body.getInt("scene_index"));
        if (scene == null) throw new Refused(422, "Diese Szene gibt es nicht mehr. Bitte neu laden.");
        JSONObject copy = new JSONObject(scene.toString());
        for (String key : new String[]{"name", "duration", "enabled", "start_time", "end_time", "background_color"}) {
            if (changes.has(key)) copy.put(key, value(seed.getJSONObject("fields").getJSONObject("scene"), key, changes.get(key)));
        }
        copy.put("weekdays", weekdays(changes.opt("weekdays")));
        scenes(display.getJSONObject("config")).put(body.getInt("scene_index"), copy);
        bump(display, true);
        return Stub.ok(new JSONObject());
    }

    private static Stub.Reply preview(Stub.Request request) {
        JSONObject display = own(request, Integer.parseInt(request.query.getOrDefault("display_id", "0")));
        JSONArray scenes = scenes(display.getJSONObject("config"));
        JSONObject shown = scenes.optJSONObject(0);
        for (int i = scenes.length() - 1; i >= 0; i--) if (scenes.getJSONObject(i).optBoolean("enabled")) shown = scenes.getJSONObject(i);
        return Stub.ok(new JSONObject().put("html", page(display, shown)));
    }

    // ---- device setup

    private static Stub.Reply options(Stub.Request request) {
        JSONArray mine = new JSONArray(), free = new JSONArray(), offered = new JSONArray();
        for (JSONObject display : owned(request)) mine.put(new JSONObject().put("id", display.getInt("id")).put("name", display.getString("name")));
        for (int i = 0; i < Auth.licenses.length(); i++) {
            JSONObject license = Auth.licenses.getJSONObject(i);
            if (license.getInt("account_id") == request.accountId() && license.isNull("display_id") && "paid".equals(license.optString("payment_status"))) {
                free.put(new JSONObject().put("id", license.getInt("id")).put("label", license.getString("lizenz_typ") + " · Nr. " + license.getInt("id")));
            }
        }
        for (int i = 0; i < formats.length(); i++) {
            offered.put(new JSONObject().put("id", formats.getJSONObject(i).getString("id")).put("label", formats.getJSONObject(i).getString("label")));
        }
        return Stub.ok(new JSONObject().put("formats", offered).put("displays", mine).put("licenses", free));
    }

    private static Stub.Reply create(Stub.Request request) {
        JSONObject body = request.json();
        String name = body.optString("name").trim(), requestId = body.optString("request_id");
        JSONObject restaurant = Stub.find(Workspace.restaurants, "id", body.optInt("restaurant_id"));
        if (restaurant == null || restaurant.getInt("account_id") != request.accountId()) throw new Refused(422, "Bitte ein Restaurant aus deinem Konto wählen.");
        if (name.isEmpty() || name.length() > 255) throw new Refused(422, "Bitte einen Displaynamen mit höchstens 255 Zeichen eingeben.");
        JSONObject format = Stub.find(formats, "id", body.optString("format"));
        if (format == null) throw new Refused(422, "Bitte ein Bildformat wählen.");
        if (requestId.isEmpty()) throw new Refused(422, "Die Anfrage ist unvollständig. Bitte erneut versuchen.");
        for (JSONObject display : owned(request)) {
            if (display.getString("request_id").equals(requestId)) return Stub.ok(new JSONObject().put("message", "„" + display.getString("name") + "“ ist bereits angelegt."));
        }
        JSONObject config = new JSONObject().put("scenes", new JSONArray().put(new JSONObject(seed.getJSONObject("new_scene").toString()).put("name", "Hauptszene")));
        JSONObject display = new JSONObject().put("id", Stub.nextId("display", maxId())).put("account_id", request.accountId())
                .put("restaurant_id", restaurant.getInt("id")).put("name", name).put("description", "").put("heartbeat", 0)
                .put("access_code", Stub.hex(2).toUpperCase() + "-" + Stub.hex(2).toUpperCase()).put("revision", 1).put("record_revision", 1)
                .put("scene_builder", true).put("scenes_enabled", true).put("request_id", requestId).put("config", config);
        format(display, format);
        displays.put(display);
        return Stub.ok(new JSONObject().put("message", "„" + name + "“ wurde angelegt. Verbinde jetzt den TV."));
    }

    private static int maxId() {
        int max = 0;
        for (int i = 0; i < displays.length(); i++) max = Math.max(max, displays.getJSONObject(i).getInt("id"));
        return max;
    }

    private static Stub.Reply pair(Stub.Request request) {
        JSONObject body = request.json(), display = own(request, body.optInt("display_id"));
        String token = body.optString("token");
        JSONObject tv = token.matches("[a-f0-9]{32}") ? Stub.find(tvs, "token", token) : null;
        if (tv == null) throw new Refused(422, "Dieser Verbindungscode ist ungültig oder abgelaufen. Bitte den aktuellen Code am TV ablesen.");
        for (int i = 0; i < tvs.length(); i++) if (tvs.getJSONObject(i) == tv) tvs.remove(i);
        display.put("heartbeat", Instant.now().getEpochSecond()).put("device", tv.getString("device"));
        bump(display, false);
        return Stub.ok(new JSONObject().put("message", "„" + tv.getString("device") + "“ zeigt jetzt „" + display.getString("name") + "“."));
    }

    // ---- display editor

    private static Stub.Reply editor(Stub.Request request) {
        JSONObject display = own(request, Integer.parseInt(request.query.getOrDefault("display_id", "0")));
        JSONObject config = display.getJSONObject("config");
        JSONArray others = new JSONArray(), menus = new JSONArray(), categories = new JSONArray(), items = new JSONArray();
        for (JSONObject other : owned(request)) {
            int count = menuBlocks(other.getJSONObject("config")).size();
            if (other != display && count > 0) others.put(new JSONObject().put("display_id", other.getInt("id"))
                    .put("revision", String.valueOf(other.get("revision"))).put("name", other.getString("name")).put("menu_count", count));
        }
        for (JSONObject menu : rows(Workspace.menus, "restaurant_id", request)) menus.put(new JSONObject().put("id", menu.getInt("id")).put("menu_name", menu.getString("menu_name")));
        for (JSONObject category : rows(Workspace.categories, "menu_id", request)) {
            categories.put(new JSONObject().put("id", category.getInt("id")).put("category_name", category.getString("category_name")));
        }
        for (JSONObject item : rows(Workspace.items, "category_id", request)) items.put(new JSONObject().put("id", item.getInt("id")).put("item_name", item.getString("item_name")));
        JSONObject scene = scenes(config).optJSONObject(Integer.parseInt(request.query.getOrDefault("scene_index", "0")));
        return Stub.ok(new JSONObject()
                .put("display", new JSONObject().put("id", display.getInt("id")).put("name", display.getString("name")).put("revision", String.valueOf(display.get("revision"))))
                .put("config", config).put("fields", seed.getJSONObject("fields")).put("presets", seed.getJSONArray("presets"))
                .put("menus", menus).put("categories", categories).put("items", items).put("style_displays", others)
                .put("html", scene == null ? "" : page(display, scene)));
    }

    /** Menus, categories or items of the account (parent key leads up to the restaurant). */
    private static List<JSONObject> rows(JSONArray table, String parent, Stub.Request request) {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < table.length(); i++) if (accountOf(table.getJSONObject(i), parent) == request.accountId()) rows.add(table.getJSONObject(i));
        return rows;
    }

    private static int accountOf(JSONObject row, String parent) {
        if (row == null) return 0;
        switch (parent) {
            case "category_id": return accountOf(Stub.find(Workspace.categories, "id", row.optInt("category_id")), "menu_id");
            case "menu_id": return accountOf(Stub.find(Workspace.menus, "id", row.optInt("menu_id")), "restaurant_id");
            default: JSONObject restaurant = Stub.find(Workspace.restaurants, "id", row.optInt("restaurant_id"));
                return restaurant == null ? 0 : restaurant.getInt("account_id");
        }
    }

    private static Stub.Reply edit(Stub.Request request) {
        JSONObject body = request.json(), display = own(request, body.getInt("display_id"));
        checkRevision(display, "revision", body.opt("revision"));
        Map<JSONObject, JSONObject> work = new LinkedHashMap<>();
        work.put(display, new JSONObject(display.getJSONObject("config").toString()));
        JSONArray operations = body.getJSONArray("operations");
        for (int i = 0; i < operations.length(); i++) apply(request, display, work, operations.getJSONObject(i));
        if (body.optBoolean("commit") && operations.length() > 0) {
            for (Map.Entry<JSONObject, JSONObject> entry : work.entrySet()) {
                entry.getKey().put("config", entry.getValue());
                bump(entry.getKey(), true);
            }
        }
        JSONObject config = work.get(display), scene = scenes(config).optJSONObject(body.optInt("scene_index"));
        return Stub.ok(new JSONObject().put("config", config).put("html", scene == null ? "" : page(display, scene))
                .put("revision", String.valueOf(display.get("revision"))));
    }

    /** Applies one editor operation to the working copies (display → config). */
    private static void apply(Stub.Request request, JSONObject display, Map<JSONObject, JSONObject> work, JSONObject op) {
        JSONObject config = work.get(display), fields = seed.getJSONObject("fields"), changes = op.optJSONObject("changes");
        JSONArray scenes = scenes(config);
        String kind = op.getString("kind"), area = op.optString("area");
        int index = op.optInt("scene");
        JSONObject scene = scenes.optJSONObject(index);
        if (scene == null && !kind.equals("scene_add")) throw new Refused(422, "Diese Szene gibt es nicht mehr. Bitte neu laden.");
        switch (kind) {
            case "scene_add":
                scenes.put(new JSONObject(seed.getJSONObject("new_scene").toString()).put("name", "Szene " + (scenes.length() + 1)));
                return;
            case "scene_duplicate":
                config.put("scenes", moved(scenes.put(new JSONObject(scene.toString()).put("name", scene.optString("name") + " (Kopie)")), scenes.length() - 1, index + 1));
                return;
            case "scene_delete": scenes.remove(index); return;
            case "scene_move": config.put("scenes", moved(scenes, index, target(op, scenes.length()))); return;
            case "scene":
                for (String key : names(changes)) {
                    scene.put(key, key.equals("weekdays") ? weekdays(changes.get(key)) : value(fields.getJSONObject("scene"), key, changes.get(key)));
                }
                JSONArray background = media(op);
                if (background.length() > 0) scene.put("background_type", "media").put("background_media", background.get(0));
                return;
            case "style_other":
                JSONObject source = block(scene, area, op.optInt("block"));
                for (int i = 0; i < op.getJSONArray("targets").length(); i++) {
                    JSONObject target = op.getJSONArray("targets").getJSONObject(i), other = own(request, target.getInt("display_id"));
                    checkRevision(other, "revision", target.opt("revision"));
                    JSONObject copy = work.computeIfAbsent(other, key -> new JSONObject(key.getJSONObject("config").toString()));
                    for (JSONObject block : menuBlocks(copy)) copyStyle(source, block);
                }
                return;
            default:
        }
        if (scene.optJSONObject("area_content") == null || !scene.getJSONObject("area_content").has(area)) throw new Refused(422, "Bitte zuerst einen Bereich der Szene wählen.");
        JSONArray blocks = blocks(scene, area);
        scene.getJSONObject("area_content").put(area, blocks);
        int block = op.optInt("block");
        switch (kind) {
            case "block_add": blocks.put(new JSONObject(seed.getJSONObject("new_block").toString())); return;
            case "block_delete": block(scene, area, block); blocks.remove(block); return;
            case "block_move": block(scene, area, block); scene.getJSONObject("area_content").put(area, moved(blocks, block, target(op, blocks.length()))); return;
            case "style":
                for (int i = 0; i < op.getJSONArray("targets").length(); i++) {
                    JSONObject target = op.getJSONArray("targets").getJSONObject(i);
                    JSONObject other = block(scenes.optJSONObject(target.optInt("scene")), target.optString("area"), target.optInt("block"));
                    if (!other.optString("type", "menu").equals("menu")) throw new Refused(422, "Stil kann nur auf Menüelemente übertragen werden.");
                    copyStyle(block(scene, area, block), other);
                }
                return;
            case "block":
                JSONObject selected = block(scene, area, block);
                for (String key : names(changes)) {
                    if (key.equals("theme")) {
                        JSONObject merged = selected.optJSONObject("theme") != null ? selected.getJSONObject("theme")
                                : selected.optJSONObject("theme_json") != null ? selected.getJSONObject("theme_json") : new JSONObject();
                        JSONObject sent = changes.getJSONObject("theme");
                        for (String field : names(sent)) {
                            merged.put(field, value(fields.getJSONObject("theme"), field, sent.get(field)));
                        }
                        selected.remove("theme_json");
                        selected.put("theme", merged);
                    } else if (key.endsWith("_ids")) {
                        String table = key.equals("menu_ids") ? "menus" : key.equals("category_ids") ? "categories" : "items";
                        JSONArray ids = changes.getJSONArray(key);
                        for (int i = 0; i < ids.length(); i++) {
                            JSONObject row = Stub.find(table.equals("menus") ? Workspace.menus : table.equals("categories") ? Workspace.categories : Workspace.items, "id", ids.getInt(i));
                            if (accountOf(row, table.equals("menus") ? "restaurant_id" : table.equals("categories") ? "menu_id" : "category_id") != request.accountId()) {
                                throw new Refused(422, "Ein gewählter Inhalt gehört nicht zu deinem Konto.");
                            }
                        }
                        selected.put(key, ids);
                    } else selected.put(key, value(fields.getJSONObject("block"), key, changes.get(key)));
                }
                if (op.has("media")) selected.put("media", media(op));
                return;
            default: throw new Refused(422, "Unbekannte Änderung „" + kind + "“.");
        }
    }

    private static void copyStyle(JSONObject from, JSONObject to) {
        JSONObject theme = from.optJSONObject("theme") != null ? from.getJSONObject("theme") : from.optJSONObject("theme_json");
        to.remove("theme_json");
        to.put("theme", new JSONObject(theme == null ? "{}" : theme.toString())).put("style_variant", from.optString("style_variant", "prime_board"));
    }

    private static List<JSONObject> menuBlocks(JSONObject config) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray scenes = scenes(config);
        for (int i = 0; i < scenes.length(); i++) {
            JSONObject areas = scenes.getJSONObject(i).optJSONObject("area_content");
            if (areas != null) for (String key : areas.keySet()) {
                JSONArray blocks = blocks(scenes.getJSONObject(i), key);
                for (int j = 0; j < blocks.length(); j++) if (blocks.getJSONObject(j).optString("type", "menu").equals("menu")) found.add(blocks.getJSONObject(j));
            }
        }
        return found;
    }

    /** The blocks of an area as an array (a single block is wrapped). */
    private static JSONArray blocks(JSONObject scene, String area) {
        Object raw = scene.getJSONObject("area_content").opt(area);
        if (raw instanceof JSONArray) return (JSONArray) raw;
        JSONArray list = new JSONArray();
        if (raw instanceof JSONObject) list.put(raw);
        return list;
    }

    private static String[] names(JSONObject object) {
        return object == null || JSONObject.getNames(object) == null ? new String[0] : JSONObject.getNames(object);
    }

    private static JSONObject block(JSONObject scene, String area, int index) {
        JSONObject block = scene == null || scene.optJSONObject("area_content") == null || !scene.getJSONObject("area_content").has(area) ? null
                : blocks(scene, area).optJSONObject(index);
        if (block == null) throw new Refused(422, "Dieses Element gibt es nicht mehr. Bitte neu laden.");
        return block;
    }

    private static int target(JSONObject op, int size) {
        int target = op.optInt("target", -1);
        if (target < 0 || target >= size) throw new Refused(422, "Diese Position gibt es nicht.");
        return target;
    }

    private static JSONArray moved(JSONArray values, int from, int to) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) list.add(values.get(i));
        list.add(to, list.remove(from));
        return new JSONArray(list);
    }

    private static JSONArray media(JSONObject op) {
        JSONArray chosen = op.optJSONArray("media"), out = new JSONArray();
        for (int i = 0; chosen != null && i < chosen.length(); i++) {
            out.put(new JSONObject().put("source", chosen.getJSONObject(i).getString("source")).put("id", chosen.getJSONObject(i).getInt("id")));
        }
        return out;
    }

    private static JSONArray weekdays(Object raw) {
        JSONArray days = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray(), out = new JSONArray();
        for (int day = 1; day <= 7; day++) for (int i = 0; i < days.length(); i++) if (days.optInt(i) == day) { out.put(day); break; }
        if (out.length() == 0 || out.length() != days.length()) throw new Refused(422, "Bitte mindestens einen Wochentag (1 bis 7) wählen.");
        return out;
    }

    /** A field value checked against its schema entry (type, choices, min/max, length, pattern). */
    private static Object value(JSONObject schema, String key, Object raw) {
        JSONObject field = schema.optJSONObject(key);
        if (field == null) throw new Refused(422, "Das Feld „" + key + "“ kann hier nicht geändert werden.");
        String label = field.optString("label", key), text = String.valueOf(raw).trim();
        switch (field.optString("type")) {
            case "bool": return text.equals("1") || text.equals("true");
            case "int":
                int number;
                try { number = Integer.parseInt(text); } catch (NumberFormatException exception) { throw new Refused(422, label + ": bitte eine ganze Zahl eingeben."); }
                if (number < field.optInt("min", Integer.MIN_VALUE) || number > field.optInt("max", Integer.MAX_VALUE)) {
                    throw new Refused(422, label + ": erlaubt sind " + field.optInt("min") + " bis " + field.optInt("max") + ".");
                }
                return number;
            default:
                JSONArray choices = field.optJSONArray("choices");
                boolean listed = choices == null;
                for (int i = 0; choices != null && i < choices.length(); i++) listed |= choices.getString(i).equals(text);
                if (!listed || text.length() > field.optInt("max_length", 4000) || (field.has("pattern") && !text.matches(field.getString("pattern")))
                        || (field.optBoolean("required") && text.isEmpty())) throw new Refused(422, label + ": ungültiger Wert.");
                return text;
        }
    }

    // ---- pages

    /** The HTML page of one scene: #preview holds the areas (.area) and their blocks (.widget). */
    static String page(JSONObject display, JSONObject scene) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style>")
                .append("html,body{margin:0;height:100%;overflow:hidden;font-family:Inter,sans-serif}")
                .append("#preview{position:absolute;inset:0;display:grid;gap:.6vw;padding:.6vw;box-sizing:border-box}")
                .append(".area{display:flex;flex-direction:column;gap:.6vw;min-height:0;min-width:0;overflow:hidden}")
                .append(".widget{box-sizing:border-box;padding:1vw;overflow:hidden;border-radius:.5vw;flex:none}")
                .append(".widget h2{margin:.2em 0}.row{display:flex;justify-content:space-between;gap:1em}")
                .append("img,video{width:100%;height:100%;display:block}</style></head><body class=\"wm-ready\">");
        if (scene == null) {
            return html.append("<div id=\"preview\" style=\"background:#102219;color:#fff;place-items:center\">Noch keine Szene angelegt</div></body></html>").toString();
        }
        JSONObject areas = scene.optJSONObject("area_content") == null ? new JSONObject() : scene.getJSONObject("area_content");
        List<String> keys = new ArrayList<>(areas.keySet());
        keys.sort(null);
        String background = "media".equals(scene.optString("background_type")) && scene.optJSONObject("background_media") != null
                ? "#000 url('" + mediaUrl(scene.getJSONObject("background_media"), false) + "') center/cover"
                : scene.optString("background_color", "#102219");
        boolean four = keys.stream().allMatch(key -> key.startsWith("four_"));
        html.append("<div id=\"preview\" data-scene=\"").append(esc(scene.optString("name"))).append("\" style=\"background:").append(esc(background))
                .append(";grid-template-columns:repeat(").append(four ? 2 : Math.max(1, keys.size())).append(",1fr)\">");
        if (four) keys.sort((a, b) -> order(a) - order(b));
        for (String key : keys) {
            html.append("<div class=\"area\" id=\"area-").append(key.replace('_', '-')).append("\" data-wm-area=\"").append(key).append("\">");
            JSONArray blocks = blocks(scene, key);
            for (int i = 0; i < blocks.length(); i++) widget(html, display, scene, blocks.getJSONObject(i));
            html.append("</div>");
        }
        return html.append("</div></body></html>").toString();
    }

    private static int order(String key) { return List.of("four_tl", "four_tr", "four_bl", "four_br").indexOf(key); }

    private static void widget(StringBuilder html, JSONObject display, JSONObject scene, JSONObject block) {
        String type = block.optString("type", "menu");
        JSONObject theme = new JSONObject(scene.optJSONObject("theme") == null ? "{}" : scene.getJSONObject("theme").toString());
        JSONObject own = block.optJSONObject("theme") != null ? block.getJSONObject("theme") : block.optJSONObject("theme_json");
        if (own != null) for (String key : own.keySet()) theme.put(key, own.get(key));
        html.append("<div class=\"widget widget-").append(esc(type)).append("\" style=\"height:").append(block.optInt("height_percent", 100))
                .append("%;background:").append(esc(theme.optString("panel_color", "transparent"))).append(";color:").append(esc(theme.optString("text_color", "#fff")))
                .append(";font-family:'").append(esc(theme.optString("font", "Inter"))).append("';font-size:").append(theme.optInt("font_size", 32) / 19.2f)
                .append("vw;text-align:").append(esc(block.optString("text_align", "left"))).append("\">");
        JSONArray media = block.optJSONArray("media");
        JSONObject first = media == null ? null : media.optJSONObject(0);
        switch (type) {
            case "text": html.append(esc(block.optString("text")).replace("\n", "<br>")); break;
            case "clock":
                html.append(DateTimeFormatter.ofPattern(block.optString("clock_format", "HH:mm")).format(Instant.now().atZone(BERLIN))); break;
            case "qr":
                JSONObject restaurant = Stub.find(Workspace.restaurants, "id", display.getInt("restaurant_id"));
                html.append("<b>QR-Code</b><br>").append(esc(block.optString("qr_caption"))).append("<br><small>https://qualetro.com/public_menu.php?restaurant=")
                        .append(restaurant == null ? 0 : restaurant.getInt("id")).append("</small>"); break;
            case "image": case "slideshow":
                html.append(first == null ? "Kein Bild gewählt" : "<img src=\"" + mediaUrl(first, false) + "\" style=\"object-fit:" + esc(block.optString("fit", "cover")) + "\">"); break;
            case "video":
                html.append(first == null ? "Kein Video gewählt" : "<video src=\"" + mediaUrl(first, true) + "\" muted autoplay playsinline"
                        + (on(block.opt("video_loop")) ? " loop" : "") + "></video>"); break;
            case "sponsor_videos": html.append("Sponsorenvideos"); break;
            default:
                boolean lmiv = type.equals("lmiv");
                if (lmiv) html.append("<h2>").append(esc(block.optString("info_title", "Allergene und Zusatzstoffe"))).append("</h2>");
                for (Map.Entry<JSONObject, List<JSONObject>> group : content(display, block).entrySet()) {
                    if (!lmiv) html.append("<h2 style=\"color:").append(esc(theme.optString("accent_color", "#f2c14e"))).append("\">").append(esc(group.getKey().getString("category_name"))).append("</h2>");
                    for (JSONObject item : group.getValue()) {
                        html.append("<div class=\"row\"><span>").append(esc(item.getString("item_name"))).append("</span><span>");
                        if (lmiv) html.append(esc(item.optString("allergens"))).append(item.optString("additives").isEmpty() ? "" : " · " + esc(item.optString("additives")));
                        else if (on(block.opt("show_prices"))) html.append(price(item));
                        html.append("</span></div>");
                    }
                }
        }
        html.append("</div>");
    }

    /** The categories and active products a menu block shows: chosen items, else categories, else menus (else the restaurant's active menus). */
    private static Map<JSONObject, List<JSONObject>> content(JSONObject display, JSONObject block) {
        Map<JSONObject, List<JSONObject>> groups = new LinkedHashMap<>();
        JSONArray itemIds = block.optJSONArray("item_ids"), categoryIds = block.optJSONArray("category_ids"), menuIds = block.optJSONArray("menu_ids");
        for (int i = 0; i < Workspace.items.length(); i++) {
            JSONObject item = Workspace.items.getJSONObject(i), category = Stub.find(Workspace.categories, "id", item.getInt("category_id"));
            JSONObject menu = category == null ? null : Stub.find(Workspace.menus, "id", category.getInt("menu_id"));
            if (menu == null || accountOf(menu, "restaurant_id") != display.getInt("account_id") || !item.optBoolean("is_active", true)) continue;
            boolean shown = itemIds != null && !itemIds.isEmpty() ? contains(itemIds, item.getInt("id"))
                    : categoryIds != null && !categoryIds.isEmpty() ? contains(categoryIds, category.getInt("id"))
                    : menuIds != null && !menuIds.isEmpty() ? contains(menuIds, menu.getInt("id"))
                    : menu.getInt("restaurant_id") == display.getInt("restaurant_id") && menu.optBoolean("is_active");
            if (shown) groups.computeIfAbsent(category, key -> new ArrayList<>()).add(item);
        }
        return groups;
    }

    /** A bool field: absent, true or 1 is on. */
    private static boolean on(Object value) {
        return value == null || String.valueOf(value).equals("true") || String.valueOf(value).equals("1");
    }

    private static boolean contains(JSONArray ids, int id) {
        for (int i = 0; i < ids.length(); i++) if (ids.optInt(i) == id) return true;
        return false;
    }

    private static String price(JSONObject item) {
        StringBuilder out = new StringBuilder();
        for (int n = 1; n <= 3; n++) {
            String value = item.optString("item_price" + n, "0.00");
            if (!value.matches("\\d+(\\.\\d+)?") || Double.parseDouble(value) <= 0) continue;
            out.append(out.length() == 0 ? "" : " / ").append(String.format("%.2f €", Double.parseDouble(value)).replace('.', ','));
        }
        return esc(out.toString());
    }

    /** A library file on the display asset host (videos end in .mp4 so the editor replays them). */
    private static String mediaUrl(JSONObject media, boolean video) {
        return "https://signage.example/media/" + esc(media.optString("source")) + "/" + media.optInt("id") + (video ? ".mp4" : ".jpg");
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
