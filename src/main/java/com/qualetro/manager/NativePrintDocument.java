/*
 * Builds a printable card or flyer from a print job, the user's design JSON and a catalog, then
 * draws its pages on an Android Canvas. The constructor resolves the format and page count from a
 * matching catalog variant, and the layout from the legacy template or a catalog template. It
 * rejects unknown layouts, unknown formats and more than 64 pages with an IOException carrying a
 * German user message. It then converts millimetres to points and resolves colours, and renders
 * every page once so that overflowing text fails at construction. Later draw calls reuse the final
 * fields; logo and qr stay null unless assigned from outside.
 */
package com.qualetro.manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

class NativePrintDocument {
    final JSONObject data;
    final boolean legacy;
    /**
     * Always between 1 and 64 once constructed.
     */
    final int pages;
    final String layout;
    /**
     * Page width in points (1/72 inch), already swapped for orientation; h is the matching height.
     */
    final float w;
    final float h;
    /**
     * True when the format label contains "rund"; draw then clips every page to a centred circle.
     */
    final boolean round;
    final int primary;
    final int accent;
    final int background;
    final int ink;
    /**
     * Base typeface for all text; bold text derives a bold variant from it in paint.
     */
    Typeface font = Typeface.DEFAULT;
    Bitmap logo;
    Bitmap qr;

    NativePrintDocument(JSONObject job, JSONObject json, JSONObject catalog) throws IOException {
        data = json;
        legacy = job.optString("source").equals("legacy");
        String format = job.optString("format_label");
        // Missing, zero or negative page counts become 1.
        int requestedPages = Math.max(1, job.optInt("pages", 1));
        JSONArray variants = catalog.optJSONArray("variants");
        if (variants != null) {
            for (int i = 0; i < variants.length(); i++) {
                JSONObject v = variants.optJSONObject(i);
                // The loop never breaks, so the last variant whose id matches wins; optInt
                // defaults to 0 on both sides.
                if (v != null && v.optInt("id") == job.optInt("variant_id")) {
                    format = v.optString("format_label");
                    requestedPages = Math.max(1, v.optInt("pages", 1));
                }
            }
        }
        String requestedLayout = "";
        if (legacy) {
            requestedLayout = json.optString("template", "classic");
            // A legacy business card with no format label gets the fixed card size before
            // dimensions parses it.
            if (format.isEmpty() && job.optString("product").equals("visitenkarte")) format = "85 x 55 mm";
            if (!Arrays.asList("classic", "modern", "creative").contains(requestedLayout)) {
                throw new IOException("Bitte eine der vorhandenen Vorlagen wählen.");
            }
        } else {
            JSONArray templates = catalog.optJSONArray("templates");
            if (templates != null) {
                for (int i = 0; i < templates.length(); i++) {
                    JSONObject template = templates.optJSONObject(i);
                    if (template != null
                            && template.optString("product_slug").equals(job.optString("product"))
                            && template.optString("slug").equals(job.optString("template_slug"))) {
                        // The last matching template wins; with no match the layout stays empty
                        // and the check below throws.
                        requestedLayout = template.optString("layout_key");
                    }
                }
            }
            // The catalog key "edel" is drawn with the "dark" layout.
            if (requestedLayout.equals("edel")) requestedLayout = "dark";
            if (!Arrays.asList("modern", "dark", "qr", "minimal").contains(requestedLayout)) {
                throw new IOException("Vorlage fehlt im aktuellen Katalog. Bitte neu laden.");
            }
        }
        // Checked after the clamp to 1, so valid counts are 1 to 64.
        if (requestedPages > 64) {
            throw new IOException("Höchstens 64 Druckseiten.");
        }
        pages = requestedPages;
        layout = requestedLayout;
        float[] size = dimensions(format);
        round = format.toLowerCase(Locale.ROOT).contains("rund");
        boolean portrait = json.optString("orientation", "landscape").equals("portrait");
        // For A4 in landscape, the longer side of 297 mm times 72 / 25.4 gives about 841.9 pt for
        // w, and 210 mm gives about 595.3 pt for h.
        w = (portrait ? Math.min(size[0], size[1]) : Math.max(size[0], size[1])) * 72f / 25.4f;
        h = (portrait ? Math.max(size[0], size[1]) : Math.min(size[0], size[1])) * 72f / 25.4f;
        // Empty or unparsable colour strings fall back to the given defaults; dark layouts default
        // to a dark background with white ink.
        primary = color(json.optString("primary_color"), 0xFF0F7A3B);
        accent = color(json.optString("accent_color"), 0xFF111111);
        background = color(json.optString("secondary_color"), layout.equals("dark") ? 0xFF102719 : 0xFFFFFFFF);
        ink = color(json.optString("text_color"), layout.equals("dark") ? 0xFFFFFFFF : 0xFF192C22);

        // Each page is drawn once on a Canvas with no bitmap. paragraph throws
        // IllegalArgumentException when text cannot fit even at 6 pt, so a design that overflows
        // on any page fails here.
        for (int page = 0; page < pages; page++) draw(new Canvas(), page);
    }

    /**
     * Any exception from Color.parseColor, including for an empty string, returns the fallback.
     */
    static int color(String hex, int fallback) {
        try {
            return Color.parseColor(hex);
        } catch (Exception error) {
            return fallback;
        }
    }

    /**
     * Returns width and height in millimetres as written in the label; orientation is applied
     * later by the constructor.
     */
    static float[] dimensions(String raw) throws IOException {
        String label = raw.trim().toUpperCase(Locale.ROOT);
        Map<String, float[]> standard = new HashMap<>();
        standard.put("A1", new float[]{594, 841});
        standard.put("A2", new float[]{420, 594});
        standard.put("A3", new float[]{297, 420});
        standard.put("A4", new float[]{210, 297});
        standard.put("A5", new float[]{148, 210});
        standard.put("A6", new float[]{105, 148});
        standard.put("DIN LANG", new float[]{99, 210});
        if (standard.containsKey(label)) return standard.get(label);
        // The label is already upper-cased, so "85 x 55 mm" matches with X and yields {85, 55}. A
        // decimal comma such as "85,5" is accepted, as is an optional "ECKIG" prefix and a
        // trailing bracketed note.
        Matcher rectLabel = Pattern.compile("(?:ECKIG\\s+)?(\\d+(?:[.,]\\d+)?)\\s*[X×]\\s*(\\d+(?:[.,]\\d+)?)\\s*MM(?:\\s*\\(.*\\))?").matcher(label);
        if (rectLabel.matches()) {
            float rectWidth = Float.parseFloat(rectLabel.group(1).replace(',', '.'));
            float rectHeight = Float.parseFloat(rectLabel.group(2).replace(',', '.'));
            // Each side must be 20 to 1000 mm; otherwise parsing falls through to the round
            // pattern and then the exception.
            if (rectWidth >= 20 && rectWidth <= 1000 && rectHeight >= 20 && rectHeight <= 1000) {
                return new float[]{rectWidth, rectHeight};
            }
        }
        // A label such as "Rund Ø 50 mm" yields a 50 by 50 square, which draw clips to a circle.
        Matcher circular = Pattern.compile("RUND\\s*(?:Ø\\s*)?(\\d+(?:[.,]\\d+)?)\\s*MM").matcher(label);
        if (circular.matches()) {
            float diameter = Float.parseFloat(circular.group(1).replace(',', '.'));
            if (diameter >= 20 && diameter <= 1000) return new float[]{diameter, diameter};
        }
        // Reached for empty labels, unknown names and out-of-range sizes.
        throw new IOException("Druckformat nicht eindeutig bestätigt: " + raw);
    }

    /**
     * Builds a new anti-aliased Paint on every call, so callers may change it without affecting
     * others.
     */
    private Paint paint(int color, float size, boolean bold) {
        Paint result = new Paint(Paint.ANTI_ALIAS_FLAG);
        result.setColor(color);
        result.setTextSize(size);
        result.setTypeface(bold ? Typeface.create(font, Typeface.BOLD) : font);
        return result;
    }

    /**
     * Wraps text into rect, shrinking the font in 0.5 pt steps from size (at least 6) until all
     * lines fit at 1.28 times line spacing. It then draws the text from the top-left. It returns
     * the bottom of the last line (its baseline plus the 0.28 line gap), which callers use to
     * place the next block. Empty text draws nothing and returns rect.top.
     */
    private float paragraph(Canvas canvas, String text, RectF rect, float size, int color, boolean bold) {
        if (text.isEmpty()) return rect.top;
        List<String> lines = new ArrayList<>();
        float fontSize = Math.max(6f, size);
        Paint textPaint = null;
        while (fontSize >= 6f) {
            textPaint = paint(color, fontSize, bold);
            lines.clear();
            // Carriage returns become spaces, and the -1 limit keeps trailing empty lines; blank
            // lines still take up height.
            for (String raw : text.replace('\r', ' ').split("\n", -1)) {
                String line = raw.trim();
                if (line.isEmpty()) {
                    lines.add("");
                    continue;
                }
                while (!line.isEmpty()) {
                    // At least one character per line guarantees progress even when a single glyph
                    // is wider than the rect.
                    int count = Math.max(1, textPaint.breakText(line, true, rect.width(), null));
                    if (count < line.length()) {
                        int breakAt = line.lastIndexOf(' ', count);
                        // A break at a space is used only past half the fitted length. For 20
                        // fitting characters, a space at 15 breaks there, while a space at 8 keeps
                        // the hard break at 20.
                        if (breakAt > count / 2) count = breakAt;
                    }
                    // Steps back one character so a surrogate pair is never split across lines.
                    if (count < line.length() && count > 1 && Character.isHighSurrogate(line.charAt(count - 1))) count--;
                    lines.add(line.substring(0, count));
                    line = line.substring(count).trim();
                }
            }
            // For example, 3 lines at 10 pt need 38.4 pt of height.
            if (lines.size() * fontSize * 1.28f <= rect.height()) break;
            fontSize -= 0.5f;
        }
        // Only reached when even 6 pt overflowed, because the loop subtracts to 5.5 and exits.
        if (fontSize < 6f) throw new IllegalArgumentException("Text passt auf dieser Druckseite nicht vollständig. Bitte kürzen oder größeres Format wählen.");
        // The first baseline sits one font size below the top so ascenders stay inside rect.
        float y = rect.top + fontSize;
        for (String line : lines) {
            canvas.drawText(line, rect.left, y, textPaint);
            y += fontSize * 1.28f;
        }
        return y - fontSize;
    }

    private void bitmap(Canvas canvas, Bitmap image, RectF rect) {
        if (image == null) return;
        // Scales to fit while keeping the aspect ratio and centres the result; a 200 by 100 image
        // in a 50 by 50 rect scales by 0.25 to 50 by 25.
        float scale = Math.min(rect.width() / image.getWidth(), rect.height() / image.getHeight());
        float drawWidth = image.getWidth() * scale;
        float drawHeight = image.getHeight() * scale;
        Paint asset = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(image, null, new RectF(rect.centerX() - drawWidth / 2, rect.centerY() - drawHeight / 2, rect.centerX() + drawWidth / 2, rect.centerY() + drawHeight / 2), asset);
    }

    /**
     * Draws the first page.
     */
    void draw(Canvas canvas) { draw(canvas, 0); }

    void draw(Canvas canvas, int page) {
        // save and the final restore keep the page clips from leaking into the caller's canvas.
        canvas.save();
        canvas.clipRect(0, 0, w, h);
        if (round) {
            Path clip = new Path();
            clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        canvas.drawColor(background);
        // The margin is 6.5 % of the shorter side, 16 % for round formats, and never below 9 pt.
        // For A6 landscape, h of about 297.6 pt gives about 19.3 pt.
        float margin = Math.max(9f, Math.min(w, h) * (round ? .16f : .065f));
        Paint painter = paint(primary, 10, false);
        if (legacy) {
            if (layout.equals("classic")) {
                painter.setShader(new LinearGradient(0, 0, w, h, primary, background, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, w, h, painter);
                painter.setShader(null);
            } else {
                // The modern legacy layout fills the left 60 % with primary; creative draws a thin
                // strip at least 4 pt wide.
                canvas.drawRect(0, 0, layout.equals("modern") ? w * .6f : Math.max(4f, w * .022f), h, painter);
            }
            float nameBottom = paragraph(canvas, data.optString("restaurant_name"), new RectF(margin, margin, w - margin, h * .35f), w * .07f, ink, true);
            String bottom = join(data.optString("address"), data.optString("phone"), data.optString("email"), data.optString("website"));
            // Page texts are keyed from 1, so page 0 reads page_text_1; any text is placed above
            // the contact lines with a blank line between.
            String pageText = data.optString("page_text_" + (page + 1));
            if (!pageText.isEmpty()) bottom = pageText + "\n\n" + bottom;
            // The lower block starts at whichever is lower: 4 pt under the name or 37 % of the
            // height.
            paragraph(canvas, bottom, new RectF(margin, Math.max(nameBottom + 4, h * .37f), w - margin, h - margin), w * .038f, ink, false);
        } else {
            if (layout.equals("modern")) {
                painter.setColor(primary);
                canvas.drawRect(0, 0, w, h * .04f, painter);
                painter.setColor(primary);
                painter.setAlpha(22);
                // Translucent disc centred near the top-right corner; alpha 22 of 255.
                canvas.drawCircle(w, h * .03f, Math.min(w, h) * .48f, painter);
                painter.setAlpha(255);
            }
            if (layout.equals("dark")) {
                painter.setShader(new LinearGradient(0, 0, w, h, background, 0xFF07150D, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, w, h, painter);
                painter.setShader(null);
            }
            if (layout.equals("qr")) {
                painter.setColor(primary);
                canvas.drawRect(w * .67f, 0, w, h, painter);
            }
            if (layout.equals("minimal")) {
                painter.setStyle(Paint.Style.STROKE);
                painter.setStrokeWidth(.7f);
                painter.setColor(0xFFDCE7DF);
                canvas.drawRect(.5f, .5f, w - .5f, h - .5f, painter);
                painter.setStyle(Paint.Style.FILL);
            }
            int textColor = layout.equals("dark") ? 0xFFFFFFFF : ink;
            // The QR box is capped at 22 % of width or 39 % of height, and the logo at 19 % or 37
            // %.
            float qrSize = Math.min(w * .22f, h * .39f);
            float logoSize = Math.min(w * .19f, h * .37f);
            RectF logoRect = new RectF(margin, h * .20f, margin + logoSize, h * .20f + logoSize);
            RectF qrRect = new RectF(w - margin - qrSize, h * .19f, w - margin, h * .19f + qrSize);
            float left = logo == null ? margin : logoRect.right + margin * .65f;
            float right = qr == null ? w - margin : qrRect.left - margin * .65f;
            // When the column between logo and QR is narrower than 20 % of the width, logo and QR
            // are left out and name and slogan use the full width between margins.
            if (right - left < w * .2f) {
                logoRect.setEmpty();
                qrRect.setEmpty();
                left = margin;
                right = w - margin;
            }
            // An emptied logo box draws nothing.
            bitmap(canvas, logo, logoRect);
            if (qr != null && !qrRect.isEmpty()) {
                painter.setColor(0xFFFFFFFF);
                // White rounded backing so the QR code contrasts with any background.
                canvas.drawRoundRect(qrRect, 3, 3, painter);
                bitmap(canvas, qr, qrRect);
                // QR caption runs from 3 pt under the code down to 73 % of the height.
                paragraph(canvas, data.optString("qr_text"), new RectF(qrRect.left, qrRect.bottom + 3, qrRect.right, h * .73f), w * .025f, layout.equals("qr") ? 0xFFFFFFFF : textColor, false);
            }
            String pageText = data.optString("page_text_" + (page + 1));
            // The name box ends at 48 % of height, or 40 % when this page has extra text.
            float nameBottom = paragraph(canvas, data.optString("restaurant_name"), new RectF(left, h * .20f, right, h * (pageText.isEmpty() ? .48f : .40f)), w * .062f, textColor, true);
            // The slogan starts 3 pt under the name's last line and ends at 46 % of height when
            // this page has extra text, else at 58 % for round formats or 71 %.
            paragraph(canvas, data.optString("slogan"), new RectF(left, nameBottom + 3, right, h * (pageText.isEmpty() ? (round ? .58f : .71f) : .46f)), w * .033f, textColor, false);
            if (!pageText.isEmpty()) paragraph(canvas, pageText, new RectF(margin, h * .48f, w - margin, h * (round ? .6f : .72f)), w * .027f, textColor, false);
            painter.setColor(layout.equals("dark") ? 0xFF25352C : 0xFFF1F6F2);
            // Footer band from 75 % of height, or 61 % for round formats, behind the contact
            // block.
            canvas.drawRect(0, h * (round ? .61f : .75f), w, h, painter);
            paragraph(canvas, join(data.optString("address"), data.optString("phone"), data.optString("email"), data.optString("website")), new RectF(margin, h * (round ? .62f : .77f), w - margin, h - margin * (round ? 1f : .45f)), w * .024f, textColor, false);
        }
        canvas.restore();
    }

    /**
     * Skips empty values and joins the rest with newlines; with all empty it returns an empty
     * string, which paragraph draws as nothing.
     */
    private String join(String... values) {
        List<String> clean = new ArrayList<>();
        for (String value : values) {
            if (!value.isEmpty()) clean.add(value);
        }
        return TextUtils.join("\n", clean);
    }
}
