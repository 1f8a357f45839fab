/*
 * Shows a modal picker of product images fetched page by page from the workspace "image_library"
 * endpoint, with a source toggle (system album or own images), a text search and a category
 * filter, and passes the tapped item's JSON to a caller-supplied callback. `choose` builds the
 * dialog and resets the filters. Every later filter change, retry or "more" tap goes through
 * `load`, which fetches off the UI thread and then rebuilds or extends the list on it. A shared
 * `request` counter is raised by each load, by `clear` and by dismissal, so only the newest fetch
 * for a still-open dialog may touch the views.
 */
package com.qualetro.manager;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProductImageGallery {
    /**
     * Receives the raw JSON of the tapped item, after the dialog has been dismissed.
     */
    interface Selection { void accept(JSONObject item); }

    private final MainActivity activity;
    private AlertDialog dialog;
    private Selection selection;
    private String source = "system", query = "";
    /**
     * `offset` holds the last successful page's next_offset, and `request` is the token that marks
     * older fetches as stale.
     */
    private int category = 0, offset = 0, request = 0;
    private LinearLayout list;
    private TextView status;
    private Button more;

    ProductImageGallery(MainActivity activity) { this.activity = activity; }

    /**
     * Raising `request` makes any fetch still in flight return early instead of filling views of
     * the dismissed dialog.
     */
    void clear() { request++; if (dialog != null) dialog.dismiss(); dialog = null; }

    void choose(Selection selection) {
        clear();
        this.selection = selection; source = "system"; category = 0; query = "";
        LinearLayout root = activity.col(); root.setPadding(activity.dp(16),activity.dp(12),activity.dp(16),activity.dp(12));
        LinearLayout sources = activity.row();
        // Changing source resets the category to 0 (all), because category ids come from the
        // previous source's list; the search query is kept.
        sources.addView(activity.button("Systemalbum", false, () -> { source = "system"; category = 0; load(0, false); }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sources.addView(activity.button("Eigene Bilder", false, () -> { source = "own"; category = 0; load(0, false); }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        activity.add(root, sources);
        LinearLayout searchRow = activity.row(); EditText search = new EditText(activity); search.setSingleLine(true); search.setHint("Bildname suchen");
        searchRow.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // `query` changes only when Suchen is tapped, so typed but unsubmitted text is ignored by
        // source and category changes.
        searchRow.addView(activity.button("Suchen", false, () -> { query = search.getText().toString().trim(); activity.hideKeyboard(); load(0, false); })); activity.add(root, searchRow);
        status = activity.text("", 13, 0xff444444, false); activity.add(root, status);
        ScrollView scroll = new ScrollView(activity); scroll.addView(list = activity.col()); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(340)));
        // This listener is only the initial one; `load` replaces it after every response, either
        // for a retry or for the next page.
        more = activity.button("Weitere Bilder", false, () -> load(offset, true)); activity.add(root, more);
        dialog = new AlertDialog.Builder(activity).setTitle("Produktbild auswählen").setView(root).setNegativeButton("Abbrechen", null).create();
        // `load` runs after `show()` because its result guard drops responses unless the dialog is
        // showing.
        dialog.setOnDismissListener(d -> request++); dialog.show(); load(0, false);
    }

    private void load(int nextOffset, boolean append) {
        // Snapshots the token, session generation and source so that a late response can be
        // recognised and labelled for the request that produced it; the list is cleared only for a
        // fresh page.
        int token = ++request; long generation = activity.auth.sessionGeneration(); String currentSource = source; status.setText(currentSource.equals("system") ? "Systemalbum wird geladen …" : "Eigene Bilder werden geladen …"); more.setEnabled(false); if (!append) list.removeAllViews();
        // For example, source own, offset 20, category 3 and query "Pizza Rot" give
        // "image_library&source=own&offset=20&category_id=3&q=Pizza+Rot"; on an exception its
        // message becomes the status text.
        activity.network.execute(() -> { JSONObject result=null; String error=""; try { result = activity.workspace.get("image_library&source="+currentSource+"&offset="+nextOffset+"&category_id="+category+"&q="+URLEncoder.encode(query,"UTF-8")); } catch (Exception e) { error = e.getMessage(); } final JSONObject loaded = result; final String failure=error; activity.runOnUiThread(() -> {
            // Two quick searches take tokens 5 and 6, so when the first response arrives it sees
            // request 6 and returns without drawing.
            if (activity.isDestroyed() || dialog == null || !dialog.isShowing() || token != request || generation != activity.auth.sessionGeneration()) return;
            // Rows already shown stay in place, and the retry, shown even where the last page had
            // no more, repeats the same offset and append mode.
            if (loaded == null) { status.setText(failure); more.setEnabled(true); more.setText("Erneut laden"); more.setOnClickListener(v -> load(nextOffset, append)); more.setVisibility(View.VISIBLE); return; }
            status.setText(currentSource.equals("system") ? "Systemalbum · gemeinsame Produktbilder" : "Eigene Bilder · dein Konto");
            // The category button is added only for a fresh page, so appended pages do not repeat
            // it.
            JSONArray categories = loaded.optJSONArray("categories"); if (!append && categories != null && categories.length() > 0) { activity.add(list, activity.button("Kategorie auswählen", false, () -> {
                String[] names = new String[categories.length() + 1]; names[0] = "Alle Kategorien"; for (int i = 0; i < categories.length(); i++) names[i+1] = categories.optJSONObject(i).optString("category_name");
                // Entry 0 means all categories (id 0), and the rest are shifted by one: tapping
                // names[2] selects categories[1]'s id.
                new AlertDialog.Builder(activity).setTitle("Bildkategorie").setItems(names, (d,i) -> { category = i == 0 ? 0 : categories.optJSONObject(i - 1).optInt("id"); load(0, false); }).show(); })); activity.space(list, 8); }
            // Each row's thumbnail key uses the item's own source and id; tapping a row closes the
            // picker first and then calls the stored callback with that item.
            JSONArray items = loaded.optJSONArray("items"); for (int i = 0; items != null && i < items.length(); i++) { JSONObject item = items.optJSONObject(i); LinearLayout row = activity.row(); ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER); row.addView(image, new LinearLayout.LayoutParams(activity.dp(72), activity.dp(72))); activity.previews.load(image, "thumbnail&source=" + item.optString("source") + "&id=" + item.optInt("id"), item.optString("title")); TextView label = activity.text(item.optString("title"), 14, 0xff444444, true); label.setPadding(activity.dp(12),0,0,0); row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); row.setMinimumHeight(activity.dp(84)); row.setOnClickListener(v -> { Selection chosen = selection; dialog.dismiss(); chosen.accept(item); }); activity.add(list, row); }
            // The empty-result hint is also added when an appended page comes back with no items.
            if (items == null || items.length() == 0) activity.add(list, activity.text("Keine passenden Bilder. Eigene Bilder kannst du unter Medien hochladen.", 13, 0xff444444, false));
            // A missing next_offset reads as 0, the button is hidden unless has_more is true, and
            // the new listener reads `offset` when it is tapped.
            offset = loaded.optInt("next_offset"); more.setEnabled(true); more.setText("Weitere Bilder"); more.setOnClickListener(v -> load(offset, true)); more.setVisibility(loaded.optBoolean("has_more") ? View.VISIBLE : View.GONE); }); }); }
}
