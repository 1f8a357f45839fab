/*
 * Edits the scenes, areas and content blocks of one display by building a list of operation
 * objects and sending the whole list to the server, which answers with an updated config and a
 * rendered HTML preview. onCreate builds the view tree and calls load. Every edit goes through
 * add, which appends an operation, marks the state dirty and calls submit(false) for a preview.
 * The save button calls submit(true) to commit and then clears the list. All network work runs on
 * one background thread through sendRequest, where the busy flag, the request counter and the
 * session generation keep a single request in flight and drop stale answers, while the current
 * scene, area and block indexes are shared by every dialog and stamped into each new operation by
 * op.
 */
package com.qualetro.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeDisplayEditorActivity extends Activity {
    private static final int GREEN = Color.rgb(4,108,49), INK = Color.rgb(25,44,34), BG = Color.rgb(244,248,245);
    /**
     * When set before the activity is created, the workspace client is built with this transport
     * instead of through the one-argument constructor; the field initialiser reads it once per
     * instance.
     */
    static WorkspaceClient.Transport fixtureTransport;
    static DisplayPreviewLoader.Assets fixtureAssets;
    private final AuthSessionClient auth = AuthSessionClient.INSTANCE;
    private final WorkspaceClient workspace = fixtureTransport == null
            ? new WorkspaceClient(auth)
            : new WorkspaceClient(auth, fixtureTransport);
    /**
     * A single thread runs the editor load, preview, save and media requests one after another;
     * onDestroy stops it with shutdownNow.
     */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    private LinearLayout root, controls; private TextView title, status; private Button save;
    private DisplayStage stage;
    private Typeface regular,bold;
    /**
     * data holds the last full load response (fields, presets, content lists, display info) and
     * only a plain load replaces it, while config is replaced by every successful response,
     * previews included. operations is the unsaved edit list, sent in full with each preview or
     * save.
     */
    private JSONObject data, config; private JSONArray operations = new JSONArray();
    // validOperations: Anzahl der Operationen, die der Server zuletzt angenommen hat
    private int displayId, sceneIndex, request, validOperations;
    /**
     * revision comes from the last response and is sent with every save payload; area is the
     * selected area key, and an empty string means the whole view.
     */
    private String revision = "", area = "";
    /**
     * -1 means no block is selected; op sends 0 in that case.
     */
    private int blockIndex = -1;
    /**
     * busy is true while a request is in flight and blocks new requests and edits; group is the
     * field group picked in fieldsDialog and is empty when none is chosen.
     */
    private boolean dirty, busy, planner; private String group = "";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(GREEN);
        displayId = getIntent().getIntExtra("display_id", 0);
        sceneIndex = getIntent().getIntExtra("scene_index", 0);
        planner = getIntent().getBooleanExtra("planner", false);
        regular = Typeface.createFromAsset(getAssets(), "inter.ttf");
        bold = Typeface.create(regular, Typeface.BOLD);
        // The display id defaults to 0 when the extra is missing, so such a launch, or one without
        // a login, closes the activity before any view is built or request sent.
        if (!auth.isLoggedIn() || displayId < 1) { finish(); return; }
        build(); load();
    }
    /**
     * Converts dp to pixels with rounding; for example 12 dp at density 2.75 gives 33 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout col() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private LinearLayout row() { LinearLayout h = new LinearLayout(this); h.setOrientation(LinearLayout.HORIZONTAL); h.setGravity(Gravity.CENTER_VERTICAL); return h; }
    private TextView text(String value, int sp, boolean strong) { TextView t = new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(INK); t.setTypeface(strong ? bold : regular); t.setPadding(0,dp(6),0,dp(6)); return t; }
    /**
     * The click listener just runs the given action, so every button handler is a plain Runnable.
     */
    private Button button(String label, Runnable action) { Button b=new Button(this); b.setText(label); b.setAllCaps(false); b.setTextColor(GREEN); b.setTextSize(13); b.setTypeface(bold); b.setMinHeight(dp(48)); b.setMinWidth(0); b.setPadding(dp(8),dp(6),dp(8),dp(6)); GradientDrawable d=new GradientDrawable(); d.setColor(Color.WHITE); d.setCornerRadius(dp(12)); d.setStroke(dp(1), Color.rgb(219,230,223)); b.setBackground(d); b.setStateListAnimator(null); b.setOnClickListener(v->action.run()); return b; }

    private void build() {
        root=col(); root.setBackgroundColor(BG); root.setPadding(dp(12),dp(8),dp(12),dp(8)); root.setFitsSystemWindows(true); setContentView(root);
        // The back button goes through onBackPressed, so the unsaved-changes confirmation applies
        // to it too.
        LinearLayout top=row(); top.addView(button("Zurück",this::onBackPressed)); title=text(planner ? "Szenen & Inhalte" : "Darstellung",19,true); top.addView(title,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); root.addView(top);
        // Tapping an area in the stage selects that area and block, drops any chosen field group
        // and rebuilds the controls.
        stage=new DisplayStage(this,auth,(selected,block)->{ area=selected; blockIndex=block; group=""; renderControls(); }); root.addView(stage,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(220)));
        // The whole-view button clears the selection and zooms the stage out with an empty key.
        LinearLayout selectors=row(); selectors.addView(button("Gesamtansicht",()->{ area=""; blockIndex=-1; stage.zoom(""); renderControls(); }),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        selectors.addView(button("Szene wechseln",this::chooseScene),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); selectors.addView(button("Bereich wählen",this::chooseArea),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); root.addView(selectors);
        status=text("Gespeicherte Ansicht wird geladen …",12,false); root.addView(status);
        // The scroll view gets weight 1 with zero height, so it takes whatever room the header,
        // stage, status and footer leave.
        ScrollView scroll=new ScrollView(this); scroll.addView(controls=col()); root.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        LinearLayout footer=row(); footer.addView(button("Änderungen verwerfen",this::discard),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        // Saving starts disabled and is enabled only after a response that leaves pending changes.
        save=button("Auf Tafelfix speichern",()->submit(true)); save.setEnabled(false); footer.addView(save,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); root.addView(footer);
        // After the first layout pass the stage height is set to 36 % of the root height, clamped
        // to 170–290 dp; with a 1000 px root at density 2 this gives 360 px, inside the 340–580 px
        // range.
        stage.post(()->{ int h=root.getHeight(); if(h>0){ LinearLayout.LayoutParams p=(LinearLayout.LayoutParams)stage.getLayoutParams(); p.height=Math.max(dp(170),Math.min(dp(290),(int)(h*.36))); stage.setLayoutParams(p);} });
    }
    /**
     * A plain load sends no payload, so sendRequest fetches the editor data for the current
     * display and scene.
     */
    private void load() { sendRequest(false,null); }
    /**
     * Returns at once while another request is running, so a load or edit issued in that time is
     * dropped, not queued.
     */
    private void sendRequest(boolean commit,JSONObject payload) { if(busy) return; busy=true; save.setEnabled(false);
        status.setText(commit ? "Änderungen werden gespeichert …" : "Gespeicherte Daten und Vorschau werden geladen …");
        // The request number and session generation are captured now and compared when the answer
        // arrives; onDestroy bumps the counter so late answers are ignored.
        int current=++request; long generation=auth.sessionGeneration();
        // A null payload means a GET of the editor data; otherwise the payload goes to the
        // display_edit save call. Any exception becomes the status message, a general sentence
        // when it has no text.
        jobs.execute(()->{ JSONObject result=null; String error=""; try{result=payload==null
                ? workspace.get("display_editor&display_id="+displayId+"&scene_index="+sceneIndex)
                : workspace.save("display_edit",payload);}catch(Exception exception){error=exception.getMessage()==null?"Die Anfrage konnte nicht abgeschlossen werden.":exception.getMessage();}
            final JSONObject response=result; final String message=error;
            // Stale answers (destroyed activity, newer request) return before anything else and
            // leave state untouched; a changed session or a lost login clears busy and closes the
            // editor.
            runOnUiThread(()->{ if(isDestroyed()||current!=request) return; busy=false; if(generation!=auth.sessionGeneration()||!auth.isLoggedIn()){finish();return;}
                // On failure the save button stays enabled for dirty state unless the message
                // starts with the given prefix. A failed preview trims operations back to the
                // first validOperations entries; for example with three operations and
                // validOperations 2, the third is dropped and the state stays dirty.
                if(response==null){ status.setText(message); save.setEnabled(dirty&&!message.startsWith("Speichern konnte nicht bestätigt")); if(payload!=null&&!commit){JSONArray restored=new JSONArray();
                    for(int i=0;i<validOperations;i++)restored.put(operations.opt(i));operations=restored;dirty=validOperations>0;renderControls();save.setEnabled(dirty);return;}
                    // A failed load or commit leaves no usable controls, so only a reload button
                    // is offered, which goes through discard.
                    controls.removeAllViews();controls.addView(button("Gespeicherte Daten erneut laden",this::discard));return;}
                // Only a full load replaces data and reads the revision from its display object; a
                // save response may carry a new top-level revision and otherwise the current one
                // is kept.
                if(payload==null){data=response;revision=response.optJSONObject("display").optString("revision");}
                else revision=response.optString("revision",revision);
                config=response.optJSONObject("config"); if(config==null)config=new JSONObject();
                // A commit clears the edit list; a successful preview records the list length as
                // the accepted count used for rollback.
                if(commit){operations=new JSONArray();validOperations=0;dirty=false;}else if(payload!=null)validOperations=operations.length();
                // The name always comes from data, since preview responses never replace it.
                title.setText((planner?"Szenen · ":"Darstellung · ")+(data==null?"":data.optJSONObject("display").optString("name")));
                // The stage always shows the html of the latest response, so while editing it
                // previews the unsaved operations.
                stage.load(response.optString("html")); status.setText(dirty ? "Vorschau deiner Änderungen · noch nicht gespeichert" : "Gespeicherte Ansicht · Änderungen werden erst beim Speichern veröffentlicht"); renderControls(); save.setEnabled(dirty); });
        });}
    /**
     * Returns null when there is no config, no scenes array or no scene at sceneIndex.
     */
    private JSONObject scene(){JSONArray scenes=config==null?null:config.optJSONArray("scenes");return scenes==null?null:scenes.optJSONObject(sceneIndex);}
    /**
     * Normalises area_content[key] to an array: an array is returned as it is, a single object is
     * wrapped in a new array, and anything else or a missing key gives an empty array.
     */
    private JSONArray blocks(String key){Object raw=scene()==null||scene().optJSONObject("area_content")==null?null:scene().optJSONObject("area_content").opt(key);
        if(raw instanceof JSONArray)return(JSONArray)raw;JSONArray values=new JSONArray();if(raw instanceof JSONObject)values.put(raw);return values;}
    /**
     * With blockIndex -1 or past the end this yields null, which renderControls treats as no
     * selection.
     */
    private JSONObject block(){return blocks(area).optJSONObject(blockIndex);}
    /**
     * Every edit passes through here; the full list is then sent as a preview, so the server sees
     * all pending operations each time.
     */
    private void add(JSONObject operation){if(busy)return;operations.put(operation);dirty=true;submit(false);} 

    /**
     * Needs a loaded config; the payload carries the revision and scene index next to the whole
     * operation list and the commit flag.
     */
    private void submit(boolean commitChanges){if(busy||config==null)return;try{JSONObject payload=new JSONObject().put("display_id",displayId).put("revision",revision).put("scene_index",sceneIndex).put("operations",operations).put("commit",commitChanges);sendRequest(commitChanges,payload);}catch(Exception exception){status.setText("Änderung konnte nicht vorbereitet werden.");}}

    /**
     * Builds an operation aimed at the current scene, area and block; the block index is clamped
     * to 0, so an unselected block is sent as the first one.
     */
    private JSONObject op(String kind)throws Exception{return new JSONObject().put("kind",kind).put("scene",sceneIndex).put("area",area).put("block",Math.max(0,blockIndex));}
    /**
     * Picking a scene resets the selection; with pending edits it resends them as a preview for
     * the new scene index, otherwise it loads that scene fresh.
     */
    private void chooseScene(){JSONArray scenes=config==null?null:config.optJSONArray("scenes");if(scenes==null||scenes.length()==0)return;String[] labels=new String[scenes.length()];for(int i=0;i<labels.length;i++){JSONObject s=scenes.optJSONObject(i);labels[i]=s.optString("name","Szene "+(i+1));}new AlertDialog.Builder(this).setTitle("Szene auswählen").setSingleChoiceItems(labels,sceneIndex,(dialog,which)->{sceneIndex=which;area="";blockIndex=-1;group="";dialog.dismiss();if(dirty)submit(false);else load();}).show();}
    /**
     * Unknown area keys are shown with underscores replaced by spaces, so "top_bar" becomes "top
     * bar".
     */
    private String areaLabel(String key){switch(key){case "left":case "two_left":case "three_col_left":return "Links";case "right":case "two_right":case "three_col_right":return "Rechts";case "middle":case "three_col_center":return "Mitte";case "four_tl":return "Oben links";case "four_tr":return "Oben rechts";case "four_bl":return "Unten links";case "four_br":return "Unten rechts";case "one":return "Gesamter Bildschirm";default:return key.replace('_',' ');}}
    /**
     * The key list is filled in the order the JSON object iterates its keys, and the dialog index
     * maps back into that same list.
     */
    private void chooseArea(){JSONObject areas=scene()==null?null:scene().optJSONObject("area_content");if(areas==null)return;List<String> keys=new ArrayList<>();areas.keys().forEachRemaining(keys::add);String[] labels=new String[keys.size()];for(int i=0;i<labels.length;i++)labels[i]=areaLabel(keys.get(i));new AlertDialog.Builder(this).setTitle("Bereich auswählen").setItems(labels,(dialog,which)->{area=keys.get(which);blockIndex=-1;group="";stage.zoom(area);renderControls();}).show();}
    private String typeLabel(String value){switch(value){case "menu":return "Menü";case "text":return "Text";case "image":return "Bild";case "video":return "Video";case "slideshow":return "Bildwechsel";case "clock":return "Uhr";case "qr":return "QR-Code";case "lmiv":return "Allergene und Zusatzstoffe";case "sponsor_videos":return "Sponsorenvideos";default:return "Leeres Element";}}

    /**
     * Nothing is drawn before the first load or while a request runs; the controls are rebuilt
     * when the answer arrives. Without a scene at sceneIndex only the first-scene action is
     * offered.
     */
    private void renderControls(){controls.removeAllViews();if(data==null||busy)return;JSONObject current=scene();if(current==null){controls.addView(text("Für dieses Display eine erste Szene anlegen.",15,true));controls.addView(button("Erste Szene anlegen",()->{try{add(op("scene_add"));}catch(Exception ignored){}}));return;}
        controls.addView(text((current.optString("name","Szene "+(sceneIndex+1)))+" · "+(area.isEmpty()?"Gesamtansicht":areaLabel(area)),16,true));
        // Switching mode only changes which controls are listed; no request is sent.
        LinearLayout modeRow=row();modeRow.addView(button("Szenen & Inhalte",()->{planner=true;group="";renderControls();}),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));modeRow.addView(button("Darstellung",()->{planner=false;group="";renderControls();}),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));controls.addView(modeRow);
        // Deleting a scene moves sceneIndex one back, clamped to 0, before the operation is sent,
        // so the following preview opens an existing scene; the operation names the old index
        // itself, because op would stamp the new one.
        if(planner){controls.addView(button("Szene, Zeiten & Hintergrund",()->fieldsDialog("scene",current,null)));controls.addView(button("Hintergrundmedium auswählen",()->chooseMedia(true)));LinearLayout sceneRow=row();sceneRow.addView(button("Neue Szene",()->{try{add(op("scene_add"));}catch(Exception ignored){}}),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));sceneRow.addView(button("Duplizieren",()->{try{add(op("scene_duplicate"));}catch(Exception ignored){}}),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));controls.addView(sceneRow);controls.addView(button("Szene verschieben",()->moveScene()));controls.addView(button("Szene löschen",()->confirm("Szene löschen?","„"+current.optString("name")+"“ entfernen?",()->{try{int old=sceneIndex;sceneIndex=Math.max(0,sceneIndex-1);add(new JSONObject().put("kind","scene_delete").put("scene",old));}catch(Exception ignored){}})));}
        if(area.isEmpty()){controls.addView(text("Tippe oben auf einen Bereich oder wähle „Bereich wählen“.",14,false));return;}
        // Blocks without a type are listed as menus; the loop index is copied into a final local
        // for the click handler.
        JSONArray values=blocks(area);for(int i=0;i<values.length();i++){JSONObject value=values.optJSONObject(i);int index=i;controls.addView(button((i+1)+". "+typeLabel(value.optString("type","menu"))+(i==blockIndex?" · ausgewählt":""),()->{blockIndex=index;group="";renderControls();}));}
        if(planner)controls.addView(button("Element hinzufügen",()->{try{add(op("block_add"));}catch(Exception ignored){}}));
        // Everything below needs a selected block in this area.
        JSONObject selected=block();if(selected==null){controls.addView(text("Wähle ein Element in diesem Bereich.",14,false));return;}
        String kind=selected.optString("type","menu");controls.addView(text(typeLabel(kind)+" · "+areaLabel(area)+" · Element "+(blockIndex+1),15,true));
        controls.addView(button("Element bearbeiten",()->fieldsDialog("block",selected,kind)));
        if(planner){controls.addView(button("Menüs, Kategorien & Produkte wählen",this::contentSelection));
        if(Arrays.asList("image","video","slideshow").contains(kind))controls.addView(button("Medium aus Bibliothek wählen",()->chooseMedia(false)));
        // op captures the block index before it is reset to -1, so the delete targets the right
        // block and the refreshed controls show no selection.
        controls.addView(button("Element verschieben",this::moveBlock));controls.addView(button("Element löschen",()->confirm("Element löschen?","Nur dieses Element aus der Szene entfernen?",()->{try{add(op("block_delete"));blockIndex=-1;}catch(Exception ignored){}})));}
        // The theme shown in the style dialog comes from the block's theme, then its theme_json,
        // then the scene theme, and is an empty object if none exists.
        if(kind.equals("menu")){controls.addView(button("Designvorlage auswählen",this::presets));controls.addView(button("Schrift, Farben, Bilder & Effekte",()->{JSONObject theme=selected.optJSONObject("theme");if(theme==null)theme=selected.optJSONObject("theme_json");if(theme==null)theme=current.optJSONObject("theme");fieldsDialog("theme",theme==null?new JSONObject():theme,null);}));controls.addView(button("Stil auf andere Menüs übertragen",this::styleTargets));controls.addView(button("Stil auf andere Displays übertragen",this::otherDisplays));}}
    /**
     * The action runs only on the positive button; cancelling does nothing.
     */
    private void confirm(String titleText,String message,Runnable action){new AlertDialog.Builder(this).setTitle(titleText).setMessage(message).setNegativeButton("Abbrechen",null).setPositiveButton("Übernehmen",(dialog,which)->action.run()).show();}

    /**
     * Builds a form from the field schema in data.fields[target] and sends only values that differ
     * from what was shown. kind is null for scene and theme targets, which makes every field
     * relevant.
     */
    private void fieldsDialog(String target,JSONObject values,String kind){
        // Collects the distinct groups of the relevant fields, using "Allgemein" for fields
        // without one, in key order.
        JSONObject fields=data.optJSONObject("fields").optJSONObject(target);List<String>groups=new ArrayList<>();fields.keys().forEachRemaining(key->{String candidate=fields.optJSONObject(key).optString("group","Allgemein");if(relevant(key,kind)&&!groups.contains(candidate))groups.add(candidate);});
        // With more than one group and none chosen, a picker is shown first and the method calls
        // itself again with the chosen group.
        if(groups.size()>1&&group.isEmpty()){new AlertDialog.Builder(this).setTitle("Was möchtest du gestalten?").setItems(groups.toArray(new String[0]),(dialog,which)->{group=groups.get(which);fieldsDialog(target,values,kind);}).show();return;}
        LinearLayout form=col();form.setPadding(dp(18),dp(12),dp(18),dp(12));
        Map<String,Value>readers=new LinkedHashMap<>();
        Map<String,Object>original=new LinkedHashMap<>();
        // Each shown field records its starting value (the stored one, or else the schema default)
        // and a Value that reads the control when the form is confirmed.
        fields.keys().forEachRemaining(key->{JSONObject field=fields.optJSONObject(key);if(!relevant(key,kind)||(!group.isEmpty()&&!field.optString("group","Allgemein").equals(group)))return;Object value=values.opt(key);if(value==null)value=field.opt("default");original.put(key,value);form.addView(text(field.optString("label"),13,true));String type=field.optString("type");
            // Bool fields count as checked for "1" or true and read back as 1 or 0. Choice fields
            // preselect the entry whose string equals the value and return the raw choice. Other
            // fields use a text box whose int variant parses the trimmed text, so bad input throws
            // when read.
            if(type.equals("bool")){CheckBox box=new CheckBox(this);box.setText("Anzeigen / aktivieren");box.setChecked("1".equals(String.valueOf(value))||Boolean.TRUE.equals(value));form.addView(box);readers.put(key,()->box.isChecked()?1:0);}
            else if(field.has("choices")){Spinner spinner=new Spinner(this);JSONArray choices=field.optJSONArray("choices");JSONArray labels=field.optJSONArray("choice_labels");String[]items=new String[choices.length()];int selected=0;for(int i=0;i<items.length;i++){String label=choices.optString(i);if(labels!=null)label=labels.optString(i,label);items[i]=label;if(choices.optString(i).equals(String.valueOf(value)))selected=i;}spinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,items));spinner.setSelection(selected);form.addView(spinner);readers.put(key,()->choices.get(spinner.getSelectedItemPosition()));}
            else{EditText edit=new EditText(this);edit.setText(String.valueOf(value));edit.setTextSize(15);edit.setTypeface(regular);edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(field.optInt("max_length",4000))});edit.setSingleLine(!key.equals("text"));if(type.equals("int")){edit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);edit.setHint(field.optInt("min")+"–"+field.optInt("max"));}form.addView(edit);readers.put(key,()->type.equals("int")?Integer.parseInt(edit.getText().toString().trim()):edit.getText().toString());}});
        // Scene settings in the general group also get seven weekday boxes numbered 1 for Monday
        // to 7 for Sunday; a missing weekdays array shows every day checked.
        CheckBox[] days=null;if(target.equals("scene")&&(group.isEmpty()||group.equals("Allgemein"))){form.addView(text("Wochentage",13,true));days=new CheckBox[7];JSONArray active=values.optJSONArray("weekdays");String[]names={"Montag","Dienstag","Mittwoch","Donnerstag","Freitag","Samstag","Sonntag"};for(int i=0;i<7;i++){days[i]=new CheckBox(this);days[i].setText(names[i]);boolean checked=active==null;for(int j=0;active!=null&&j<active.length();j++)if(active.optInt(j)==i+1)checked=true;days[i].setChecked(checked);form.addView(days[i]);}}
        ScrollView scroll=new ScrollView(this);scroll.addView(form);
        // The positive button gets a null listener here and a real one in the show listener, so a
        // failed read keeps the dialog open instead of dismissing it.
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle((target.equals("theme")?"Menüstil":target.equals("scene")?"Szene":"Element")+" · "+(group.isEmpty()?"Einstellungen":group)).setView(scroll).setNegativeButton("Abbrechen",null).setNeutralButton("Andere Einstellungen",(d,w)->{group="";fieldsDialog(target,values,kind);}).setPositiveButton("Vorschau aktualisieren",null).create();
        CheckBox[] finalDays=days;
        // Values are compared by their string form, so 5 and "5" count as unchanged, and only
        // differing keys go into changes.
        dialog.setOnShowListener(ignored->dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view->{try{JSONObject changes=new JSONObject();for(Map.Entry<String,Value>entry:readers.entrySet()){Object newValue=entry.getValue().get();if(!String.valueOf(newValue).equals(String.valueOf(original.get(entry.getKey()))))changes.put(entry.getKey(),newValue);}
            // Days are sent when the selected list differs in its JSON text from the stored one,
            // with a missing list counting as "[]".
            if(finalDays!=null){JSONArray selectedDays=new JSONArray();for(int i=0;i<7;i++)if(finalDays[i].isChecked())selectedDays.put(i+1);JSONArray old=values.optJSONArray("weekdays");if(!selectedDays.toString().equals(old==null?"[]":old.toString()))changes.put("weekdays",selectedDays);}
            // Theme changes are wrapped under a theme key in a block operation, and scene targets
            // use a scene operation. Nothing is sent when no value changed, and the group is
            // cleared after success; an exception, such as a bad number, only shows a toast.
            if(changes.length()>0){JSONObject operation=op(target.equals("scene")?"scene":"block");operation.put("changes",target.equals("theme")?new JSONObject().put("theme",changes):changes);add(operation);}dialog.dismiss();group="";}catch(Exception exception){Toast.makeText(this,"Bitte Eingaben prüfen.",Toast.LENGTH_SHORT).show();}}));dialog.show();
    }
    /**
     * Decides by key prefix which schema fields belong to a block type, checking the prefixes in
     * order. type and height_percent are shared by all types, media_ keys and fit by image, video
     * and slideshow, and any key without a listed prefix belongs to menus only; for example
     * qr_size is shown only for qr blocks.
     */
    private boolean relevant(String key,String kind){if(kind==null)return true;if(key.equals("type")||key.equals("height_percent"))return true;if(key.startsWith("clock_"))return kind.equals("clock");if(key.startsWith("qr_"))return kind.equals("qr");if(key.startsWith("info_"))return kind.equals("lmiv");if(key.startsWith("video_"))return kind.equals("video");if(key.startsWith("slide_"))return kind.equals("slideshow");if(key.startsWith("text"))return kind.equals("text");if(key.startsWith("media_")||key.equals("fit"))return Arrays.asList("image","video","slideshow").contains(kind);return kind.equals("menu");}

    private void contentSelection(){String[]labels={"Menüs","Kategorien","Produkte"};
        // The three arrays are indexed by the same choice, pairing each content list in data with
        // the block field that stores its ids and the name key used in labels.
        new AlertDialog.Builder(this).setTitle("Inhalt auswählen").setItems(labels,(dialog,which)->selectIds(new String[]{"menus","categories","items"}[which],new String[]{"menu_ids","category_ids","item_ids"}[which],new String[]{"menu_name","category_name","item_name"}[which])).show();}
    /**
     * Entries whose id already appears in the block's id list start checked; labels show the name
     * and the id.
     */
    private void selectIds(String key,String fieldName,String labelName){JSONArray lists=data.optJSONArray(key);if(lists==null)return;String[]labels=new String[lists.length()];boolean[]checked=new boolean[lists.length()];JSONArray old=block().optJSONArray(fieldName);for(int i=0;i<lists.length();i++){JSONObject value=lists.optJSONObject(i);labels[i]=value.optString(labelName)+" · #"+value.optInt("id");for(int j=0;old!=null&&j<old.length();j++)if(old.optInt(j)==value.optInt("id"))checked[i]=true;}
        // The confirmed selection replaces the block's whole id list, and an empty selection sends
        // an empty list.
        new AlertDialog.Builder(this).setTitle("Inhalte · "+areaLabel(area)).setMultiChoiceItems(labels,checked,(dialog,which,value)->checked[which]=value).setNegativeButton("Abbrechen",null).setPositiveButton("Übernehmen",(dialog,which)->{try{JSONArray ids=new JSONArray();for(int i=0;i<checked.length;i++)if(checked[i])ids.put(lists.optJSONObject(i).optInt("id"));add(op("block").put("changes",new JSONObject().put(fieldName,ids)));}catch(Exception ignored){}}).show();}
    /**
     * A preset without a theme object throws and nothing is sent; the style variant falls back to
     * the block's own and then to "prime_board".
     */
    private void presets(){JSONArray values=data.optJSONArray("presets");if(values==null)return;String[]labels=new String[values.length()];for(int i=0;i<values.length();i++)labels[i]=values.optJSONObject(i).optString("name");new AlertDialog.Builder(this).setTitle("Menü-Designvorlage").setItems(labels,(dialog,which)->confirm("Vorlage anwenden?","Nur den Stil dieses Menüelements ändern. Produkte, Preise und Bilder bleiben erhalten.",()->{try{JSONObject preset=values.optJSONObject(which);add(op("block").put("changes",new JSONObject().put("theme",preset.getJSONObject("theme")).put("style_variant",preset.optString("style_variant",block().optString("style_variant","prime_board")))));}catch(Exception ignored){}})).show();}
    /**
     * Gathers every menu block of every scene and area as a target, treating blocks without a type
     * as menus and skipping the selected block itself; single objects are wrapped so both area
     * shapes are walked.
     */
    private void styleTargets(){List<JSONObject>targets=new ArrayList<>();List<String>labels=new ArrayList<>();JSONArray scenes=config.optJSONArray("scenes");for(int i=0;i<scenes.length();i++){JSONObject scene=scenes.optJSONObject(i);JSONObject areas=scene.optJSONObject("area_content");if(areas==null)continue;int sceneNumber=i;areas.keys().forEachRemaining(areaKey->{Object raw=areas.opt(areaKey);JSONArray list=raw instanceof JSONArray?(JSONArray)raw:new JSONArray().put(raw);for(int j=0;j<list.length();j++){JSONObject value=list.optJSONObject(j);if(value==null||!value.optString("type","menu").equals("menu")||(sceneNumber==sceneIndex&&areaKey.equals(area)&&j==blockIndex))continue;try{targets.add(new JSONObject().put("scene",sceneNumber).put("area",areaKey).put("block",j));labels.add(scene.optString("name")+" · "+areaLabel(areaKey)+" · Menü "+(j+1));}catch(Exception ignored){}}});}
        // Nothing is sent when no target is checked.
        boolean[]checked=new boolean[targets.size()];new AlertDialog.Builder(this).setTitle("Stil übertragen · Ziele auswählen").setMultiChoiceItems(labels.toArray(new String[0]),checked,(dialog,which,value)->checked[which]=value).setNegativeButton("Abbrechen",null).setPositiveButton("Stil übertragen",(dialog,which)->{try{JSONArray selected=new JSONArray();for(int i=0;i<checked.length;i++)if(checked[i])selected.put(targets.get(i));if(selected.length()>0)add(op("style").put("targets",selected));}catch(Exception ignored){}}).show();
    }
    /**
     * Each target carries its display id and revision; an entry without them throws and shows a
     * reload hint instead of sending. The transfer still needs a confirmation.
     */
    private void otherDisplays(){JSONArray values=data.optJSONArray("style_displays");if(values==null||values.length()==0){status.setText("Keine weiteren Displays mit Menüelementen vorhanden.");return;}String[]labels=new String[values.length()];boolean[]checked=new boolean[values.length()];for(int i=0;i<labels.length;i++){JSONObject display=values.optJSONObject(i);labels[i]=display.optString("name")+" · "+display.optInt("menu_count")+" Menüs";}new AlertDialog.Builder(this).setTitle("Andere Displays · Stil übertragen").setMultiChoiceItems(labels,checked,(dialog,which,value)->checked[which]=value).setNegativeButton("Abbrechen",null).setPositiveButton("Ziele übernehmen",(dialog,which)->{try{JSONArray selected=new JSONArray();for(int i=0;i<checked.length;i++)if(checked[i]){JSONObject display=values.optJSONObject(i);selected.put(new JSONObject().put("display_id",display.getInt("display_id")).put("revision",display.getString("revision")));}if(selected.length()>0){confirm("Stil auf "+selected.length()+" Displays übertragen?","Alle Menüelemente der ausgewählten Displays übernehmen diesen Stil. Produkte, Preise, Bilder und Hintergründe bleiben erhalten. Die Änderung wird erst beim Speichern veröffentlicht.",()->{try{add(op("style_other").put("targets",selected));}catch(Exception ignored){}});}}catch(Exception exception){status.setText("Bitte Ziele erneut laden.");}}).show();}

    /**
     * op is built before sceneIndex moves, so the operation names the source scene and the editor
     * then follows it to the target position.
     */
    private void moveScene(){JSONArray scenes=config.optJSONArray("scenes");String[]labels=new String[scenes.length()];for(int i=0;i<labels.length;i++)labels[i]="Position "+(i+1);new AlertDialog.Builder(this).setTitle("Szene verschieben").setItems(labels,(dialog,which)->{try{JSONObject moved=op("scene_move").put("target",which);sceneIndex=which;add(moved);}catch(Exception ignored){}}).show();}
    /**
     * Same ordering as moveScene: the source block index goes into the operation before blockIndex
     * moves to the target.
     */
    private void moveBlock(){JSONArray values=blocks(area);String[]labels=new String[values.length()];for(int i=0;i<labels.length;i++)labels[i]="Position "+(i+1);new AlertDialog.Builder(this).setTitle("Element verschieben").setItems(labels,(dialog,which)->{try{JSONObject moved=op("block_move").put("target",which);blockIndex=which;add(moved);}catch(Exception ignored){}}).show();}

    /**
     * Loads the whole media library on the worker thread page by page, appending each page to the
     * first page's items. next_offset must grow and stay at most 100000, or the load fails; for
     * example offsets 0, 50 and 100 work, but a page answering 50 again ends the load with an
     * error. Any failure only shows a status message.
     */
    private void chooseMedia(boolean backgroundOnly){status.setText("Medienbibliothek wird geladen …");long generation=auth.sessionGeneration();jobs.execute(()->{JSONObject result=null;try{result=workspace.get("media&offset=0");JSONArray items=result.optJSONArray("items");int lastOffset=0;while(result.optBoolean("has_more")){int nextOffset=result.optInt("next_offset");if(nextOffset<=lastOffset||nextOffset>100000)throw new IOException("Medienliste konnte nicht vollständig geladen werden.");lastOffset=nextOffset;result=workspace.get("media&offset="+nextOffset);JSONArray page=result.optJSONArray("items");for(int index=0;index<page.length();index++)items.put(page.opt(index));}result.put("items",items);}catch(Exception exception){result=null;}final JSONObject media=result;runOnUiThread(()->{if(isDestroyed()||generation!=auth.sessionGeneration())return;if(media==null){status.setText("Medienbibliothek konnte nicht geladen werden.");return;}JSONArray values=media.optJSONArray("items");String[]labels=new String[values.length()];boolean[]checked=new boolean[values.length()];for(int i=0;i<labels.length;i++)labels[i]=values.optJSONObject(i).optString("title");
        // Each checked item is sent as its source and id, in a scene operation for background
        // media or a block operation otherwise, with empty changes.
        new AlertDialog.Builder(this).setTitle("Eigene Medien auswählen").setMultiChoiceItems(labels,checked,(dialog,which,value)->checked[which]=value).setNegativeButton("Abbrechen",null).setPositiveButton("Übernehmen",(dialog,which)->{try{JSONArray selected=new JSONArray();for(int i=0;i<checked.length;i++)if(checked[i]){JSONObject item=values.optJSONObject(i);selected.put(new JSONObject().put("source",item.getString("source")).put("id",item.getInt("id")));}add(op(backgroundOnly?"scene":"block").put("media",selected).put("changes",new JSONObject()));}catch(Exception exception){status.setText("Bitte ein passendes Medium auswählen.");}}).show();});});}

    /**
     * Throws away the local edit list and selection and reloads saved data; confirmation is asked
     * only when there are unsaved edits.
     */
    private void discard(){if(busy)return;if(dirty)confirm("Änderungen verwerfen?","Die gespeicherte Gestaltung bleibt erhalten.",()->{operations=new JSONArray();validOperations=0;dirty=false;area="";blockIndex=-1;load();});else load();}
    /**
     * With unsaved edits, leaving needs confirmation and then finishes directly.
     */
    @Override public void onBackPressed(){if(dirty)confirm("Ungespeicherte Änderungen","Ohne Speichern zur App zurückkehren?",this::finish);else super.onBackPressed();}
    @Override protected void onPause(){super.onPause();if(stage!=null)stage.pause();}
    /**
     * Once data is loaded, returning to the activity refreshes it: pending edits are resent as a
     * preview, otherwise saved data is reloaded. Before data arrives this does nothing, so it does
     * not repeat the load from onCreate.
     */
    @Override protected void onResume(){super.onResume();if(data!=null&&!busy){if(dirty)submit(false);else load();}}
    /**
     * Incrementing the request counter makes any answer still on its way fail the match in
     * sendRequest; shutdownNow also stops the worker thread.
     */
    @Override protected void onDestroy(){request++;if(stage!=null)stage.close();jobs.shutdownNow();super.onDestroy();}
    /**
     * Reads a form control when the dialog is confirmed and may throw, for instance when an int
     * field does not parse.
     */
    private interface Value{Object get()throws Exception;}
}
