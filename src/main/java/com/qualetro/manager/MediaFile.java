/*
 * Collects a picked content Uri's display name, byte size and pixel dimensions into an immutable
 * MediaFile. read() first queries the content resolver's openable columns, then falls back to a
 * name derived from the MIME type. It then measures images by decoding only their bounds and
 * videos through their metadata. Only the metadata query can make it fail.
 */
package com.qualetro.manager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.IOException;
import java.io.InputStream;

final class MediaFile {
    final Uri uri;
    final String name;
    final long size;
    final int width;
    final int height;

    MediaFile(Uri uri, String name, long size, int width, int height) {
        this.uri = uri;
        this.name = name;
        this.size = size;
        this.width = width;
        this.height = height;
    }

    static MediaFile read(Context context, Uri uri) throws IOException {
        String name = "";
        // -1 marks an unknown size when the provider reports no SIZE column or a null value.
        long size = -1;
        // Display name and size come from one metadata query; a failing
        // query makes the whole file unreadable.
        try (Cursor cursor = context.getContentResolver().query(
                uri,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null,
                null,
                null
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                final int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                final int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameColumn >= 0 && !cursor.isNull(nameColumn))
                    name = cursor.getString(nameColumn);
                if (sizeColumn >= 0 && !cursor.isNull(sizeColumn))
                    size = cursor.getLong(sizeColumn);
            }
        } catch (Exception e) {
            throw new IOException("Die ausgewählte Datei konnte nicht gelesen werden.");
        }
        String mime = context.getContentResolver().getType(uri);
        // Example: an unnamed item of type image/png gets the fixed base name with ".png"; an
        // unknown or null type gets no extension.
        if (name.isEmpty()) {
            String extension = "image/jpeg".equals(mime) ? ".jpg" :
                    "image/png".equals(mime) ? ".png" :
                            "video/mp4".equals(mime) ? ".mp4" : "";
            name = "Acme-Datei" + extension;
        }
        // Zero stays as the unknown-dimension value for other types, for a null type, or after any
        // failure below; such failures are swallowed so the file is still returned.
        int width = 0;
        int height = 0;
        try {
            if (mime != null && mime.startsWith("image/")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(input, null, options);
                }
                // A failed decode reports -1; only the image branch clamps to zero.
                width = Math.max(0, options.outWidth);
                height = Math.max(0, options.outHeight);
            } else if (mime != null && mime.startsWith("video/")) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, uri);
                    // A missing metadata value makes parseInt throw; if only the height is
                    // missing, the width already parsed is kept and the height stays zero.
                    width = Integer.parseInt(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    );
                    height = Integer.parseInt(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    );
                } finally {
                    // Released in finally so the retriever is freed even when setDataSource or
                    // parsing throws.
                    retriever.release();
                }
            }
        } catch (Exception ignored) {
        }
        return new MediaFile(uri, name, size, width, height);
    }
}
