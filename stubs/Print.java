/*
 * Stand-in backend: the print center of api/manager_print.php (print_catalog, print_project_create,
 * print_project_save). Products, variants, templates and the seeded drafts come from
 * stubs/data/print.json; drafts are kept per account. No order is ever placed.
 */
import org.json.JSONArray;
import org.json.JSONObject;

final class Print {
    static JSONObject catalog;
    /** Drafts: {id, account_id, request_id, name, status, read_only, read_only_reason, source, product,
     * restaurant_id, variant_id, template_slug, format_label, pages, revision, data}. */
    static JSONArray projects;

    static void register() {
        catalog = Stub.seed("print.json");
        projects = catalog.getJSONArray("projects");
        Stub.ACTIONS.put("print_catalog", Print::list);
        Stub.ACTIONS.put("print_project_create", Print::create);
        Stub.ACTIONS.put("print_project_save", Print::save);
    }

    /** The restaurant of that id if it belongs to the signed-in account, else null. */
    static JSONObject restaurant(Stub.Request request, int id) {
        JSONObject row = Stub.find(Workspace.restaurants, "id", id);
        return row != null && row.optInt("account_id") == request.accountId() ? row : null;
    }

    private static Stub.Reply list(Stub.Request request) {
        JSONArray restaurants = new JSONArray(), own = new JSONArray();
        for (int i = 0; i < Workspace.restaurants.length(); i++) {
            JSONObject row = Workspace.restaurants.getJSONObject(i);
            if (row.optInt("account_id") != request.accountId()) continue;
            JSONObject restaurant = new JSONObject();
            for (String key : new String[]{"id", "name", "address", "postal_code", "city", "phone", "email"}) restaurant.put(key, row.opt(key));
            restaurants.put(restaurant);
        }
        for (int i = 0; i < projects.length(); i++) {
            if (projects.getJSONObject(i).optInt("account_id") == request.accountId()) own.put(row(projects.getJSONObject(i)));
        }
        return Stub.ok(new JSONObject().put("products", catalog.getJSONArray("products")).put("variants", catalog.getJSONArray("variants"))
                .put("templates", catalog.getJSONArray("templates")).put("restaurants", restaurants).put("projects", own));
    }

    private static Stub.Reply create(Stub.Request request) {
        JSONObject body = request.json();
        String requestId = body.optString("request_id");
        if (requestId.isEmpty()) return Stub.fail(400, "Anfrage-Kennung fehlt.");
        for (int i = 0; i < projects.length(); i++) {
            JSONObject project = projects.getJSONObject(i);
            if (project.optInt("account_id") == request.accountId() && requestId.equals(project.optString("request_id"))) {
                return Stub.ok(new JSONObject().put("project", row(project)));
            }
        }
        String name = body.optString("name").trim();
        if (name.isEmpty() || name.length() > 160) return Stub.fail(400, "Bitte einen Projektnamen mit höchstens 160 Zeichen angeben.");
        int id = 0;
        for (int i = 0; i < projects.length(); i++) id = Math.max(id, projects.getJSONObject(i).getInt("id"));
        JSONObject project = new JSONObject().put("id", Stub.nextId("print_project", id)).put("account_id", request.accountId())
                .put("request_id", requestId).put("name", name).put("status", "Entwurf").put("read_only", false)
                .put("read_only_reason", "").put("source", "catalog").put("revision", 1);
        Stub.Reply refused = apply(request, body, project);
        if (refused != null) return refused;
        projects.put(project);
        return Stub.ok(new JSONObject().put("project", row(project)));
    }

    private static Stub.Reply save(Stub.Request request) {
        JSONObject body = request.json();
        JSONObject project = Stub.find(projects, "id", body.optInt("id"));
        if (project == null || project.optInt("account_id") != request.accountId() || !project.optString("source").equals(body.optString("source"))) {
            return Stub.fail(404, "Druckprojekt nicht gefunden.");
        }
        if (project.optBoolean("read_only")) return Stub.fail(409, project.optString("read_only_reason", "Dieses Projekt kann nicht mehr geändert werden."));
        if (!String.valueOf(project.opt("revision")).equals(body.optString("revision"))) {
            return Stub.fail(409, "Das Projekt wurde inzwischen an anderer Stelle geändert. Bitte Projektliste neu laden.");
        }
        JSONObject changed = new JSONObject(project.toString());
        Stub.Reply refused = apply(request, body, changed);
        if (refused != null) return refused;
        changed.put("revision", project.getInt("revision") + 1);
        for (String key : changed.keySet()) project.put(key, changed.get(key));
        return Stub.ok(new JSONObject().put("project", row(project)));
    }

    /** Copies restaurant, data and (when sent) product, variant and template into the project; a refusal or null. */
    private static Stub.Reply apply(Stub.Request request, JSONObject body, JSONObject project) {
        if (restaurant(request, body.optInt("restaurant_id")) == null) return Stub.fail(400, "Restaurant nicht gefunden.");
        if (body.optJSONObject("data") == null) return Stub.fail(400, "Entwurfsdaten fehlen.");
        project.put("restaurant_id", body.getInt("restaurant_id")).put("data", body.getJSONObject("data"));
        if (!body.has("product") && project.has("product")) return null;
        String product = body.optString("product");
        JSONObject variant = Stub.find(catalog.getJSONArray("variants"), "id", body.optInt("variant_id"));
        JSONObject template = Stub.find(catalog.getJSONArray("templates"), "slug", body.optString("template_slug"));
        if (Stub.find(catalog.getJSONArray("products"), "slug", product) == null || variant == null || template == null
                || !variant.getString("product_slug").equals(product) || !template.getString("product_slug").equals(product)) {
            return Stub.fail(400, "Produkt, Format und Vorlage passen nicht zusammen. Bitte Katalog neu laden.");
        }
        project.put("product", product).put("variant_id", variant.getInt("id")).put("template_slug", template.getString("slug"))
                .put("format_label", variant.getString("format_label")).put("pages", variant.getInt("pages"));
        return null;
    }

    /** A project as print_catalog and the replies show it. */
    private static JSONObject row(JSONObject project) {
        JSONObject row = new JSONObject(project.toString());
        row.remove("account_id");
        row.remove("request_id");
        return row;
    }
}
