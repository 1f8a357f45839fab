/*
 * Opens and deletes library media. open() and confirmDelete() both first resolve the item with a
 * workspace media_open request, then show either a viewer dialog or a delete confirmation. Before
 * each background request, the local generation counter and the auth session generation are
 * captured, and both are checked again on the UI thread, so results from superseded requests, a
 * cleared screen or a changed session are dropped. Videos stream into a VideoView with the session
 * headers attached; images are fetched as bitmaps into ZoomImage, which fits the bitmap to the
 * view and supports pinch zoom, dragging and double-tap reset.
 */
package com.qualetro.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Native media preview and deletion through the authenticated workspace API. */
final class NativeMediaUi {
    private final MainActivity activity;
    /**
     * Incremented by resolve() and clear(). A pending callback whose captured value differs from
     * the current one does nothing, so only the latest request can open a dialog.
     */
    private int generation;
    /**
     * Kept so pause() and clear() can reach the player; set back to null when the viewer closes.
     */
    private VideoView video;
    private AlertDialog viewer;

    NativeMediaUi(MainActivity activity) { this.activity = activity; }

    void clear() {
        // Bumping generation first invalidates every pending resolve and image load before the
        // dialogs close.
        generation++; if (video != null) video.stopPlayback(); video = null;
        if (viewer != null) viewer.dismiss(); viewer = null;
        activity.imageGallery.clear();
    }

    void pause() { if (video != null) video.pause(); }

    /** Opens the selected item in the in-app viewer. */
    void open(JSONObject item) { resolve(item, false); }

    /**
     * Deletion also resolves the item first, so the confirmation and its payload, including
     * revision, come from the media_open response.
     */
    void confirmDelete(JSONObject item) { resolve(item, true); }

    private void resolve(JSONObject item, boolean delete) {
        // Example: two quick taps capture 5 and 6; when the first response arrives, generation is
        // 6, so that result is dropped.
        int requested = ++generation;
        long sessionGeneration = activity.auth.sessionGeneration();
        activity.toast(delete ? "Medium wird geprüft …" : "Medium wird geöffnet …");
        activity.network.execute(() -> {
            JSONObject result = null; String failure = "";
            try {
                // getJSONObject throws when the response lacks "media", and the message is shown
                // as a toast.
                result = activity.workspace.get("media_open&source=" + item.optString("source") + "&id=" + item.optInt("id")).getJSONObject("media");
            } catch (Exception error) { failure = error.getMessage(); }
            JSONObject media = result; String error = failure;
            activity.runOnUiThread(() -> {
                // Drops the result if the activity is gone, a newer request or clear() came after
                // this one, or the session changed.
                if (activity.isDestroyed() || requested != generation || sessionGeneration != activity.auth.sessionGeneration()) return;
                if (media == null) { activity.toast(error); return; }
                if (delete) askDelete(media); else show(media);
            });
        });
    }

    private void show(JSONObject item) {
        if (viewer != null) viewer.dismiss();
        LinearLayout panel = activity.col();
        panel.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
        // An item counts as video if its mime starts with "video/" or its source is "video";
        // everything else takes the image path.
        if (item.optString("mime").startsWith("video/") || item.optString("source").equals("video")) {
            video = new VideoView(activity);
            panel.addView(video, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(360)));
            MediaController controller = new MediaController(activity);
            controller.setAnchorView(video); video.setMediaController(controller);
            TextView status = activity.text("Video wird geladen …", 13, Color.DKGRAY, false); activity.add(panel, status);
            try {
                URI stream = URI.create("https://signage.example/api/manager_workspace.php?action=media_stream&source=" + item.optString("source") + "&id=" + item.optInt("id"));
                HashMap<String, String> headers = new HashMap<>();
                // VideoView fetches the URI itself, so authentication travels as headers. Values
                // of a multi-valued header are joined with "; ", so "a=1" and "b=2" become "a=1;
                // b=2".
                for (Map.Entry<String, java.util.List<String>> entry : activity.auth.sessionHeaders(stream).entrySet())
                    headers.put(entry.getKey(), android.text.TextUtils.join("; ", entry.getValue()));
                video.setVideoURI(Uri.parse(stream.toString()), headers);
                video.setOnPreparedListener(ready -> { status.setText("Tippe auf das Video, um die Wiedergabe zu steuern."); video.start(); });
                video.setOnErrorListener((failedPlayer, errorType, errorCode) -> { status.setText("Dieses Video kann auf diesem Gerät nicht abgespielt werden. Bitte MP4 mit H.264/AAC verwenden."); return true; });
            } catch (Exception ignored) { status.setText("Bitte erneut anmelden."); }
        } else {
            ZoomImage image = new ZoomImage(activity); panel.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(390)));
            TextView status = activity.text("Bild wird geladen …", 13, Color.DKGRAY, false); activity.add(panel, status);
            activity.add(panel, activity.button("Einpassen", false, image::fit));
            // Captured so the bitmap can be checked against the state at the moment it arrives.
            long sessionGeneration = activity.auth.sessionGeneration(); int viewGeneration = generation;
            activity.network.execute(() -> {
                Bitmap loaded = null;
                try { loaded = activity.previews.fetch("image_view&source=" + item.optString("source") + "&id=" + item.optInt("id"), sessionGeneration); } catch (Exception ignored) { }
                Bitmap result = loaded;
                activity.runOnUiThread(() -> {
                    // The viewer check catches a dialog closed before the image arrived. viewer is
                    // always assigned below before this posted callback can run. The unused bitmap
                    // is recycled because no view holds it.
                    if (activity.isDestroyed() || viewGeneration != generation || sessionGeneration != activity.auth.sessionGeneration() || viewer == null || !viewer.isShowing()) { if (result != null) result.recycle(); return; }
                    if (result != null) { image.setBitmap(result); status.setText("Mit zwei Fingern vergrößern. Ziehen zum Verschieben."); }
                    else status.setText("Bild konnte nicht geladen werden.");
                });
            });
        }
        viewer = new AlertDialog.Builder(activity).setTitle(item.optString("title")).setView(panel).setPositiveButton("Schließen", null).create();
        // Dismissing stops playback but leaves generation unchanged; a pending image load is
        // dropped by its isShowing check instead.
        viewer.setOnDismissListener(ignored -> { if (video != null) video.stopPlayback(); video = null; });
        viewer.show();
    }

    private void askDelete(JSONObject item) {
        AlertDialog alert = new AlertDialog.Builder(activity).setTitle("Medium löschen?").setMessage("„" + item.optString("title") + "“ aus deiner Bibliothek entfernen? Bereits verwendete Dateien bleiben für bestehende Menüs und Displays erhalten.").setNegativeButton("Abbrechen", null).setPositiveButton("Löschen", null).create();
        // Same null-listener pattern as in the device dialogs: the confirmation stays open and
        // locked while the delete runs.
        alert.setOnShowListener(ignored -> alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); alert.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false); alert.setCancelable(false);
            long sessionGeneration = activity.auth.sessionGeneration();
            activity.network.execute(() -> {
                String message; boolean changed;
                try {
                    // If id, source or revision is missing, the delete request is never sent, and
                    // the exception message becomes the toast.
                    JSONObject payload = new JSONObject().put("id", item.getInt("id")).put("source", item.getString("source")).put("revision", item.getString("revision"));
                    message = activity.workspace.save("media_delete", payload).optString("message", "Medium gelöscht."); changed = true;
                } catch (Exception error) { message = error.getMessage() == null ? "Löschen ist fehlgeschlagen. Bitte erneut versuchen." : error.getMessage(); changed = false; }
                String response = message; boolean success = changed;
                activity.runOnUiThread(() -> {
                    // After a session change, the dialog closes silently, with no toast and no
                    // list refresh.
                    if (activity.isDestroyed() || sessionGeneration != activity.auth.sessionGeneration()) { alert.dismiss(); return; }
                    // Clearing the media list and the preview cache makes render() load the
                    // library without the deleted item.
                    if (success) { alert.dismiss(); activity.accountMedia = null; activity.previews.clear(); activity.render(); }
                    else { alert.setCancelable(true); alert.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true); if (!response.startsWith("Speichern konnte nicht bestätigt")) alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); }
                    activity.toast(response);
                });
            });
        }));
        alert.show();
    }

    /** Simple image viewer with pinch zoom, drag panning and reset. */
    static final class ZoomImage extends View {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final ScaleGestureDetector detector;
        private final GestureDetector gestures;
        private final Matrix matrix = new Matrix();
        private Bitmap bitmap;
        /**
         * zoom multiplies the fit scale and stays within 1 to 8; offsetX and offsetY offset the image
         * from its centred position; lastX and lastY hold the last touch point of a drag.
         */
        private float zoom = 1f, offsetX, offsetY, lastX, lastY;

        ZoomImage(Context context) {
            super(context); setBackgroundColor(Color.rgb(23, 28, 25));
            detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector scaleDetector) {
                    // Example: zoom 2 with factor 1.5 becomes 3; zoom 7 with factor 1.5 is capped
                    // at 8.
                    float next = Math.max(1f, Math.min(8f, zoom * scaleDetector.getScaleFactor()));
                    // The offset is scaled by r about the gesture focus, taken relative to the view
                    // centre like the offset. Example: focus 100 right of the centre, offsetX 0, zoom
                    // 1 to 2 gives r 2 and offsetX = 100 - 100 * 2 = -100; a focus at the centre
                    // keeps offsetX.
                    float r = next / zoom, fx = scaleDetector.getFocusX() - getWidth() / 2f, fy = scaleDetector.getFocusY() - getHeight() / 2f; offsetX = fx - (fx - offsetX) * r; offsetY = fy - (fy - offsetY) * r; zoom = next; invalidate(); return true;
                }
            });
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                // Returning true on down lets the detector see the rest of the gesture, which
                // double-tap detection needs.
                @Override public boolean onDown(MotionEvent event) { return true; }
                @Override public boolean onDoubleTap(MotionEvent event) { fit(); return true; }
            });
        }

        void setBitmap(Bitmap value) { bitmap = value; fit(); }
        void fit() { zoom = 1f; offsetX = 0; offsetY = 0; invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); if (bitmap == null) return;
            // Scale that fits the whole bitmap. Example: a 1000x800 view and a 2000x1000 bitmap
            // give min(0.5, 0.8) = 0.5.
            float fit = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            float scale = fit * zoom, width = bitmap.getWidth() * scale, height = bitmap.getHeight() * scale;
            float left = (getWidth() - width) / 2 + offsetX, top = (getHeight() - height) / 2 + offsetY;
            // An axis that fits is centred and its offset ignored; otherwise the edge is clamped
            // between view minus image size and 0. Example: view 1000 and width 2000 give left
            // within -1000 to 0.
            left = width <= getWidth() ? (getWidth() - width) / 2 : Math.min(0, Math.max(getWidth() - width, left));
            top = height <= getHeight() ? (getHeight() - height) / 2 : Math.min(0, Math.max(getHeight() - height, top));
            // Writing the clamped position back into offsetX and offsetY means later drags start from
            // the visible position instead of building up beyond the edges.
            offsetX = left - (getWidth() - width) / 2; offsetY = top - (getHeight() - height) / 2;
            matrix.reset(); matrix.postScale(scale, scale); matrix.postTranslate(left, top); canvas.drawBitmap(bitmap, matrix, paint);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            detector.onTouchEvent(event); gestures.onTouchEvent(event);
            // A drag moves the image only with one pointer and no pinch in progress; lastX and lastY are
            // updated on every move, so each step adds only the newest delta. When a finger lifts,
            // they take the position of a finger that stays, so the drag continues from there.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { lastX = event.getX(); lastY = event.getY(); }
            else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) { int stays = event.getActionIndex() == 0 ? 1 : 0; lastX = event.getX(stays); lastY = event.getY(stays); }
            else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !detector.isInProgress() && event.getPointerCount() == 1) { offsetX += event.getX() - lastX; offsetY += event.getY() - lastY; lastX = event.getX(); lastY = event.getY(); invalidate(); }
            return true;
        }
    }
}
