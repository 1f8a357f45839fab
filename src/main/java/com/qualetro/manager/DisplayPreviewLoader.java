/*
 * Loads saved display previews into image views one at a time and caches each result as a bitmap.
 * load() shows a cached bitmap or a placeholder, waits until the view is visibly on screen, then
 * queues a Job. next() fetches that display's preview HTML on a single background thread. On the
 * UI thread, render() lays a WebView over the target inside its FrameLayout parent, polls the page
 * until it is ready, then snapshots it into the cache. The queue, busy flag, active job and
 * current WebView are only touched on the UI thread, and done() must run for every finished job so
 * the next one starts. clear() bumps the generation, which makes every older job and callback drop
 * out.
 */
package com.qualetro.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class DisplayPreviewLoader {
    private static final String STATUS_TAG = "saved-display-preview-status";
    private final Activity activity;
    private final AuthSessionClient auth;
    private final WorkspaceClient client;
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final ArrayDeque<Job> pending = new ArrayDeque<>();
    /**
     * The cache budget counts bitmap bytes via getByteCount, so its 8 MiB limit covers about four
     * 1000x500 ARGB_8888 snapshots of 2,000,000 bytes each.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Epoch number that jobs and draw listeners capture; clear() increments it, and any job or
     * listener holding an older value is discarded.
     */
    private int generation;
    /**
     * True from the moment a job is handed to the network thread until done(); this keeps fetching
     * and rendering to a single job at a time.
     */
    private boolean busy;
    private boolean closed;

    DisplayPreviewLoader(Activity activity, AuthSessionClient auth) {
        this(activity, auth, new WorkspaceClient(auth));
    }

    DisplayPreviewLoader(Activity activity, AuthSessionClient auth, WorkspaceClient client) {
        this(activity, auth, client, null);
    }

    void load(ImageView target, JSONObject display) {
        // The key includes the revision so an edited display misses the cache, e.g. id 7 with
        // revision "3" gives "7:3"; a missing id reads as 0.
        String key = display.optInt("id") + ":" + display.optString("record_revision");
        Bitmap cached = cache.get(key);
        // The tag records which key this view now expects, so a job started for this view is
        // dropped if the view is later rebound to another display.
        target.setTag(key);
        target.setContentDescription("Gespeicherte Ansicht von " + display.optString("name"));
        target.setBackgroundColor(Color.rgb(16, 34, 25));
        target.setImageResource(android.R.drawable.ic_menu_view);
        if (cached != null) {
            target.setImageBitmap(cached);
            status(target, "");
            return;
        }
        status(target, "Gespeicherte Ansicht wird geladen …");
        int epoch = generation;
        ViewTreeObserver observer = target.getViewTreeObserver();
        // Queue the preview only once the view is actually visible on screen.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself when the view is detached, the loader is closed, or
                // clear() has run since load().
                if (!target.isAttachedToWindow() || closed || epoch != generation) {
                    target.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
                Rect visible = new Rect();
                // The job is queued only once more than 20 pixels of height are visible; until
                // then the listener stays and checks again on later draws. Returning true never
                // blocks drawing.
                if (target.getGlobalVisibleRect(visible) && visible.height() > 20) {
                    target.getViewTreeObserver().removeOnPreDrawListener(this);
                    pending.add(new Job(target, display, key, epoch));
                    next();
                }
                return true;
            }
        });
    }

    private void status(ImageView target, String text) {
        // Status text is shown only when the target sits in a FrameLayout; otherwise the call does
        // nothing.
        if (!(target.getParent() instanceof FrameLayout)) return;
        FrameLayout parent = (FrameLayout) target.getParent();
        TextView label = parent.findViewWithTag(STATUS_TAG);
        if (text.isEmpty()) {
            if (label != null) parent.removeView(label);
            return;
        }
        if (label == null) {
            label = new TextView(activity);
            label.setTag(STATUS_TAG);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(Color.WHITE);
            label.setTextSize(13);
            label.setPadding(12, 12, 12, 12);
            label.setBackgroundColor(Color.rgb(16, 34, 25));
            parent.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        label.setText(text);
    }

    /**
     * A job may touch its view only while every one of these conditions holds, including that the
     * view's tag still equals the job's key.
     */
    private boolean valid(Job job) {
        return !closed && job.generation == generation && !activity.isDestroyed() && job.target.isAttachedToWindow()
                && job.key.equals(job.target.getTag()) && auth.isLoggedIn();
    }

    private void unavailable(Job job) {
        if (!valid(job)) return;
        status(job.target, "Vorschau nicht verfügbar\nDarstellung öffnen");
        job.target.setContentDescription("Vorschau nicht verfügbar. Darstellung für "
                + job.display.optString("name") + " öffnen.");
    }

    /**
     * Invalid jobs are skipped by calling next() again until a valid job is found or the queue is
     * empty.
     */
    private void next() {
        if (busy || closed) return;
        Job job = pending.poll();
        if (job == null) return;
        if (!valid(job)) {
            next();
            return;
        }
        busy = true;
        active = job;
        // The session generation is captured before fetching, so a result that arrives after the
        // login session has changed is shown as unavailable.
        long expectedSession = auth.sessionGeneration();
        network.execute(() -> {
            JSONObject response = null;
            try {
                // Any exception during the request leaves the response null, which ends the job as
                // unavailable.
                response = client.get("display_preview&display_id=" + job.display.optInt("id"));
            } catch (Exception ignored) {
            }
            JSONObject result = response;
            activity.runOnUiThread(() -> {
                // If clear() or done() has already moved on, the stale result is dropped without
                // calling done(), so the current job's state is left alone.
                if (active != job) return;
                if (!valid(job) || auth.sessionGeneration() != expectedSession || result == null) {
                    unavailable(job);
                    done();
                } else {
                    render(job, result.optString("html"));
                }
            });
        });
    }

    // Only plain GET requests for non-API files on the app's own HTTPS host are allowed.
    static boolean allowedAsset(String method, URI uri) {
        // The path is lowercased, so "/API/" and ".PHP" are blocked as well. A missing path counts
        // as empty, and port -1 means no explicit port.
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        return method.equals("GET") && "https".equals(uri.getScheme()) && "signage.example".equals(uri.getHost())
                && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
                && !path.startsWith("/api/") && !path.endsWith(".php");
    }

    private void render(Job job, String html) {
        // An empty page or a target with no FrameLayout parent ends the job at once.
        if (html.isEmpty() || !(job.target.getParent() instanceof FrameLayout)) {
            unavailable(job);
            done();
            return;
        }
        WebView web = new WebView(activity);
        rendering = web;
        WebSettings settings = web.getSettings();
        // JavaScript stays on because the readiness script below runs inside the page; file,
        // content and DOM storage access are turned off.
        settings.setJavaScriptEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setDomStorageEnabled(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        FrameLayout parent = (FrameLayout) job.target.getParent();
        parent.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The listener consumes every touch, so the overlay preview cannot be interacted with.
        web.setOnTouchListener((v, ev) -> true);
        long start = SystemClock.uptimeMillis();
        // This one-element array is a mutable flag the lambdas can set; once one path finishes the
        // job, later poll callbacks stop.
        boolean[] finished = {false};
        Runnable[] poll = new Runnable[1];
        // Poll the page until it reports fonts and images as loaded, then snapshot it into a bitmap.
        poll[0] = () -> {
            // Both rendering and active are checked, so a poll that fires after clear() or after a
            // newer render does nothing.
            if (finished[0] || rendering != web || active != job) return;
            if (!valid(job)) { finished[0] = true; done(); return; }
            // The script returns true only when the preview element exists, the preloader is gone
            // or hidden, fonts are loaded and every image is complete. Its result arrives
            // JSON-encoded, so it is compared with "true".
            web.evaluateJavascript("(function(){var p=document.getElementById('preview');if(!p)return false;var loader=document.getElementById('wmPreloader');var ready=!loader||(document.body.classList.contains('wm-ready')&&getComputedStyle(loader).visibility==='hidden');return ready&&(!document.fonts||document.fonts.status==='loaded')&&Array.from(document.images).every(i=>i.complete);})()", value -> {
                if (finished[0] || rendering != web || active != job) return;
                if ("true".equals(value)) {
                    finished[0] = true;
                    // The snapshot is taken 450 ms after the page reports ready. Bitmap sizes are
                    // floored at 1 because createBitmap rejects a zero width or height.
                    web.postDelayed(() -> {
                        if (rendering != web || active != job) return;
                        if (!valid(job)) { done(); return; }
                        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, parent.getWidth()), Math.max(1, parent.getHeight()), Bitmap.Config.ARGB_8888);
                        web.draw(new Canvas(bitmap)); cache.put(job.key, bitmap); job.target.setImageBitmap(bitmap); status(job.target, ""); done();
                    }, 450);
                } else if (SystemClock.uptimeMillis() - start > 15000) {
                    finished[0] = true; unavailable(job); done();
                } else {
                    web.postDelayed(poll[0], 250);
                }
            });
        };
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // An injected Assets handler replaces the host filter completely.
                if (assets != null) return assets.load(request);
                // Returning null lets the WebView fetch the URL; anything not allowed, or a URL
                // that fails to parse, gets an empty response.
                try { return allowedAsset(request.getMethod(), URI.create(request.getUrl().toString())) ? null : empty(); } catch (Exception e) { return empty(); }
            }
            // Polling starts when the page finishes and again after 2 seconds in case that
            // callback never fires; the finished flag stops the extra chain once either chain succeeds
            // or times out.
            @Override public void onPageFinished(WebView view, String url) { view.post(poll[0]); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
        });
        // The base URL places the page on the allowed host, so relative asset URLs can pass
        // allowedAsset.
        web.loadDataWithBaseURL("https://signage.example/", html, "text/html", "UTF-8", null);
        web.postDelayed(poll[0], 2_000);
    }

    private Job active;
    private WebView rendering;
    private final Assets assets;

    DisplayPreviewLoader(Activity activity, AuthSessionClient auth, WorkspaceClient client, Assets assets) {
        this.activity = activity; this.auth = auth; this.client = client; this.assets = assets;
    }

    interface Assets { WebResourceResponse load(WebResourceRequest request); }

    private static WebResourceResponse empty() {
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    /**
     * active and busy must be reset before next(), otherwise next() would return immediately and
     * the queue would stall.
     */
    private void done() { destroyRendering(); active = null; busy = false; next(); }
    private void destroyRendering() {
        if (rendering == null) return;
        if (rendering.getParent() instanceof ViewGroup) ((ViewGroup) rendering.getParent()).removeView(rendering);
        rendering.stopLoading(); rendering.destroy(); rendering = null;
    }

    /**
     * A fetch already running is not cancelled here; when its callback runs it finds active null
     * and returns.
     */
    void clear() {
        generation++;
        pending.clear();
        cache.evictAll();
        client.clear();
        active = null;
        destroyRendering();
        busy = false;
    }

    void close() {
        closed = true;
        clear();
        // shutdownNow interrupts any fetch in progress, and the executor accepts no further jobs.
        network.shutdownNow();
    }

    private static final class Job {
        final ImageView target;
        final JSONObject display;
        final String key;
        final int generation;
        Job(ImageView target, JSONObject display, String key, int generation) {
            this.target = target; this.display = display; this.key = key; this.generation = generation;
        }
    }
}
