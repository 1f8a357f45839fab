/*
 * Checks the rules behind the menu tools and the print center directly, without a server:
 * MenuImportDocument parsing and price normalizing, StrictJson validation, and NativePrintDocument
 * formats, layouts and drawing. The documents are built from small hand-made jobs and a fixed
 * catalog. Refusals go through refused, which compares the exception's exact German message, so
 * rewording a message breaks these tests. The drawing test renders two documents that differ only
 * in name and slogan, and compares their pixels to find where those texts land.
 */
package com.qualetro.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the menu tools and the print center rest on: import parsing, prices, strict JSON, print formats and layouts. */
@RunWith(RobolectricTestRunner.class)
public class ToolRulesTest {
    /**
     * A Runnable that may throw checked exceptions, so the parse and constructor calls can be
     * passed as lambdas.
     */
    private interface Call { void run() throws Exception; }

    /**
     * The fail() inside the try throws an AssertionError, which is not an Exception and so is not
     * caught here. Accepted input therefore fails the test with "accepted, expected: …".
     */
    private static void refused(String message, Call call) {
        try {
            call.run();
            fail("accepted, expected: " + message);
        } catch (Exception refused) {
            assertEquals(message, refused.getMessage());
        }
    }

    /**
     * Builds a bare top-level array of categories K0, K1, … each holding products P0, P1, …, so
     * the size limits can be tested with exact counts.
     */
    private static String menu(int categories, int items) throws Exception {
        JSONArray list = new JSONArray();
        for (int c = 0; c < categories; c++) {
            JSONArray products = new JSONArray();
            for (int i = 0; i < items; i++) products.put(new JSONObject().put("name", "P" + i));
            list.put(new JSONObject().put("name", "K" + c).put("items", products));
        }
        return list.toString();
    }

    @Test
    public void parseUnwrapsCountsAndRefusesBadMenus() throws Exception {
        // Tonno has "title" but no "name" and a blank image, while Salami's image uses the "bild"
        // key. The expected counts (2 products, 1 image) show that "title" is read as a name and a
        // blank image is not counted.
        String category = "{\"title\": \"Pizza\", \"products\": [{\"item_name\": \"Salami\", \"bild\": \"s.jpg\"}, {\"title\": \"Tonno\", \"image\": \" \"}]}";
        // The same category is wrapped four ways: a byte-order mark before a bare array, a "menu"
        // key, "data.categories", and "payload.data.categories" next to another key. All four must
        // unwrap to identical counts.
        for (String text : new String[]{"\uFEFF[" + category + "]", "{\"menu\": [" + category + "]}", "{\"data\": {\"categories\": [" + category + "]}}",
                "{\"payload\": {\"data\": {\"categories\": [" + category + "], \"source\": \"ki\"}}}"}) {
            MenuImportDocument document = MenuImportDocument.parse(text);
            assertEquals(1, document.categories);
            assertEquals(2, document.items);
            assertEquals(1, document.images);
        }
        // The preview starts with the count line and then a blank line, followed by the JSON.
        assertTrue(MenuImportDocument.parse("{\"payload\": {\"data\": {\"categories\": [" + category + "], \"source\": \"ki\"}}}").preview()
                .startsWith("Kategorien: 1 · Produkte: 2 · Bildeinträge: 1\n\n{"));
        // The limits are checked right at their edges: 200 categories and 100 × 10 = 1000 products
        // are accepted, while 201 categories and 91 × 11 = 1001 products are refused.
        assertEquals(200, MenuImportDocument.parse(menu(200, 5)).categories);
        assertEquals(1000, MenuImportDocument.parse(menu(100, 10)).items);
        refused("1 bis 200 Kategorien erforderlich.", () -> MenuImportDocument.parse(menu(201, 1)));
        refused("1 bis 200 Kategorien erforderlich.", () -> MenuImportDocument.parse("{\"categories\": []}"));
        refused("Höchstens 1000 Produkte pro Import.", () -> MenuImportDocument.parse(menu(91, 11)));
        // Categories alone are not enough: two categories with empty item lists are refused as
        // having no products.
        refused("Keine Produkte gefunden.", () -> MenuImportDocument.parse(menu(2, 0)));
        refused("Kategorie 1: Name fehlt.", () -> MenuImportDocument.parse("[{\"name\": \" \", \"items\": []}]"));
        refused("Kategorie 1: Produktliste fehlt.", () -> MenuImportDocument.parse("[{\"name\": \"A\", \"items\": {}}]"));
        refused("Kategorie 1, Produkt 2: Name fehlt.", () -> MenuImportDocument.parse("[{\"name\": \"A\", \"items\": [{\"name\": \"x\"}, {\"name\": null}]}]"));
        // A valid JSON array of strings, or a bare number, is not a menu shape and gets the
        // general message with no character position.
        refused("Ungültiges JSON. Bitte Struktur und Schreibweise prüfen.", () -> MenuImportDocument.parse("[\"Pizza\"]"));
        refused("Ungültiges JSON. Bitte Struktur und Schreibweise prüfen.", () -> MenuImportDocument.parse("42"));
        // The second array starts at character 4 counted from 1, so trailing content after the
        // first value is reported where it begins.
        refused("Ungültiges JSON bei Zeichen 4.", () -> MenuImportDocument.parse("[] []"));
        // 524288 copies of "ä" plus two quotes is only 524290 characters, but 1048578 bytes in
        // UTF-8, just over 1048576. This shows the limit counts bytes, not characters.
        refused("JSON-Datei ist größer als 1 MB.", () -> MenuImportDocument.parse("\"" + String.join("", Collections.nCopies(524288, "ä")) + "\""));
    }

    @Test
    public void parseNormalizesPricesInPlace() throws Exception {
        // The item has two entries in "prices" as well as flat item_price fields for slots 1 and
        // 3. The checks below show the flat fields overriding the matching array slots.
        JSONObject item = MenuImportDocument.parse("[{\"name\": \"Pizza\", \"items\": [{\"name\": \"Salami\", \"prices\": [\"Klein: 8.5\", {\"size\": \"Groß\", \"price\": 12}],"
                + " \"item_price3\": \"15,9 EUR\", \"item_price3_name\": \"Familie\", \"item_price1_name\": \"Mini\"}]}]").data.getJSONArray("categories").getJSONObject(0).getJSONArray("items").getJSONObject(0);
        JSONArray prices = item.getJSONArray("prices");
        // item_price1_name alone replaces the first entry: label without a price.
        assertEquals("{\"label\":\"Mini\",\"price\":\"\"}", prices.get(0).toString());
        assertEquals("{\"label\":\"Groß\",\"price\":\"12,00 €\"}", prices.get(1).toString());
        assertEquals("{\"label\":\"Familie\",\"price\":\"15,90 €\"}", prices.get(2).toString());
        // A lone numeric price becomes a plain formatted string with no label, and a product
        // without any price gets an empty array instead of no key.
        JSONArray others = MenuImportDocument.parse("[{\"name\": \"A\", \"items\": [{\"name\": \"Wasser\", \"price\": 2}, {\"name\": \"Brot\"}]}]")
                .data.getJSONArray("categories").getJSONObject(0).getJSONArray("items");
        assertEquals("[\"2,00 €\"]", others.getJSONObject(0).getJSONArray("prices").toString());
        assertEquals(0, others.getJSONObject(1).getJSONArray("prices").length());
        // Four prices are one more than the three variants allowed; the message names the product
        // that has them.
        refused("Mehr als drei Preisvarianten: Menü. Bitte vor dem Import aufteilen.",
                () -> MenuImportDocument.parse("[{\"name\": \"A\", \"items\": [{\"name\": \"Menü\", \"prices\": [1, 2, 3, 4]}]}]"));
    }

    @Test
    public void priceSplitsLabelAndNumber() throws Exception {
        // Covers both colon and dash separators. A decimal point or a decimal comma is accepted,
        // and the output is always a comma with two decimals followed by " €".
        assertEquals("{\"label\":\"Groß\",\"price\":\"12,50 €\"}", MenuImportDocument.price("Groß: 12.5").toString());
        assertEquals("{\"label\":\"0,3 l\",\"price\":\"2,80 €\"}", MenuImportDocument.price("0,3 l - 2,8 €").toString());
        assertEquals("12,00 €", MenuImportDocument.price(" 12 ").toString());
        assertEquals("4,95 €", MenuImportDocument.price("4,95 EUR").toString());
        assertEquals("-1,50 €", MenuImportDocument.price("-1.5").toString());
        assertEquals("auf Anfrage", MenuImportDocument.price(" auf Anfrage ").toString());
        // Longer numbers are kept as written, not cut to their last four digits.
        assertEquals("12345", MenuImportDocument.price("12345").toString());
        assertEquals("1.234,50 €", MenuImportDocument.price("1.234,50 €").toString());
        assertEquals("", MenuImportDocument.price(JSONObject.NULL).toString());
        // Object input reads label/price or variant/amount. A trailing colon on the label is
        // dropped, and a word before the number in the price is ignored.
        assertEquals("{\"label\":\"Glas\",\"price\":\"5,00 €\"}", MenuImportDocument.price(new JSONObject().put("label", "Glas:").put("price", "Flasche 5")).toString());
        assertEquals("{\"label\":\"Tasse\",\"price\":\"3,10 €\"}", MenuImportDocument.price(new JSONObject().put("variant", "Tasse").put("amount", 3.1)).toString());
    }

    @Test
    public void strictJsonAcceptsOneValueOnly() throws Exception {
        // Each of these must pass: nested literals with exponent and escapes, leading and trailing
        // whitespace, and bare scalars.
        for (String good : new String[]{" {\"a\": [1, -0.5e+3, true, null, \"\\u00e4\\n\"]}\n", "0", "\"\"", "[]", "{}"}) StrictJson.validate(good);
        // Each pair is the input and the expected 1-based position of the first bad character:
        // "01" fails at the "1" (2), "[1,]" at the "]" (4), "\"open" just after the end (6), and
        // "" at position 1.
        String[][] bad = {{"{} x", "4"}, {"01", "2"}, {"trues", "5"}, {"-", "2"}, {"1.", "3"}, {"1e+", "4"}, {"[1,]", "4"}, {"{\"a\":1,}", "8"},
                {"\"a\\x\"", "5"}, {"\"a\tb\"", "4"}, {"\"open", "6"}, {"{\"a\" 1}", "6"}, {"[1 2]", "4"}, {"\"\\u12g4\"", "7"}, {"", "1"}, {"'a'", "1"}};
        for (String[] text : bad) refused("Ungültiges JSON bei Zeichen " + text[1] + ".", () -> StrictJson.validate(text[0]));
        // 49 nested arrays are accepted and one more level (50) is refused, which puts the depth
        // limit exactly between them.
        String nested = String.join("", Collections.nCopies(49, "[")) + String.join("", Collections.nCopies(49, "]"));
        StrictJson.validate(nested);
        refused("JSON ist zu tief verschachtelt.", () -> StrictJson.validate("[" + nested + "]"));
    }

    /**
     * One flyer variant with id 4 (DIN lang, 2 pages) and two templates. k-bunt belongs to product
     * karten and uses layout_key "bunt", which the layout test expects to be refused.
     */
    private static JSONObject catalog() throws Exception {
        return new JSONObject()
            .put("variants", new JSONArray().put(new JSONObject().put("id", 4).put("product_slug", "flyer").put("format_label", "DIN lang").put("pages", 2)))
            .put("templates", new JSONArray().put(new JSONObject().put("slug", "f-edel").put("product_slug", "flyer").put("layout_key", "edel"))
                    .put(new JSONObject().put("slug", "k-bunt").put("product_slug", "karten").put("layout_key", "bunt")));
    }

    /**
     * Builds a catalog-sourced job. Variant 0 matches no catalog variant, so the job's own format
     * label and page count are used.
     */
    private static NativePrintDocument document(String product, String template, int variant, String format, int pages, JSONObject data) throws Exception {
        JSONObject job = new JSONObject().put("source", "catalog").put("product", product).put("template_slug", template).put("variant_id", variant)
                .put("format_label", format).put("pages", pages);
        return new NativePrintDocument(job, data, catalog());
    }

    @Test
    public void printFormatsParseLabelsAndRefuseUnknownSizes() throws Exception {
        // Labels are trimmed and case-insensitive. Decimal commas, "x" or "×", and extra words
        // around the size are accepted, and a round label gives a square.
        assertArrayEquals(new float[]{210, 297}, NativePrintDocument.dimensions(" a4 "), 0);
        assertArrayEquals(new float[]{99, 210}, NativePrintDocument.dimensions("DIN lang"), 0);
        assertArrayEquals(new float[]{85.5f, 55}, NativePrintDocument.dimensions("85,5 x 55 mm"), 0);
        assertArrayEquals(new float[]{100, 20}, NativePrintDocument.dimensions("eckig 100 × 20 mm (gefalzt)"), 0);
        assertArrayEquals(new float[]{50, 50}, NativePrintDocument.dimensions("Rund Ø 50 mm"), 0);
        assertArrayEquals(new float[]{1000, 1000}, NativePrintDocument.dimensions("rund 1000 mm"), 0);
        // Together with the accepted cases, these fix the bounds: sides from 20 to 1000 mm pass
        // while 19 and 1001 fail, a round size of 10 mm fails, and a missing unit or cm fails.
        for (String label : new String[]{"", "A7", "19 x 55 mm", "85 x 1001 mm", "85 x 55", "Rund 10 mm", "85 x 55 cm"}) {
            refused("Druckformat nicht eindeutig bestätigt: " + label, () -> NativePrintDocument.dimensions(label));
        }
        // Orientation swaps the sides; the variant's format and pages win over the job's.
        NativePrintDocument flyer = document("flyer", "f-edel", 4, "", 1, new JSONObject().put("restaurant_name", "Sole"));
        assertEquals(2, flyer.pages);
        assertEquals(210 * 72f / 25.4f, flyer.w, 0.01f);
        assertEquals(99 * 72f / 25.4f, flyer.h, 0.01f);
        // With no catalog variant, the job's round label and 3 pages are used, and the page is
        // square.
        NativePrintDocument round = document("flyer", "f-edel", 0, "Rund 60 mm", 3, new JSONObject());
        assertTrue(round.round);
        assertEquals(3, round.pages);
        assertEquals(round.w, round.h, 0);
        // A legacy job for "visitenkarte" in portrait gets 55 mm (≈ 155.91 pt) as its width, and
        // 64 pages is still allowed.
        NativePrintDocument tall = new NativePrintDocument(new JSONObject().put("source", "legacy").put("product", "visitenkarte").put("pages", 64),
                new JSONObject().put("orientation", "portrait").put("template", "creative"), catalog());
        assertEquals(55 * 72f / 25.4f, tall.w, 0.01f);
        assertEquals(64, tall.pages);
        refused("Höchstens 64 Druckseiten.", () -> new NativePrintDocument(new JSONObject().put("source", "legacy").put("format_label", "A6").put("pages", 65), new JSONObject(), catalog()));
        // Spelled "visitenkarten", the legacy product yields no format, so the refusal carries an
        // empty label.
        refused("Druckformat nicht eindeutig bestätigt: ", () -> new NativePrintDocument(new JSONObject().put("source", "legacy").put("product", "visitenkarten"), new JSONObject(), catalog()));
    }

    @Test
    public void printLayoutsComeFromTheCatalogAndTextMustFit() throws Exception {
        // Template f-edel has layout_key "edel", which is expected to give layout "dark". The hex
        // text_color becomes ink, while "rot" is not a colour code and leaves primary at the dark
        // layout's own value.
        NativePrintDocument dark = document("flyer", "f-edel", 0, "A5", 1, new JSONObject().put("text_color", "#123456").put("primary_color", "rot"));
        assertEquals("dark", dark.layout);
        assertEquals(0xFF102719, dark.background);
        assertEquals(0xFF123456, dark.ink);
        assertEquals(0xFF0F7A3B, dark.primary);
        assertFalse(dark.round);
        // Unknown layout keys, another product's template and a product spelled as an alias are refused.
        refused("Vorlage fehlt im aktuellen Katalog. Bitte neu laden.", () -> document("karten", "k-bunt", 0, "A5", 1, new JSONObject()));
        refused("Vorlage fehlt im aktuellen Katalog. Bitte neu laden.", () -> document("karten", "f-edel", 0, "A5", 1, new JSONObject()));
        refused("Vorlage fehlt im aktuellen Katalog. Bitte neu laden.", () -> document("flyers", "f-edel", 0, "A5", 1, new JSONObject()));
        // A legacy job naming a layout that is not offered gets a different refusal than a catalog
        // template, but a legacy job with no template falls back to "classic".
        refused("Bitte eine der vorhandenen Vorlagen wählen.", () -> new NativePrintDocument(new JSONObject().put("source", "legacy").put("format_label", "A6"),
                new JSONObject().put("template", "dark"), catalog()));
        assertEquals("classic", new NativePrintDocument(new JSONObject().put("source", "legacy").put("format_label", "A6"), new JSONObject(), catalog()).layout);
        // A page text that cannot fit even at 6 pt fails when the document is built.
        String long_ = String.join(" ", Collections.nCopies(400, "Pizza"));
        // Uses variant 4's 99 × 210 mm page, where 400 repetitions of "Pizza" cannot fit. The
        // refusal comes from the constructor, before anything is drawn.
        refused("Text passt auf dieser Druckseite nicht vollständig. Bitte kürzen oder größeres Format wählen.",
                () -> document("flyer", "f-edel", 4, "", 1, new JSONObject().put("page_text_2", long_)));
    }

    /** The page drawn at twice its size with a red logo and a blue QR code assigned, as pixels. */
    private static int[] drawn(NativePrintDocument document) {
        // Solid red and blue images make it possible to tell, pixel by pixel, where the logo and
        // QR code were drawn.
        document.logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        document.logo.eraseColor(Color.RED);
        document.qr = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        document.qr.eraseColor(Color.BLUE);
        // The canvas is scaled by 2 to match the bitmap, which is twice the page size in points,
        // so the drawing uses page coordinates.
        Bitmap page = Bitmap.createBitmap(Math.round(document.w * 2), Math.round(document.h * 2), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.scale(2, 2);
        document.draw(canvas, 0);
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        return pixels;
    }

    @Test
    public void roundCardsDrawNameAndSloganOverNeitherImagesNorPageText() throws Exception {
        JSONObject texts = new JSONObject().put("page_text_1", "Mittagstisch Mo–Fr 12–15 Uhr");
        int[] without = drawn(document("flyer", "f-edel", 0, "Rund 100 mm", 1, texts));
        int[] with = drawn(document("flyer", "f-edel", 0, "Rund 100 mm", 1, new JSONObject(texts.toString()).put("restaurant_name", "Trattoria Sole")
                .put("slogan", "Hausgemachte Pasta, Pizza aus dem Steinofen und Weine aus der Region, jeden Tag frisch zubereitet"
                + " und mit Liebe serviert, mitten in der Altstadt am Markt, gleich neben dem alten Rathaus")));
        // Name and slogan are where the two drawings differ; the page text starts at 48 % of the
        // height of the (square) round page.
        int width = (int) Math.sqrt(with.length), onImages = 0, onPageText = 0;
        for (int i = 0; i < with.length; i++) if (with[i] != without[i]) {
            // A pixel that changed and was red or blue without name and slogan means the text was
            // drawn over the logo or QR code.
            if (without[i] == Color.RED || without[i] == Color.BLUE) onImages++;
            if (i / width >= width * .48f) onPageText++;
        }
        assertEquals(0, onImages);
        assertEquals(0, onPageText);
    }
}
