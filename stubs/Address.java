/*
 * Stand-ins for two outside services: the address lookup of api/manager_address.php (GeoJSON
 * features found in the small gazetteer stubs/data/gazetteer.json) and the map tiles of
 * tile.openstreetmap.org (a plain generated 256×256 PNG per tile; no map is rendered).
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class Address {
    static JSONObject gazetteer;
    private static final Pattern HOUSE = Pattern.compile("^(.+?)\\s+(\\d{1,4}\\s?[a-z]?)$");
    private static final Pattern TILE = Pattern.compile("/(\\d{1,2})/(\\d+)/(\\d+)\\.png");

    static void register() {
        gazetteer = Stub.seed("gazetteer.json");
        Stub.PAGES.put("/api/manager_address.php", Address::lookup);
        Stub.PAGES.put("tiles", Address::tile);
    }

    /** q = "street [number], postcode city[, country]" in any order after the first comma. */
    private static Stub.Reply lookup(Stub.Request request) {
        String q = request.query.getOrDefault("q", "").trim().toLowerCase(Locale.GERMAN);
        if (q.isEmpty()) return Stub.fail(400, "Suchbegriff fehlt.");
        int comma = q.indexOf(',');
        String street = comma < 0 ? q : q.substring(0, comma).trim(), rest = comma < 0 ? "" : q.substring(comma + 1);
        String house = "";
        Matcher numbered = HOUSE.matcher(street);
        if (numbered.matches()) { street = numbered.group(1); house = numbered.group(2).replace(" ", ""); }
        List<JSONObject> exact = new ArrayList<>(), nearby = new ArrayList<>();
        JSONArray streets = gazetteer.getJSONArray("streets");
        for (int i = 0; i < streets.length(); i++) {
            JSONObject place = streets.getJSONObject(i);
            if (!plain(place.getString("street")).equals(plain(street))) continue;
            boolean postcode = rest.contains(place.getString("postcode"));
            if (postcode) exact.add(place);
            else if (rest.contains(place.getString("city").toLowerCase(Locale.GERMAN))) nearby.add(place);
        }
        exact.addAll(nearby);
        JSONArray features = new JSONArray();
        int number = house.isEmpty() ? 0 : Integer.parseInt(house.replaceAll("\\D", ""));
        for (JSONObject place : exact) {
            // Each house number lies a few metres further along the street.
            double lat = place.getDouble("lat") + Math.max(0, number - 1) * 0.00005, lon = place.getDouble("lon") + Math.max(0, number - 1) * 0.00003;
            JSONObject properties = new JSONObject().put("street", place.getString("street")).put("housenumber", house)
                    .put("postcode", place.getString("postcode")).put("city", place.getString("city")).put("state", place.getString("state"))
                    .put("country", gazetteer.getString("country")).put("countrycode", gazetteer.getString("countrycode"));
            features.put(new JSONObject().put("type", "Feature").put("properties", properties)
                    .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(lon).put(lat))));
        }
        return Stub.json(200, new JSONObject().put("type", "FeatureCollection").put("features", features));
    }

    /** "Große Bergstr." and "grosse bergstrasse" both become "grossebergstr". */
    private static String plain(String street) {
        String text = Normalizer.normalize(street.toLowerCase(Locale.GERMAN), Normalizer.Form.NFC).replace("ß", "ss");
        return text.replaceAll("strasse$|str\\.?$", "str").replaceAll("[^a-zäöü0-9]", "");
    }

    /** /{z}/{x}/{y}.png: one plain tile, light on even and a little darker on odd squares. */
    private static Stub.Reply tile(Stub.Request request) throws Exception {
        Matcher path = TILE.matcher(request.path);
        if (!path.matches() || Integer.parseInt(path.group(1)) > 19) return new Stub.Reply(404, "text/plain", new byte[0]);
        int zoom = Integer.parseInt(path.group(1));
        long x = Long.parseLong(path.group(2)), y = Long.parseLong(path.group(3));
        if (x >= 1L << zoom || y >= 1L << zoom) return new Stub.Reply(404, "text/plain", new byte[0]);
        String tag = "\"" + zoom + "-" + x + "-" + y + "\"";
        if (tag.equals(request.header("If-None-Match"))) return new Stub.Reply(304, "image/png", new byte[0]).header("ETag", tag);
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = image.createGraphics();
        canvas.setColor((x + y) % 2 == 0 ? new Color(0xF2EFE9) : new Color(0xE9E5DC));
        canvas.fillRect(0, 0, 256, 256);
        canvas.setColor(new Color(0xD4CFC4));
        canvas.drawRect(0, 0, 255, 255);
        canvas.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Stub.Reply(200, "image/png", png.toByteArray()).header("Cache-Control", "max-age=604800").header("ETag", tag);
    }
}
