/*
 * Turns user-supplied menu JSON into a checked import document. parse accepts a bare category
 * array or one of several wrappers, and it requires 1 to 200 named categories with item lists and
 * 1 to 1000 named products in total. It counts products that have an image entry and rewrites the
 * prices of every product into a list of at most three normalized entries, changing the parsed
 * objects in place. The resulting data is what MenuImportClient posts, and preview renders the
 * counts followed by an indented dump of it.
 */
package com.qualetro.manager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class MenuImportDocument {
    /**
     * One limit shared by read and parse.
     */
    static final int MAX_BYTES = 1024 * 1024;
    /**
     * Matches optional leading text, a number of up to four digits with one or two decimals after
     * a dot or comma, and an optional euro sign or EUR; the first group may not end in a digit,
     * dot or comma, so a longer number such as "12345" or "1.234,50" does not match at all
     * instead of losing its leading part to the label.
     */
    private static final Pattern PRICE = Pattern.compile("^(.*?)(?<![\\d.,])(-?\\d{1,4}(?:[.,]\\d{1,2})?)\\s*(?:€|EUR)?\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Counts set by parse: categories, products, and products with an image entry.
     */
    final JSONObject data; final int categories, items, images;
    private MenuImportDocument(JSONObject data, int categories, int items, int images) { this.data = data; this.categories = categories; this.items = items; this.images = images; }

    static String read(InputStream input) throws IOException {
        if (input == null) throw new IOException("Datei nicht lesbar.");
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
        // The limit is checked before each append, so no more than MAX_BYTES is ever buffered.
        while ((read = input.read(buffer)) != -1) { if (out.size() + read > MAX_BYTES) throw new IOException("JSON-Datei ist größer als 1 MB."); out.write(buffer, 0, read); }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Returns the first trimmed value that is present, not JSON null and not blank, else an empty
     * string; non-string values go through String.valueOf, so 12.5 becomes "12.5".
     */
    static String first(JSONObject object, String... keys) {
        for (String key : keys) { Object value = object.opt(key);
            if (value != null && value != JSONObject.NULL && !String.valueOf(value).trim().isEmpty()) return String.valueOf(value).trim(); }
        return "";
    }

    // Normalizes a price entry to "12,50 €", wrapped with its label when one is present
    static Object price(Object raw) throws JSONException {
        // Trace: "Groß: 12.5" splits into "Groß: " and "12.5", the colon is stripped to give the
        // label, the number becomes "12,5" and then "12,50", and the result is label Groß with
        // price "12,50 €"; text that does not match is returned as its trimmed string.
        String label = "", value; Object result;
        if (raw instanceof JSONObject) { JSONObject object = (JSONObject) raw;
            // For an object, an explicit label wins over any text in front of the number.
            label = first(object, "label", "name", "size", "variant", "price_name", "price_label", "title"); value = first(object, "price", "amount", "value", "raw", "formatted", "decimal"); result = value;
        } else { value = raw == null || raw == JSONObject.NULL ? "" : String.valueOf(raw).trim(); result = value; }
        Matcher match = PRICE.matcher(value);
        if (match.matches()) { String before = match.group(1).replaceAll("[=:;\\-–—]+$", "").trim();
            // Leading text becomes the label only if it contains a letter.
            if (label.isEmpty() && before.matches(".*[\\p{L}Øø].*")) label = before;
            String number = match.group(2).replace('.', ','); int comma = number.indexOf(',');
            // "12" becomes "12,00", "12,5" becomes "12,50", and two decimals stay as they are.
            if (comma < 0) number += ",00"; else if (number.length() - comma == 2) number += "0";
            result = number + " €";
        }
        label = label.replaceAll("[=:;\\-–—]+$", "").trim();
        // Without a label the plain string is returned, not an object.
        return label.isEmpty() ? result : new JSONObject().put("label", label).put("price", result);
    }

    static MenuImportDocument parse(String text) throws IOException {
        // Size is measured in UTF-8 bytes, the same unit read uses.
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw new IOException("JSON-Datei ist größer als 1 MB.");
        // A leading byte order mark is removed before validation and tokenizing.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        StrictJson.validate(text);
        try {
            JSONTokener tokener = new JSONTokener(text.startsWith("\uFEFF") ? text.substring(1) : text);
            // Anything other than whitespace after the first value is rejected.
            Object root = tokener.nextValue(); if (tokener.nextClean() != '\0') throw new JSONException("Zusätzlicher Inhalt");
            // A top-level array becomes the category list; for an object, a menu array, then data
            // holding categories, then payload.data are unwrapped in that order.
            JSONObject data; if (root instanceof JSONArray) data = new JSONObject().put("categories", root);
            else if (root instanceof JSONObject) { data = (JSONObject) root;
                if (data.optJSONArray("menu") != null) data = new JSONObject().put("categories", data.getJSONArray("menu"));
                else if (data.optJSONObject("data") != null && data.getJSONObject("data").optJSONArray("categories") != null) data = data.getJSONObject("data");
                else if (data.optJSONObject("payload") != null && data.getJSONObject("payload").optJSONObject("data") != null) data = data.getJSONObject("payload").getJSONObject("data");
            } else throw new JSONException("Objekt oder Liste erforderlich");
            JSONArray categories = data.optJSONArray("categories");
            if (categories == null || categories.length() == 0 || categories.length() > 200) throw new IOException("1 bis 200 Kategorien erforderlich.");
            int productCount = 0, imageCount = 0;
            for (int index = 0; index < categories.length(); index++) {
                // A category or product that is not an object throws JSONException and ends as the
                // invalid-JSON message.
                JSONObject category = categories.getJSONObject(index);
                if (first(category, "name", "category_name", "title").isEmpty()) throw new IOException("Kategorie " + (index + 1) + ": Name fehlt.");
                // items takes precedence over products.
                JSONArray products = category.optJSONArray("items") != null ? category.optJSONArray("items") : category.optJSONArray("products");
                if (products == null) throw new IOException("Kategorie " + (index + 1) + ": Produktliste fehlt.");
                for (int position = 0; position < products.length(); position++) {
                    JSONObject item = products.getJSONObject(position);
                    if (first(item, "name", "item_name", "title").isEmpty()) throw new IOException("Kategorie " + (index + 1) + ", Produkt " + (position + 1) + ": Name fehlt.");
                    // The limit counts products across all categories.
                    if (++productCount > 1000) throw new IOException("Höchstens 1000 Produkte pro Import.");
                    if (!first(item, "image", "image_path", "bild").isEmpty()) imageCount++;
                    JSONArray prices = item.optJSONArray("prices"), normalized;
                    // Without a prices array, a single flat price field becomes the only entry,
                    // and if none is set the list stays empty.
                    if (prices == null) { normalized = new JSONArray(); String price = first(item, "price", "item_price", "raw_price"); if (!price.isEmpty()) normalized.put(price(price)); }
                    else { normalized = new JSONArray(); for (int priceIndex = 0; priceIndex < prices.length(); priceIndex++) normalized.put(price(prices.get(priceIndex))); }
                    // Flat item_priceN fields override the matching slot of the price list
                    for (int legacy = 1; legacy <= 3; legacy++) {
                        // item_priceN replaces slot N-1 of the list, so item_price2 overrides the
                        // second entry; on a shorter list it is appended, so no empty slot is
                        // left. It applies even when only its label is set.
                        String value = first(item, "item_price" + legacy);
                        String legacyLabel = first(item, "item_price" + legacy + "_name", "price_name_" + legacy);
                        if (!value.isEmpty() || !legacyLabel.isEmpty())
                            normalized.put(Math.min(legacy - 1, normalized.length()), price(new JSONObject().put("price", value).put("label", legacyLabel)));
                    }
                    // Checked after the overrides, so an original list of more than three entries
                    // still fails.
                    if (normalized.length() > 3)
                        throw new IOException("Mehr als drei Preisvarianten: " + first(item, "name", "item_name", "title") + ". Bitte vor dem Import aufteilen.");
                    // The product object is changed in place, so data carries the normalized
                    // prices.
                    item.put("prices", normalized);
                }
            }
            if (productCount == 0) throw new IOException("Keine Produkte gefunden.");
            return new MenuImportDocument(data, categories.length(), productCount, imageCount);
        } catch (JSONException invalid) { throw new IOException("Ungültiges JSON. Bitte Struktur und Schreibweise prüfen.", invalid); }
    }

    String preview() throws JSONException {
        String tree = data.toString(2);
        // Cuts the indented text at 9000 characters and appends a note; the counts in the header
        // are unaffected.
        if (tree.length() > 9000) tree = tree.substring(0, 9000) + "\n… Vorschau gekürzt; der Import enthält alle geprüften Produkte.";
        return "Kategorien: " + categories + " · Produkte: " + items + " · Bildeinträge: " + images + "\n\n" + tree;
    }
}
