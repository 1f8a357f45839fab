/*
 * Sends a parsed menu import to the server as one JSON POST and accepts it only if the reply
 * proves success. commit builds either a full import or an images-only request for the given
 * restaurant and menu, and it snapshots the session generation from AuthSessionClient before
 * posting through a Transport (by default the HTTPS method below). After the post it checks that
 * the session did not change, that the status is neither 401 nor 302, and that the body is JSON
 * with success true and status 200. The failure messages ask the user to reload and check the menu
 * rather than import again.
 */
package com.qualetro.manager;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class MenuImportClient {
    interface Transport {
        WorkspaceClient.Result post(URI uri, byte[] body,
                java.util.Map<String, java.util.List<String>> requestHeaders) throws IOException;
    }

    private final AuthSessionClient auth;
    private final Transport transport;

    MenuImportClient(AuthSessionClient auth) { this(auth, MenuImportClient::https); }
    MenuImportClient(AuthSessionClient auth, Transport transport) {
        this.auth = auth;
        this.transport = transport;
    }

    JSONObject commit(int restaurantId, int menuId, MenuImportDocument document, boolean imagesOnly)
            throws IOException {
        // Ids below 1 are rejected before any request is built.
        if (restaurantId < 1 || menuId < 1) throw new IOException("Zielmenü fehlt.");
        try {
            // imagesOnly switches both the action in the body and the endpoint.
            JSONObject body = new JSONObject().put("action",
                    imagesOnly ? "apply_product_images" : "import_ki_data")
                    .put("restaurant_id", restaurantId).put("menu_id", menuId).put("data", document.data);
            if (imagesOnly) {
                body.put("wizard_action", "apply_product_images");
            } else {
                // A full import explicitly sets the duplicate-related flags to false and
                // force_import to true.
                body.put("dedupe", false).put("skip_duplicates", false).put("force_import", true);
            }
            // The images-only endpoint also receives both ids in its query string.
            URI uri = URI.create("https://tavola.example/" + (imagesOnly
                    ? "menu_json_import.php?restaurant_id=" + restaurantId + "&menu_id=" + menuId
                    : "menu_editor.php"));
            // The snapshot is taken before the request, and the clear and header steps below are
            // tied to this value.
            long generation = auth.sessionGeneration();
            WorkspaceClient.Result result;
            try {
                result = transport.post(uri, body.toString().getBytes(StandardCharsets.UTF_8),
                        auth.sessionHeaders(uri));
            } catch (IOException transported) {
                // The transport failure is kept as the cause.
                throw new IOException("Import konnte nicht bestätigt werden. Menü zuerst neu laden; nicht erneut importieren.",
                        transported);
            }
            // If the generation moved while the request ran, the reply is rejected and its headers
            // are not taken over.
            if (auth.sessionGeneration() != generation)
                throw new IOException("Sitzung geändert. Importstatus im Menü prüfen.");
            // A redirect is handled like 401, and clearing is tied to the snapshot generation.
            if (result.status == 401 || result.status == 302)
                auth.clearIfGeneration(generation);
            if (result.status == 401 || result.status == 302)
                throw new IOException("Anmeldung abgelaufen. Importstatus im Menü prüfen.");
            JSONObject response;
            try { response = new JSONObject(result.body); }
            catch (JSONException invalid) {
                throw new IOException("Importstatus unklar. Menü zuerst neu laden; nicht erneut importieren.");
            }
            // Both status 200 and success true are required.
            if (result.status != HttpsURLConnection.HTTP_OK || !response.optBoolean("success"))
                throw new IOException("Import nicht bestätigt. Menü zuerst neu laden und Ergebnis prüfen.");
            auth.acceptSessionHeaders(uri, result.headers, generation);
            return response;
        } catch (JSONException bug) {
            throw new IOException("Import konnte nicht vorbereitet werden.", bug);
        }
    }

    /**
     * Allows 300 s for the reply, which is read through MenuImportDocument.read and so is limited
     * to MAX_BYTES.
     */
    private static WorkspaceClient.Result https(URI uri, byte[] body,
            java.util.Map<String, java.util.List<String>> requestHeaders) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000); connection.setReadTimeout(300000);
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        connection.setRequestProperty("Accept", "application/json");
        for (java.util.Map.Entry<String, java.util.List<String>> cookie : requestHeaders.entrySet())
            connection.setRequestProperty(cookie.getKey(), TextUtils.join("; ", cookie.getValue()));
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            int status = connection.getResponseCode();
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // A null stream gives an empty body, which commit then rejects as unclear JSON.
            String text = stream == null ? "" : MenuImportDocument.read(stream);
            if (stream != null) stream.close();
            return new WorkspaceClient.Result(status, text, connection.getHeaderFields());
        } finally {
            // Disconnect runs on every path, including a failed read.
            connection.disconnect();
        }
    }
}
