/*
 * Checks and submits a self-service account registration as a URL-encoded form POST, then turns
 * the JSON reply into a message for the user. `register` runs `validate` first, encodes the fields
 * in a fixed order and hands the bytes to a `Transport`, by default an HTTPS POST. It then
 * interprets the status code and the JSON body. Every failure is an IOException with a German
 * message, and `Rejected` marks a reply in which the server refused. A null transport makes
 * `register` stop before anything is sent.
 */
package com.qualetro.manager;

import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class RegistrationClient {
    /**
     * Thrown only when the reply parsed but lacked a boolean success true.
     */
    static final class Rejected extends IOException {
        Rejected(String message) { super(message); }
    }

    interface Transport { AuthSessionClient.Response send(byte[] post) throws IOException; }

    static final class Result {
        final String message;
        final boolean emailSent;
        Result(String message, boolean emailSent) { this.message = message; this.emailSent = emailSent; }
    }

    private final Transport transport;

    RegistrationClient() { this.transport = RegistrationClient::https; }
    RegistrationClient(Transport transport) { this.transport = transport; }
    /**
     * False only when the second constructor was given null.
     */
    boolean available() { return transport != null; }

    private static AuthSessionClient.Response https(byte[] post) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://registration.example/auth_session.php").openConnection();
        // Redirects are not followed, so a 3xx comes back as its own status, which `register`
        // treats as a failure.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "TablioManager/0.4.4 Android");
        conn.setFixedLengthStreamingMode(post.length);
        try {
            try (OutputStream out = conn.getOutputStream()) { out.write(post); }
            int status = conn.getResponseCode();
            // For 4xx and 5xx the body comes from the error stream, which may be null, hence the
            // check below.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) try (InputStream source = in) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    // Caps the body at 65536 bytes: with 65000 bytes buffered, a 4096-byte read
                    // throws before anything is written.
                    if (body.size() + read > 65536) throw new IOException("Antwort zu groß");
                    body.write(buffer, 0, read);
                }
            }
            return new AuthSessionClient.Response(status, new String(body.toByteArray(), StandardCharsets.UTF_8),
                    Collections.emptyMap());
        } finally { conn.disconnect(); }
    }

    /**
     * Returns the first failing check's message, or an empty string if all pass; missing keys
     * count as empty.
     */
    static String validate(Map<String, String> values, String password, String confirm) {
        for (String field : new String[]{"first_name", "last_name", "email"}) {
            if (values.getOrDefault(field, "").trim().isEmpty()) return "Bitte Vorname, Nachname und E-Mail ausfüllen.";
        }
        // The email key is present here because the loop above already rejected a missing or blank
        // one.
        if (!Patterns.EMAIL_ADDRESS.matcher(values.get("email").trim()).matches()) {
            return "Bitte eine gültige E-Mail-Adresse eingeben.";
        }
        // Length counts UTF-16 chars, and the password is neither trimmed nor checked beyond
        // length and match.
        if (password.length() < 6) return "Das Passwort muss mindestens 6 Zeichen lang sein.";
        if (!password.equals(confirm)) return "Die Passwörter stimmen nicht überein.";
        return "";
    }

    Result register(Map<String, String> values, String password, String confirm) throws IOException {
        String error = validate(values, password, confirm);
        if (!error.isEmpty()) throw new IOException(error);
        if (!available()) {
            throw new IOException("Die Registrierung ist in dieser Testversion noch nicht freigeschaltet. "
                    + "Deine Daten wurden nicht gesendet.");
        }
        StringBuilder form = new StringBuilder("action=register");
        // Every listed field is sent, with an empty value when absent; any other keys in `values`
        // are ignored.
        for (String name : new String[]{"first_name", "last_name", "email", "phone", "mobile", "address",
                "district", "postal_code", "city", "country", "latitude", "longitude", "formatted_address"}) {
            form.append('&').append(name).append('=')
                    .append(URLEncoder.encode(values.getOrDefault(name, "").trim(), "UTF-8"));
        }
        byte[] post = form.append("&password=").append(URLEncoder.encode(password, "UTF-8"))
                .append("&password_confirm=").append(URLEncoder.encode(confirm, "UTF-8"))
                .toString().getBytes(StandardCharsets.UTF_8);
        AuthSessionClient.Response response;
        // A transport error is reworded to check the mailbox first, since the server may have
        // stored the account before the failure.
        try { response = transport.send(post); }
        catch (IOException e) {
            throw new IOException("Die Registrierung konnte nicht bestätigt werden. "
                    + "Bitte nicht sofort erneut absenden; prüfe zuerst dein E-Mail-Postfach.");
        } finally { Arrays.fill(post, (byte) 0); }
        if (response.status != HttpsURLConnection.HTTP_OK) throw new IOException("Der Server konnte die Registrierung nicht bestätigen. "
                + "Bitte zuerst dein E-Mail-Postfach prüfen.");
        try {
            JSONObject json = new JSONObject(response.body);
            String message = json.optString("message");
            // Only a JSON boolean true counts; "true" as a string or 1 is treated as a refusal.
            if (!Boolean.TRUE.equals(json.opt("success"))) {
                // The server text is replaced by a generic one when it is empty, over 400 chars,
                // contains '<' or contains "sql" in any case.
                throw new Rejected(message.isEmpty() || message.length() > 400 || message.contains("<")
                        || message.toLowerCase(Locale.ROOT).contains("sql")
                        ? "Registrierung nicht möglich. Bitte Eingaben prüfen." : message);
            }
            // An explicit email_sent wins; otherwise the message text decides it.
            boolean emailSent = json.has("email_sent") ? json.optBoolean("email_sent")
                    : !message.contains("konnte nicht gesendet");
            return new Result(emailSent
                    ? "Konto angelegt. Bitte bestätige deine E-Mail-Adresse über den Link in der E-Mail. "
                        + "Danach kannst du dich anmelden."
                    : "Konto angelegt, aber die Bestätigungsmail konnte nicht gesendet werden. "
                        + "Bitte Tablio kontaktieren; nicht erneut registrieren.", emailSent);
        } catch (JSONException e) { throw new IOException("Die Serverantwort konnte nicht bestätigt werden. "
                + "Bitte zuerst dein E-Mail-Postfach prüfen."); }
    }
}
