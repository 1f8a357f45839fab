/*
 * Stand-in backend: the app update check of app_update_check.php. The latest release comes from
 * stubs/data/update.json; the reply tells whether it is newer than the code the app sends.
 */
import org.json.JSONObject;

final class Updates {
    static JSONObject latest;

    static void register() {
        latest = Stub.seed("update.json");
        Stub.PAGES.put("/app_update_check.php", Updates::check);
    }

    private static Stub.Reply check(Stub.Request request) {
        if (!latest.getString("app").equals(request.query.get("app"))) return Stub.fail(404, "Unbekannte App.");
        long current;
        try {
            current = Long.parseLong(request.query.getOrDefault("current_version_code", ""));
        } catch (NumberFormatException exception) {
            return Stub.fail(400, "Versionscode fehlt.");
        }
        JSONObject reply = new JSONObject().put("ok", true).put("app", latest.getString("app"))
                .put("package", latest.getString("package")).put("has_apk", latest.getBoolean("has_apk"));
        if (latest.getBoolean("has_apk")) {
            reply.put("version_code", latest.getLong("version_code")).put("version", latest.getString("version"))
                    .put("download_url", "https://manager.example/app_download_latest.php?app=" + latest.getString("app"))
                    .put("update_available", latest.getLong("version_code") > current);
        }
        return Stub.json(200, reply);
    }
}
