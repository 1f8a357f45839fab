/*
 * Asks a server whether a newer app package exists and turns its JSON reply into a Release. check
 * passes the current version code to a Source, which by default is an HTTPS GET capped at 32 KiB
 * that follows no redirects, and then hands the body to parse. parse rejects any reply whose
 * identity fields or download link differ from the expected constants. A Source can be supplied
 * directly, so parsing works without network access.
 */
package com.qualetro.manager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/** Enger, JSON-basierter Vertrag für einen Server-Paketlink. */
final class AppUpdateClient {
    interface Source {
        /**
         * Returns the raw JSON body for the given installed version code.
         */
        String get(long currentCode) throws Exception;
    }

    /**
     * parse accepts a reply only if its download_url equals this constant exactly.
     */
    static final String DOWNLOAD = "https://manager.example/app_download_latest.php?app=manager";
    private final Source source;

    static final class Release {
        /**
         * available is true only when the server's code is greater than the installed one.
         */
        final long code;
        final String version;
        final boolean available;

        Release(long releaseCode, String label, boolean available) {
            this.code = releaseCode;
            this.version = label;
            this.available = available;
        }
    }

    AppUpdateClient() {
        // The default source performs the network request in fetch.
        this(AppUpdateClient::fetch);
    }

    AppUpdateClient(Source updateSource) {
        source = updateSource;
    }

    Release check(long currentCode) throws Exception {
        return parse(source.get(currentCode), currentCode);
    }

    static Release parse(String body, long currentCode) throws Exception {
        final org.json.JSONObject json = new org.json.JSONObject(body);
        // All three identity fields must match or an IOException is thrown; a missing ok field
        // reads as false.
        if (!json.optBoolean("ok")
            || !"manager".equals(json.optString("app"))
            || !"com.example.manager".equals(json.optString("package"))) {
            throw new IOException("Ungültige Versionsdaten");
        }
        if (!json.optBoolean("has_apk")) {
            // No package on the server is not an error: code 0, an empty label and not available.
            return new Release(0, "", false);
        }
        final long code = json.optLong("version_code", 0);
        final String label = json.optString("version").trim();
        // Example: version_code 42 and version " 1.5 " give the label "1.5"; this is available for
        // current 41 but not for 42.
        if (code <= 0 || label.isEmpty() || label.length() > 80
            || !DOWNLOAD.equals(json.optString("download_url"))) {
            throw new IOException("Ungültige Versionsdaten");
        }
        return new Release(code, label, code > currentCode);
    }

    private static String fetch(long currentCode) throws Exception {
        final HttpsURLConnection connection = (HttpsURLConnection)
            new URL(
                "https://manager.example/app_update_check.php?app=manager"
                    + "&current_version_code=" + currentCode
            ).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        // Redirects are not followed, so any non-200 answer, including 3xx, becomes an
        // IOException.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Versionsprüfung nicht verfügbar");
            }
            try (InputStream input = connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[2048];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // The reply is capped at 32 KiB and checked before each chunk is appended.
                    if (output.size() + read > 32 * 1024) {
                        throw new IOException("Versionsdaten zu groß");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }
}
