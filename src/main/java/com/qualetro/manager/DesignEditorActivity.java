/*
 * Hosts a full-screen WebView that only shows HTTPS pages on one fixed host, after copying the
 * app's session cookie into the WebView cookie store. onCreate checks the start URL, builds the
 * layout and WebView clients, then calls prepareSession and loads the page only when its callback
 * reports success. Navigation and downloads pass through allowedNavigation and safeDownload.
 * Uploads use the system file chooser, and downloads are copied by a background job into a
 * document the user picks. The single-thread executor runs logout and download jobs off the UI
 * thread and is shut down in onDestroy, which also clears all cookies.
 */
package com.qualetro.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/** Dedicated WebView for the logged-in WeMenu design editor. */
public final class DesignEditorActivity extends Activity {
  /**
   * A single worker runs logout and download jobs one at a time, in the order they were submitted.
   * shutdownNow in onDestroy interrupts a running copy, and the copy loop checks for that.
   */
  private final ExecutorService jobs = Executors.newSingleThreadExecutor();
  private WebView editor;
  private TextView status;
  private ProgressBar progress;
  /**
   * The pending file-chooser callback must get exactly one answer, so an earlier one is answered
   * with null before it is replaced, and again on destroy.
   */
  private ValueCallback<Uri[]> fileSelection;
  /**
   * downloadUrl and downloadMime carry the pending download from the listener to onActivityResult.
   * started becomes true only once the first page load begins, which changes how back presses
   * behave.
   */
  private String downloadUrl, downloadMime; private boolean started;

  /**
   * Rejects a displayId below 1 or a negative scene. For displayId 5, scene 2 and planner false,
   * the result is the designer page with display_id=5&scene=2. When planner is true, scene is
   * checked but left out of the URL.
   */
  static String editorUrl(int displayId, int scene, boolean planner) {
    if (displayId < 1 || scene < 0) throw new IllegalArgumentException("Display fehlt.");
    return "https://qualetro.com/" + (planner
        ? "display_scene_planner.php?display_id=" + displayId
        : "product_display_designer.php?display_id=" + displayId + "&scene=" + scene);
  }
  /**
   * Accepts only https on the fixed host, with no user info and no explicit port. The path must be
   * one segment of letters, digits, underscore or hyphen ending in .php, so "/editor.php" passes
   * and "/a/b.php" fails. The login, logout and session pages are excluded afterwards. The query
   * is not checked, and any parse failure, including null input, returns false.
   */
  static boolean allowedNavigation(String raw) {
    try {
      URI u = URI.create(raw);
      if (!"https".equals(u.getScheme()) || !"qualetro.com".equals(u.getHost()) ||
          u.getUserInfo()!=null || u.getPort()!=-1 || !u.getPath().matches("/[A-Za-z0-9_-]+\\.php"))
        return false;
      List<String> blocked = Arrays.asList("/login.php","/login_process.php","/auth_session.php","/logout.php");
      return !blocked.contains(u.getPath());
    } catch (Exception e) { return false; }
  }
  /**
   * Applies the same host, port and user-info rules, rejects ".." and paths starting with /admin
   * or ending in .apk. The URL must then be an allowed page or a listed file type under one of
   * four folders, so "/exports/menu.pdf" passes and "/exports/menu.exe" fails.
   */
  static boolean safeDownload(String raw) {
    try {
      URI u = URI.create(raw);
      return "https".equals(u.getScheme()) && "qualetro.com".equals(u.getHost()) &&
          u.getPort()==-1 && u.getUserInfo()==null && !u.getPath().contains("..") &&
          !u.getPath().startsWith("/admin") && !u.getPath().endsWith(".apk") &&
          (allowedNavigation(raw) || u.getPath().matches("/(?:uploads|output|exports|downloads)/.+\\.(?:pdf|zip|json|csv|png|jpg|jpeg|webp)"));
    } catch (Exception e) { return false; }
  }

  /**
   * Receives true only when the cookie was stored and the session generation did not change in the
   * meantime.
   */
  interface SessionCallback { void accept(boolean ok); }
  /**
   * Joins all Cookie header values, splits them on ";" and keeps only the last PHPSESSID pair; if
   * none is found it reports false at once. The remove-then-set chain runs asynchronously. The
   * generation is read before the chain and compared in the final callback, so a session switch
   * midway reports false. Any exception also reports false.
   */
  static void prepareSession(AuthSessionClient auth, CookieManager cm, SessionCallback callback) {
    try {
      List<String> header = auth.sessionHeaders(URI.create("https://qualetro.com/")).get("Cookie");
      String raw = header == null ? "" : TextUtils.join("; ", header); String session = "";
      for (String c : raw.split(";")) if (c.trim().startsWith("PHPSESSID=")) session=c.trim();
      if (session.isEmpty()) { callback.accept(false); return; }
      String cookie = session + "; Path=/; Secure; HttpOnly";
      final long generation = auth.sessionGeneration();
      // Remove every old cookie name/path and accept the new HTTPS cookie before loading.
      cm.removeAllCookies(removed -> cm.setCookie("https://qualetro.com", cookie,
          set -> callback.accept(Boolean.TRUE.equals(set) && auth.sessionGeneration()==generation)));
    } catch (Exception e) { callback.accept(false); }
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    final AuthSessionClient auth = AuthSessionClient.INSTANCE;
    // A logged-out user is sent away before any view is built.
    if (!auth.isLoggedIn()) { finish(); return; }
    String startUrl;
    String requestedUrl = getIntent().getStringExtra("tool_url");
    // A tool_url extra takes precedence over the display extras, but either URL must pass
    // allowedNavigation. A missing display_id defaults to 0, which editorUrl rejects, so the
    // activity finishes.
    try { startUrl = requestedUrl != null ? requestedUrl
        : editorUrl(getIntent().getIntExtra("display_id",0), getIntent().getIntExtra("scene_index",0), getIntent().getBooleanExtra("planner",false));
      if(!allowedNavigation(startUrl)) throw new IllegalArgumentException(); }
    catch (Exception invalid) { finish(); return; }
    LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
    page.setBackgroundColor(Color.WHITE); page.setFitsSystemWindows(true);
    LinearLayout top = new LinearLayout(this); top.setPadding(12,12,12,12);
    Button back = new Button(this); back.setText("Zurück zur App"); back.setAllCaps(false);
    back.setOnClickListener(v -> finish()); top.addView(back);
    TextView title = new TextView(this); title.setText(requestedUrl!=null ? "WeMenu Werkzeuge" : getIntent().getBooleanExtra("planner",false)?"TV-Szenen planen":"TV-Layout & Inhalte");
    title.setTextColor(Color.rgb(4,108,49)); title.setTextSize(16); title.setPadding(18,15,4,4);
    top.addView(title, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); page.addView(top);
    status = new TextView(this); status.setText("WeMenu Editor wird geöffnet …");
    status.setTextSize(12); status.setPadding(18,8,18,8); page.addView(status);
    progress = new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
    progress.setIndeterminate(true); page.addView(progress,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,4));
    editor = new WebView(this);
    editor.getSettings().setJavaScriptEnabled(true); editor.getSettings().setDomStorageEnabled(true);
    // File and content access, saved form data, mixed content and extra windows are all turned off
    // for the editor pages.
    editor.getSettings().setAllowFileAccess(false); editor.getSettings().setAllowContentAccess(false);
    editor.getSettings().setSaveFormData(false); editor.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    editor.getSettings().setSupportMultipleWindows(false); editor.getSettings().setBuiltInZoomControls(true);
    editor.getSettings().setDisplayZoomControls(false); editor.getSettings().setUseWideViewPort(true);
    editor.getSettings().setLoadWithOverviewMode(true);
    CookieManager cookies = CookieManager.getInstance();
    // Cookies are accepted, but third-party cookies are refused for this WebView.
    cookies.setAcceptCookie(true); cookies.setAcceptThirdPartyCookies(editor,false);
    editor.setWebViewClient(new WebViewClient(){
      // Set by a main-frame error and cleared at each page start.
      boolean failed;
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        // The logout URL is never loaded. The client logout runs on the worker with its errors
        // ignored, then the activity finishes on the UI thread.
        String raw=r.getUrl().toString(); if(raw.equals("https://qualetro.com/logout.php")) {
          jobs.execute(()->{ try{auth.logout();}catch(Exception ignored){} runOnUiThread(DesignEditorActivity.this::finish);});
          return true; }
        // Returning true blocks the load, so only URLs that pass either filter are followed.
        return !allowedNavigation(raw) && !safeDownload(raw);
      }
      @Override public void onPageStarted(WebView v,String url,Bitmap icon) {
        // Rechecks every page start, including the initial loadUrl, which does not go through
        // shouldOverrideUrlLoading. A disallowed page is stopped and shown as an expired login.
        failed=false; progress.setVisibility(View.VISIBLE); if(!allowedNavigation(url)){v.stopLoading();expired();}}
      @Override public void onPageFinished(WebView v,String url) {
        // A failed main-frame load keeps its error status.
        progress.setVisibility(View.GONE); if(failed||!allowedNavigation(url)) return;
        // DarstellungUi.apply reports back with a string; only "true" selects the tap-to-edit
        // hint, and any other value shows the generic save hint.
        if(url.startsWith("https://qualetro.com/product_display_designer.php"))
          DarstellungUi.apply(v, w -> status.setText("true".equals(w)
              ? "Bereich antippen · unten bearbeiten · anschließend speichern."
              : "Änderungen mit den Speichern-Schaltflächen im Editor sichern."));
        else status.setText("Änderungen mit den Speichern-Schaltflächen im Editor sichern."); }
      @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e) {
        // Errors for subresources are ignored; only a main-frame failure changes the status.
        if(r.isForMainFrame()){failed=true;progress.setVisibility(View.GONE);status.setText("Editor nicht erreichbar. Zur App zurückkehren und erneut öffnen.");}}
      @Override public void onReceivedSslError(WebView v,SslErrorHandler h,SslError e) {
        // Certificate errors are always cancelled and never proceeded.
        h.cancel();progress.setVisibility(View.GONE);status.setText("Die sichere Verbindung konnte nicht bestätigt werden.");}
    });
    editor.setWebChromeClient(new WebChromeClient(){
      @Override public boolean onShowFileChooser(WebView webView,ValueCallback<Uri[]> callback,FileChooserParams params){
        if(fileSelection!=null)fileSelection.onReceiveValue(null);fileSelection=callback;
        // If the chooser cannot start, the callback gets null immediately so the page is not left
        // waiting. Returning true marks the request as handled.
        try{startActivityForResult(params.createIntent(),71);}catch(Exception e){fileSelection.onReceiveValue(null);fileSelection=null;}
        return true;}
    });
    editor.setDownloadListener((url,agent,disposition,mime,length)->{
      if(!safeDownload(url)){status.setText("Dieser Download wird hier nicht unterstützt.");return;}
      downloadUrl=url;downloadMime=mime==null||mime.isEmpty()?"application/octet-stream":mime;
      // Characters outside the allowed set become underscores, so "menü (1).pdf" becomes "men_
      // _1_.pdf".
      String name=URLUtil.guessFileName(url,disposition,downloadMime).replaceAll("[^A-Za-z0-9._ -]","_");
      try{startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
          .setType(downloadMime).putExtra(Intent.EXTRA_TITLE,name),72);}
      catch(Exception e){status.setText("Datei kann auf diesem Gerät nicht gespeichert werden.");}
    });
    page.addView(editor,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); setContentView(page);
    // Loading waits for the session cookie. If the activity is closing or setup failed, only the
    // expired message is shown and started stays false.
    prepareSession(auth,cookies,ready->{
      if(isFinishing()||isDestroyed()||!ready){expired();return;} started=true; editor.loadUrl(startUrl);});
  }

  @Override protected void onActivityResult(int request,int result,Intent data){
    super.onActivityResult(request,result,data);
    // parseResult turns a cancelled result into null, so the page always gets an answer.
    if(request==71&&fileSelection!=null){fileSelection.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result,data));fileSelection=null;}
    // The save proceeds only with a picked target and a pending download. downloadUrl is cleared
    // so a repeated result cannot reuse it.
    if(request==72&&result==RESULT_OK&&data!=null&&data.getData()!=null&&downloadUrl!=null){
      Uri target=data.getData();String url=downloadUrl;downloadUrl=null;
      // Capturing the generation lets a login change during the copy abort it.
      final long generation=AuthSessionClient.INSTANCE.sessionGeneration(); status.setText("Datei wird gespeichert …");
      jobs.execute(()->{String message;HttpsURLConnection c=null;boolean success=false;
        // Redirects are not followed, so any non-200 answer fails. A missing or text/html content
        // type also fails.
        try{c=(HttpsURLConnection)URI.create(url).toURL().openConnection();c.setInstanceFollowRedirects(false);
          c.setConnectTimeout(15000);c.setReadTimeout(30000);
          // The session headers for the download URL are copied onto the connection, with multiple
          // values joined by "; ".
          for(Map.Entry<String,List<String>> header:AuthSessionClient.INSTANCE.sessionHeaders(URI.create(url)).entrySet())
            c.setRequestProperty(header.getKey(),TextUtils.join("; ",header.getValue()));
          if(c.getResponseCode()!=HttpsURLConnection.HTTP_OK||c.getContentType()==null||c.getContentType().toLowerCase(Locale.ROOT).contains("text/html"))
            throw new IOException();
          try(InputStream in=c.getInputStream();OutputStream out=getContentResolver().openOutputStream(target,"w")){
            if(out==null)throw new IOException();byte[] b=new byte[32768];int n;long total=0;
            while((n=in.read(b))!=-1){total+=n;
              // Checked after each read and before that chunk is written: the copy aborts above 64
              // MiB (67,108,864 bytes), on an interrupt from shutdownNow, or when the session
              // generation changes.
              if(total>64L*1024*1024||Thread.currentThread().isInterrupted()||AuthSessionClient.INSTANCE.sessionGeneration()!=generation)throw new IOException();
              out.write(b,0,n);}}
          success=true;message="Datei gespeichert.";}
        catch(Exception e){message="Datei konnte nicht gespeichert werden. Bitte erneut versuchen.";
          // On any failure the partly written target document is deleted as a best effort, and its
          // own errors are ignored.
          try{if(!success)getContentResolver().delete(target,null,null);}catch(Exception ignored){}}
        finally{if(c!=null)c.disconnect();}
        // The status text is only updated if the activity still exists.
        String done=message;runOnUiThread(()->{if(!isDestroyed())status.setText(done);});});
    }
  }
  /**
   * Does nothing once the activity is finishing or destroyed.
   */
  private void expired(){if(!isDestroyed()&&!isFinishing()){status.setText("Die Anmeldung ist abgelaufen. Zur App zurückkehren und erneut anmelden.");progress.setVisibility(View.GONE);}}
  /**
   * Before the first load has started, back always finishes instead of moving through WebView
   * history.
   */
  @Override public void onBackPressed(){if(started&&editor.canGoBack())editor.goBack();else finish();}
  /**
   * Answers a pending chooser with null, interrupts worker jobs, destroys the WebView and removes
   * all WebView cookies, including the copied session cookie.
   */
  @Override protected void onDestroy(){if(fileSelection!=null)fileSelection.onReceiveValue(null);jobs.shutdownNow();if(editor!=null){editor.stopLoading();editor.destroy();}CookieManager.getInstance().removeAllCookies(null);super.onDestroy();}
}
