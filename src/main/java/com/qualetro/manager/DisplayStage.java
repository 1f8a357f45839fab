/*
 * Shows one scene full size in a WebView and makes its parts tappable. After the page loads, the
 * page measures its areas, widget blocks and videos as fractions of the viewport. applyGeometry()
 * lays transparent click targets and native VideoViews over the WebView on the shared canvas, so
 * zooming the canvas scales the page and the overlays together. Tapping an area or block zooms to
 * it and reports it through Pick; tapping outside the zoomed area resets the zoom. The generation
 * counter drops measurements from an older page whenever load() or close() runs.
 */
package com.qualetro.manager;

import android.app.Activity;
import android.graphics.Color;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class DisplayStage extends FrameLayout {
    interface Pick { void selected(String area, int block); }
    private final Activity activity;
    private final AuthSessionClient auth;
    private final Pick pick;
    private final WebView web;
    private final FrameLayout canvas;
    /**
     * VideoViews built by applyGeometry; they are stopped and forgotten before every rebuild.
     */
    private final List<VideoView> videos = new ArrayList<>();
    /**
     * Maps each area key to {x, y, w, h} as fractions of the stage size, in page order; zoom() and
     * touch handling read it.
     */
    private final Map<String, float[]> regions = new LinkedHashMap<>();
    /**
     * An empty string means not zoomed; the value is kept so the zoom can be applied again after
     * the geometry is rebuilt.
     */
    private String zoomArea = "";
    private int generation;
    private boolean stopped;
    /**
     * These four fields track a gesture that began outside the zoomed area: whether it is still a
     * tap, and where it started.
     */
    private boolean backgroundGesture;
    private boolean backgroundClick;
    private float backgroundX;
    private float backgroundY;

    DisplayStage(Activity activity, AuthSessionClient auth, Pick pick) {
        super(activity); this.activity = activity; this.auth = auth; this.pick = pick;
        setBackgroundColor(Color.BLACK); setClipChildren(true);
        // The WebView is always canvas child 0, so the loops that remove overlays stop at index 1.
        canvas = new FrameLayout(activity); addView(canvas, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        web = new WebView(activity); web.setBackgroundColor(Color.BLACK); canvas.addView(web, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false); settings.setDomStorageEnabled(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Playback without a user gesture lets the page's videos start before measurement pauses
        // them.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            // Certificate errors cancel the load instead of continuing.
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) { h.cancel(); }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // When the editor's static fixtureAssets is set, it answers every request in place
                // of the host filter.
                if (NativeDisplayEditorActivity.fixtureAssets != null) return NativeDisplayEditorActivity.fixtureAssets.load(r);
                try { return DisplayPreviewLoader.allowedAsset(r.getMethod(), URI.create(r.getUrl().toString())) ? null : empty(); }
                catch (Exception e) { return empty(); }
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
            @Override public void onPageFinished(WebView v, String url) {
                // Measurement starts 700 ms after the page finishes, tied to the generation that
                // was current at that moment.
                int epoch = generation; web.postDelayed(() -> measureScene(epoch, 0), 700);
            }
        });
    }
    private static WebResourceResponse empty() { return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])); }

    void load(String html) {
        // Bumping the generation makes any pending measurement for the previous page return
        // without effect.
        generation++;
        stopVideos(); regions.clear();
        for (int index = canvas.getChildCount() - 1; index > 0; index--) canvas.removeViewAt(index);
        canvas.setScaleX(1f); canvas.setScaleY(1f); canvas.setTranslationX(0); canvas.setTranslationY(0); canvas.setClipBounds(null);
        stopped = false; web.onResume();
        // An empty scene is replaced by a centred placeholder page.
        web.loadDataWithBaseURL("https://signage.example/", html.isEmpty()
                ? "<html><body style='background:#102219;color:white;font:16px sans-serif;display:grid;place-items:center;height:90vh'>Noch kein Inhalt in dieser Szene</body></html>"
                : html, "text/html", "UTF-8", null);
    }

    // Reads area, block and video geometry from the page, retrying while it is still loading.
    private void measureScene(int epoch, int attempt) {
        if (epoch != generation || stopped || activity.isDestroyed()) return;
        // The script returns null until fonts and images are ready, then a JSON string. An area
        // key comes from data-wm-area or from its id with "area-" removed and dashes turned into
        // underscores, e.g. "area-main-menu" becomes "main_menu". Measured videos are paused and
        // hidden in the page so the native VideoViews show instead.
        String script = "(function(){var ready=(!document.fonts||document.fonts.status==='loaded')&&Array.from(document.images).every(i=>i.complete);if(!ready)return null;"
                + "var W=innerWidth,H=innerHeight;function box(e){var r=e.getBoundingClientRect();return {x:r.left/W,y:r.top/H,w:r.width/W,h:r.height/H};}"
                + "return JSON.stringify({areas:Array.from(document.querySelectorAll('.area')).map(function(e){var b=box(e);b.key=e.dataset.wmArea||(e.id||'').replace(/^area-/,'').replace(/-/g,'_');b.blocks=Array.from(e.querySelectorAll(':scope > .widget')).map(box);return b;}),"
                + "videos:Array.from(document.querySelectorAll('video')).filter(v=>v.getBoundingClientRect().width>0).map(function(v){var b=box(v);b.url=v.currentSrc||v.src||v.querySelector('source')?.src||'';b.muted=v.muted;b.loop=v.loop;v.pause();v.style.opacity='0';return b;})});})()";
        web.evaluateJavascript(script, value -> {
            if (epoch != generation || stopped) return;
            try {
                // The callback value is JSON-encoded, so a ready result decodes to a String, while
                // null decodes to something else and triggers a retry. There are up to 20 retries
                // 350 ms apart, about 7 seconds.
                Object decoded = new org.json.JSONTokener(value).nextValue();
                if (!(decoded instanceof String)) {
                    if (attempt < 20) web.postDelayed(() -> measureScene(epoch, attempt + 1), 350);
                    return;
                }
                // The current zoom is applied again because the regions were just rebuilt.
                applyGeometry(new JSONObject((String) decoded)); zoom(zoomArea);
            } catch (Exception e) {
                // Parse errors or an area without a key count as a failed attempt and are retried.
                if (attempt < 20) web.postDelayed(() -> measureScene(epoch, attempt + 1), 350);
            }
        });
    }

    private LayoutParams rect(JSONObject value) {
        // Converts fractions to stage pixels, e.g. x 0.25 on a 1920-pixel-wide stage gives
        // leftMargin 480; width and height are at least 1 pixel.
        LayoutParams p = new LayoutParams(Math.max(1, (int) (value.optDouble("w") * getWidth())), Math.max(1, (int) (value.optDouble("h") * getHeight())));
        p.leftMargin = (int) (value.optDouble("x") * getWidth()); p.topMargin = (int) (value.optDouble("y") * getHeight()); return p;
    }

    private void applyGeometry(JSONObject scene) throws Exception {
        stopVideos();
        for (int index = canvas.getChildCount() - 1; index > 0; index--) canvas.removeViewAt(index);
        JSONArray videoArray = scene.optJSONArray("videos");
        if (videoArray != null) for (int index = 0; index < videoArray.length(); index++) {
            JSONObject item = videoArray.getJSONObject(index); String rawUrl = item.optString("url"); URI uri;
            try { uri = URI.create(rawUrl); } catch (IllegalArgumentException malformed) { continue; }
            // A video is kept only if its URL parses, passes allowedAsset, its path ends in mp4,
            // m4v, mov or webm in any case, and it has no query.
            if (!DisplayPreviewLoader.allowedAsset("GET", uri) || !uri.getPath().matches("(?i).+\\.(mp4|m4v|mov|webm)") || uri.getQuery() != null) continue;
            VideoView video = new VideoView(activity); canvas.addView(video, rect(item));
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            // setVideoURI takes one string per header, so multiple values for a header are joined
            // with "; ".
            for (Map.Entry<String, List<String>> header : auth.sessionHeaders(uri).entrySet()) headers.put(header.getKey(), android.text.TextUtils.join("; ", header.getValue()));
            // Videos loop unless the page said otherwise, and they play muted.
            video.setVideoURI(android.net.Uri.parse(rawUrl), headers); video.setOnPreparedListener(p -> { p.setLooping(item.optBoolean("loop", true)); p.setVolume(0, 0); video.start(); });
            // On error a note is placed over the video's rectangle, and returning true marks the
            // error as handled.
            video.setOnErrorListener((p, what, extra) -> { TextView note = new TextView(activity); note.setText("Video nicht verfügbar"); note.setTextColor(Color.WHITE); note.setGravity(Gravity.CENTER); canvas.addView(note, rect(item)); return true; });
            videos.add(video);
        }
        JSONArray areaArray = scene.optJSONArray("areas"); regions.clear();
        if (areaArray != null) for (int index = 0; index < areaArray.length(); index++) {
            // An area whose key is empty gets no region or target, as the empty key means not
            // zoomed.
            JSONObject area = areaArray.getJSONObject(index); String key = area.getString("key"); if (key.isEmpty()) continue; regions.put(key, new float[]{(float) area.optDouble("x"), (float) area.optDouble("y"), (float) area.optDouble("w"), (float) area.optDouble("h")});
            View target = new View(activity); target.setContentDescription("Bereich " + key + " bearbeiten"); canvas.addView(target, rect(area));
            // An area tap reports block -1; block taps below report the block's index within its
            // area.
            target.setOnClickListener(v -> { zoom(key); pick.selected(key, -1); });
            JSONArray blocks = area.optJSONArray("blocks"); if (blocks == null) continue;
            for (int blockIndex = 0; blockIndex < blocks.length(); blockIndex++) {
                final int selectedIndex = blockIndex; View block = new View(activity); block.setContentDescription("Element " + (blockIndex + 1) + " in " + key); canvas.addView(block, rect(blocks.getJSONObject(blockIndex))); block.setOnClickListener(v -> { zoom(key); pick.selected(key, selectedIndex); });
            }
        }
    }

    void zoom(String area) {
        // The scale fits the area in both directions, is capped at 4, and floors w and h at 0.01.
        // For example, w 0.5 and h 0.25 give min(2, 4) = 2, and an unknown area gives 1.
        zoomArea = area == null ? "" : area; float[] region = regions.get(zoomArea); float scale = region == null ? 1 : Math.min(4f, Math.min(1f / Math.max(0.01f, region[2]), 1f / Math.max(0.01f, region[3])));
        // Clip bounds are in the canvas's unscaled coordinates and hide everything outside the
        // area.
        canvas.setClipBounds(region == null ? null : new android.graphics.Rect((int) (region[0] * getWidth()), (int) (region[1] * getHeight()), (int) ((region[0] + region[2]) * getWidth()), (int) ((region[1] + region[3]) * getHeight())));
        canvas.setPivotX(0); canvas.setPivotY(0); canvas.setScaleX(scale); canvas.setScaleY(scale);
        // With the pivot at 0, the area's centre lands at (x + w/2)·W·scale, so the shift moves it
        // to W/2. For W 1000, x 0.5, w 0.5 and scale 2, that gives 500 − 1500 = −1000.
        canvas.setTranslationX(region == null ? 0 : getWidth() / 2f - (region[0] + region[2] / 2f) * getWidth() * scale);
        canvas.setTranslationY(region == null ? 0 : getHeight() / 2f - (region[1] + region[3] / 2f) * getHeight() * scale);
    }

    // While zoomed, a tap outside the zoomed area resets the zoom and clears the selection.
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // On a down event, the zoomed area's on-screen bounds are computed from the current
        // translation and scale; a down outside those bounds starts a background gesture.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float[] region = regions.get(zoomArea);
            backgroundGesture = false;
            if (region != null) {
                float left = canvas.getTranslationX() + region[0] * getWidth() * canvas.getScaleX();
                float top = canvas.getTranslationY() + region[1] * getHeight() * canvas.getScaleY();
                float right = left + region[2] * getWidth() * canvas.getScaleX();
                float bottom = top + region[3] * getHeight() * canvas.getScaleY();
                backgroundGesture = event.getX() < left || event.getX() > right || event.getY() < top || event.getY() > bottom;
                backgroundClick = backgroundGesture;
                backgroundX = event.getX();
                backgroundY = event.getY();
            }
        }
        // The whole background gesture is consumed, so the click targets never receive it.
        if (backgroundGesture) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE) {
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Moving past the touch slop or adding a second finger means the gesture no longer
                // counts as a tap.
                if (Math.abs(event.getX() - backgroundX) > slop || Math.abs(event.getY() - backgroundY) > slop) backgroundClick = false;
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                backgroundClick = false;
            } else if (action == MotionEvent.ACTION_UP) {
                boolean selected = backgroundClick;
                backgroundGesture = false;
                backgroundClick = false;
                if (selected) { zoom(""); pick.selected("", -1); }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                backgroundGesture = false;
                backgroundClick = false;
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
    void stopVideos() { for (VideoView video : videos) video.stopPlayback(); videos.clear(); }
    /**
     * Pausing blocks measurement and pauses the WebView until the next load() resets stopped and
     * resumes it; the WebView itself is kept.
     */
    void pause() { stopped = true; stopVideos(); web.onPause(); }
    /**
     * After close() the WebView is destroyed and the stage must not be loaded again.
     */
    void close() { pause(); generation++; web.stopLoading(); web.destroy(); }
}
