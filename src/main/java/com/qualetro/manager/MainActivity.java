/*
 * A single activity draws every screen in code and rebuilds the whole view tree from the screen
 * key each time render runs. In demo mode it shows sample products, displays and a profile whose
 * edits live only in a local SharedPreferences file. In account mode it hands most screens to
 * helper UI objects and loads displays and media from the server through WorkspaceClient. All
 * network and file work runs on one single-thread executor, and each result comes back through
 * runOnUiThread, which first checks that the activity is still alive. The flags signingIn,
 * workspaceLoading and uploading keep operations from overlapping, because most actions return
 * early while one of them is set.
 */
package com.qualetro.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the login, registration, demo and account screens in one activity without XML layouts, so
 * every visible change goes through a field update followed by render(). The helper UI objects
 * receive this instance and build their views with its package-private builders and its page
 * field.
 */
public final class MainActivity extends Activity {
    /**
     * The shared palette is kept as ARGB ints so the values pass straight to setColor,
     * setTextColor and setBackgroundColor; WHITE is a literal with full alpha.
     */
    private static final int WHITE = 0xffffffff;
    private static final int GREEN = Color.rgb(4, 108, 49);
    private static final int INK = Color.rgb(25, 44, 34);
    private static final int MUTED = Color.rgb(107, 123, 112);
    private static final int BG = Color.rgb(246, 248, 245);
    private static final int LINE = Color.rgb(225, 232, 223);
    private static final int SOFT = Color.rgb(232, 242, 232);

    /**
     * Both faces stay null until onCreate loads the asset font, and bold is derived from regular,
     * so text() and button() only work after onCreate.
     */
    private Typeface regular;
    private Typeface bold;
    /**
     * A local preference store for demo edits and flags, with keys such as "name_3", "price0_3",
     * "display_1", "board_color", "scene", "company", "started" and "media_uri".
     */
    private SharedPreferences data;
    /**
     * render() switches on this key and onSaveInstanceState saves it; an unknown value falls
     * through to the start page in demo mode or to management.home() in account mode.
     */
    private String screen = "login";
    /**
     * Zero means no filter. A positive id limits the display_detail view to the display with that
     * id, and it is set by the "Design, Inhalte & Zeitplan" button.
     */
    private int selectedDisplayId;
    /**
     * Guards both sign-in and sign-out against repeated taps, and it is reset only on the UI
     * thread when the background call finishes.
     */
    private boolean signingIn;
    final AuthSessionClient auth = AuthSessionClient.INSTANCE;
    /**
     * Because the executor has one thread, logins, workspace loads, image decodes and uploads run
     * strictly one after another, and a long upload delays any preview decode queued behind it.
     * onDestroy calls shutdownNow, which interrupts the running task; the spooling loop in
     * startMediaUpload checks for that interrupt.
     */
    final ExecutorService network = Executors.newSingleThreadExecutor();
    final WorkspaceClient workspace = new WorkspaceClient(auth);
    /**
     * These helpers are built during field initialisation, before onCreate has set the fonts, the
     * preferences or the preview loaders.
     */
    final ManagementUi management = new ManagementUi(this);
    final RegistrationUi registration = new RegistrationUi(this);
    final AppUpdateUi updates = new AppUpdateUi(this);
    final NativeDeviceUi devices = new NativeDeviceUi(this);
    /**
     * Both loaders need a context with the auth client, so they are created in onCreate; onDestroy
     * and clearWorkspaceState null-check them for that reason.
     */
    MediaPreviewLoader previews;
    DisplayPreviewLoader displayPreviews;
    /**
     * Null means the list is not loaded yet. An account page starts a load only when the list is
     * null, no load is running and workspaceError is empty, so setting a list to null is how a
     * reload is forced.
     */
    JSONArray accountDisplays;
    JSONArray accountMedia;
    /**
     * Upload limits from the server capabilities response are fetched together with the first
     * media load. They are kept until clearWorkspaceState, and while they are null the account
     * media picker and upload controls stay hidden.
     */
    private UploadPolicy uploadPolicy;
    /**
     * Holds files that are already read and validated and are waiting for upload. After an upload
     * the confirmed entries are removed from the front in the same order they were sent.
     */
    private final List<MediaFile> selectedMedia = new ArrayList<>();
    /**
     * Either "produkte" or "backgrounds". It filters the library list, chooses the image size
     * limit shown and is sent with every upload.
     */
    private String mediaCategory = "produkte";
    /**
     * The pagination cursor is copied from the server's next_offset and has_more fields, and it is
     * used only when "Weitere Medien laden" appends a page.
     */
    private int mediaOffset;
    private boolean mediaHasMore;
    /**
     * workspaceLoading covers workspace loads, media file reading and scene saves, while uploading
     * covers only startMediaUpload. Editors, pickers and further loads refuse to start while
     * either flag is true.
     */
    boolean workspaceLoading;
    boolean uploading;
    boolean demoMode;
    /**
     * An empty string means no error, and it is never null because the render code calls isEmpty
     * on it. go() clears it only when the screen key actually changes.
     */
    String workspaceError = "";
    /**
     * The status text survives re-renders. uploadStatusView is assigned afresh each time the
     * account media page draws it, so progress callbacks can update the text without a full
     * rebuild.
     */
    private String uploadStatus = "";
    private TextView uploadStatusView;
    /**
     * This is non-null only while an upload runs, and it is cancelled in onDestroy.
     */
    private MediaUploadClient uploadJob;
    /**
     * It is set just before any editor or tool activity is launched, and onResume uses it to drop
     * cached server data once the user comes back.
     */
    private boolean editorOpened;
    /**
     * An index from 0 to 2 into the demo display names, used by designs() for the "display_N"
     * preference and its default name.
     */
    private int demoDisplayId;
    /**
     * root is replaced on every render, and page is the scrollable column inside it that section
     * builders and the helper objects add their views to.
     */
    private LinearLayout root;
    LinearLayout page;

    /**
     * Six demo products: indexes 0 to 3 form the snack section and 4 to 5 the drinks. The same
     * index selects the description, the price row and the "_index" preference keys.
     */
    private final String[] itemNames = {
            "Döner im Brot",
            "Döner-Teller",
            "Falafel im Brot",
            "Pommes frites",
            "Ayran",
            "Mineralwasser",
    };
    /**
     * These are the default descriptions, read by index through value(index, "description", ...)
     * whenever no local edit is stored.
     */
    private final String[] descriptions = {
            "Mit Salat und Sauce nach Wahl",
            "Mit Salat und einer Beilage",
            "Vegetarisch, mit Salat und Sauce",
            "Goldbraun und knusprig",
            "0,25 l",
            "0,5 l",
    };
    /**
     * Three variant prices per product as dot-decimal strings. "0.00" fills slots that editProduct
     * never shows, because it shows 3 fields for indexes 0 to 2, 2 for index 3 and 1 for indexes 4
     * and 5.
     */
    private final String[][] prices = {
            {"7.50", "9.50", "11.50"},
            {"12.50", "15.00", "17.50"},
            {"7.00", "9.00", "11.00"},
            {"3.50", "5.00", "0.00"},
            {"2.00", "0.00", "0.00"},
            {"2.50", "0.00", "0.00"},
    };

    /**
     * The bottom-tab icons are indexed like the nav keys, and the start page also reuses icons[1]
     * and icons[2] for its menu and display entries.
     */
    private final int[] icons = {
            android.R.drawable.ic_menu_today,
            android.R.drawable.ic_menu_agenda,
            android.R.drawable.ic_menu_view,
            android.R.drawable.ic_menu_gallery,
            android.R.drawable.ic_menu_more,
    };
    /**
     * These are declared after the demo arrays; like the other helpers they are created with this
     * activity before onCreate runs.
     */
    final NativeMediaUi nativeMedia = new NativeMediaUi(this);
    final ProductImageGallery imageGallery = new ProductImageGallery(this);

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Without a session every WebView cookie is dropped, so no old web login can carry into
        // the tool screens; the null callback means the removal is not awaited.
        if (!auth.isLoggedIn()) {
            CookieManager.getInstance().removeAllCookies(null);
        }
        // The preview loaders need the activity context and the shared auth client, so they cannot
        // be created at field initialisation like the other helpers.
        previews = new MediaPreviewLoader(this, auth);
        displayPreviews = new DisplayPreviewLoader(this, auth);
        data = getSharedPreferences("local_preview", MODE_PRIVATE);
        regular = Typeface.createFromAsset(getAssets(), "inter.ttf");
        bold = Typeface.create(regular, Typeface.BOLD);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(WHITE);
        // Dark status-bar icons are always requested, and dark navigation-bar icons only from API
        // 26, where that flag exists.
        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= 26) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        // demoMode is not saved in the instance state, so a recreated activity always starts in
        // account mode.
        demoMode = false;
        // A fresh launch goes to start or login depending on the session, and a recreated activity
        // restores its saved key. The next line then forces login whenever the session is gone, so
        // a saved "media" with an expired session becomes "login", while "register" is kept.
        screen = state == null ? (auth.isLoggedIn() ? "start" : "login")
                : state.getString("screen", "login");
        if (!auth.isLoggedIn() && !screen.equals("register")) screen = "login";
        render();
        // The update job is scheduled on every creation of the activity, not only on first launch.
        AppUpdateJob.schedule(this);
        // The extra is checked here for a cold start and in onNewIntent for an activity that is
        // already running.
        if (getIntent().getBooleanExtra("show_app_update", false)) showUpdateHint();
    }

    @Override
    protected void onPause() {
        // Registration password fields are masked before the activity leaves the foreground; media
        // playback is paused after the superclass call.
        registration.maskPasswords();
        super.onPause();
        nativeMedia.pause();
    }

    @Override
    protected void onDestroy() {
        // Helper UIs close first and any running upload is cancelled. shutdownNow then interrupts
        // the running task and drops queued ones, and callbacks already posted still meet the
        // isDestroyed check.
        updates.close();
        registration.close();
        if (management.addressUi != null) management.addressUi.close();
        nativeMedia.clear();
        if (uploadJob != null) uploadJob.cancel();
        network.shutdownNow();
        if (previews != null) previews.close();
        if (displayPreviews != null) displayPreviews.close();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only the screen key is saved, so cached lists, the media selection and demo mode are
        // rebuilt or reset when the activity is recreated.
        state.putString("screen", screen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permission state is rechecked at once, while onForeground is posted to the decor view so
        // it runs after the current resume pass.
        updates.permissionChanged();
        getWindow().getDecorView().post(() -> updates.onForeground());
        // After an editor or tool activity, data on the server may have changed, so both cached
        // lists and the management caches are dropped. The render that follows finds them null and
        // reloads.
        if (editorOpened) {
            editorOpened = false;
            displayPreviews.clear();
            accountDisplays = null;
            accountMedia = null;
            management.invalidate();
            workspaceError = "";
            render();
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Only request code 8043 is forwarded to the update helper; every other code is handled by
        // the superclass alone.
        if (code == 8043) updates.permissionChanged();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new extras instead of the ones from the
        // original launch.
        setIntent(intent);
        if (intent.getBooleanExtra("show_app_update", false)) showUpdateHint();
    }

    private void showUpdateHint() {
        // The positive button opens the download page through ACTION_VIEW in whatever app handles
        // it, and "Später" just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Tavolo-Updates")
                .setMessage("Möchtest du die aktuelle veröffentlichte Version öffnen?")
                .setPositiveButton("Zum Download", (dialog, which) -> startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://tavolo.example/app_download_latest.php?app=manager")
                )))
                .setNegativeButton("Später", null)
                .show();
    }

    /**
     * Does nothing while data is loading or uploading. The URL must pass
     * DesignEditorActivity.allowedNavigation, and when it fails the user sees a toast and no
     * activity starts.
     */
    void openTool(String url) {
        if (workspaceLoading || uploading) return;
        if (!DesignEditorActivity.allowedNavigation(url)) {
            toast("Werkzeug nicht verfügbar");
            return;
        }
        editorOpened = true;
        startActivity(new Intent(this, DesignEditorActivity.class).putExtra("tool_url", url));
    }

    /**
     * The same busy guard applies, and editorOpened is set so the caches are refreshed when the
     * menu tool activity returns.
     */
    void openMenuTool(String tool, int restaurantId, int menuId) {
        if (workspaceLoading || uploading) return;
        editorOpened = true;
        startActivity(new Intent(this, NativeMenuToolsActivity.class)
                .putExtra("tool", tool)
                .putExtra("restaurant_id", restaurantId)
                .putExtra("menu_id", menuId));
    }

    /**
     * Opens the print center with the busy guard, and it also sets editorOpened for a refresh on
     * return.
     */
    private void openPrintCenter() {
        if (workspaceLoading || uploading) return;
        editorOpened = true;
        startActivity(new Intent(this, NativePrintCenterActivity.class));
    }

    /**
     * A null scene is sent as scene_index 0, and the planner flag tells the editor whether to open
     * the schedule planner or the element designer.
     */
    private void openDesignEditor(JSONObject display, JSONObject scene, boolean schedulePlanner) {
        if (workspaceLoading || uploading) return;
        editorOpened = true;
        startActivity(new Intent(this, NativeDisplayEditorActivity.class)
                .putExtra("display_id", display.optInt("id"))
                .putExtra("scene_index", scene == null ? 0 : scene.optInt("index"))
                .putExtra("planner", schedulePlanner));
    }

    @Override
    public void onBackPressed() {
        if (screen.equals("register")) {
            if (!registration.busy) go("login");
        }
        else if (screen.equals("login") || screen.equals("start")) super.onBackPressed();
        else go("start");
    }

    /**
     * Converts dp to whole pixels with rounding, so at density 2.75, dp(18) gives 49.5, which
     * rounds to 50.
     */
    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    LinearLayout col() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    LinearLayout row() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * The radius is given in dp and converted here, so callers pass layout units such as 13 or 18.
     */
    GradientDrawable shape(int color, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        return value;
    }

    /**
     * The size is in sp, since that is the default unit of setTextSize. Font padding is removed
     * and 2dp of extra line spacing is added, so stacked texts line up tightly.
     */
    TextView text(String value, int size, int color, boolean strong) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(strong ? bold : regular);
        view.setLineSpacing(dp(2), 1.05f);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Adds a fixed-height spacer, 1px wide, as vertical spacing inside a column.
     */
    void space(LinearLayout parent, int height) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    /**
     * Uses MATCH_PARENT width and WRAP_CONTENT height, which nearly every stacked view
     * in this activity uses.
     */
    void add(LinearLayout parent, View view) {
        parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    void heading(String title, String subtitle) {
        add(page, text(title, 29, INK, true));
        space(page, 7);
        add(page, text(subtitle, 13, MUTED, false));
        space(page, 22);
    }

    void section(String title) {
        space(page, 8);
        add(page, text(title, 17, INK, true));
        space(page, 12);
    }

    /**
     * The card is added to its parent at once and then returned for filling, and the 14dp bottom
     * margin spaces stacked cards.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout view = col();
        view.setPadding(dp(18), dp(18), dp(18), dp(18));
        GradientDrawable background = shape(WHITE, 18);
        background.setStroke(dp(1), LINE);
        view.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(14);
        parent.addView(view, params);
        return view;
    }

    private TextView badge(String value, int color, int fill) {
        TextView view = text(value, 10, color, true);
        view.setPadding(dp(9), dp(6), dp(9), dp(6));
        view.setBackground(shape(fill, 20));
        return view;
    }

    /**
     * A filled button is solid green with white text, otherwise light green with green text. Both
     * setMinHeight and setMinimumHeight are set because TextView and View keep separate minimums,
     * and the animator is removed so no press elevation is shown.
     */
    Button button(String label, boolean filled, Runnable action) {
        Button view = new Button(this);
        view.setText(label);
        view.setTextSize(13);
        view.setTypeface(bold);
        view.setAllCaps(false);
        view.setTextColor(filled ? WHITE : GREEN);
        view.setBackground(shape(filled ? GREEN : SOFT, 13));
        view.setMinHeight(dp(50));
        view.setMinimumHeight(dp(50));
        view.setPadding(dp(14), dp(8), dp(14), dp(8));
        view.setStateListAnimator(null);
        view.setOnClickListener(source -> action.run());
        return view;
    }

    /**
     * mutate() gives this view its own drawable copy, so tinting does not recolour other users of
     * the same system resource. A null description marks the icon as decorative.
     */
    private ImageView icon(int resource, int color, int size) {
        ImageView view = new ImageView(this);
        Drawable drawable = getDrawable(resource).mutate();
        drawable.setTint(color);
        view.setImageDrawable(drawable);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setContentDescription(null);
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return view;
    }

    /**
     * Leaving registration closes its helper. The error is cleared only when the key really
     * changes, so re-rendering the same screen keeps a failure card visible.
     */
    void go(String value) {
        if (screen.equals("register") && !value.equals("register")) registration.close();
        if (!screen.equals(value)) workspaceError = "";
        screen = value;
        render();
    }

    /**
     * Demo mode is entered without any server call, and the start page then draws from local
     * preferences.
     */
    void openDemo() {
        demoMode = true;
        go("start");
    }

    /**
     * Each call discards the previous tree, so scroll positions and unsaved text in fields are
     * lost; inputs that must survive have to be stored in fields or preferences first.
     */
    void render() {
        root = col();
        root.setBackgroundColor(BG);
        // From API 30 the window draws edge to edge and root pads itself by the system bar and
        // keyboard insets, so content stays above the IME. Older versions use fitsSystemWindows
        // instead.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets value = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(value.left, value.top, value.right, value.bottom);
                return insets;
            });
        } else {
            root.setFitsSystemWindows(true);
        }
        setContentView(root);
        // Registration and login fill the whole window themselves and get neither the header nor
        // the bottom navigation.
        if (screen.equals("register")) {
            registration.show(root);
            root.requestApplyInsets();
            return;
        }
        if (screen.equals("login")) {
            login();
            root.requestApplyInsets();
            return;
        }
        header();

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        // A height of 0 with weight 1 makes the scroll area take exactly the space left between
        // the header and the navigation bar.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        page = col();
        page.setPadding(dp(20), dp(22), dp(20), dp(22));
        scroll.addView(page);

        // The demo screens are drawn here from local data, while in account mode accountPage
        // decides the screen and also checks the session.
        if (demoMode) {
            switch (screen) {
                case "menus": menus(); break;
                case "designs": designs(); break;
                case "displays": displays(); break;
                case "qr": qr(); break;
                case "media": media(); break;
                case "profile": profile(); break;
                case "more": more(); break;
                case "about": about(); break;
                default: start(); break;
            }
        } else {
            accountPage();
            // A lost session has already drawn the login screen, which gets no navigation bar.
            if (screen.equals("login")) return;
        }
        // The navigation bar is added last so it sits under the scroll area, and the final inset
        // request applies the padding to the new root.
        nav();
        root.requestApplyInsets();
    }

    /**
     * The badge and the banner text both depend on demoMode, so switching modes always needs a
     * re-render.
     */
    private void header() {
        LinearLayout bar = row();
        bar.setPadding(dp(20), dp(13), dp(20), dp(13));
        bar.setBackgroundColor(WHITE);
        bar.addView(text("Tavolo", 21, GREEN, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(badge(demoMode ? "DEMO" : "KONTO", GREEN, SOFT));
        add(root, bar);

        TextView banner = text(
                demoMode ? "Beispieldaten · Änderungen bleiben auf diesem Gerät" : "Mit deinem Tavolo Konto angemeldet",
                10,
                MUTED,
                false
        );
        banner.setPadding(dp(20), dp(9), dp(20), dp(9));
        banner.setBackgroundColor(SOFT);
        add(root, banner);
    }

    /**
     * Builds five equal-width tabs from the parallel keys, labels and icons arrays, and each tab
     * is highlighted when the current screen belongs to it.
     */
    private void nav() {
        LinearLayout bar = row();
        bar.setGravity(Gravity.CENTER);
        bar.setBackgroundColor(WHITE);
        bar.setPadding(dp(7), dp(7), dp(7), dp(5));
        String[] keys = {"start", "menus", "displays", "media", "more"};
        String[] labels = {"Start", "Menüs", "Displays", "Medien", "Mehr"};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // "Mehr" is highlighted for every screen that has no tab of its own
            boolean active = screen.equals(key)
                    || (i == 1 && screen.equals("menu_detail"))
                    || (i == 2 && (screen.equals("designs") || screen.equals("display_detail")))
                    || (i == 4 && !screen.equals("start") && !screen.equals("menus")
                    && !screen.equals("menu_detail") && !screen.equals("designs")
                    && !screen.equals("displays") && !screen.equals("display_detail")
                    && !screen.equals("media"));
            LinearLayout item = col();
            item.setGravity(Gravity.CENTER);
            item.setPadding(dp(3), dp(7), dp(3), dp(7));
            if (active) item.setBackground(shape(SOFT, 13));
            item.addView(icon(icons[i], active ? GREEN : MUTED, 22));
            space(item, 6);
            item.addView(text(labels[i], 10, active ? GREEN : MUTED, active));
            item.setContentDescription(labels[i]);
            // key is a fresh local variable in each pass, so every listener captures its own tab
            // key.
            item.setOnClickListener(view -> go(key));
            bar.addView(item, new LinearLayout.LayoutParams(0, dp(62), 1));
        }
        View border = new View(this);
        border.setBackgroundColor(LINE);
        root.addView(border, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
        add(root, bar);
    }

    /**
     * Builds the login page: a green hero block, a registration button, a card with the credential
     * fields and a version line, plus the update section attached at the end.
     */
    private void login() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout outer = col();
        outer.setPadding(dp(24), dp(28), dp(24), dp(24));
        scroll.addView(outer);

        LinearLayout hero = col();
        hero.setPadding(dp(24), dp(22), dp(24), dp(24));
        hero.setBackground(shape(GREEN, 24));
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.wemenu_white);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mark.setContentDescription("Tavolo");
        hero.addView(mark, new LinearLayout.LayoutParams(dp(145), dp(76)));
        space(hero, 22);
        add(hero, text("Dein Restaurant.\nIn deiner Hand.", 30, WHITE, true));
        space(hero, 12);
        add(hero, text(
                "Menüs, Preise und Displays.\nEin Ort für deinen Arbeitsalltag.",
                14,
                Color.rgb(209, 235, 216),
                false
        ));
        add(outer, hero);

        space(outer, 26);
        add(outer, text("Willkommen bei Tavolo", 23, INK, true));
        space(outer, 10);
        add(outer, text("Melde dich mit deinem bestehenden Tavolo Konto an.", 14, MUTED, false));

        space(outer, 22);
        add(outer, button("Neues Konto erstellen", false, () -> go("register")));
        space(outer, 10);
        add(outer, button("Demo ohne Konto ansehen", false, this::openDemo));
        space(outer, 16);
        LinearLayout form = card(outer);

        // field() is called with number set to false and the input type is replaced right after,
        // so only its 240-character filter and styling stay in effect.
        EditText email = field(form, "E-Mail oder Benutzername", "", false);
        email.setHint("name@restaurant.example");
        // Turning off state saving keeps the framework from restoring typed credentials when the
        // activity is recreated.
        email.setSaveEnabled(false);
        email.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        email.setSingleLine(true);
        EditText password = field(form, "Passwort", "", false);
        password.setHint("Dein Tavolo Passwort");
        password.setSaveEnabled(false);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setSingleLine(true);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The transformation and the regular typeface are set after the input type because the
        // password variation changes how the text is shown.
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password.setTypeface(regular);
        // An empty filter array removes the 240-character limit that field() installed.
        password.setFilters(new InputFilter[0]);
        if (Build.VERSION.SDK_INT >= 26) {
            email.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
            password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        }

        // The polite live region makes screen readers announce a sign-in failure when the text
        // changes.
        TextView error = text("", 12, Color.rgb(164, 42, 42), false);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(form, error);

        // The button starts with an empty action and then gets a new listener, so one Runnable
        // serves both the button and the keyboard's Done action.
        Button signIn = button("Anmelden", true, () -> {});
        Runnable login = new SignInAction(this, email, password, error, signIn);
        signIn.setOnClickListener(source -> login.run());
        password.setOnEditorActionListener((field, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                login.run();
                return true;
            }
            return false;
        });
        space(form, 10);
        add(form, signIn);

        space(form, 14);
        add(form, text(
                "Sichere Verbindung zu tavolo.example. Dein Passwort wird in der App nicht gespeichert.",
                11,
                MUTED,
                false
        ));

        add(outer, text(
                "Deine Medien und TV-Szenen werden nach der Anmeldung über dein Tavolo Konto geladen.",
                12,
                MUTED,
                false
        ));
        space(outer, 18);
        TextView version = text("ANDROID · " + appVersion() + " · VORSCHAU", 10, MUTED, true);
        version.setGravity(Gravity.CENTER);
        add(outer, version);
        updates.attach(outer);
    }

    /**
     * Checks the inputs, then locks the form and logs in on the executor, and finally unlocks the
     * form or switches to start on the UI thread.
     */
    void signIn(EditText email, EditText password, TextView error, Button submit) {
        if (signingIn) return;
        String login = email.getText().toString().trim();
        String passwordValue = password.getText().toString();
        // Empty input sets the field error and focus and returns before signingIn is set, so the
        // form stays usable.
        if (login.isEmpty()) {
            email.setError("E-Mail oder Benutzername eingeben");
            email.requestFocus();
            return;
        }
        if (passwordValue.isEmpty()) {
            password.setError("Passwort eingeben");
            password.requestFocus();
            return;
        }
        signingIn = true;
        submit.setEnabled(false);
        submit.setText("Wird angemeldet …");
        error.setText("");
        hideKeyboard();
        // The password field is cleared at once, and the value survives only in the local string
        // that the background task captures.
        password.setText("");

        network.execute(() -> {
            // This default message stays when a non-IO exception, or one without text, is thrown.
            // An IOException supplies its own message, and a normal return sets failure to null to
            // mean success.
            String failure = "Anmeldung nicht möglich. Bitte versuche es erneut.";
            try {
                auth.login(login, passwordValue);
                failure = null;
            } catch (IOException exception) {
                failure = exception.getMessage() == null ? failure : exception.getMessage();
            } catch (Exception ignored) {
            }
            String result = failure;
            runOnUiThread(() -> {
                // The activity may have been closed while the request ran, and then the result is
                // dropped without touching any views.
                if (isFinishing() || isDestroyed()) return;
                signingIn = false;
                if (result == null) {
                    // A successful login discards any workspace cache from an earlier account and
                    // resets the "started" flag before the start screen is drawn.
                    clearWorkspaceState();
                    demoMode = false;
                    data.edit().putBoolean("started", false).apply();
                    go("start");
                } else {
                    error.setText(result);
                    submit.setEnabled(true);
                    submit.setText("Anmelden");
                    password.requestFocus();
                }
            });
        });
    }

    /**
     * The demo start page combines the stored company name with fixed summary numbers and adds
     * shortcut cards that each switch the screen key.
     */
    private void start() {
        heading("Alles im Blick.", "Dein Tavolo Arbeitsbereich");
        LinearLayout summary = card(page);
        summary.setBackground(shape(GREEN, 19));
        add(summary, text("BEISPIELRESTAURANT", 10, Color.rgb(189, 220, 194), true));
        space(summary, 9);
        add(summary, text(data.getString("company", "Demo-Restaurant"), 23, WHITE, true));
        space(summary, 11);
        add(summary, text("2 Menüs  ·  3 Displays", 13, Color.rgb(219, 239, 222), false));
        space(summary, 18);
        Button action = button("Menüs & Preise öffnen", false, () -> go("menus"));
        action.setBackground(shape(WHITE, 12));
        add(summary, action);

        section("Deine Bereiche");
        entry(page, "Menüs & Preise", "Produkte, Preisvarianten und Allergene", icons[1], () -> go("menus"));
        entry(page, "Displays", "Bildschirme, TV-Designs und Verbindung", icons[2], () -> go("displays"));
        entry(page, "QR-Codes", "Menü-QR und TV-Verbindung getrennt", android.R.drawable.ic_menu_share, () -> go("qr"));
        entry(page, "Medien", "Bilder, Videos und Upload-Qualität", android.R.drawable.ic_menu_gallery, () -> go("media"));
        entry(page, "Profil", "Dein Betrieb und deine Kontaktdaten", android.R.drawable.ic_menu_myplaces, () -> go("profile"));
    }

    /**
     * Builds a tappable card with an icon, a title, a subtitle and a chevron. The whole card takes
     * the click, is at least 78dp tall and is described to accessibility by its title.
     */
    void entry(LinearLayout parent, String title, String subtitle, int icon, Runnable action) {
        LinearLayout card = card(parent);
        LinearLayout item = row();
        item.addView(icon(icon, GREEN, 25));
        LinearLayout copy = col();
        copy.setPadding(dp(14), 0, dp(10), 0);
        add(copy, text(title, 15, INK, true));
        space(copy, 5);
        add(copy, text(subtitle, 11, MUTED, false));
        item.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        item.addView(icon(android.R.drawable.ic_media_next, MUTED, 15));
        add(card, item);
        card.setMinimumHeight(dp(78));
        card.setContentDescription(title);
        card.setOnClickListener(view -> action.run());
    }

    private void accountPage() {
        // If the session expires while the app is in use, the caches are cleared and go("login")
        // renders again. The render already in progress stops here.
        if (!auth.isLoggedIn()) {
            clearWorkspaceState();
            demoMode = false;
            go("login");
            return;
        }
        // Menus, restaurants, QR codes, the profile and the home page go to ManagementUi, and
        // device setup goes to NativeDeviceUi. Displays and media are drawn here, and an unknown
        // key ends up at management.home().
        switch (screen) {
            case "menus": management.menus(); break;
            case "menu_detail": management.menuDetail(); break;
            case "designs": accountDesigns(false); break;
            case "displays": accountDesigns(true); break;
            case "display_detail": accountDesigns(false); break;
            case "device_setup": devices.show(); break;
            case "media": accountMediaPage(); break;
            case "restaurants": management.restaurants(); break;
            case "qr": management.qr(); break;
            case "profile": management.profile(); break;
            case "tools":
                heading("Weitere Werkzeuge", "Zusätzliche Tavolo Funktionen direkt in der App.");
                entry(page, "PDF & Druckvorlagen", "Speisekarten und Druckcenter", android.R.drawable.ic_menu_save, this::openPrintCenter);
                entry(page, "Display hinzufügen & koppeln", "Restaurant, Display und Verbindung auswählen", android.R.drawable.ic_menu_view, () -> go("device_setup"));
                entry(page, "Restaurant & QR-System", "Erweiterte Betriebsfunktionen", android.R.drawable.ic_menu_myplaces, () -> openTool("https://qualetro.com/restaurant_id_management.php"));
                entry(page, "Alle Tavolo Werkzeuge", "Bestehende Kontofunktionen", android.R.drawable.ic_menu_manage, () -> openTool("https://qualetro.com/index.php"));
                entry(page, "Hilfe", "Anleitungen zu Tavolo", android.R.drawable.ic_menu_help, () -> openTool("https://qualetro.com/hilfebereich.php"));
                break;
            case "more":
                heading("Dein Arbeitsbereich", "Alle Bereiche deines Tavolo Kontos");
                entry(page, "Restaurants", "Betriebe hinzufügen und bearbeiten", android.R.drawable.ic_menu_myplaces, () -> go("restaurants"));
                entry(page, "Medien", "Eigene Bilder, Videos und Upload", android.R.drawable.ic_menu_gallery, () -> go("media"));
                entry(page, "QR-Codes", "Speisekarte öffnen und teilen", android.R.drawable.ic_menu_share, () -> go("qr"));
                entry(page, "Profil", "Kontaktinformationen und Lizenzen", android.R.drawable.ic_menu_info_details, () -> go("profile"));
                entry(page, "Weitere Werkzeuge", "Druck, Import und erweiterte Verwaltung", android.R.drawable.ic_menu_manage, () -> go("tools"));
                entry(page, "Über diese Version", "Funktionsumfang und Updates", android.R.drawable.ic_menu_info_details, () -> go("about"));
                // Signing out from this menu always passes false, so the same server logout path
                // runs.
                add(page, button("Abmelden", false, () -> signOut(false)));
                break;
            case "about": about(); break;
            default: management.home(); break;
        }
    }

    /**
     * Refuses while an upload is running and reuses signingIn as its lock. It then logs out on the
     * executor and always clears local state, whatever the server answered.
     */
    void signOut(boolean deviceOnly) {
        if (uploading) {
            info("Upload läuft", "Bitte den laufenden Upload abschließen, bevor du dich abmeldest.");
            return;
        }
        if (signingIn) return;
        signingIn = true;
        toast("Wird abgemeldet …");
        network.execute(() -> {
            // An IOException here only means the server did not confirm. The local session is
            // still cleared, and the user then sees a dialog about it.
            boolean serverConfirmed = false;
            try {
                auth.logout();
                serverConfirmed = true;
            } catch (IOException ignored) {
            }
            boolean confirmed = serverConfirmed;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                signingIn = false;
                clearWorkspaceState();
                demoMode = false;
                data.edit().remove("started").apply();
                go("login");
                if (!confirmed) {
                    info("Auf diesem Gerät abgemeldet", "Die lokale Sitzung wurde entfernt. Der Server war nicht erreichbar; die Serversitzung endet mit ihrem regulären Ablauf.");
                }
            });
        });
    }

    /**
     * Runs on login, logout and loss of the session. It resets every helper cache, both lists, the
     * upload policy, the selection, the loading flag, the messages and the pagination, while
     * WebView cookies are removed only if no session is left.
     */
    void clearWorkspaceState() {
        if (!auth.isLoggedIn()) CookieManager.getInstance().removeAllCookies(null);
        nativeMedia.clear();
        workspace.clear();
        management.clear();
        devices.clear();
        if (previews != null) previews.clear();
        if (displayPreviews != null) displayPreviews.clear();
        accountDisplays = null;
        selectedDisplayId = 0;
        accountMedia = null;
        uploadPolicy = null;
        selectedMedia.clear();
        workspaceLoading = false;
        workspaceError = "";
        uploadStatus = "";
        mediaOffset = 0;
        mediaHasMore = false;
    }

    /**
     * Any failure to read the package info, including a missing version name, shows the word
     * "Vorschau" instead.
     */
    private String appVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception exception) {
            return "Vorschau";
        }
    }

    /**
     * Builds the key from key and index, so value(2, "name", ...) reads "name_2" and returns the
     * default when nothing was stored.
     */
    private String value(int index, String key, String fallback) {
        return data.getString(key + "_" + index, fallback);
    }

    /**
     * Parses the dot-decimal string exactly and formats it as German currency, so "7.50" becomes
     * "7,50 €"; an unparsable value shows a dash.
     */
    String money(String englishPrice) {
        try {
            return NumberFormat.getCurrencyInstance(Locale.GERMANY).format(new BigDecimal(englishPrice));
        } catch (Exception exception) {
            return "—";
        }
    }

    /**
     * The demo menu page draws a header card and the six products in two sections, with products 0
     * to 3 as snacks and 4 to 5 as drinks.
     */
    private void menus() {
        heading("Menüs & Preise", "Demo-Restaurant · zentrale Menüstruktur als Vorschau");
        LinearLayout menu = card(page);
        LinearLayout title = row();
        title.addView(text("Hauptmenü", 19, INK, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        title.addView(badge("BEISPIEL", GREEN, SOFT));
        add(menu, title);
        space(menu, 8);
        add(menu, text("4 Produkte · 3 Preisvarianten möglich", 12, MUTED, false));

        section("Döner & Snacks");
        for (int i = 0; i < 4; i++) product(i);
        section("Getränkekarte");
        for (int i = 4; i < 6; i++) product(i);
        add(page, text("Tippe ein Produkt an, um Preise und Texte in der Vorschau zu ändern.", 12, MUTED, false));
    }

    /**
     * The title uses a two-digit position, so index 0 shows "01  Döner im Brot". Only the first
     * variant price is shown, and a tap opens editProduct for the same index.
     */
    private void product(int index) {
        LinearLayout card = card(page);
        LinearLayout row = row();
        LinearLayout body = col();
        add(body, text(String.format(Locale.GERMANY, "%02d  %s", index + 1, value(index, "name", itemNames[index])), 16, INK, true));
        space(body, 7);
        add(body, text(value(index, "description", descriptions[index]), 12, MUTED, false));
        row.addView(body, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView price = text(money(value(index, "price0", prices[index][0])), 17, GREEN, true);
        price.setPadding(dp(12), 0, 0, 0);
        row.addView(price);
        add(card, row);
        space(card, 12);
        LinearLayout meta = row();
        // The variant label follows the same index rule as editProduct: three variants for 0 to 2,
        // two for 3 and a single price for the drinks.
        String variants = index < 3 ? "Standard · Groß · Menü" : index == 3 ? "Klein · Groß" : "Einzelpreis";
        meta.addView(text(variants, 10, MUTED, false), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        meta.addView(text("Bearbeiten", 11, GREEN, true));
        add(card, meta);
        card.setOnClickListener(view -> editProduct(index));
        card.setContentDescription("Produkt bearbeiten: " + value(index, "name", itemNames[index]));
    }

    /**
     * Builds a label and a styled EditText. Numeric fields get the decimal keyboard and an
     * 8-character limit, text fields get sentence capitals and a 240-character limit.
     */
    EditText field(LinearLayout parent, String label, String value, boolean number) {
        add(parent, text(label, 11, MUTED, true));
        space(parent, 5);
        EditText input = new EditText(this);
        input.setText(value);
        input.setTextSize(15);
        input.setTextColor(INK);
        input.setTypeface(regular);
        input.setPadding(dp(12), dp(13), dp(12), dp(13));
        input.setBackground(shape(BG, 10));
        input.setMinHeight(dp(48));
        input.setInputType(number
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(number ? 8 : 240)});
        add(parent, input);
        space(parent, 13);
        return input;
    }

    /**
     * Edits one demo product in a dialog and stores every value only in the local preferences, and
     * the list re-renders after a valid save.
     */
    private void editProduct(int index) {
        ScrollView scroll = new ScrollView(this);
        LinearLayout form = col();
        form.setPadding(dp(22), dp(12), dp(22), dp(8));
        scroll.addView(form);
        add(form, badge("NUR AUF DIESEM GERÄT", GREEN, SOFT));
        space(form, 18);
        EditText name = field(form, "Produktname", value(index, "name", itemNames[index]), false);
        EditText description = field(form, "Beschreibung", value(index, "description", descriptions[index]), false);
        // The labels always have three entries, but count limits the fields shown to 3, 2 or 1, so
        // the "Optional" labels are never displayed.
        String[] labels = index < 3 ? new String[]{"Standard", "Groß", "Menü"}
                : index == 3 ? new String[]{"Klein", "Groß", "Optional"} : new String[]{"Einzelpreis", "Optional", "Optional"};
        int count = index < 3 ? 3 : index == 3 ? 2 : 1;
        EditText[] prices = new EditText[count];
        for (int i = 0; i < count; i++) {
            // Stored prices use a dot and are shown with a comma, so "7.50" appears as "7,50".
            prices[i] = field(form, labels[i] + " (€)", value(index, "price" + i, this.prices[index][i]).replace('.', ','), true);
        }
        EditText allergens = field(form, "Allergen-Codes (Beispiel)", value(index, "allergens", index < 3 ? "A, G" : ""), false);
        add(form, text("Speichern verändert nur die Beispieldaten. Dein Restaurant und deine TVs bleiben unberührt.", 12, MUTED, false));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Produkt bearbeiten")
                .setView(scroll)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Vorschau speichern", null)
                .create();
        // The positive button gets its listener only after the dialog is shown; this replaces the
        // default handler, so the dialog stays open when validation fails.
        dialog.setOnShowListener(view -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(action -> {
            if (name.getText().toString().trim().isEmpty()) {
                name.setError("Bitte einen Produktnamen eingeben");
                return;
            }
            // The editor is filled before the prices are checked. A bad price returns before
            // apply(), so nothing from this save is written.
            SharedPreferences.Editor write = data.edit()
                    .putString("name_" + index, name.getText().toString().trim())
                    .putString("description_" + index, description.getText().toString().trim())
                    .putString("allergens_" + index, allergens.getText().toString().trim());
            for (int i = 0; i < prices.length; i++) {
                String price = prices[i].getText().toString().trim();
                // The price needs 1 to 4 whole digits and may have a comma or dot with 1 or 2
                // decimals, so "7,5" passes and "7,505" or "12345" fail.
                if (!price.matches("\\d{1,4}([,.]\\d{1,2})?")) {
                    prices[i].setError("Preis eingeben, z. B. 7,50");
                    return;
                }
                // The price is stored in two-decimal dot form, so "7,5" is saved as "7.50"; the
                // regex already limits it to two decimals, so setScale(2) never has to round.
                write.putString("price" + i + "_" + index, new BigDecimal(price.replace(',', '.')).setScale(2).toPlainString());
            }
            write.apply();
            dialog.dismiss();
            hideKeyboard();
            render();
            toast("In der Vorschau gespeichert");
        }));
        dialog.show();
    }

    /**
     * Draws a small mock TV board listing the first three products with their first price.
     */
    private void board(LinearLayout parent, int color) {
        LinearLayout panel = col();
        panel.setBackground(shape(color, 13));
        panel.setPadding(dp(18), dp(18), dp(18), dp(18));
        add(panel, text("DEMO-RESTAURANT", 10, Color.rgb(185, 221, 194), true));
        space(panel, 12);
        add(panel, text("Döner & Snacks", 20, WHITE, true));
        space(panel, 17);
        for (int i = 0; i < 3; i++) {
            LinearLayout line = row();
            line.addView(text(value(i, "name", itemNames[i]), 12, WHITE, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            line.addView(text(money(value(i, "price0", prices[i][0])), 13, WHITE, true));
            add(panel, line);
            space(panel, 12);
        }
        add(parent, panel);
    }

    /**
     * The demo design screen reads the chosen display name, the scene and the board colour from
     * preferences, and every option writes one value and re-renders.
     */
    private void designs() {
        heading("Display gestalten", "Design und Szenen für diesen Beispielbildschirm.");
        add(page, button("Alle Displays", false, () -> go("displays")));
        space(page, 14);
        LinearLayout meta = card(page);
        // demoDisplayId picks both the preference key and the default name, so id 1 reads
        // "display_1" and falls back to "Fenster".
        add(meta, text("Display: " + data.getString("display_" + demoDisplayId, new String[]{"Theke", "Fenster", "Getränke"}[demoDisplayId]), 17, INK, true));
        space(meta, 7);
        add(meta, text("Szene: " + data.getString("scene", "Mittag") + " · lokale Demo", 12, MUTED, false));
        LinearLayout preview = card(page);
        preview.setPadding(dp(10), dp(10), dp(10), dp(10));
        // If no colour was ever chosen, the board uses the dark green that is also the second
        // style option, so that option shows as active.
        board(preview, data.getInt("board_color", Color.rgb(18, 35, 27)));

        section("Szene auswählen");
        LinearLayout scenes = row();
        for (String scene : new String[]{"Mittag", "Abend"}) {
            Button option = button(scene, false, () -> {
                data.edit().putString("scene", scene).apply();
                render();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(3), 0, dp(3), 0);
            scenes.addView(option, params);
        }
        add(page, scenes);

        space(page, 18);
        section("Stil für diese Vorschau");
        String[] styles = {"Markengrün", "Dunkel & klar", "Nachtblau"};
        int[] colors = {GREEN, Color.rgb(18, 35, 27), Color.rgb(20, 40, 64)};
        for (int i = 0; i < 3; i++) {
            int color = colors[i];
            LinearLayout option = card(page);
            LinearLayout item = row();
            View swatch = new View(this);
            swatch.setBackground(shape(color, 9));
            item.addView(swatch, new LinearLayout.LayoutParams(dp(38), dp(38)));
            TextView label = text(styles[i], 14, INK, true);
            label.setPadding(dp(14), 0, 0, 0);
            item.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // Compares the stored colour with each option to decide where the AKTIV badge goes,
            // and falls back to the same dark green default.
            if (data.getInt("board_color", Color.rgb(18, 35, 27)) == color) item.addView(badge("AKTIV", GREEN, SOFT));
            add(option, item);
            option.setOnClickListener(view -> {
                data.edit().putInt("board_color", color).apply();
                render();
            });
        }
        add(page, text("Diese Gestaltung ist eine lokale Vorschau. Die bestehende TV-Szene wird nicht überschrieben.", 12, MUTED, false));
    }

    /**
     * Lists three demo displays with their stored names and a board preview each. The copy id lets
     * each button's lambda capture its own index.
     */
    private void displays() {
        heading("Deine Displays", "3 Beispielbildschirme · kein TV-Gerät verbunden");
        String[] names = {"Theke", "Fenster", "Getränke"};
        for (int i = 0; i < 3; i++) {
            String name = data.getString("display_" + i, names[i]);
            LinearLayout card = card(page);
            LinearLayout title = row();
            title.addView(icon(android.R.drawable.ic_menu_view, GREEN, 25));
            TextView label = text(name, 18, INK, true);
            label.setPadding(dp(12), 0, 0, 0);
            title.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            title.addView(badge("BEISPIEL", GREEN, SOFT));
            add(card, title);
            space(card, 16);
            board(card, data.getInt("board_color", Color.rgb(18, 35, 27)));
            space(card, 14);
            add(card, text(i == 2 ? "Getränkekarte · 1 Szene" : "Hauptmenü · Mittag / Abend", 12, MUTED, false));
            space(card, 14);
            int id = i;
            add(card, button("In Vorschau umbenennen", false, () -> renameDisplay(id, name)));
            space(card, 9);
            add(card, button("Design & Szenen öffnen", true, () -> {
                demoDisplayId = id;
                go("designs");
            }));
        }
        add(page, button("TV-Verbindung verstehen", true, () -> info("TV verbinden", "1. QR-Code auf der Android-Box öffnen.\n\n2. Mit deinem Kundenkonto anmelden.\n\n3. Einen eigenen Bildschirm auswählen.\n\n4. Die Box übernimmt die Auswahl vom Server.\n\nIn dieser Vorschau wird keine Box verbunden.")));
    }

    /**
     * Renames one demo display with the same keep-open dialog pattern as editProduct, and it
     * rejects an empty name.
     */
    private void renameDisplay(int id, String oldName) {
        LinearLayout form = col();
        form.setPadding(dp(22), dp(12), dp(22), dp(8));
        EditText name = field(form, "Displayname", oldName, false);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Display umbenennen")
                .setView(form)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Vorschau speichern", null)
                .create();
        dialog.setOnShowListener(view -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(action -> {
            String value = name.getText().toString().trim();
            if (value.isEmpty()) {
                name.setError("Name eingeben");
                return;
            }
            data.edit().putString("display_" + id, value).apply();
            dialog.dismiss();
            hideKeyboard();
            render();
        }));
        dialog.show();
    }

    /**
     * The demo QR page shows a bundled image and copies a fixed sample link to the clipboard; the
     * second card only explains the device pairing.
     */
    private void qr() {
        heading("QR-Codes", "Menü öffnen und TV verbinden sind zwei getrennte Wege.");
        LinearLayout menuQr = card(page);
        add(menuQr, text("Dein Menü-QR", 20, INK, true));
        space(menuQr, 7);
        add(menuQr, text("Beispiel-QR zur Tavolo Website", 12, MUTED, false));
        space(menuQr, 17);
        ImageView qr = new ImageView(this);
        qr.setImageResource(R.drawable.demo_qr);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qr.setContentDescription("Beispiel-QR: https://tavolo.example");
        menuQr.addView(qr, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(210)));
        space(menuQr, 15);
        TextView url = text("tavolo.example", 13, INK, true);
        url.setGravity(Gravity.CENTER);
        add(menuQr, url);
        space(menuQr, 18);
        add(menuQr, button("Beispiel-Link kopieren", true, () -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Tavolo Beispiel", "https://tavolo.example"));
            toast("Beispiel-Link kopiert");
        }));
        space(menuQr, 12);
        add(menuQr, text("Deine öffentliche Menüadresse folgt mit der Anbindung deiner Kontodaten.", 12, MUTED, false));

        LinearLayout tv = card(page);
        add(tv, text("Eine Android-Box verbinden", 17, INK, true));
        space(tv, 9);
        add(tv, text("Der QR-Code am TV gehört zur Geräteverbindung. Er ist kein öffentlicher Menü-QR.", 13, MUTED, false));
        space(tv, 15);
        add(tv, button("Verbindungsablauf ansehen", false, () -> info("Geräteverbindung", "Die echte Kopplung benötigt dein Kundenkonto und einen aktuellen QR-Code von der Box.\n\nDiese Funktion ist in der Vorschau noch nicht aktiv.")));
    }

    /**
     * In demo mode the limits come from a bundled asset. If that asset cannot be read the limits
     * are null, the quality card is skipped and the selection cards say the limits are still
     * loading.
     */
    private void media() {
        heading("Deine Medien", "Produktfotos und Hintergründe für deine TV-Szenen.");
        UploadPolicy limits = demoUploadPolicy();
        add(page, button("Bilder oder Videos auswählen", true, this::chooseMedia));
        space(page, 16);
        mediaCategoryControls();
        selectedMediaCards(limits, false);
        if (limits != null) uploadQuality(limits);
        add(page, text("In der Demo bleiben deine ausgewählten Dateien auf diesem Gerät. Für einen Upload meldest du dich mit deinem Tavolo Konto an.", 12, MUTED, false));
        space(page, 18);

        // This preference holds a single locally chosen image URI, drawn here until the user
        // removes it.
        String selected = data.getString("media_uri", null);
        if (selected != null) {
            LinearLayout card = card(page);
            add(card, text("Dein Vorschaubild", 16, INK, true));
            space(card, 14);
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            card.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(190)));
            loadImage(image, Uri.parse(selected));
            space(card, 12);
            add(card, text("Nur lokal ausgewählt · kein Server-Upload", 11, MUTED, false));
            space(card, 13);
            add(card, button("Aus Vorschau entfernen", false, () -> {
                data.edit().remove("media_uri").apply();
                render();
            }));
        } else {
            // Request 41 picks the single image that this card previews.
            add(page, button("Vorschaubild wählen", false, () -> {
                try {
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), 41);
                } catch (Exception exception) {
                    info("Dateiauswahl nicht verfügbar", "Auf diesem Gerät ist kein Dateiauswahldialog eingerichtet.");
                }
            }));
            space(page, 14);
        }
        LinearLayout brand = card(page);
        add(brand, text("Tavolo Markenmaterial", 16, INK, true));
        space(brand, 15);
        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.wemenu_icon);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brand.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(170)));
        space(brand, 10);
        add(brand, text("Original-Logo · Beispielmedien", 11, MUTED, false));
        LinearLayout playlist = card(page);
        add(playlist, text("Videos & Playlists", 17, INK, true));
        space(playlist, 9);
        add(playlist, text("Video-Uploads gehören zur Medienbibliothek. Playlists, Reihenfolge und die Zuordnung zu einer Szene folgen als eigener Schritt.", 13, MUTED, false));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request 42 is the multi-file picker from chooseMedia. Multiple picks arrive as ClipData
        // and a single pick arrives as getData.
        if (request == 42) {
            if (result != RESULT_OK || data == null) return;
            List<Uri> uris = new ArrayList<>();
            if (data.getClipData() != null) {
                for (int index = 0; index < data.getClipData().getItemCount(); index++) uris.add(data.getClipData().getItemAt(index).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            // Demo mode uses the bundled policy and account mode the server policy, which may
            // still be null. A selection with more files than maxFiles is rejected as a whole.
            UploadPolicy policy = demoMode ? demoUploadPolicy() : uploadPolicy;
            if (policy == null || uris.size() > policy.maxFiles) {
                info("Dateiauswahl", policy == null ? "Bitte zuerst die Upload-Vorgaben laden." : "Bitte höchstens " + policy.maxFiles + " Dateien auswählen.");
                return;
            }
            // The mode is captured so the result can be dropped if demo mode was switched while
            // the files were read. The screen is forced to media so the loading state is visible.
            boolean expectedDemo = demoMode;
            workspaceLoading = true;
            workspaceError = "";
            screen = "media";
            render();
            network.execute(() -> {
                List<MediaFile> files = new ArrayList<>();
                String failure = "";
                try {
                    for (Uri uri : uris) {
                        // Each file is read and checked against the limits. The first problem
                        // throws with the file name as a prefix, and then none of the new
                        // selection is kept.
                        MediaFile file = MediaFile.read(this, uri);
                        String problem = policy.validate(file.name, file.size);
                        if (problem != null) throw new IOException(file.name + ": " + problem);
                        files.add(file);
                    }
                } catch (IOException exception) {
                    failure = exception.getMessage() == null ? "Die Datei konnte nicht gelesen werden." : exception.getMessage();
                }
                String message = failure;
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    workspaceLoading = false;
                    if (demoMode != expectedDemo) return;
                    // An empty message means every file passed, and the new list replaces the old
                    // selection completely instead of adding to it.
                    if (message.isEmpty()) {
                        selectedMedia.clear();
                        selectedMedia.addAll(files);
                        uploadStatus = "";
                    } else {
                        workspaceError = message;
                    }
                    render();
                });
            });
            return;
        }
        // Request 41 delivers a single document URI. A persistable read grant is attempted so the
        // image can be opened again after a restart, and a provider that refuses it just leaves
        // the temporary grant.
        if (request != 41 || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            getContentResolver().takePersistableUriPermission(
                    uri,
                    data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION
            );
        } catch (SecurityException ignored) {
        }
        this.data.edit().putString("media_uri", uri.toString()).apply();
        screen = "media";
        render();
    }

    /**
     * Decodes in two passes on the executor: bounds first, then the image with a power-of-two
     * sample size that brings the longest side to 1200px or less. A 4000×3000 photo goes 4000 →
     * 2000 → 1000, so inSampleSize is 4 and the result is about 1000×750.
     */
    private void loadImage(ImageView image, Uri uri) {
        network.execute(() -> {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream first = getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(first, null, bounds);
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1200) {
                    options.inSampleSize *= 2;
                }
                try (InputStream second = getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(second, null, options);
                }
            } catch (Exception ignored) {
            }
            Bitmap finished = bitmap;
            runOnUiThread(() -> {
                // If the page was rebuilt while decoding, the view is detached and the bitmap is
                // recycled instead of shown. A failed decode shows a placeholder with a
                // description.
                if (isFinishing() || isDestroyed() || !image.isAttachedToWindow()) {
                    if (finished != null) finished.recycle();
                    return;
                }
                if (finished != null) image.setImageBitmap(finished);
                else {
                    image.setImageDrawable(getDrawable(android.R.drawable.ic_menu_report_image));
                    image.setContentDescription("Bild nicht mehr verfügbar");
                }
            });
        });
    }

    /**
     * Reads the bundled JSON asset into memory in 4KB chunks and parses it. Any read or parse
     * failure returns null, which the callers treat as no limits available.
     */
    private UploadPolicy demoUploadPolicy() {
        try (InputStream input = getAssets().open("demo-upload-policy.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            while ((count = input.read(chunk)) != -1) buffer.write(chunk, 0, count);
            return new UploadPolicy(new JSONObject(buffer.toString("UTF-8")));
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Opens the system document picker for images and videos with multiple selection. It does
     * nothing while busy and shows a dialog if no picker can handle the intent.
     */
    private void chooseMedia() {
        if (uploading || workspaceLoading) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, 42);
        } catch (Exception exception) {
            info("Dateiauswahl nicht verfügbar", "Auf diesem Gerät ist kein Dateiauswahldialog eingerichtet.");
        }
    }

    /**
     * The active category is drawn as a filled button, and taps are ignored while uploading so the
     * category sent with an upload cannot change mid-run.
     */
    private void mediaCategoryControls() {
        section("Verwendung");
        LinearLayout row = row();
        String[] keys = {"produkte", "backgrounds"};
        String[] labels = {"Produkte", "Hintergründe"};
        for (int index = 0; index < keys.length; index++) {
            String key = keys[index];
            boolean active = key.equals(mediaCategory);
            row.addView(button(labels[index], active, () -> {
                if (!uploading) {
                    mediaCategory = key;
                    render();
                }
            }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        add(page, row);
        space(page, 16);
    }

    /**
     * A negative size means the size is unknown until upload. Otherwise it uses binary units with
     * German decimals, so 1536 bytes gives "1,5 KB".
     */
    private String fileSize(long bytes) {
        if (bytes < 0) return "Größe wird vor dem Upload geprüft";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.GERMANY, "%.1f KB", bytes / 1024d);
        return String.format(Locale.GERMANY, "%.1f MB", bytes / 1048576d);
    }

    /**
     * Lists the selected files with size, dimensions and a policy hint, and only account mode
     * passes true to get the upload button.
     */
    private void selectedMediaCards(UploadPolicy limits, boolean uploadButton) {
        if (selectedMedia.isEmpty()) return;
        section("Ausgewählt · " + selectedMedia.size() + (selectedMedia.size() == 1 ? " Datei" : " Dateien"));
        for (MediaFile file : selectedMedia) {
            LinearLayout card = card(page);
            add(card, text(file.name, 15, INK, true));
            space(card, 8);
            String details = fileSize(file.size) + (file.width > 0 ? " · " + file.width + " × " + file.height + " px" : "");
            add(card, text(details, 12, MUTED, false));
            space(card, 9);
            // Videos get a fixed processing note. Images show the longest-side limit for the
            // current category, so the hint changes when the category is switched.
            String detail = limits == null ? "Vorgaben werden geladen"
                    : limits.isVideo(file.name) ? "Tavolo bereitet das Video für die Android Box vor."
                    : "Maximal " + limits.imageLimit(mediaCategory) + " px an der längsten Seite. Proportional, ohne Beschnitt.";
            add(card, text(detail, 12, MUTED, false));
            if (limits != null && !limits.isVideo(file.name)) {
                ImageView image = new ImageView(this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                card.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(145)));
                loadImage(image, file.uri);
            }
        }
        // The remove button is hidden during an upload, so the list that the upload trims
        // afterwards cannot change underneath it.
        if (!uploading) add(page, button("Auswahl entfernen", false, () -> {
            selectedMedia.clear();
            uploadStatus = "";
            render();
        }));
        space(page, 16);
        if (uploadButton) {
            Button upload = button("Jetzt hochladen", true, this::startMediaUpload);
            upload.setEnabled(!uploading && !workspaceLoading && limits != null);
            add(page, upload);
            space(page, 12);
            add(page, text("Die Dateien werden in deiner Tavolo Medienbibliothek gespeichert. Die Zuordnung zu einer TV-Szene bleibt ein eigener Schritt.", 12, MUTED, false));
        }
    }

    /**
     * Explains the active limits. Megabytes use integer division, so a maxFileBytes of 104857600
     * shows 100 MB, and the video block appears only when the policy's raw JSON holds a video
     * object.
     */
    private void uploadQuality(UploadPolicy limits) {
        section("Formate & Qualität");
        LinearLayout card = card(page);
        add(card, text("Bis " + (limits.maxFileBytes / (1024 * 1024)) + " MB pro Datei", 18, INK, true));
        space(card, 8);
        add(card, text("Bis " + limits.maxFiles + " Dateien pro Auswahl. Große Dateien werden in Teilen übertragen.", 13, MUTED, false));
        space(card, 14);
        add(card, text("Bilder", 15, INK, true));
        space(card, 7);
        add(card, text("JPG, PNG, WebP und GIF. Produkte: maximal " + limits.imageLimit("produkte") + " px; Hintergründe: maximal " + limits.imageLimit("backgrounds") + " px an der längsten Seite. Kein Beschnitt und kein Hochskalieren.", 13, MUTED, false));
        space(card, 9);
        add(card, text("Bilder innerhalb des Limits bleiben im Original. Größere JPEG-/WebP-Bilder werden mit Qualitätsstufe " + limits.raw.optInt("image_quality") + " gespeichert. Verkleinerte GIFs werden zu einem statischen PNG.", 12, MUTED, false));
        space(card, 16);
        JSONObject video = limits.raw.optJSONObject("video");
        if (video != null) {
            add(card, text("Videos", 15, INK, true));
            space(card, 7);
            add(card, text("MP4, MOV, M4V, WebM, AVI und MKV. Ausgabe: " + video.optString("container") + " / " + video.optString("codec") + ", bis " + video.optInt("max_width") + " × " + video.optInt("max_height") + " px bei " + video.optInt("fps") + " fps.", 13, MUTED, false));
            space(card, 8);
            add(card, text("Proportionale Skalierung. Bereits kompatible Videostreams bleiben erhalten. Bei Konvertierung: CRF " + video.optInt("crf") + ", " + video.optString("audio") + " mit " + video.optInt("audio_kbps") + " kbit/s.", 12, MUTED, false));
        }
    }

    /**
     * Allows one load at a time. The render is posted instead of called directly because this
     * method is usually reached from inside render, and posting keeps the loading view from being
     * built in the middle of that render.
     */
    private void loadWorkspace(String area, boolean appendMedia) {
        if (workspaceLoading || uploading) return;
        workspaceLoading = true;
        workspaceError = "";
        getWindow().getDecorView().post(() -> {
            if (!isFinishing() && !isDestroyed()) render();
        });
        network.execute(() -> {
            JSONObject response = null;
            String failure = "";
            // The capabilities request is made only for the media area and only while no policy is
            // cached, and a failure there skips the media request as well.
            UploadPolicy loadedPolicy = uploadPolicy;
            try {
                if (area.equals("media") && loadedPolicy == null) {
                    JSONObject capabilities = workspace.get("capabilities");
                    loadedPolicy = new UploadPolicy(capabilities.getJSONObject("upload"));
                }
                // Media pages are requested by offset: appending uses the stored next offset, such
                // as "media&offset=40", and a refresh starts at 0. Any other area fetches the
                // display list.
                response = workspace.get(area.equals("media") ? "media&offset=" + (appendMedia ? mediaOffset : 0) : "displays");
            } catch (IOException exception) {
                failure = exception.getMessage() == null ? "Die Verbindung ist fehlgeschlagen. Bitte erneut laden." : exception.getMessage();
            } catch (Exception exception) {
                // Non-IO exceptions, such as a missing "upload" object in the capabilities, are
                // turned into one general invalid-data message.
                failure = "Tavolo hat keine gültigen Bereichsdaten gesendet.";
            }
            String message = failure;
            JSONObject value = response;
            UploadPolicy loadedLimits = loadedPolicy;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                workspaceLoading = false;
                // Losing the session during the request sends the user to login before any result
                // is applied.
                if (!auth.isLoggedIn()) {
                    clearWorkspaceState();
                    demoMode = false;
                    go("login");
                    return;
                }
                // A result that arrives after the user switched to demo mode is dropped so it
                // cannot mix into the demo screens.
                if (demoMode) return;
                workspaceError = message;
                if (value != null) {
                    if (area.equals("media")) {
                        uploadPolicy = loadedLimits;
                        JSONArray items = value.optJSONArray("items");
                        if (items == null) workspaceError = "Die Medienliste ist ungültig.";
                        else {
                            // Starts a new list unless a page is being appended, and skips items
                            // whose path is already known. If a and b are listed and the page
                            // returns b and c, only c is added.
                            if (!appendMedia || accountMedia == null) accountMedia = new JSONArray();
                            HashSet<String> known = new HashSet<String>();
                            for (int index = 0; index < accountMedia.length(); index++) {
                                JSONObject item = accountMedia.optJSONObject(index);
                                if (item != null) known.add(item.optString("path"));
                            }
                            for (int index = 0; index < items.length(); index++) {
                                JSONObject item = items.optJSONObject(index);
                                if (item != null && known.add(item.optString("path"))) accountMedia.put(item);
                            }
                            mediaHasMore = value.optBoolean("has_more");
                            mediaOffset = value.optInt("next_offset");
                        }
                    } else {
                        accountDisplays = value.optJSONArray("displays");
                        if (accountDisplays == null) workspaceError = "Die Displayliste ist ungültig.";
                    }
                }
                render();
            });
        });
    }

    /**
     * Shows a loading line and, when there is an error, a retry card; the retry always reloads
     * from the first page.
     */
    private void workspaceState(String area) {
        if (workspaceLoading) {
            add(page, text("Wird von Tavolo geladen …", 13, MUTED, false));
            space(page, 16);
        }
        if (!workspaceError.isEmpty()) {
            LinearLayout card = card(page);
            add(card, text(workspaceError, 13, MUTED, false));
            space(card, 12);
            add(card, button("Erneut laden", false, () -> loadWorkspace(area, false)));
        }
    }

    private void accountMediaPage() {
        heading("Deine Medien", "Deine Tavolo Bibliothek für Produkte und TV-Hintergründe.");
        // The first visit starts a load and returns, and the page is drawn again when the load
        // finishes. An error stops this automatic reload, so only the retry button tries again.
        if (accountMedia == null && !workspaceLoading && workspaceError.isEmpty()) {
            loadWorkspace("media", false);
            return;
        }
        workspaceState("media");
        if (uploadPolicy != null) {
            mediaCategoryControls();
            Button choose = button("Bilder oder Videos auswählen", true, this::chooseMedia);
            choose.setEnabled(!uploading && !workspaceLoading);
            add(page, choose);
            space(page, 12);
            selectedMediaCards(uploadPolicy, true);
        }
        if (!uploadStatus.isEmpty()) {
            LinearLayout status = card(page);
            uploadStatusView = text(uploadStatus, 13, INK, true);
            add(status, uploadStatusView);
        }
        section("Deine Bibliothek");
        if (accountMedia != null) {
            int shown = 0;
            for (int index = 0; index < accountMedia.length(); index++) {
                JSONObject item = accountMedia.optJSONObject(index);
                // Only items whose category matches the selected one are drawn, and shown counts
                // them for the empty-category message.
                if (item == null || !mediaCategory.equals(item.optString("category"))) continue;
                shown++;
                LinearLayout card = card(page);
                LinearLayout row = row();
                ImageView thumb = new ImageView(this);
                thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                thumb.setBackground(shape(BG, 10));
                LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(dp(82), dp(82));
                thumbParams.rightMargin = dp(14);
                row.addView(thumb, thumbParams);
                // Videos get a play icon and are not thumbnailed. Images load through the preview
                // loader with a thumbnail query built from the item's source and id.
                boolean video = item.optString("mime").startsWith("video/");
                if (video) {
                    thumb.setImageResource(android.R.drawable.ic_media_play);
                    thumb.setContentDescription("Video · " + item.optString("title"));
                } else {
                    previews.load(thumb, "thumbnail&source=" + item.optString("source") + "&id=" + item.optInt("id"), item.optString("title"));
                }
                LinearLayout copy = col();
                add(copy, text(item.optString("title"), 16, INK, true));
                space(copy, 8);
                add(copy, text(video ? "Video" : "Bild", 12, MUTED, false));
                space(copy, 5);
                add(copy, text(item.optLong("bytes") > 0 ? fileSize(item.optLong("bytes")) : "In deiner Medienbibliothek gespeichert", 12, MUTED, false));
                row.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                add(card, row);
                row.setOnClickListener(action -> nativeMedia.open(item));
                space(card, 12);
                add(card, button(video ? "Video abspielen" : "Bild vergrößern", true, () -> nativeMedia.open(item)));
                space(card, 8);
                add(card, button("Löschen", false, () -> nativeMedia.confirmDelete(item)));
            }
            if (shown == 0) add(page, text("In dieser Kategorie sind noch keine eigenen Medien vorhanden.", 13, MUTED, false));
            // "Weitere Medien laden" appends the next page, while "Bibliothek aktualisieren"
            // replaces the list from offset 0.
            if (mediaHasMore) add(page, button("Weitere Medien laden", false, () -> loadWorkspace("media", true)));
            Button refresh = button("Bibliothek aktualisieren", false, () -> loadWorkspace("media", false));
            refresh.setEnabled(!uploading && !workspaceLoading);
            add(page, refresh);
        }
        if (uploadPolicy != null) uploadQuality(uploadPolicy);
    }

    /**
     * Takes a copy of the files, the category and the limits before starting, so later changes to
     * those fields do not affect the upload in progress.
     */
    private void startMediaUpload() {
        if (uploading || workspaceLoading || selectedMedia.isEmpty() || uploadPolicy == null) return;
        uploading = true;
        workspaceError = "";
        uploadStatus = "Upload wird vorbereitet …";
        List<MediaFile> files = new ArrayList<>(selectedMedia);
        String category = mediaCategory;
        UploadPolicy limits = uploadPolicy;
        uploadJob = new MediaUploadClient(auth);
        render();
        network.execute(() -> {
            int confirmed = 0;
            String failure = "";
            for (MediaFile file : files) {
                File spool = null;
                try {
                    InputStream input;
                    long bytes = file.size;
                    long checkedSize = 0;
                    // When the size is unknown, the stream is first copied to a cache file and
                    // counted. Copying stops as soon as the count passes maxFileBytes or the
                    // thread is interrupted, and the counted size is then sent as the length.
                    if (bytes < 0) {
                        // Unknown size: copy to a temporary file first so the size limit can be enforced
                        spool = File.createTempFile("tavolo-upload-", ".tmp", getCacheDir());
                        try (InputStream source = getContentResolver().openInputStream(file.uri); FileOutputStream output = new FileOutputStream(spool)) {
                            if (source == null) throw new IOException("Datei nicht verfügbar.");
                            byte[] chunk = new byte[65536];
                            int read;
                            while ((read = source.read(chunk)) != -1) {
                                checkedSize += read;
                                if (checkedSize > limits.maxFileBytes) throw new IOException("Die Datei überschreitet das Größenlimit.");
                                if (Thread.currentThread().isInterrupted()) throw new IOException("Upload abgebrochen.");
                                output.write(chunk, 0, read);
                            }
                        }
                        bytes = checkedSize;
                        input = new FileInputStream(spool);
                    } else {
                        input = getContentResolver().openInputStream(file.uri);
                    }
                    // Because the loop stops at the first failure, the number of confirmed files
                    // equals the index of the current file, so the second file is labelled 2.
                    int fileNumber = confirmed + 1;
                    try (InputStream stream = input) {
                        if (stream == null) throw new IOException("Datei nicht verfügbar.");
                        // The title is the file name without its last extension, so
                        // "menu.final.jpg" becomes "menu.final"; the progress callback posts
                        // status text to the UI thread.
                        uploadJob.upload(stream, file.name, bytes, file.name.replaceFirst("\\.[^.]+$", ""), category, limits, (sent, total, processing) -> {
                            String status = "Datei " + fileNumber + " / " + files.size() + " · " + file.name + "\n"
                                    + (processing ? "Letzter Teil: Übertragung und Vorbereitung …" : (sent * 100 / total) + " % übertragen");
                            runOnUiThread(() -> {
                                uploadStatus = status;
                                if (uploadStatusView != null) uploadStatusView.setText(status);
                            });
                        });
                        // A file counts as confirmed only after upload returns without an
                        // exception.
                        confirmed = fileNumber;
                    }
                } catch (Exception exception) {
                    // The first failure stops the remaining files. An IOException keeps its own
                    // message, and any other exception gets a general one.
                    failure = exception instanceof IOException ? exception.getMessage() : "Die Datei konnte nicht hochgeladen werden.";
                    break;
                } finally {
                    // The spool file is deleted whether the upload succeeded or failed.
                    if (spool != null) spool.delete();
                }
            }
            int finished = confirmed;
            String finalFailure = failure;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                uploading = false;
                uploadJob = null;
                // The confirmed files are removed from the front of the selection. This matches
                // because the upload list was copied in the same order and the selection could not
                // change while uploading.
                for (int index = 0; index < finished && !selectedMedia.isEmpty(); index++) selectedMedia.remove(0);
                uploadStatus = finished + " " + (finished == 1 ? "Datei" : "Dateien") + " von Tavolo bestätigt." + (finalFailure.isEmpty() ? "" : "\n" + finalFailure);
                // The library list is cleared so the next render reloads it and shows the new
                // uploads.
                accountMedia = null;
                if (!auth.isLoggedIn()) {
                    clearWorkspaceState();
                    demoMode = false;
                    go("login");
                } else {
                    render();
                }
            });
        });
    }

    /**
     * Shows the display list when displaysOnly is true, and otherwise the design view with scenes
     * for one or all displays. Both modes start a display load on first visit.
     */
    private void accountDesigns(boolean displaysOnly) {
        heading(displaysOnly ? "Deine Displays" : "Display gestalten", displaysOnly ? "Wähle einen Bildschirm, um sein Design und seine Inhalte zu bearbeiten." : "Design, Inhalte und Zeitplan für den ausgewählten Bildschirm.");
        if (!displaysOnly) {
            add(page, button("Alle Displays", false, () -> go("displays")));
            space(page, 16);
        }
        if (accountDisplays == null && !workspaceLoading && workspaceError.isEmpty()) {
            loadWorkspace("displays", false);
            return;
        }
        workspaceState("displays");
        if (accountDisplays != null) {
            if (accountDisplays.length() == 0) add(page, text("Deinem Konto sind noch keine Displays zugeordnet.", 13, MUTED, false));
            for (int index = 0; index < accountDisplays.length(); index++) {
                JSONObject display = accountDisplays.optJSONObject(index);
                if (display == null) continue;
                // In the design view a chosen display id hides every other display, while zero
                // shows them all.
                if (!displaysOnly && selectedDisplayId > 0 && display.optInt("id") != selectedDisplayId) continue;
                LinearLayout card = card(page);
                add(card, text(display.optString("name"), 19, INK, true));
                space(card, 8);
                if (display.optInt("width") > 0) {
                    String orientation = "portrait".equals(display.optString("orientation")) ? "Hochformat" : "Querformat";
                    add(card, text(display.optInt("width") + " × " + display.optInt("height") + " px · " + orientation, 12, MUTED, false));
                }
                space(card, 12);
                FrameLayout viewport = new FrameLayout(this);
                ImageView preview = new ImageView(this);
                preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                viewport.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // The preview height follows the display's aspect ratio and is clamped to 150 to
                // 260dp. 1920×1080 gives 0.5625 × 280 = 157.5dp, while a portrait 1080×1920 would
                // give about 498 and is capped at 260.
                float ratio = Math.max(1, display.optInt("height", 1080)) / (float) Math.max(1, display.optInt("width", 1920));
                card.addView(viewport, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(Math.max(150f, Math.min(260f, 280f * ratio)))));
                displayPreviews.load(preview, display);
                space(card, 6);
                add(card, text("Gespeicherte Ansicht · Videos als Momentaufnahme", 11, MUTED, false));
                if (displaysOnly) {
                    space(card, 9);
                    add(card, badge(display.optBoolean("heartbeat_recent") ? "VERBUNDEN" : "KEIN AKTUELLES SIGNAL", display.optBoolean("heartbeat_recent") ? GREEN : MUTED, SOFT));
                    space(card, 8);
                    String seen = display.optString("last_heartbeat");
                    if (!seen.isEmpty()) add(card, text("Letztes Signal: " + seen, 12, MUTED, false));
                    long until = display.optLong("license_until");
                    space(card, 7);
                    // license_until is read as seconds and multiplied by 1000 for Date, and zero
                    // or a missing value shows that no runtime is set.
                    add(card, text(until > 0 ? "Display-Freigabe bis " + new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date(until * 1000)) : "Keine aktive Display-Laufzeit hinterlegt", 12, MUTED, false));
                    space(card, 12);
                    add(card, button("Display bearbeiten", false, () -> management.editDisplay(display)));
                    space(card, 9);
                    String accessCode = display.optString("access_code");
                    // The access code is shown only on request, and the dialog can copy it to the
                    // clipboard.
                    if (!accessCode.isEmpty()) add(card, button("Verbindungscode anzeigen", false, () -> new AlertDialog.Builder(this)
                            .setTitle(display.optString("name"))
                            .setMessage("Verbindungscode: " + accessCode + "\n\nNur für die Verbindung mit deinem eigenen TV verwenden.")
                            .setPositiveButton("Kopieren", (dialog, id) -> {
                                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Tavolo Display", accessCode));
                                toast("Verbindungscode kopiert");
                            })
                            .setNegativeButton("Schließen", null)
                            .show()));
                }
                if (displaysOnly) {
                    space(card, 12);
                    add(card, button("Design, Inhalte & Zeitplan", true, () -> {
                        selectedDisplayId = display.optInt("id");
                        go("display_detail");
                    }));
                } else {
                    space(card, 12);
                    add(card, button("Szenen & Inhalte planen", true, () -> openDesignEditor(display, null, true)));
                    JSONArray scenes = display.optJSONArray("scenes");
                    // Scenes are listed only when the display reports scene_builder and has at
                    // least one scene; otherwise only a hint to the planner appears.
                    if (display.optBoolean("scene_builder") && scenes != null && scenes.length() != 0) {
                        space(card, 12);
                        if (!display.optBoolean("scenes_enabled")) add(card, text("Der Szenenplan ist für dieses Display ausgeschaltet.", 12, MUTED, true));
                        for (int sceneIndex = 0; sceneIndex < scenes.length(); sceneIndex++) {
                            JSONObject scene = scenes.optJSONObject(sceneIndex);
                            if (scene == null) continue;
                            space(card, 13);
                            add(card, text(scene.optString("name"), 16, INK, true));
                            space(card, 5);
                            String sceneState = (scene.optBoolean("enabled") ? "Aktiv" : "Ausgeschaltet") + " · " + scene.optInt("duration") + " Sekunden · " + scene.optString("start_time") + "–" + scene.optString("end_time");
                            add(card, text(sceneState, 12, MUTED, false));
                            space(card, 10);
                            add(card, button("Szene bearbeiten", false, () -> editAccountScene(display, scene)));
                            space(card, 8);
                            add(card, button("Darstellung · Elemente gestalten", true, () -> openDesignEditor(display, scene, false)));
                        }
                    } else {
                        space(card, 12);
                        add(card, text("Hier kannst du im Szenenplaner ein TV-Design anlegen.", 13, MUTED, false));
                    }
                }
            }
            add(page, button("Displays aktualisieren", false, () -> loadWorkspace("displays", false)));
            if (displaysOnly) {
                space(page, 10);
                add(page, button("Display hinzufügen / verbinden", true, () -> go("device_setup")));
            }
        }
        space(page, 16);
        add(page, text("Jedes Display hat sein eigenes Design, seine Inhalte und seinen Zeitplan.", 12, MUTED, false));
    }

    /**
     * Edits one scene's schedule fields in a dialog and sends only the changed values. On success
     * the display cache is dropped so the page reloads.
     */
    private void editAccountScene(JSONObject display, JSONObject scene) {
        if (workspaceLoading || uploading) return;
        ScrollView scroll = new ScrollView(this);
        LinearLayout form = col();
        form.setPadding(dp(22), dp(12), dp(22), dp(8));
        scroll.addView(form);
        add(form, text("Nur " + display.optString("name") + " · " + scene.optString("name"), 12, MUTED, true));
        space(form, 14);
        EditText name = field(form, "Szenenname", scene.optString("name"), false);
        EditText duration = field(form, "Anzeigedauer in Sekunden", String.valueOf(scene.optInt("duration")), false);
        duration.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText start = field(form, "Beginn (HH:MM)", scene.optString("start_time"), false);
        EditText end = field(form, "Ende (HH:MM)", scene.optString("end_time"), false);
        CheckBox enabled = new CheckBox(this);
        enabled.setText("Szene aktiv");
        enabled.setChecked(scene.optBoolean("enabled"));
        add(form, enabled);
        space(form, 12);
        // A colour field appears only for scenes with background_type "color", and otherwise
        // background stays null and no colour is sent.
        EditText background = "color".equals(scene.optString("background_type"))
                ? field(form, "Hintergrundfarbe (#RRGGBB)", scene.optString("background_color"), false)
                : null;
        add(form, text("Wochentage", 14, INK, true));
        CheckBox[] weekdays = new CheckBox[7];
        String[] labels = {"Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag"};
        JSONArray selected = scene.optJSONArray("weekdays");
        for (int index = 0; index < 7; index++) {
            weekdays[index] = new CheckBox(this);
            weekdays[index].setText(labels[index]);
            boolean checked = false;
            if (selected != null) {
                // The server's weekday numbers run 1 for Monday to 7 for Sunday, matching the
                // order of the labels, so index + 1 is compared.
                for (int item = 0; item < selected.length(); item++) if (selected.optInt(item) == index + 1) checked = true;
            }
            weekdays[index].setChecked(checked);
            add(form, weekdays[index]);
        }
        add(form, text("Inhalte, Layout und weitere Gestaltung bleiben wie gespeichert. Eine Übertragung auf andere Displays erfolgt hier nicht.", 12, MUTED, false));
        TextView error = text("", 12, MUTED, false);
        add(form, error);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("TV-Szene bearbeiten")
                .setView(scroll)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Speichern", null)
                .create();
        // The dialog is registered with the management helper, and it is unregistered on dismiss
        // only if no other dialog has replaced it in the meantime.
        management.editingDialog = dialog;
        dialog.setOnDismissListener(finished -> {
            if (management.editingDialog == dialog) management.editingDialog = null;
        });
        // Validates in order: name, duration, times, colour and weekdays, and each failure marks
        // its field and keeps the dialog open. Any exception in this block, including an
        // unparsable duration, ends in the duration error.
        dialog.setOnShowListener(new SceneDialogShowListener(this, dialog, name, duration, start, end, enabled, background, weekdays, display, scene, error));
        dialog.show();
    }

    void saveAccountScene(AlertDialog dialog, EditText name, EditText duration, EditText start, EditText end, CheckBox enabled, EditText background, CheckBox[] weekdays, JSONObject display, JSONObject scene, TextView error) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(action -> {
            try {
                if (name.getText().toString().trim().isEmpty()) {
                    name.setError("Szenennamen eingeben");
                    return;
                }
                int value = Integer.parseInt(duration.getText().toString());
                if (value < 3 || value > 3600) {
                    duration.setError("3 bis 3600 Sekunden");
                    return;
                }
                // Accepts 24-hour times with two-digit parts from 00:00 to 23:59, so "7:30" and
                // "24:00" are both rejected.
                if (!start.getText().toString().matches("(?:[01]\\d|2[0-3]):[0-5]\\d")) {
                    start.setError("HH:MM eingeben");
                    return;
                }
                if (!end.getText().toString().matches("(?:[01]\\d|2[0-3]):[0-5]\\d")) {
                    end.setError("HH:MM eingeben");
                    return;
                }
                JSONObject changes = new JSONObject()
                        .put("name", name.getText().toString().trim())
                        .put("duration", value)
                        .put("enabled", enabled.isChecked())
                        .put("start_time", start.getText().toString())
                        .put("end_time", end.getText().toString());
                if (background != null) {
                    String color = background.getText().toString().trim();
                    if (!color.matches("#[a-fA-F0-9]{6}")) {
                        background.setError("Farbwert wie #046c31 eingeben");
                        return;
                    }
                    changes.put("background_color", color);
                }
                JSONArray nextWeekdays = new JSONArray();
                for (int index = 0; index < 7; index++) if (weekdays[index].isChecked()) nextWeekdays.put(index + 1);
                if (nextWeekdays.length() == 0) {
                    toast("Mindestens einen Wochentag auswählen");
                    return;
                }
                changes.put("weekdays", nextWeekdays);
                // The request names the display and the scene index and carries the display's
                // revision string alongside the changes.
                JSONObject request = new JSONObject()
                        .put("display_id", display.getInt("id"))
                        .put("scene_index", scene.getInt("index"))
                        .put("revision", display.getString("revision"))
                        .put("changes", changes);
                hideKeyboard();
                workspaceLoading = true;
                workspaceError = "";
                error.setText("");
                // Both buttons are disabled and the dialog cannot be cancelled while the request
                // runs, so the same save cannot be sent twice.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                dialog.setCancelable(false);
                // The session generation is captured. If it differs when the result arrives,
                // because of a logout or a new login, the result is discarded and the dialog
                // closed.
                long generation = auth.sessionGeneration();
                network.execute(() -> {
                    String failure = "";
                    try {
                        workspace.patch(request);
                    } catch (IOException exception) {
                        failure = exception.getMessage() == null ? "Speichern ist fehlgeschlagen. Bitte erneut versuchen." : exception.getMessage();
                    }
                    String result = failure;
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed() || auth.sessionGeneration() != generation) {
                            dialog.dismiss();
                            workspaceLoading = false;
                            return;
                        }
                        workspaceLoading = false;
                        // An empty result means success: the dialog closes, the cached displays
                        // and previews are dropped, and render reloads them from the server.
                        if (result.isEmpty()) {
                            dialog.dismiss();
                            accountDisplays = null;
                            displayPreviews.clear();
                            toast("Szene auf Tavolo gespeichert");
                            render();
                        } else {
                            error.setText(result);
                            toast(result);
                            dialog.setCancelable(true);
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                            // After a failure the dialog becomes cancellable again. Save is
                            // re-enabled only when the message does not start with "Speichern
                            // konnte nicht bestätigt", so in that case only cancelling is
                            // possible.
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                                    !result.startsWith("Speichern konnte nicht bestätigt")
                            );
                        }
                    });
                });
            } catch (Exception exception) {
                duration.setError("Gültige Dauer eingeben");
            }
        });
    }

    /**
     * The demo profile stores the company, contact and email locally. The company name also
     * appears on the demo start card, and an empty company name is refused.
     */
    private void profile() {
        heading("Dein Profil", "Betriebsdaten als lokale Vorschau");
        LinearLayout form = card(page);
        add(form, text("Betrieb & Kontakt", 17, INK, true));
        space(form, 18);
        EditText company = field(form, "Betriebsname", data.getString("company", "Demo-Restaurant"), false);
        EditText contact = field(form, "Ansprechpartner", data.getString("contact", "Beispielkontakt"), false);
        EditText email = field(form, "E-Mail", data.getString("email", "demo@example.invalid"), false);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        add(form, button("In Vorschau speichern", true, () -> {
            if (company.getText().toString().trim().isEmpty()) {
                company.setError("Betriebsnamen eingeben");
                return;
            }
            data.edit()
                    .putString("company", company.getText().toString().trim())
                    .putString("contact", contact.getText().toString().trim())
                    .putString("email", email.getText().toString().trim())
                    .apply();
            hideKeyboard();
            toast("Vorschaudaten gespeichert");
        }));
        LinearLayout licenses = card(page);
        add(licenses, text("Lizenzen & Pakete", 17, INK, true));
        space(licenses, 9);
        add(licenses, text("Deine tatsächlichen Laufzeiten und Freigaben folgen mit der Anbindung deiner Kontodaten. Hier wird keine Lizenz gekauft oder aktiviert.", 13, MUTED, false));
        entry(page, "Über diese Vorschau", "Version und Funktionsumfang", android.R.drawable.ic_menu_info_details, () -> go("about"));
    }

    /**
     * The demo "more" page links to the other demo screens, and its login button leaves demo mode
     * and resets the "started" flag.
     */
    private void more() {
        heading("Mehr Möglichkeiten", "Alle Bereiche deines Tavolo Arbeitsbereichs");
        entry(page, "QR-Codes", "Öffentlicher Menü-QR und Gerätekopplung", android.R.drawable.ic_menu_share, () -> go("qr"));
        entry(page, "Medien", "Bildauswahl und Playlist-Bereich", android.R.drawable.ic_menu_gallery, () -> go("media"));
        entry(page, "Profil", "Betrieb, Kontaktdaten und Lizenzen", android.R.drawable.ic_menu_myplaces, () -> go("profile"));
        entry(page, "Über diese Vorschau", "Was du jetzt ausprobieren kannst", android.R.drawable.ic_menu_info_details, () -> go("about"));
        space(page, 16);
        add(page, button("Zur Anmeldung", false, () -> {
            demoMode = false;
            data.edit().putBoolean("started", false).apply();
            go("login");
        }));
    }

    /**
     * The account details appear only when signed in and not in demo mode; otherwise the page
     * shows a single sign-in hint after the version heading.
     */
    private void about() {
        heading("Tavolo für Android", "Version " + appVersion() + " · native Vorschau");
        if (demoMode || !auth.isLoggedIn()) {
            add(page, text("Bitte mit deinem Tavolo Konto anmelden.", 14, MUTED, false));
            return;
        }
        LinearLayout current = card(page);
        add(current, text("Dein Tavolo Konto", 18, INK, true));
        space(current, 12);
        add(current, text("Du bist mit deinem Tavolo Konto angemeldet. Restaurants, Menüs, Preise, Medien, Profil und Displays werden über den Tavolo Server geladen. Gespeicherte Änderungen gelten für dein Konto.", 14, MUTED, false));
        LinearLayout displays = card(page);
        add(displays, text("Displays gestalten", 18, INK, true));
        space(displays, 12);
        add(displays, text("Szenen und Darstellung bearbeitest du in der App. Die TV-Vorschau verwendet die vorhandene Tavolo Darstellung. Menü-PDF und JSON-Import nutzen Android-Ansichten. Print Center verwendet Android-Ansichten und die zentrale Kontoanbindung. Die zusätzliche Display-Einrichtung muss auf dem Server freigeschaltet sein.", 14, MUTED, false));
        LinearLayout next = card(page);
        add(next, text("Vorabversion", 18, INK, true));
        space(next, 12);
        add(next, text("Diese Version ist eine Vorabversion. Die vollständige Prüfung mit einem echten Telefon und einer physischen TV-Box steht noch aus.", 14, MUTED, false));
        updates.attach(page);
    }

    /**
     * A simple dialog with one button that only dismisses it, used for notices and errors
     * throughout the screens.
     */
    void info(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Verstanden", null)
                .show();
    }

    /**
     * Short toasts are used for confirmations that need no user action.
     */
    void toast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the keyboard for whichever view has focus, and with no focused view it does nothing.
     */
    void hideKeyboard() {
        View view = getCurrentFocus();
        if (view == null) return;
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
