/*
 * Wraps the upload settings object sent by the server. The constructor checks its three numeric
 * limits once, and later calls answer per-file questions from the same object. Extension checks
 * read the image and video arrays on every call and compare them against the lowercased text after
 * the last dot of the file name.
 */
package com.qualetro.manager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class UploadPolicy {
    final JSONObject raw;
    final long maxFileBytes;
    final int maxFiles;
    final int chunkBytes;
    /**
     * A missing key defaults to 0 and so fails the range check. The allowed ranges are 1 byte to 1
     * GiB per file, 1 to 10 files per batch, and 64 KiB to 9 MiB per chunk.
     */
    UploadPolicy(final JSONObject policy) throws IOException {
        raw = policy;
        maxFileBytes = policy.optLong("max_file_bytes", 0);
        maxFiles = policy.optInt("max_batch_files", 0);
        chunkBytes = policy.optInt("chunk_bytes", 0);
        if (maxFileBytes < 1 || maxFileBytes > 1024L * 1024L * 1024L
            || maxFiles < 1 || maxFiles > 10
            || chunkBytes < 65536 || chunkBytes > 9 * 1024 * 1024) {
            throw new IOException("Ungültige Upload-Vorgaben von Kartenwerk.");
        }
    }
    boolean isVideo(final String name) { return contains(raw.optJSONArray("video_extensions"), extension(name)); }
    boolean supported(final String name) { return isVideo(name) || contains(raw.optJSONArray("image_extensions"), extension(name)); }
    /**
     * Returns the message for the first rule that fails, or null when the file passes. The name
     * limit counts UTF-8 bytes, so 100 two-byte characters (200 bytes) still pass. The size in the
     * message is rounded down, so a limit of 1572864 bytes is shown as 1 MB.
     */
    String validate(final String name, final long size) {
        if (name == null || name.isEmpty() || name.getBytes(StandardCharsets.UTF_8).length > 255) return "Der Dateiname ist zu lang oder leer.";
        if (!supported(name)) return "Dieses Format wird nicht unterstützt. Bitte ein unterstütztes Bild oder Video auswählen.";
        if (size == 0) return "Die Datei ist leer.";
        if (size > maxFileBytes) return "Die Datei ist größer als " + (maxFileBytes / 1048576) + " MB.";
        return null;
    }
    /**
     * Returns image_max_dimension from the first entry whose key matches. It returns 0 when the
     * array, a matching entry or the field is absent.
     */
    int imageLimit(final String category) {
        final JSONArray categories = raw.optJSONArray("categories");
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                final JSONObject item = categories.optJSONObject(i);
                if (item != null && category.equals(item.optString("key"))) return item.optInt("image_max_dimension", 0);
            }
        }
        return 0;
    }
    private static boolean contains(final JSONArray values, final String wanted) {
        if (values != null) for (int i = 0; i < values.length(); i++) if (wanted.equals(values.optString(i))) return true;
        return false;
    }
    /**
     * "photo.JPG" yields "jpg". A name without a dot, or one ending in a dot, yields "", which
     * matches an extension array only if that array lists "".
     */
    private static String extension(final String name) {
        final int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
