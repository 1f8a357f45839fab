/*
 * Sends actions to the workspace API and returns the parsed JSON reply, or throws an IOException
 * with a message for the user. request is the single path: it checks the action against a fixed
 * pattern, picks the endpoint, and sends through the Transport with the session headers and the
 * last CSRF token. The session generation is read before each send and compared afterwards, so a
 * reply that spans a login change is discarded. New session headers and a new token are accepted
 * only from a successful reply. get adds paging for the display list, and the Transport seam lets
 * the default HTTPS sender be replaced.
 */
package com.qualetro.manager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WorkspaceClient {
    /**
     * Holds a raw reply: the HTTP status, the body decoded as UTF-8, and the response headers.
     */
    static final class Result {
        final int status; final String body; final Map<String, List<String>> headers;
        Result(final int status, final String body, final Map<String, List<String>> headers) {
            this.status = status; this.body = body; this.headers = headers;
        }
    }
    interface Transport { Result send(URI uri, byte[] body, Map<String, List<String>> requestHeaders, String csrf)
            throws IOException; }
    private static final String BASE = "https://app.example/api/manager_workspace.php?action=";
    private final AuthSessionClient auth;
    private final Transport transport;
    /**
     * Holds the token from the last successful reply that carried a valid one. It is empty at
     * first and after clear, and it is passed to every send.
     */
    private String csrf = "";
    WorkspaceClient(final AuthSessionClient auth) { this.auth = auth; transport = this::https; }
    WorkspaceClient(final AuthSessionClient auth, final Transport transport) {
        this.auth = auth; this.transport = transport;
    }
    /**
     * Only "displays" is paged. Each later page is appended to the first page's array, and that
     * array is then put into the last reply. The caller therefore gets the last page's other
     * fields together with every display.
     */
    JSONObject get(final String action) throws IOException {
        final JSONObject first = request(action, null);
        if (!action.equals("displays")) return first;
        final long generation = auth.sessionGeneration();
        final JSONArray merged = first.optJSONArray("displays");
        JSONObject current = first;
        int previousOffset = 0;
        // Follow the paging until the server reports no further displays.
        while (current.optBoolean("has_more")) {
            final int offset = current.optInt("next_offset", 0);
            // Offsets must strictly increase, so next_offset values of 50 then 100 pass, while a
            // repeated or smaller offset aborts instead of looping forever. A null merged means
            // the first page had no array to append to.
            if (offset <= previousOffset || merged == null) throw new IOException("Die Displayliste konnte nicht vollständig geladen werden.");
            final JSONObject next = request("displays&offset=" + offset, null);
            // request compares generations only within one call. This check uses the value read
            // before the first page, which catches a login change between pages.
            if (auth.sessionGeneration() != generation) throw new IOException("Die Anmeldung wurde geändert. Bitte erneut laden.");
            final JSONArray page = next.optJSONArray("displays");
            if (page == null) throw new IOException("Die Displayliste konnte nicht vollständig geladen werden.");
            for (int i = 0; i < page.length(); i++) merged.put(page.opt(i));
            previousOffset = offset; current = next;
        }
        if (merged != null) {
            try { current.put("displays", merged); }
            catch (JSONException exception) { throw new IOException("Die Displayliste konnte nicht geladen werden.", exception); }
        }
        return current;
    }
    JSONObject patch(final JSONObject operation) throws IOException { return request("scene_patch", operation); }
    JSONObject save(final String action, final JSONObject operation) throws IOException {
        return request(action, operation);
    }
    void clear() { csrf = ""; }
    /**
     * Needs a prior successful reply for a CSRF token before any POST can carry one.
     */
    private JSONObject request(final String action, final JSONObject operation) throws IOException {
        // Only whitelisted actions may be sent to the server.
        if (!action.matches("(?:print_catalog|print_project_save|print_project_create|device_options|display_create|display_activate|display_pair|capabilities|displays(?:&offset=\\d+)?|restaurants|profile|media(?:&offset=\\d+)?|display_preview&display_id=\\d+|menus&restaurant_id=\\d+|menu_detail&menu_id=\\d+|image_library&source=(?:system|own)&offset=\\d+&category_id=\\d+&q=[A-Za-z0-9%._+*-]*|media_open&source=(?:system|media|photo|video|product|restaurant)&id=\\d+|media_delete|display_editor&display_id=\\d+&scene_index=\\d+|display_edit|scene_patch|(?:restaurant|menu|category|item|profile|display)_save)")) {
            throw new IOException("Ungültiger Bereich.");
        }
        // Print actions are served by a separate endpoint.
        final String endpoint = action.equals("print_catalog") || action.equals("print_project_save")
                || action.equals("print_project_create")
                ? BASE.replace("manager_workspace.php", "manager_print.php") : BASE;
        // The action is appended without encoding, so its query part must already be encoded. The
        // pattern allows only digits, letters and a few symbols in q.
        final URI uri = URI.create(endpoint + action);
        final long generation = auth.sessionGeneration();
        final Result result;
        try { result = transport.send(uri,
                    operation == null ? null : operation.toString().getBytes(StandardCharsets.UTF_8),
                    auth.sessionHeaders(uri), csrf); }
        catch (IOException exception) {
            // When a body was sent, the change may or may not have reached the server, so the
            // caller is told to reload rather than retry blindly.
            if (operation != null) {
                throw new IOException("Speichern konnte nicht bestätigt werden. Bitte die Ansicht erneut laden.", exception);
            }
            throw exception;
        }
        // A reply that belongs to an older session is dropped before any token or header is taken
        // from it.
        if (auth.sessionGeneration() != generation) throw new IOException("Die Anmeldung wurde geändert. Bitte erneut laden.");
        if (result.status == 401) {
            auth.clearIfGeneration(generation);
            // The token is dropped as well, so the next POST cannot carry a token from the expired
            // session.
            clear();
            throw new IOException("Die Anmeldung ist abgelaufen. Bitte erneut anmelden.");
        }
        if (result.status == 404) throw new IOException("Die Kontoanbindung für diesen Bereich ist auf Kartenwerk noch nicht freigeschaltet.");
        final JSONObject json;
        try { json = new JSONObject(result.body); }
        catch (Exception exception) { throw new IOException("Kartenwerk hat keine gültige Antwort gesendet."); }
        // The call fails on any status other than 200, or when success is not exactly boolean
        // true. The server's message is shown only if it is 1 to 400 characters long and contains
        // no angle brackets; otherwise the generic text is used.
        if (result.status != HttpsURLConnection.HTTP_OK || !Boolean.TRUE.equals(json.opt("success"))) {
            final String message = json.optString("message", "Kartenwerk konnte die Anfrage gerade nicht abschließen.");
            throw new IOException(message.isEmpty() || message.length() > 400 || message.contains("<") || message.contains(">")
                    ? "Kartenwerk konnte die Anfrage gerade nicht abschließen." : message);
        }
        auth.acceptSessionHeaders(uri, result.headers, generation);
        final String token = json.optString("csrf_token", "");
        // Only 64 lowercase hex characters replace the token; any other value keeps the previous
        // one.
        if (token.matches("[a-f0-9]{64}")) csrf = token;
        return json;
    }
    private Result https(final URI uri, final byte[] body, final Map<String, List<String>> requestHeaders,
                                final String csrf) throws IOException {
        final HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        // Redirects are not followed, so a 3xx status is returned as it is and then rejected by
        // request.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "KartenwerkManager/0.3 Android");
        // Each map entry becomes one request header whose values are joined with "; ".
        for (final Map.Entry<String, List<String>> entry : requestHeaders.entrySet()) {
            final StringBuilder value = new StringBuilder();
            for (final String part : entry.getValue()) {
                if (value.length() > 0) value.append("; ");
                value.append(part);
            }
            connection.setRequestProperty(entry.getKey(), value.toString());
        }
        if (body != null) {
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The CSRF header is set only on POST, so GET requests never send the token.
            connection.setRequestProperty("X-WeMenu-CSRF", csrf);
            connection.setFixedLengthStreamingMode(body.length);
        }
        try {
            if (body != null) try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            final int status = connection.getResponseCode();
            // Error statuses read the error stream. It may be null, in which case the body stays
            // empty and request reports an invalid reply.
            final InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (stream != null) try (InputStream input = stream) {
                final byte[] chunk = new byte[8192]; int read;
                while ((read = input.read(chunk)) != -1) {
                    // The limit is checked before each write, so the buffer never holds more than
                    // 8 MiB.
                    if (buffer.size() + read > 8 * 1024 * 1024) throw new IOException("Die Antwort ist zu groß.");
                    buffer.write(chunk, 0, read);
                }
            }
            return new Result(status, new String(buffer.toByteArray(), StandardCharsets.UTF_8),
                    connection.getHeaderFields());
        } finally { connection.disconnect(); }
    }
}
