/*
 * Holds the one login session of the app in memory. `login` posts the account data to the
 * account endpoint and keeps the PHPSESSID cookie of the reply; every other client asks for the
 * session headers and hands the reply headers back, so a renewed cookie is kept. Each new session
 * raises the generation, which lets callers drop replies that span a login change.
 */
package com.qualetro.manager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class AuthSessionClient {
    static final AuthSessionClient INSTANCE = new AuthSessionClient();
    private static final String ENDPOINT = "https://registration.example/auth_session.php";

    static final class Response {
        final int status; final String body; final Map<String, List<String>> headers;
        Response(int status, String body, Map<String, List<String>> headers) {
            this.status = status; this.body = body; this.headers = headers;
        }
    }

    private String session = "";
    private long generation;

    synchronized boolean isLoggedIn() { return !session.isEmpty(); }
    synchronized long sessionGeneration() { return generation; }

    synchronized void clear() {
        if (!session.isEmpty()) generation++;
        session = "";
    }

    synchronized void clearIfGeneration(long expected) { if (generation == expected) clear(); }

    /**
     * Signs in with an e-mail address or user name. A refusal throws with the server's text when
     * it is short and plain, else with a general message.
     */
    void login(String login, String password) throws IOException {
        String form = "action=login&login=" + URLEncoder.encode(login, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8");
        Response response = post(form, Collections.emptyMap());
        String message = "";
        boolean success = false;
        try {
            JSONObject json = new JSONObject(response.body);
            message = json.optString("message");
            success = Boolean.TRUE.equals(json.opt("success"));
        } catch (JSONException ignored) {
        }
        String cookie = cookie(response.headers);
        if (response.status != HttpsURLConnection.HTTP_OK || !success || cookie == null) {
            throw new IOException(message.isEmpty() || message.length() > 400 || message.contains("<")
                    || message.toLowerCase(Locale.ROOT).contains("sql")
                    ? "Anmeldung nicht möglich. Bitte Zugangsdaten prüfen." : message);
        }
        synchronized (this) {
            session = cookie;
            generation++;
        }
    }

    /** Ends the session on the server when it can be reached; the local session always ends. */
    void logout() throws IOException {
        Map<String, List<String>> headers = sessionHeaders(URI.create(ENDPOINT));
        clear();
        if (!headers.isEmpty()) post("action=logout", headers);
    }

    synchronized Map<String, List<String>> sessionHeaders(URI uri) {
        if (session.isEmpty() || !"https".equals(uri.getScheme())) return Collections.emptyMap();
        return Collections.singletonMap("Cookie", Collections.singletonList("PHPSESSID=" + session));
    }

    void acceptSessionHeaders(URI uri, Map<String, List<String>> headers) {
        acceptSessionHeaders(uri, headers, sessionGeneration());
    }

    synchronized void acceptSessionHeaders(URI uri, Map<String, List<String>> headers, long expected) {
        String cookie = cookie(headers);
        if (cookie != null && generation == expected && !session.isEmpty()) session = cookie;
    }

    /** The PHPSESSID value of a Set-Cookie header, or null. */
    private static String cookie(Map<String, List<String>> headers) {
        if (headers == null) return null;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
            for (String value : header.getValue()) {
                String pair = value.split(";", 2)[0].trim();
                if (pair.startsWith("PHPSESSID=") && pair.length() > 10 && !pair.endsWith("=deleted")) {
                    return pair.substring(10);
                }
            }
        }
        return null;
    }

    private static Response post(String form, Map<String, List<String>> headers) throws IOException {
        byte[] post = form.getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection conn = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "TablioManager/0.4.4 Android");
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), String.join("; ", header.getValue()));
        }
        conn.setFixedLengthStreamingMode(post.length);
        try {
            try (OutputStream out = conn.getOutputStream()) { out.write(post); }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) try (InputStream source = in) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    if (body.size() + read > 65536) throw new IOException("Antwort zu groß");
                    body.write(buffer, 0, read);
                }
            }
            return new Response(status, new String(body.toByteArray(), StandardCharsets.UTF_8),
                    conn.getHeaderFields());
        } finally { conn.disconnect(); }
    }
}
