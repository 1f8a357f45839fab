/*
 * Shows a map preview of a chosen place by loading the zoom-16 OpenStreetMap tiles that cover the
 * view's area and drawing them centred on the place, with a pin and an attribution label. create
 * adds a hidden NativeMap to the parent and returns a Preview that forwards to it. show posts
 * request(), which works out the tile range and raises a generation counter. A single worker
 * thread then loads the tiles through Tiles, which by default is a disk cache with expiry and
 * conditional requests, and hands them back to the UI thread. Results from a superseded generation
 * are dropped, and close stops the worker and detaches the view.
 */
package com.qualetro.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Kartenvorschau der ausgewählten Adresse aus OpenStreetMap-Kacheln. */
final class AddressMap {
    /**
     * Receives user-facing status texts; every call in this file happens on the UI thread, either
     * from request or from the runOnUiThread callback.
     */
    interface Listener {
        void state(String message);
    }

    /**
     * Handle returned by create; after close, show is ignored and the view is gone from its
     * parent.
     */
    interface Preview {
        void show(AddressLookup.Place place);

        void clear();

        void close();
    }

    interface Factory {
        Preview create(MainActivity activity, LinearLayout parent, Listener listener);
    }

    /**
     * Returns one 256-pixel tile; NativeMap calls it only from its worker thread, so
     * implementations may block.
     */
    interface Tiles {
        Bitmap load(int zoom, int x, int y) throws IOException;
    }

    static Preview create(MainActivity activity, LinearLayout parent, Listener listener) {
        // The default source caches tiles under the activity's cache directory.
        return create(activity, parent, listener, new CachedTiles(activity.getCacheDir()));
    }

    static Preview create(
        MainActivity activity,
        LinearLayout parent,
        Listener listener,
        Tiles tiles
    ) {
        final NativeMap nativeMap = new NativeMap(activity, listener, tiles);
        // Starts hidden so nothing is shown until show is called; the height is fixed at 240 dp
        // via activity.dp.
        nativeMap.setVisibility(View.GONE);
        final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            activity.dp(240)
        );
        parent.addView(nativeMap, layout);
        return new Preview() {
            @Override
            public void show(AddressLookup.Place place) {
                nativeMap.show(place);
            }

            @Override
            public void clear() {
                nativeMap.clear();
            }

            @Override
            public void close() {
                // Stops the view and its worker first, then detaches it, so no late UI callback
                // touches a removed view.
                nativeMap.close();
                parent.removeView(nativeMap);
            }
        };
    }

    /** OSM-Kacheln folgen der Mercator-Formel. */
    static double[] pixel(double lat, double lon, int zoom) {
        // World size in pixels at this zoom is 256·2^zoom, and latitude is clamped to ±85° because
        // tan and log diverge toward the poles. Example: lat 0, lon 0, zoom 16 gives scale
        // 16,777,216; x = 180/360·scale = 8,388,608, and mercator = log(0 + 1) = 0, so y =
        // 0.5·scale = 8,388,608, the centre of the world.
        final double scale = 256d * Math.pow(2d, zoom);
        final double boundedLatitude = Math.max(-85d, Math.min(85d, lat));
        final double radians = Math.toRadians(boundedLatitude);
        final double x = (lon + 180d) / 360d * scale;
        final double mercator = Math.log(Math.tan(radians) + 1 / Math.cos(radians));
        final double y = (1 - mercator / Math.PI) / 2 * scale;
        return new double[] { x, y };
    }

    /** Exakt die vom öffentlichen OSM-Tile-Dienst verwendete HTTPS-Kachel. */
    static String url(int zoom, int x, int y) {
        // No range check happens here; NativeMap passes x already wrapped into 0..2^16−1 and y
        // within range.
        return "https://tile.openstreetmap.org/" + zoom + "/" + x + "/" + y + ".png";
    }

    /** Strikter URL-Schutz gegen Dateiwege, Dienstmissbrauch und Authority-Tricks. */
    static boolean allowed(String raw) {
        // Accepts only https, that exact host, no user info, no explicit port (even 443), a path
        // of 1–2 digit zoom/x/y.png and no query; a string URI.create cannot parse falls into the
        // catch and yields false.
        try {
            final URI uri = URI.create(raw);
            return "https".equals(uri.getScheme())
                && "tile.openstreetmap.org".equals(uri.getHost())
                && uri.getRawUserInfo() == null
                && uri.getPort() == -1
                && uri.getPath().matches("/\\d{1,2}/\\d+/\\d+\\.png")
                && uri.getQuery() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Cachet bereits heruntergeladene Kacheln dauerhaft und prüft Ablauf/ETag. */
    static final class CachedTiles implements Tiles {
        /**
         * Each tile is stored as two files in this subfolder: key.png with the image bytes and
         * key.json with expires, etag and modified.
         */
        private final File directory;

        CachedTiles(File cacheDirectory) {
            this.directory = new File(cacheDirectory, "osm-visible-tiles");
        }

        /**
         * Synchronized so two loads never write the same image or metadata files at once. The
         * order of work is: return a fresh cached image, otherwise make a conditional or plain
         * request, then update the cache.
         */
        @Override
        public synchronized Bitmap load(
            int zoom,
            int x,
            int y
        ) throws IOException {
            // A missing cache folder that cannot be created surfaces as IOException, which
            // NativeMap reports as a connection problem.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Map cache unavailable");
            }
            // Example key: zoom 16, x 34000, y 22000 gives "16-34000-22000".
            final String key = zoom + "-" + x + "-" + y;
            final File image = new File(directory, key + ".png");
            final File metadata = new File(directory, key + ".json");
            JSONObject meta = new JSONObject();
            if (metadata.isFile()) {
                try {
                    // Metadata is capped at 16 KiB; an oversized or unparsable file leaves meta
                    // empty, so expires is 0 and no validators are sent.
                    meta = new JSONObject(read(metadata, 16 * 1024));
                } catch (Exception ignored) {
                    // Eine defekte Metadatei macht nur den Cache ungültig, bewahrt aber Bildcache.
                }
            }
            // decodeFile returns null for an unreadable file, which is treated the same as having
            // no cached image.
            Bitmap cached = image.isFile()
                ? BitmapFactory.decodeFile(image.getAbsolutePath())
                : null;
            // A tile counts as fresh only while expires lies in the future; when expires is
            // missing it reads as 0, so the tile is always revalidated.
            if (cached != null && meta.optLong("expires", 0) > System.currentTimeMillis()) {
                return cached;
            }

            final HttpsURLConnection connection = (HttpsURLConnection)
                new URL(url(zoom, x, y)).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(12_000);
            // Redirects are not followed, so any 3xx answer ends up as HttpFailure below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty(
                "User-Agent",
                "ManagerNative/0.4.10 (Android; https://manager.example)"
            );
            connection.setRequestProperty("Accept", "image/png");
            // Validators are sent only when a decoded image exists, because a 304 answer needs a
            // local image to return.
            if (cached != null) {
                final String etag = meta.optString("etag");
                final String modified = meta.optString("modified");
                if (!etag.isEmpty()) {
                    connection.setRequestProperty("If-None-Match", etag);
                }
                if (!modified.isEmpty()) {
                    connection.setRequestProperty("If-Modified-Since", modified);
                }
            }
            try {
                final int response = connection.getResponseCode();
                if (response != HttpsURLConnection.HTTP_OK
                    && response != HttpsURLConnection.HTTP_NOT_MODIFIED
                ) {
                    // The status is carried up so NativeMap can give 429 its own message.
                    throw new HttpFailure(response);
                }
                byte[] data = null;
                if (response == HttpsURLConnection.HTTP_OK) {
                    try (InputStream input = connection.getInputStream();
                        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        final byte[] buffer = new byte[8192];
                        for (int read; (read = input.read(buffer)) != -1; ) {
                            // The body is limited to 1 MiB (1,048,576 bytes), and the limit is
                            // checked before each chunk is appended.
                            if (output.size() + read > 1_048_576) {
                                throw new IOException("Map tile too large");
                            }
                            output.write(buffer, 0, read);
                        }
                        data = output.toByteArray();
                    }
                    cached = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (cached == null) {
                        throw new IOException("Invalid map image");
                    }
                }
                // This is reached with null only when the server answers 304 although nothing
                // usable was cached.
                if (cached == null) {
                    throw new IOException("No cached map image");
                }
                // String.valueOf turns a missing header into the text "null", so the contains
                // checks below need no null handling.
                final String cacheControl = String.valueOf(
                    connection.getHeaderField("Cache-Control")
                ).toLowerCase(java.util.Locale.ROOT);
                // With no-store nothing is written and the tile is still returned; existing cache
                // files are left as they were.
                if (!cacheControl.contains("no-store")) {
                    try {
                        long expires = connection.getHeaderFieldDate("Expires", 0);
                        final long age = connection.getHeaderFieldLong("Age", 0);
                        final Matcher maxAge = Pattern
                            .compile("(?:^|,)\\s*max-age=(\\d+)")
                            .matcher(cacheControl);
                        // max-age takes precedence over Expires, giving expires = now + (max-age −
                        // Age) seconds, floored at 0. Example: max-age=604800 with Age 4800 gives
                        // now + 600,000 s.
                        if (maxAge.find()) {
                            expires = System.currentTimeMillis() + Math.max(
                                0,
                                Long.parseLong(maxAge.group(1)) - age
                            ) * 1_000L;
                        }
                        // no-cache stores 0 so the next load revalidates; without any freshness
                        // information the tile is kept for 7 days (604,800,000 ms).
                        meta.put(
                            "expires",
                            cacheControl.contains("no-cache")
                                ? 0
                                : expires == 0
                                    ? System.currentTimeMillis() + 7L * 86_400_000L
                                    : expires
                        );
                        final String etag = connection.getHeaderField("ETag");
                        final String modified = connection
                            .getHeaderField("Last-Modified");
                        if (etag != null) {
                            meta.put("etag", etag);
                        }
                        if (modified != null) {
                            meta.put("modified", modified);
                        }
                        // On a 304 answer data is null, so only the metadata is rewritten and the
                        // existing image file stays.
                        if (data != null) {
                            try (var output = new java.io.FileOutputStream(image)) {
                                output.write(data);
                            }
                        }
                        try (var output = new java.io.FileOutputStream(metadata)) {
                            output.write(
                                meta.toString().getBytes(StandardCharsets.UTF_8)
                            );
                        }
                    } catch (Exception ignored) {
                        // Die Karte ist bereits geladen; ein Cache-Schreibfehler ist nachrangig.
                    }
                }
                return cached;
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Reads the whole file into memory and throws a bare IOException as soon as the total
         * would exceed limit bytes.
         */
        private String read(File file, int limit) throws IOException {
            try (InputStream input = new java.io.FileInputStream(file);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[2_048];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (output.size() + read > limit) {
                        throw new IOException();
                    }
                    output.write(buffer, 0, read);
                }
                return output.toString("UTF-8");
            }
        }
    }

    /** Trägt den HTTP-Status für statusabhängige Nutzerhinweise. */
    static final class HttpFailure extends IOException {
        /**
         * The HTTP response code that was neither 200 nor 304.
         */
        final int status;

        HttpFailure(int status) {
            this.status = status;
        }
    }

    /**
     * Renders the tiles and pin. images, place, viewport, ready, cx and cy are touched only on the
     * UI thread; generation is volatile because the worker also reads it.
     */
    static final class NativeMap extends View {
        private final MainActivity activity;
        private final Listener listener;
        private final Tiles tiles;
        /**
         * A single thread runs jobs in order; an outdated job stops at its next tile check once
         * generation has moved on.
         */
        private final ExecutorService worker = Executors.newSingleThreadExecutor();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Keyed by unwrapped tile indices as "x:y", so that onDraw can place each tile relative to
         * the centre.
         */
        private final Map<String, Bitmap> images = new HashMap<>();
        private AddressLookup.Place place;
        /**
         * Signature of the last requested place and size; an empty value means a request is still
         * due.
         */
        private String viewport = "";
        private volatile int generation;
        /**
         * The pin is drawn only once the tiles of the current request have arrived.
         */
        private boolean ready;
        private boolean closed;
        /**
         * cx and cy hold the world pixel of the place at zoom 16, scaled by the density, which
         * becomes the view centre.
         */
        private double cx;
        private double cy;

        NativeMap(MainActivity activity, Listener listener, Tiles tiles) {
            super(activity);
            this.activity = activity;
            this.listener = listener;
            this.tiles = tiles;
            setContentDescription("Kartenposition der ausgewählten Adresse · © OpenStreetMap-Mitwirkende");
        }

        void show(AddressLookup.Place value) {
            if (closed) {
                return;
            }
            place = value;
            // Clearing the signature forces a new load even when the same place is shown again;
            // the post defers it until after layout, when the view has a size.
            viewport = "";
            ready = false;
            setVisibility(View.VISIBLE);
            post(this::request);
        }

        void clear() {
            // Raising generation invalidates any job in flight, both inside its tile loop and in
            // its UI callback.
            generation++;
            place = null;
            viewport = "";
            ready = false;
            images.clear();
            setVisibility(View.GONE);
            invalidate();
        }

        void close() {
            // closed is set first so that already posted requests and pending callbacks return
            // early; shutdownNow interrupts the worker, and the tile loop checks for that.
            closed = true;
            clear();
            worker.shutdownNow();
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // Reloads only when a place is set and the size really changed.
            if (place != null && (width != oldWidth || height != oldHeight)) {
                post(this::request);
            }
        }

        private void request() {
            if (closed || place == null || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            final Rect visible = new Rect();
            // Requires the view to be on screen with at least 20 px visible; otherwise viewport
            // stays empty and onDraw retries later.
            if (!isShown() || !getGlobalVisibleRect(visible) || visible.height() < 20) {
                return;
            }
            // The signature removes duplicate requests posted by show, onSizeChanged and onDraw.
            final String signature = place.latitude + ":" + place.longitude
                + ":" + getWidth() + ":" + getHeight();
            if (signature.equals(viewport)) {
                return;
            }
            viewport = signature;
            final int requestId = ++generation;
            ready = false;
            images.clear();

            final double[] center = pixel(place.latitude, place.longitude, 16);
            // Tiles are drawn 256 dp wide, so the world pixel is scaled by the screen density and
            // a full-width preview on a dense screen needs no more tiles than at density 1.
            final int tileSize = activity.dp(256);
            cx = center[0] * tileSize / 256d;
            cy = center[1] * tileSize / 256d;
            // Example: a 720×600 view at density 1 centred at 8,388,608/8,388,608 gives columns
            // floor((8,388,608 ± 360)/256) = 32766..32769 and rows 32766..32769, which is 16
            // tiles.
            final int left = (int) Math.floor((cx - getWidth() / 2d) / tileSize);
            final int right = (int) Math.floor((cx + getWidth() / 2d) / tileSize);
            final int top = (int) Math.floor((cy - getHeight() / 2d) / tileSize);
            final int bottom = (int) Math.floor((cy + getHeight() / 2d) / tileSize);
            // Above 20 tiles nothing is loaded; viewport is already set, so there is no retry
            // until the place or the size changes.
            if ((right - left + 1) * (bottom - top + 1) > 20) {
                listener.state("Kartenausschnitt ist zu groß.");
                return;
            }

            listener.state("Karte wird geladen …");
            invalidate();
            worker.execute(() -> {
                final Map<String, Bitmap> loaded = new HashMap<>();
                String failure = "";
                try {
                    for (int x = left; x <= right; x++) {
                        for (int y = top; y <= bottom; y++) {
                            // Checked before every tile, so shutdownNow or a newer request ends
                            // the job promptly.
                            if (Thread.currentThread().isInterrupted() || requestId != generation) {
                                return;
                            }
                            // Rows outside the world are skipped and left as background. Columns
                            // wrap with floorMod across the antimeridian, for example x = −1
                            // becomes 65535, while the map key keeps the unwrapped x.
                            if (y < 0 || y >= (1 << 16)) {
                                continue;
                            }
                            // A single failing tile aborts the whole job and discards the tiles
                            // loaded so far.
                            final Bitmap tile = tiles.load(16, Math.floorMod(x, 1 << 16), y);
                            loaded.put((x + ":" + y), tile);
                        }
                    }
                } catch (HttpFailure error) {
                    failure = error.status == 429
                        ? "Der Kartendienst begrenzt gerade die Zugriffe. Bitte später erneut prüfen; deine Eingaben bleiben erhalten."
                        : "Der Kartendienst ist gerade nicht verfügbar (HTTP " + error.status + "). Deine Eingaben bleiben erhalten.";
                } catch (IOException error) {
                    failure = "Karte konnte nicht geladen werden. Bitte die Verbindung prüfen; deine Eingaben bleiben erhalten.";
                }
                final String finalFailure = failure;
                // Results are applied on the UI thread, because images is only ever touched there.
                activity.runOnUiThread(() -> {
                    if (closed || requestId != generation) {
                        return;
                    }
                    if (!finalFailure.isEmpty()) {
                        // Any failure hides the map completely rather than showing a partial one.
                        setVisibility(View.GONE);
                        listener.state(finalFailure);
                        return;
                    }
                    images.putAll(loaded);
                    ready = true;
                    invalidate();
                    listener.state("Karte geladen. Bitte die markierte Position prüfen.");
                });
            });
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The background fill shows through wherever a tile is missing.
            canvas.drawColor(0xFFE8ECE7);
            if (place == null) {
                return;
            }
            // Picks up a request that bailed out earlier because the view was not yet visible.
            if (viewport.isEmpty() && !closed) {
                post(this::request);
            }
            final int tileSize = activity.dp(256);
            for (Map.Entry<String, Bitmap> entry : images.entrySet()) {
                final String[] parts = entry.getKey().split(":");
                // Screen position is the tile's world pixel minus the centre plus half the view
                // size; for the 720-wide example at density 1, tile 32766 lands at 32766·256 −
                // 8,388,608 + 360 = −152.
                final float drawX = (float) (
                    Integer.parseInt(parts[0]) * tileSize - cx + getWidth() / 2d
                );
                final float drawY = (float) (
                    Integer.parseInt(parts[1]) * tileSize - cy + getHeight() / 2d
                );
                canvas.drawBitmap(
                    entry.getValue(),
                    null,
                    new RectF(drawX, drawY, drawX + tileSize, drawY + tileSize),
                    paint
                );
            }
            if (ready) {
                // The pin's tip sits at the exact view centre, a triangle rises to a red circle 25
                // px above it, and a white dot marks that circle's centre.
                final float centerX = getWidth() / 2f;
                final float centerY = getHeight() / 2f;
                paint.setColor(0xFFB12222);
                final Path pin = new Path();
                pin.moveTo(centerX, centerY);
                pin.lineTo(centerX - 13, centerY - 23);
                pin.lineTo(centerX + 13, centerY - 23);
                pin.close();
                canvas.drawPath(pin, paint);
                canvas.drawCircle(centerX, centerY - 25, 15, paint);
                paint.setColor(0xFFFFFFFF);
                canvas.drawCircle(centerX, centerY - 25, 6, paint);
            }
            // The attribution is drawn bottom-right on a translucent box on every frame, even
            // before any tiles have loaded.
            paint.setTextSize(activity.dp(10));
            final String attribution = "© OpenStreetMap-Mitwirkende";
            final float width = paint.measureText(attribution);
            paint.setColor(0xEFFFFFFF);
            canvas.drawRect(
                getWidth() - width - activity.dp(12),
                getHeight() - activity.dp(20),
                getWidth(),
                getHeight(),
                paint
            );
            paint.setColor(0xFF173D26);
            canvas.drawText(
                attribution,
                getWidth() - width - activity.dp(6),
                getHeight() - activity.dp(6),
                paint
            );
        }
    }
}
