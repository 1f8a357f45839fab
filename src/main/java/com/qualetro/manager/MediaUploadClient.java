/*
 * Uploads one media file to the server as a series of multipart POST chunks, each carrying the
 * same random upload id plus index, count, size, name, title and category fields. upload validates
 * the request and reads the stream into one reused buffer, one chunk at a time. It sends each
 * chunk through a Transport (by default the HTTPS method below) with session headers from
 * AuthSessionClient, and it checks every JSON reply before taking over its session headers and
 * moving on. cancel may be called from another thread: it sets a volatile flag that is checked
 * between reads and writes, and it disconnects the open connection, if any.
 */
package com.qualetro.manager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class MediaUploadClient {
    /**
     * Sends one chunk with its form fields; only the first chunkLength bytes of chunk are payload,
     * and the rest of the array holds stale buffer content.
     */
    interface Transport {
        WorkspaceClient.Result send(Map<String, String> fields, byte[] chunk, int chunkLength,
                Map<String, List<String>> requestHeaders) throws IOException;
    }
    /**
     * Receives the bytes confirmed so far and the total; finalizing is true once, just before the
     * last chunk is sent.
     */
    interface Progress { void update(long sent, long total, boolean finalizing); }

    private static final URI URI_UPLOAD = URI.create("https://tavola.example/upload_media_chunk.php");
    private final AuthSessionClient auth;
    private final Transport transport;
    /**
     * Set only by the built-in HTTPS transport while a request is open, so cancel can disconnect
     * it; a custom Transport never sets it.
     */
    private volatile HttpsURLConnection active;
    private volatile boolean cancelled;

    MediaUploadClient(AuthSessionClient auth) { this.auth = auth; this.transport = this::https; }
    MediaUploadClient(AuthSessionClient auth, Transport transport) { this.auth = auth; this.transport = transport; }

    /**
     * Disconnecting the live connection makes a blocked write or read fail, and upload reports
     * that as a cancellation because the flag is already set.
     */
    void cancel() { cancelled = true; HttpsURLConnection c = active; if (c != null) c.disconnect(); }
    boolean isCancelled() { return cancelled; }

    JSONObject upload(InputStream input, String fileName, long fileSize, String title, String category,
                      UploadPolicy policy, Progress progress) throws IOException {
        String error = policy.validate(fileName, fileSize);
        if (error != null) throw new IOException(error);
        // Checked after the policy: a size below 1 or any category other than the two accepted
        // values is rejected before anything is read.
        if (fileSize < 1 || !category.matches("produkte|backgrounds"))
            throw new IOException("Ungültige Upload-Auswahl.");
        // Ceiling division: a 10-byte file with chunkBytes 4 gives (10 + 3) / 4 = 3 chunks of 4, 4
        // and 2 bytes.
        int chunks = (int) ((fileSize + policy.chunkBytes - 1) / policy.chunkBytes);
        if (chunks > 100) throw new IOException("Die Datei benötigt zu viele Upload-Teile.");
        // One id covers all chunks of this file, and every call starts a new id.
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        byte[] buffer = new byte[policy.chunkBytes];
        long offset = 0; JSONObject last = null;
        for (int index = 0; index < chunks; index++) {
            checkCancelled();
            // Only the final chunk can be shorter; in the example above it is min(4, 10 - 8) = 2.
            int expected = (int) Math.min(policy.chunkBytes, fileSize - offset);
            int copied = 0;
            while (copied < expected) {
                // A stream may return fewer bytes than asked, so reading repeats until the chunk
                // is full; an early end of stream means the file is shorter than fileSize.
                int read = input.read(buffer, copied, expected - copied);
                if (read < 0) throw new IOException("Die Datei ist kürzer als angegeben. Bitte neu auswählen.");
                if (read > 0) copied += read;
                checkCancelled();
            }
            // After the last chunk the stream must be exhausted, otherwise the file grew
            if (index == chunks - 1 && input.read() != -1)
                throw new IOException("Die Dateigröße hat sich geändert. Bitte neu auswählen.");
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("action", "upload_chunk");
            fields.put("upload_id", uploadId);
            fields.put("chunk_index", String.valueOf(index));
            fields.put("chunk_count", String.valueOf(chunks));
            fields.put("file_size", String.valueOf(fileSize));
            fields.put("file_name", fileName);
            fields.put("media_title", title);
            fields.put("category", category);
            // The finalizing signal goes out before the last request, and offset still excludes
            // that chunk at this point.
            if (index == chunks - 1) progress.update(offset, fileSize, true);
            WorkspaceClient.Result result;
            try {
                // Session headers are fetched per chunk, so headers taken from the previous reply
                // are used for this one.
                result = transport.send(fields, buffer, copied, auth.sessionHeaders(URI_UPLOAD));
            } catch (IOException network) {
                if (cancelled) throw new IOException("Upload abgebrochen.");
                throw new IOException("Die Übertragung wurde nicht bestätigt. Bitte zuerst die Medienbibliothek aktualisieren, bevor du dieselbe Datei erneut hochlädst.");
            }
            if (result.status == 401) { auth.clear(); throw new IOException("Die Anmeldung ist abgelaufen. Bitte erneut anmelden."); }
            try { last = new JSONObject(result.body); }
            catch (Exception invalid) { throw new IOException("Tavola hat den Upload nicht bestätigt. Bitte deine Medienbibliothek prüfen."); }
            // A non-200 status or a success value other than boolean true fails the upload with
            // the server's message.
            if (result.status != HttpsURLConnection.HTTP_OK || !Boolean.TRUE.equals(last.opt("success"))) {
                String message = last.optString("message", "Der Upload wurde nicht abgeschlossen.");
                // Server text longer than 400 characters or containing angle brackets is replaced
                // by the generic message.
                if (message.length() > 400 || message.contains("<") || message.contains(">"))
                    message = "Der Upload wurde nicht abgeschlossen.";
                throw new IOException(message);
            }
            boolean isLast = index == chunks - 1;
            // complete must be true exactly on the last chunk, and each earlier reply must count
            // the chunks received so far; for index 1 of 3, received_chunks must be 2 and complete
            // false.
            if (!Boolean.valueOf(isLast).equals(last.opt("complete")) ||
                    (!isLast && last.optInt("received_chunks", -1) != index + 1))
                throw new IOException("Die Upload-Reihenfolge wurde nicht bestätigt. Bitte die Bibliothek prüfen.");
            // The final reply must echo the declared size as original_size and report a positive
            // final_size.
            if (isLast && (last.optLong("original_size", -1) != fileSize || last.optLong("final_size", 0) < 1))
                throw new IOException("Die gespeicherte Datei wurde nicht vollständig bestätigt. Bitte die Bibliothek prüfen.");
            // Session headers are taken over only after the reply has passed all checks.
            auth.acceptSessionHeaders(URI_UPLOAD, result.headers);
            offset += copied;
            progress.update(offset, fileSize, false);
        }
        // chunks is at least 1 because fileSize is at least 1, so the returned final reply is
        // never null.
        return last;
    }

    private void checkCancelled() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("Upload abgebrochen.");
    }

    /**
     * Builds a multipart/form-data body: one text part per field in insertion order, then a binary
     * part named chunk, then the closing boundary, with a new random boundary for each request.
     */
    private WorkspaceClient.Result https(Map<String, String> fields, byte[] chunk, int length,
            java.util.Map<String, java.util.List<String>> requestHeaders) throws IOException {
        String boundary = "Tavola" + UUID.randomUUID().toString().replace("-", "");
        StringBuilder head = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet())
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(entry.getKey()).append("\"\r\n\r\n").append(entry.getValue()).append("\r\n");
        byte[] before = head.append("--").append(boundary)
                .append("\r\nContent-Disposition: form-data; name=\"chunk\"; filename=\"chunk.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                .toString().getBytes(StandardCharsets.UTF_8);
        byte[] after = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection = (HttpsURLConnection) URI_UPLOAD.toURL().openConnection();
        // Published before any network call so that cancel can disconnect it.
        active = connection;
        // Redirects are not followed, so they reach upload as a non-200 status.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000); connection.setReadTimeout(660000);
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "TavolaManager/0.2 Android");
        // The values of each header are joined with "; " into one request property.
        for (java.util.Map.Entry<String, java.util.List<String>> header : requestHeaders.entrySet()) {
            StringBuilder value = new StringBuilder();
            for (String part : header.getValue()) {
                if (value.length() > 0) value.append("; "); value.append(part);
            }
            connection.setRequestProperty(header.getKey(), value.toString());
        }
        // The declared length must equal the exact bytes written below: the prefix, length payload
        // bytes and the suffix.
        connection.setFixedLengthStreamingMode(before.length + length + after.length);
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(before);
                // Writes in 16 KiB slices so that a cancellation is noticed between slices; 40000
                // bytes go out as 16384, 16384 and 7232.
                for (int written = 0; written < length; written += 16384) {
                    checkCancelled(); out.write(chunk, written, Math.min(16384, length - written));
                }
                out.write(after);
            }
            int status = connection.getResponseCode();
            // Error statuses carry their body on the error stream, which may be null; the body is
            // then empty and JSON parsing in upload fails.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (stream != null) try (InputStream in = stream) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = in.read(buffer)) != -1) {
                    // Replies larger than 64 KiB are rejected instead of buffered.
                    if (bytes.size() + read > 65536) throw new IOException("Ungültige Upload-Antwort.");
                    bytes.write(buffer, 0, read);
                }
            }
            return new WorkspaceClient.Result(status, new String(bytes.toByteArray(), StandardCharsets.UTF_8),
                    connection.getHeaderFields());
        } finally {
            // Runs on every path, clearing active and releasing the connection.
            active = null; connection.disconnect();
        }
    }
}
