/*
 * Loads image previews for a fixed set of workspace actions into ImageViews, off the UI thread and
 * with an in-memory cache. load() shows a cache hit or a placeholder, then queues a job on a
 * two-thread pool. The job calls fetch(), which builds the checked endpoint and gets the bytes
 * through the Transport. fetch() then checks status, type, size and dimensions, decodes the bitmap
 * and passes the response headers to auth. Two counters guard against stale results: the loader's
 * generation, bumped by clear(), and the session generation from auth. A result is shown only if
 * both are unchanged back on the UI thread.
 */
package com.qualetro.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

final class MediaPreviewLoader {
    /**
     * Pluggable fetch step; the two-argument constructor uses the HTTPS method below, and the
     * three-argument one accepts any other Transport.
     */
    interface Transport { Result fetch(URI uri, Map<String, List<String>> headers) throws IOException; }
    static final class Result {
        final int status; final String mime; final byte[] bytes;
        final Map<String, java.util.List<String>> headers;
        Result(int status, String mime, byte[] bytes, Map<String, java.util.List<String>> headers) { this.status = status; this.mime = mime; this.bytes = bytes; this.headers = headers; }
    }
    private final Activity activity;
    private final AuthSessionClient auth;
    private final Transport transport;
    private final ExecutorService jobs = Executors.newFixedThreadPool(2);
    /**
     * Capacity is 8 MiB of bitmap memory, because sizeOf counts bytes rather than entries.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
    };
    private volatile int generation;

    MediaPreviewLoader(Activity activity, AuthSessionClient auth) {
        this(activity, auth, MediaPreviewLoader::https);
    }

    MediaPreviewLoader(Activity activity, AuthSessionClient auth, Transport transport) {
        this.activity = activity; this.auth = auth; this.transport = transport;
    }

    /**
     * Bumping generation makes queued jobs skip their fetch and makes finished ones discard their
     * bitmap instead of showing it.
     */
    void clear() { generation++; cache.evictAll(); }
    void close() { clear(); jobs.shutdownNow(); }

    static URI endpoint(String action) throws IOException {
        // Only thumbnail or image_view for the listed sources with a positive id, or restaurant_qr
        // with a positive restaurant id, pass; anything else is rejected before any request is
        // made.
        if (!action.matches("(?:(?:thumbnail|image_view)&source=(?:media|photo|system|product|restaurant)&id=[1-9][0-9]*|restaurant_qr&restaurant_id=[1-9][0-9]*)")) {
            throw new IOException("Ungültige Vorschau.");
        }
        return URI.create("https://acme.example/api/manager_workspace.php?action=" + action);
    }

    Bitmap fetch(String action, long expectedGeneration) throws IOException {
        Result response = transport.fetch(endpoint(action), auth.sessionHeaders(endpoint(action)));
        // Checked before the status, so a response that arrives after the session changed is
        // thrown away even if it is a 401.
        if (auth.sessionGeneration() != expectedGeneration) throw new IOException("Sitzung geändert.");
        if (response.status == 401) {
            auth.clearIfGeneration(expectedGeneration);
            throw new IOException("Bitte erneut anmelden.");
        }
        // image_view actions allow up to 12 MiB and 1600 pixels per side; all others allow 512 KiB
        // and 1024 pixels.
        int limit = action.startsWith("image_view") ? 12 * 1024 * 1024 : 512 * 1024;
        if (response.status != HttpsURLConnection.HTTP_OK || !response.mime.toLowerCase(Locale.ROOT).startsWith("image/") || response.bytes.length > limit)
            throw new IOException("Vorschau nicht verfügbar.");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(response.bytes, 0, response.bytes.length, bounds);
        int max = action.startsWith("image_view") ? 1600 : 1024;
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > max || bounds.outHeight > max)
            throw new IOException("Vorschau zu groß.");
        Bitmap bitmap = BitmapFactory.decodeByteArray(response.bytes, 0, response.bytes.length);
        if (bitmap == null) throw new IOException("Bild nicht verfügbar.");
        // Headers reach auth only after a usable bitmap exists, so failed previews never pass on
        // their headers.
        auth.acceptSessionHeaders(endpoint(action), response.headers, expectedGeneration);
        return bitmap;
    }

    void load(ImageView view, String action, String label) {
        int requestGeneration = generation;
        long sessionGeneration = auth.sessionGeneration();
        // Keying by session generation keeps a bitmap fetched under one session from being served
        // under another.
        String key = sessionGeneration + ":" + action;
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            view.setContentDescription(label);
            return;
        }
        view.setImageResource(android.R.drawable.ic_menu_gallery);
        view.setContentDescription(label + " · Vorschau wird geladen");
        jobs.execute(() -> {
            Bitmap loaded = null;
            try {
                // Skip the fetch if clear() ran since this request was queued.
                if (requestGeneration == generation) loaded = fetch(action, sessionGeneration);
            } catch (IOException ignored) {
            }
            Bitmap result = loaded;
            activity.runOnUiThread(() -> {
                // Stale results are recycled rather than cached, since nothing else holds a
                // reference to them.
                if (activity.isFinishing() || activity.isDestroyed()
                        || requestGeneration != generation
                        || sessionGeneration != auth.sessionGeneration()) {
                    if (result != null) result.recycle();
                    return;
                }
                // Cached before the attachment check, so a view that has left the window still
                // leaves its bitmap for the next load of the same key.
                if (result != null) cache.put(key, result);
                if (!view.isAttachedToWindow()) return;
                if (result != null) {
                    view.setImageBitmap(result);
                    view.setContentDescription(label);
                } else {
                    view.setImageResource(android.R.drawable.ic_menu_report_image);
                    view.setContentDescription(label + " · Vorschau nicht verfügbar");
                }
            });
        });
    }

    private static Result https(URI uri, Map<String, List<String>> extraHeaders) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        // Redirects are not followed, so a 3xx comes back as a non-200 status that fetch()
        // rejects.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "image/png, image/jpeg");
        for (Map.Entry<String, List<String>> e : extraHeaders.entrySet())
            connection.setRequestProperty(e.getKey(), TextUtils.join("; ", e.getValue()));
        try {
            int status = connection.getResponseCode();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Other statuses return an empty body. An unknown content length of -1 passes the
            // first check, and the loop's running 12 MiB limit applies instead.
            if (status == HttpsURLConnection.HTTP_OK) {
                if (connection.getContentLength() > 12 * 1024 * 1024) throw new IOException("Vorschau zu groß.");
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192]; int read;
                    while ((read = in.read(buffer)) != -1) {
                        // The interrupt check lets shutdownNow() in close() stop a download
                        // partway through.
                        if (Thread.currentThread().isInterrupted() || out.size() + read > 12 * 1024 * 1024)
                            throw new IOException("Vorschau abgebrochen.");
                        out.write(buffer, 0, read);
                    }
                }
            }
            return new Result(status, connection.getContentType() == null ? "" : connection.getContentType(),
                    out.toByteArray(), connection.getHeaderFields());
        } finally { connection.disconnect(); }
    }
}
