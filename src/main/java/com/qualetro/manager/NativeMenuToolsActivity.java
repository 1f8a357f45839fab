/*
 * Opens for one restaurant and menu passed in the intent and either imports a menu from JSON text
 * or renders a printable A4 PDF preview that can be saved to a file. onCreate checks login and
 * extras, creates the network and image clients, builds a fixed header, then load fetches the menu
 * and restaurant data before jsonUi or pdfUi fills the scrolling content area. Every network, file
 * and render task runs on one single-thread executor, so tasks run one after another. Results come
 * back through runOnUiThread, which drops them after destruction and closes the screen if the
 * session generation changed. The busy flag blocks buttons and back navigation while a task is
 * queued or running.
 */
package com.qualetro.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeMenuToolsActivity extends Activity {
    /**
     * When these static transports are non-null at onCreate, the clients are built on them instead
     * of with the default constructors; they are read nowhere else.
     */
    static WorkspaceClient.Transport fixtureWorkspace;
    static MenuImportClient.Transport fixtureImport;
    static MediaPreviewLoader.Transport fixtureImages;
    private final AuthSessionClient auth = AuthSessionClient.INSTANCE;
    /**
     * One worker thread, so load, commit, preview rendering and file reads or writes never
     * overlap; onDestroy shuts it down.
     */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    private Typeface font;
    private WorkspaceClient workspace;
    private MenuImportClient importer;
    private MediaPreviewLoader images;
    private int restaurantId;
    private int menuId;
    private String mode;
    private JSONObject detail;
    private String restaurantName = "";
    private JSONObject restaurantInfo;
    private Bitmap restaurantLogo;
    AlertDialog confirmation;
    /**
     * Set on the UI thread before a task is queued and cleared in its UI callback; button()
     * ignores clicks while it is true.
     */
    private boolean busy;
    /**
     * True once a commit ended without a result; it keeps both import buttons disabled and makes
     * the reload button warn instead of reloading.
     */
    private boolean uncertain;
    /**
     * Set by any edit of the JSON field, including text loaded from a file, and cleared after a
     * commit; back navigation asks before discarding while it is set.
     */
    private boolean changed;
    /**
     * Cleared on every edit, so confirmImport only sees a document validated after the last
     * change.
     */
    private MenuImportDocument parsed;
    /**
     * Last rendered preview; reset to null whenever an option changes, which gates the save
     * button.
     */
    private NativeMenuPdf pdf;
    /**
     * Keyed by product id and filled only on the worker thread inside renderPdf.
     */
    private final Map<Integer,Bitmap> bitmaps = new HashMap<>();
    private LinearLayout root;
    private LinearLayout content;
    private TextView status;
    private EditText input;
    private LinearLayout preview;
    private Button commit;
    private Button imageCommit;
    private Spinner templates;
    private Spinner columns;
    private CheckBox pictures;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Without a session nothing is built and the screen closes at once.
        if (!auth.isLoggedIn()) { finish(); return; }
        restaurantId = getIntent().getIntExtra("restaurant_id", 0);
        menuId = getIntent().getIntExtra("menu_id", 0);
        mode = getIntent().getStringExtra("tool");
        // Missing extras read as 0 and an unknown tool as null, so any such intent closes the
        // screen before any view exists.
        if (restaurantId < 1 || menuId < 1 || (!"json".equals(mode) && !"pdf".equals(mode))) { finish(); return; }
        font = Typeface.createFromAsset(getAssets(), "inter.ttf");
        workspace = fixtureWorkspace == null ? new WorkspaceClient(auth) : new WorkspaceClient(auth, fixtureWorkspace);
        importer = fixtureImport == null ? new MenuImportClient(auth) : new MenuImportClient(auth, fixtureImport);
        images = fixtureImages == null ? new MediaPreviewLoader(this, auth) : new MediaPreviewLoader(this, auth, fixtureImages);
        build();
        load();
    }

    /**
     * Converts dp to pixels, e.g. dp(18) at density 2.75 gives round(49.5) = 50.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private LinearLayout col() { LinearLayout v=new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private TextView text(String s,int sp){TextView v=new TextView(this);v.setText(s);v.setTextSize(sp);v.setTypeface(font);v.setTextColor(0xff192c22);v.setPadding(0,dp(8),0,dp(8));return v;}
    /**
     * Every button shares the busy guard, so a click during a running task does nothing rather
     * than queuing a second task.
     */
    private Button button(String label, Runnable run){Button b=new Button(this);b.setText(label);b.setAllCaps(false);b.setTextColor(0xff046c31);b.setTypeface(Typeface.createFromAsset(getAssets(),"inter.ttf"));b.setMinHeight(dp(48));b.setStateListAnimator(null);GradientDrawable g=new GradientDrawable();g.setColor(0xffe6f1e8);g.setCornerRadius(dp(14));b.setBackground(g);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);p.setMargins(0,dp(5),0,dp(7));b.setLayoutParams(p);b.setOnClickListener(v->{if(!busy)run.run();});return b;}

    private void build() {
        root=col();root.setFitsSystemWindows(false);
        // Adds the system bar insets to the same base padding set below, which applies until the
        // first insets arrive.
        root.setOnApplyWindowInsetsListener((v,i)->{v.setPadding(dp(18)+i.getSystemWindowInsetLeft(),dp(8)+i.getSystemWindowInsetTop(),dp(18)+i.getSystemWindowInsetRight(),dp(12)+i.getSystemWindowInsetBottom());return i.consumeSystemWindowInsets();});
        root.setPadding(dp(18),dp(8),dp(18),dp(12));root.setBackgroundColor(0xfff4f8f5);setContentView(root);
        root.addView(button("Zurück zur Speisekarte", this::onBackPressed));
        root.addView(text("json".equals(mode)?"JSON-Menü importieren":"PDF & Druckvorlagen",23));
        status=text("Menü wird geladen …",13);status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);root.addView(status);
        // Height 0 with weight 1 lets the scroll view take the space left under the header; jsonUi
        // and pdfUi replace only content.
        ScrollView scroll=new ScrollView(this);scroll.addView(content=col());root.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
    }

    private void load() {
        // The generation captured here is compared with the current one when the result reaches
        // the UI thread.
        busy=true;long generation=auth.sessionGeneration();jobs.execute(()->{
            JSONObject menuDetail=null;String foundName="";String err="";
            // The menu must belong to the restaurant from the intent; otherwise the thrown message
            // becomes the status text.
            try{menuDetail=workspace.get("menu_detail&menu_id="+menuId);if(menuDetail.getJSONObject("menu").optInt("restaurant_id")!=restaurantId)throw new IOException("Menü gehört nicht zum gewählten Restaurant.");
                // Scans all restaurants for the id; with duplicates the last match wins, and no
                // match leaves the name empty, which is treated as an error.
                JSONArray restaurantList=workspace.get("restaurants").getJSONArray("restaurants");for(int i=0;i<restaurantList.length();i++)if(restaurantList.getJSONObject(i).optInt("id")==restaurantId){restaurantInfo=restaurantList.getJSONObject(i);foundName=restaurantInfo.optString("name");}if(foundName.isEmpty())throw new IOException("Restaurant nicht verfügbar.");
            }catch(Exception ex){err=ex.getMessage()==null?"Menü konnte nicht geladen werden.":ex.getMessage();}
            // A changed session generation means the user switched accounts meanwhile.
            String message=err;JSONObject loadedDetail=menuDetail;String name=foundName;runOnUiThread(()->{if(isDestroyed())return;long now=auth.sessionGeneration();busy=false;if(generation!=now){finish();return;}if(!message.isEmpty()){status.setText(message);content.addView(button("Erneut laden",this::load));return;}
                detail=loadedDetail;restaurantName=name;status.setText(name+" · "+loadedDetail.optJSONObject("menu").optString("menu_name"));
                // The mode checked in onCreate picks which tool UI replaces the content.
                if("json".equals(mode))jsonUi();else pdfUi();});});
    }

    private void jsonUi() {
        content.removeAllViews();content.addView(text("JSON wählen oder einfügen, prüfen und erst nach der Vorschau bestätigen.",14));
        content.addView(button("JSON-Datei auswählen",()->{Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"application/json","text/json","text/plain"});try{startActivityForResult(i,601);}catch(Exception e){status.setText("Dateiauswahl nicht verfügbar. JSON kann eingefügt werden.");}}));
        // Pasted or loaded text is cut off at 1,048,576 characters.
        input=new EditText(this);input.setHint("{\"categories\":[…]}");input.setMinLines(7);input.setGravity(Gravity.TOP);input.setTextSize(13);input.setTypeface(Typeface.MONOSPACE);input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1048576)});content.addView(input,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        // Any keystroke invalidates the last validation, empties the preview and disables both
        // import buttons until the text is checked again.
        input.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence a,int b,int c,int d){}public void onTextChanged(CharSequence a,int b,int c,int d){parsed=null;changed=true;if(commit!=null)commit.setEnabled(false);if(imageCommit!=null)imageCommit.setEnabled(false);if(preview!=null)preview.removeAllViews();}public void afterTextChanged(Editable a){}});
        content.addView(button("Prüfen & Vorschau",this::validate));preview=col();content.addView(preview);commit=button("Komplettes JSON importieren",()->confirmImport(false));imageCommit=button("Nur Bilder übernehmen",()->confirmImport(true));commit.setEnabled(false);imageCommit.setEnabled(false);content.addView(commit);content.addView(imageCommit);
        // After an unclear import this offers only a warning and a way back to the menu, since
        // reloading and importing again could duplicate products.
        content.addView(button("Menüstatus neu laden",()->{if(uncertain)new AlertDialog.Builder(this).setTitle("Importstatus prüfen").setMessage("Die letzte Antwort war unklar. Bitte zuerst die Produkte in der Speisekarte prüfen. Ein erneuter Import kann Dubletten erzeugen.").setPositiveButton("Zur Speisekarte",(d,w)->finish()).setNegativeButton("Hier bleiben",null).show();else load();}));
    }

    /**
     * Full import needs a parsed document and no unclear prior commit; image-only import also
     * needs at least one image entry. A parse failure disables both and shows the exception
     * message.
     */
    void validate(){try{parsed=MenuImportDocument.parse(input.getText().toString());preview.removeAllViews();TextView t=text(parsed.preview(),13);t.setTextIsSelectable(true);preview.addView(t);status.setText("JSON geprüft · "+parsed.categories+" Kategorien · "+parsed.items+" Produkte. Keine automatische Dublettenentfernung.");commit.setEnabled(!uncertain);imageCommit.setEnabled(!uncertain&&parsed.images>0);}catch(Exception e){parsed=null;commit.setEnabled(false);imageCommit.setEnabled(false);status.setText(e.getMessage());}}

    private void confirmImport(boolean onlyImages){
        // Takes the document parsed at click time; the dialog callback later commits this same
        // instance.
        MenuImportDocument document=parsed;if(document==null||uncertain)return;
        String message=onlyImages?"Nur Produktbilder in bestehenden Produkten aktualisieren? "+document.images+" Bildeinträge. Es werden keine Produkte angelegt.":("Komplettes JSON importieren? "+document.categories+" Kategorien / "+document.items+" Produkte. Vorhandene Produkte werden nicht ersetzt; Dubletten sind möglich. Für reine Bild-Zuordnung bitte Nur Bilder übernehmen wählen.");
        // The title names restaurant and menu so the target can be checked before confirming.
        confirmation=new AlertDialog.Builder(this).setTitle(restaurantName+" · "+detail.optJSONObject("menu").optString("menu_name")).setMessage(message).setNegativeButton("Abbrechen",null).setPositiveButton(onlyImages?"Bilder übernehmen":"Jetzt importieren",(dlg,w)->commit(document,onlyImages)).show();
    }
    // Without a result the import outcome is unknown, so further imports stay blocked.
    private void commit(MenuImportDocument document,boolean onlyImages){if(busy||uncertain)return;busy=true;commit.setEnabled(false);imageCommit.setEnabled(false);input.setEnabled(false);status.setText("Import wird von WeMenu verarbeitet …");long generation=auth.sessionGeneration();jobs.execute(()->{JSONObject result=null;String err="";try{JSONObject latest=workspace.get("menu_detail&menu_id="+menuId);if(latest.getJSONObject("menu").optInt("restaurant_id")!=restaurantId)throw new IOException("Zielmenü geändert. Bitte neu laden.");result=importer.commit(restaurantId,menuId,document,onlyImages);}catch(Exception e){err=e.getMessage();}JSONObject response=result;String message=err;runOnUiThread(()->{if(isDestroyed())return;long now=auth.sessionGeneration();busy=false;if(generation!=now){finish();return;}uncertain=response==null;changed=false;status.setText(response==null?message:(onlyImages?(response.optInt("updated")+" Produktbilder aktualisiert · "+response.optInt("skipped")+" übersprungen"):("Import bestätigt: "+response.optInt("imported_categories")+" neue Kategorien · "+response.optInt("imported_items")+" Produkte")));content.addView(button("Zur Speisekarte",this::finish));});});}

    /**
     * Adds the spinner to content itself, so call order sets on-screen order.
     */
    private Spinner spinner(String[] values){Spinner s=new Spinner(this);s.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,values));content.addView(s);return s;}
    /**
     * Column positions 0 to 3 map to 1 to 4 columns in renderPdf; the default position 1 gives two
     * columns.
     */
    private void pdfUi(){content.removeAllViews();content.addView(text("Vorlage",14));templates=spinner(NativeMenuPdf.LABELS);content.addView(text("Spalten",14));columns=spinner(new String[]{"1 Spalte","2 Spalten","3 Spalten","4 Spalten"});columns.setSelection(1);pictures=new CheckBox(this);pictures.setText("Produktbilder verwenden");pictures.setChecked(true);content.addView(pictures);
        // Saving needs a finished preview; request code 602 then writes it in onActivityResult.
        content.addView(button("Vorschau erstellen",this::renderPdf));content.addView(button("PDF speichern",()->{if(pdf==null){status.setText("Bitte zuerst die Vorschau erstellen.");return;}Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf").putExtra(Intent.EXTRA_TITLE,"Speisekarte.pdf");try{startActivityForResult(i,602);}catch(Exception e){status.setText("Datei kann auf diesem Gerät nicht gespeichert werden.");}}));preview=col();content.addView(preview);
        // Any change of template, column count or pictures drops the preview, so a saved PDF
        // always matches the visible options.
        AdapterView.OnItemSelectedListener reset=new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>a,View v,int p,long i){pdf=null;preview.removeAllViews();}public void onNothingSelected(AdapterView<?>a){}};templates.setOnItemSelectedListener(reset);columns.setOnItemSelectedListener(reset);pictures.setOnCheckedChangeListener((b,c)->{pdf=null;preview.removeAllViews();});
    }
    // Product thumbnails are cached across previews; their total memory is capped at 24 MiB. A
    // result whose options were changed during rendering is dropped.
    private void renderPdf(){if(detail==null)return;busy=true;pdf=null;preview.removeAllViews();status.setText("Druckvorschau wird erstellt …");int columnCount=columns.getSelectedItemPosition()+1;int templateIndex=templates.getSelectedItemPosition();boolean withPictures=pictures.isChecked();long generation=auth.sessionGeneration();jobs.execute(()->{NativeMenuPdf result=null;String err="";try{JSONArray items=detail.getJSONArray("items");if(withPictures)for(int i=0;i<items.length();i++){JSONObject item=items.getJSONObject(i);if(!item.optString("image_path").isEmpty()&&!bitmaps.containsKey(item.optInt("id"))){Bitmap thumbnail=images.fetch("thumbnail&source=product&id="+item.getInt("id"),generation);long total=thumbnail.getByteCount();for(Bitmap existing:bitmaps.values())total+=existing.getByteCount();if(total>24L*1024*1024){thumbnail.recycle();throw new IOException("Zu viele Produktbilder für eine sichere Druckvorschau.");}bitmaps.put(item.getInt("id"),thumbnail);}}result=NativeMenuPdf.create(detail,restaurantName,columnCount,templateIndex,withPictures,bitmaps,font);if(restaurantInfo!=null){String contactLine=(restaurantInfo.optString("address")+" "+restaurantInfo.optString("postal_code")+" "+restaurantInfo.optString("city")).trim();if(!restaurantInfo.optString("phone").isEmpty())contactLine+=" · "+restaurantInfo.optString("phone");try{if(restaurantLogo==null)restaurantLogo=images.fetch("thumbnail&source=restaurant&id="+restaurantId,generation);}catch(IOException logoError){}result.branding(contactLine,restaurantLogo);}}catch(Exception e){err=e.getMessage()==null?"Druckvorschau konnte nicht erstellt werden.":e.getMessage();}NativeMenuPdf done=result;String message=err;runOnUiThread(()->{if(isDestroyed())return;long now=auth.sessionGeneration();busy=false;if(generation!=now){finish();return;}if(columnCount!=columns.getSelectedItemPosition()+1||templateIndex!=templates.getSelectedItemPosition()||withPictures!=pictures.isChecked()){status.setText("Eingabe geändert. Bitte Vorschau erneut erstellen.");return;}pdf=done;status.setText(done==null?(message+" Bilder können abgewählt werden."):("Druckvorschau · "+done.pages.size()+(done.pages.size()==1?" Seite · A4":" Seiten · A4")));if(done!=null)for(int p=0;p<done.pages.size();p++){final int page=p;View v=new View(this){protected void onDraw(Canvas canvas){super.onDraw(canvas);canvas.save();canvas.scale(getWidth()/(float)NativeMenuPdf.W,getHeight()/(float)NativeMenuPdf.H);done.draw(canvas,page);canvas.restore();}protected void onMeasure(int w,int h){int width=MeasureSpec.getSize(w);setMeasuredDimension(width,Math.round(width*(float)NativeMenuPdf.H/NativeMenuPdf.W));}};v.setContentDescription("Druckseite "+(page+1));preview.addView(v,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));}});});}

    /**
     * For 601 the file is read off the UI thread and then set as text, which marks the input
     * changed, and validated at once. For 602 the preview current at that moment is written; any
     * exception leaves the default failure message as status.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(resultCode!=RESULT_OK||data==null||data.getData()==null)return;Uri uri=data.getData();if(requestCode==601){busy=true;jobs.execute(()->{String loaded="";String message="";try(InputStream in=getContentResolver().openInputStream(uri)){loaded=MenuImportDocument.read(in);}catch(Exception ex){message=ex.getMessage()==null?"Datei konnte nicht gelesen werden.":ex.getMessage();}String err=message;String json=loaded;runOnUiThread(()->{if(isDestroyed())return;busy=false;if(err.isEmpty()){input.setText(json);validate();}else status.setText(err);});});}else if(requestCode==602){NativeMenuPdf pdf=this.pdf;if(pdf!=null){busy=true;jobs.execute(()->{String message="PDF konnte nicht gespeichert werden.";try{try(OutputStream os=getContentResolver().openOutputStream(uri)){if(os==null)throw new IOException("Zieldatei nicht verfügbar.");pdf.write(os);}message="PDF gespeichert.";}catch(Exception ex){}String err=message;runOnUiThread(()->{if(!isDestroyed()){busy=false;status.setText(err);}});});}}}
    /**
     * Running tasks block leaving; unsaved JSON edits need confirmation before the screen closes.
     */
    @Override public void onBackPressed(){if(busy){status.setText("Vorgang läuft. Bitte die Antwort abwarten.");return;}if(changed)new AlertDialog.Builder(this).setTitle("JSON-Eingabe verwerfen?").setNegativeButton("Hier bleiben",null).setPositiveButton("Verwerfen",(d,w)->finish()).show();else super.onBackPressed();}
    /**
     * shutdownNow interrupts a running task; pending UI callbacks check isDestroyed and return.
     */
    @Override protected void onDestroy(){jobs.shutdownNow();if(images!=null)images.close();super.onDestroy();}
}
