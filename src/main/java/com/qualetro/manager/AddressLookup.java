/*
 * Builds a free-text address query, asks a remote JSON endpoint for matching places, and turns its
 * GeoJSON-like answer into at most five Place values with a German display label. search and
 * automatic both canonicalize the query, check a shared 20-entry cache, and then go through
 * lookup, which spaces real requests at least 1.1 seconds apart. The Transport holds the only
 * network access and can be swapped. automatic also keeps its own 20-entry table of failed keys,
 * so a failed address is not fetched again automatically, while search still fetches it.
 */
package com.qualetro.manager;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class AddressLookup {
    /**
     * Every request goes through this single call; the no-argument constructor plugs in the https
     * method below.
     */
    interface Transport { String get(URI uri) throws IOException; }
    /**
     * Sent as the User-Agent header on every request made by https.
     */
    static final String AGENT = "ShopNative/0.4.10 (Android; https://shop-app.example)";

    private final Transport transport;
    /**
     * Insertion-ordered, so removing the first key evicts the oldest entry (first in, first out),
     * not the least recently used one.
     */
    private final Map<String, List<Place>> cache = new LinkedHashMap<>();
    private final Map<String, String> automaticErrors = new LinkedHashMap<>();
    /**
     * Starts at zero, so the first request never waits because elapsedRealtime is already far past
     * 1100.
     */
    private long lastRequest;
    AddressLookup(Transport transport) { this.transport = transport; }
    AddressLookup() { this(AddressLookup::https); }

    static String query(String street, String city, String postal, String country) throws IOException {
        // && binds tighter than ||, so this fails when the street is under 3 characters, or when
        // the postcode is under 2 and the city under 3. Street "Ab" fails; postcode "1" with city
        // "Ulm" passes.
        if (street.trim().length() < 3 || postal.trim().length() < 2 && city.trim().length() < 3) throw new IOException("Bitte Straße und Ort oder Postleitzahl eingeben.");
        // For example ("Hauptstr. 5", "Berlin", "10115", "DE") gives "Hauptstr. 5, Berlin 10115,
        // DE".
        String query = street.trim() + ", " + city.trim() + " " + postal.trim();
        if (!country.trim().isEmpty()) query += ", " + country.trim();
        if (query.length() > 2400) throw new IOException("Bitte die Adresse kürzen.");
        return query;
    }

    /**
     * Does not consult automaticErrors, so an explicit search retries keys that automatic has
     * given up on.
     */
    synchronized List<Place> search(String query) throws IOException { return lookup(query, false); }

    private List<Place> lookup(String query, boolean cachedOnly) throws IOException {
        String key = canonical(query);
        // Cache hits return without waiting and leave lastRequest unchanged.
        if (cache.containsKey(key)) return cache.get(key);
        // Keep at least 1.1 seconds between requests.
        long wait = 1100 - (SystemClock.elapsedRealtime() - lastRequest);
        if (wait > 0) try { Thread.sleep(wait); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); throw new IOException("Suche abgebrochen."); }
        // Set before the transport call, so failed requests also count toward the spacing.
        lastRequest = SystemClock.elapsedRealtime();
        // The canonical key is sent, not the raw query, so the request always matches the cache
        // key.
        String text = transport.get(URI.create("https://shop-app.example/api/manager_address.php?cached_only=" + (cachedOnly ? "1" : "0") + "&q=" + URLEncoder.encode(key, "UTF-8")));
        List<Place> places = parse(text);
        // Cached-only answers that ask for manual input are not remembered.
        if (!cachedOnly || !text.contains("\"manual_required\"")) {
            // At 20 entries the oldest key is dropped before inserting.
            if (cache.size() >= 20) cache.remove(cache.keySet().iterator().next());
            cache.put(key, places);
        }
        return places;
    }

    synchronized List<Place> automatic(String query) throws IOException {
        String key = canonical(query);
        if (cache.containsKey(key)) return cache.get(key);
        // Replays the stored message without touching the network. Only the first failure rethrows
        // the original error.
        if (automaticErrors.containsKey(key)) throw new IOException(automaticErrors.get(key));
        // Automatic lookups ask only for answers the server has cached; one that needs manual
        // input is not remembered.
        try { return lookup(key, true); }
        catch (IOException error) {
            if (automaticErrors.size() >= 20) automaticErrors.remove(automaticErrors.keySet().iterator().next());
            // A fixed message is stored, whatever the cause of the error was.
            automaticErrors.put(key, "Die Adresse konnte nicht geprüft werden. Bitte die Eingabe abschließen oder erneut versuchen.");
            throw error;
        }
    }

    /**
     * For example "  Berlin   Mitte " becomes "berlin mitte". Applying it twice gives the same
     * result.
     */
    static String canonical(String query) { return query.trim().replaceAll("\\s+", " ").toLowerCase(Locale.GERMAN); }

    static List<Place> parse(String text) throws IOException {
        try {
            JSONArray features = new JSONObject(text).getJSONArray("features");
            List<Place> list = new ArrayList<>();
            // Only the first five features are examined, so skipped ones are not replaced by later
            // features.
            for (int i = 0; i < Math.min(features.length(), 5); i++) {
                JSONObject item = features.optJSONObject(i);
                if (item == null) continue;
                JSONObject geometry = item.optJSONObject("geometry");
                JSONObject props = item.optJSONObject("properties");
                if (geometry == null || props == null || !"Point".equals(geometry.optString("type"))) continue;
                JSONObject address = props.optJSONObject("address");
                if (address != null) {
                    // Fields from a nested address object are copied into a fresh copy of the
                    // properties, so the parsed answer itself is left unchanged. The fallbacks are
                    // road then pedestrian, and city then town then village.
                    props = new JSONObject(props.toString());
                    props.put("street", address.optString("road", address.optString("pedestrian")));
                    props.put("housenumber", address.optString("house_number"));
                    props.put("city", address.optString("city", address.optString("town", address.optString("village"))));
                    props.put("postcode", address.optString("postcode"));
                    props.put("state", address.optString("state"));
                    props.put("country", address.optString("country"));
                    props.put("countrycode", address.optString("country_code"));
                }
                JSONArray coords = geometry.optJSONArray("coordinates");
                if (coords == null || coords.length() < 2) continue;
                // GeoJSON order is longitude first. Missing or non-numeric values become NaN and
                // the feature is skipped.
                double lon = coords.optDouble(0, Double.NaN), lat = coords.optDouble(1, Double.NaN);
                if (Double.isNaN(lat) || Double.isInfinite(lat) || Double.isNaN(lon) || Double.isInfinite(lon) || Math.abs(lat) > 85 || Math.abs(lon) > 180) continue;
                String countryCode = props.optString("countrycode").toUpperCase(Locale.ROOT);
                String country = props.optString("country");
                if (countryCode.matches("[A-Z]{2}")) {
                    // A valid two-letter code replaces the raw country name with its German
                    // display name. An empty result keeps the original.
                    String translated = new Locale("", countryCode).getDisplayCountry(Locale.GERMAN);
                    if (!translated.isEmpty()) country = translated;
                }
                String region = props.optString("state");
                String houseLine = (props.optString("street") + " " + props.optString("housenumber")).trim();
                String cityLine = (props.optString("postcode") + " " + props.optString("city")).trim();
                List<String> labelParts = new ArrayList<>();
                for (String part : new String[]{props.optString("name"), houseLine, cityLine, region, country}) {
                    // Empty parts are dropped and repeats are dropped, so a name equal to the
                    // street line appears once.
                    if (!part.isEmpty() && !labelParts.contains(part)) labelParts.add(part);
                }
                if (labelParts.isEmpty()) continue;
                list.add(new Place(lat, lon, TextUtils.join(", ", labelParts), country, region, props.optString("housenumber"), props.optString("street"), props.optString("city"), props.optString("postcode")));
            }
            // Any parsing failure below, including a missing features array, becomes one
            // IOException with a fixed message.
            return Collections.unmodifiableList(list);
        } catch (Exception error) { throw new IOException("Die Adressantwort konnte nicht gelesen werden."); }
    }

    private static String https(URI uri) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        // Redirects are not followed, so a 3xx status ends in the non-200 error.
        connection.setConnectTimeout(10000); connection.setReadTimeout(12000); connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", AGENT); connection.setRequestProperty("Accept", "application/json");
        try {
            int status = connection.getResponseCode();
            if (status == 429) throw new IOException("Adresssuche ist ausgelastet. Bitte später erneut versuchen.");
            if (status != HttpsURLConnection.HTTP_OK) throw new IOException("Adresssuche ist gerade nicht erreichbar. Eingaben bleiben erhalten.");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int count;
                // The size is checked before each write, so the body never grows past 262144
                // bytes.
                while ((count = input.read(buffer)) != -1) { if (output.size() + count > 262144) throw new IOException("Adressantwort ist zu groß."); output.write(buffer, 0, count); }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally { connection.disconnect(); }
    }

    static final class Place {
        final double latitude, longitude;
        final String label, country, region, house, street, city, postcode;
        /**
         * Leaves street, city and postcode as empty strings.
         */
        Place(double latitude, double longitude, String label, String country, String region, String house) {
            this(latitude, longitude, label, country, region, house, "", "", "");
        }
        Place(double latitude, double longitude, String label, String country, String region, String house, String street, String city, String postcode) {
            this.latitude = latitude; this.longitude = longitude; this.label = label; this.country = country; this.region = region; this.house = house; this.street = street; this.city = city; this.postcode = postcode;
        }
    }
}
