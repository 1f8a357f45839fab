/*
 * Lays a menu given as JSON (a "menu" object plus "categories" and "items" arrays) out onto
 * fixed-size pages, then renders those pages into a PDF. create walks each category and the items
 * whose category_id matches it. It calls room to move to the next column or page and line to
 * word-wrap text into Mark records on the current page. Column, y cursor and current page are
 * shared state that these calls advance in order. branding stores a logo and contact lines that
 * draw repeats on every page. write runs draw once per page into a PdfDocument.
 */
package com.qualetro.manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeMenuPdf {
 /**
  * W and H are the A4 size in PDF points; the template index picks from KEYS, LABELS and the
  * ten-entry accent table in the constructor, so these arrays must stay the same length.
  */
 static final int W=595,H=842; static final String[] KEYS={"modern","klassisch","dunkel","elegant","fastfood","cafe","luxus","minimal","bildreich","kompakt"}; static final String[] LABELS={"Modern","Klassisch","Dunkel","Elegant","Fastfood","Café","Luxus","Minimal","Bildreich","Kompakt"};
 /**
  * page is the list that mark and box append to, always the last entry of pages; column and y are
  * the layout cursor, with y a text baseline.
  */
 final List<List<Mark>> pages=new ArrayList<>(); private final List<String>contacts=new ArrayList<>(); private final String title,subtitle; private final int columns,template,bg,ink,accent; private final Typeface regular,bold; private final float width,size; private Bitmap logo; private List<Mark>page; private int column; private float y;

 private NativeMenuPdf(String t,String s,int c,int tp,Typeface base){title=t;subtitle=s;columns=c;template=tp;regular=tp==1?Typeface.create("serif",Typeface.NORMAL):base;bold=Typeface.create(regular,Typeface.BOLD);
  bg=tp==2?0xff1b1b1b:tp==1?0xfffffaf0:tp==5?0xfffffaf5:0xffffffff;ink=tp==2?0xfff7f7f7:0xff17231c;accent=new int[]{0xff1f6f3a,0xff111111,0xfff0b429,0xff8a6a2a,0xffd7261e,0xff7a4b2b,0xffc7a646,0xff222222,0xff206c3b,0xff1f6f3a}[tp];
  // 531 is the page width less two 32-point margins and 18 is the gutter, e.g. 2 columns give
  // (531-18)/2 = 256.5. next runs last because it needs the fonts, colours and title already set.
  width=(531f-18f*(columns-1))/columns; size=columns==4?7:(tp==9?8:9); next();
 }
 private void mark(String text,float x,float m,float s,int color,boolean weight){Mark z=new Mark();z.text=text;z.x=x;z.y=m;z.size=s;z.color=color;z.bold=weight;page.add(z);}
 /**
  * Shrinks the size in proportion so the text fits in W-145 = 450 points, e.g. 600 points wide at
  * 21 becomes 21*450/600 = 15.75; anything below 7 is rejected.
  */
 private float headerSize(String text,float preferred){Paint p=new Paint();p.setTypeface(bold);p.setTextSize(preferred);float max=W-145f;if(p.measureText(text)>max)preferred=preferred*max/p.measureText(text);if(preferred<7f)throw new IllegalArgumentException("Menütitel oder Restaurantname zu lang für die Druckkopfzeile.");return preferred;}
 /**
  * Starts a fresh page with the cursor reset to column 0 at y 96, below the title, subtitle and
  * contact area.
  */
 private void next(){page=new ArrayList<>();pages.add(page);column=0;y=54f+42f;
  mark(title,32f,11f+32f,headerSize(title,21f),accent,true);if(!subtitle.isEmpty())mark(subtitle,32f,33f+32f,headerSize(subtitle,9f),ink,false);
  mark("Seite "+pages.size(),525f,H-20f,8f,ink,false);
 }
 /**
  * Moves only one step per call: to the next column, or to a new page once all columns are used.
  * It does not check whether the block then fits.
  */
 private void room(float space){if(y+space>H-42f){column++;y=54f+42f;if(column>=columns)next();}}
 private void box(float x,float m,float w,float h,int color,boolean solid){Mark z=new Mark();z.box=true;z.x=x;z.y=m;z.width=w;z.height=h;z.color=color;z.fill=solid;page.add(z);}
 /**
  * Wraps the contact text at 531 points in 7-point type; more than two resulting lines throws. A
  * break moves back to the last space only if that space lies past half the fitted length, e.g.
  * fit 80 with a space at 50 cuts at 50, with one at 30 cuts hard at 80. Math.max(1, ...)
  * guarantees progress.
  */
 void branding(String text,Bitmap image)throws IOException{logo=image;contacts.clear();Paint p=new Paint();p.setTypeface(regular);p.setTextSize(7f);String rest=text.trim();
  while(!rest.isEmpty()){int take=Math.max(1,p.breakText(rest,true,531f,null));if(take<rest.length()){int cut=rest.lastIndexOf(' ',take);if(cut>take/2)take=cut;}contacts.add(rest.substring(0,take));rest=rest.substring(take).trim();if(contacts.size()>2)throw new IOException("Kontaktzeile ist zu lang. Bitte Restaurantadresse oder Telefonnummer kürzen.");}
 }
 /**
  * Measures with the same wrapping rules as line but emits nothing: blank paragraphs add s+4 and
  * each wrapped line adds s+5. The -1 split keeps trailing blank lines. A break is never placed
  * between a surrogate pair.
  */
 private float height(String txt,float s,boolean b){Paint p=new Paint();p.setTypeface(b?bold:regular);p.setTextSize(s);float h=0;for(String paragraph:txt.replace('\r',' ').split("\n",-1)){String rest=paragraph.trim();if(rest.isEmpty()){h+=s+4f;}while(!rest.isEmpty()){int take=Math.max(1,p.breakText(rest,true,width,null));if(take<rest.length()){int cut=rest.lastIndexOf(' ',take);if(cut>take/2)take=cut;}if(take<rest.length()&&take>1&&Character.isHighSurrogate(rest.charAt(take-1)))take--;h+=s+5f;rest=rest.substring(take).trim();}}return h;}
 /**
  * Estimates an item's total height so room can keep it together; a photo reserves min(130,
  * 0.65*width)+10 on template 8 and 70 otherwise.
  */
 private float itemHeight(JSONObject item,boolean photo){float h=height(item.optString("product_number")+" · "+item.optString("item_name"),size+1f,true)+7f;if(!item.optString("item_description").isEmpty())h+=height(item.optString("item_description"),size,false);for(int n=1;n<=3;n++)if(!item.optString("item_price"+n).isEmpty())h+=height(item.optString("item_price"+n+"_name")+": "+item.optString("item_price"+n)+" €",size,true);String h3=(item.optString("allergens").isEmpty()?"":"Allergene: "+item.optString("allergens"))+(item.optString("additives").isEmpty()?"":" · Zusatzstoffe: "+item.optString("additives"));if(!h3.isEmpty())h+=height(h3,size-1f,false);return h+(photo?(template==8?Math.min(130f,width*.65f)+10f:70f):0f);}
 /**
  * Each wrapped line calls room first, so a long paragraph can continue in the next column or
  * page; x follows the current column as 32 + column*(width+18).
  */
 private void line(String txt,boolean b,int color,float s){Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);p.setTypeface(b?bold:regular);p.setTextSize(s);for(String paragraph:txt.replace('\r',' ').split("\n",-1)){String rest=paragraph.trim();if(rest.isEmpty()){room(s+4f);y+=s+4f;}while(!rest.isEmpty()){int take=Math.max(1,p.breakText(rest,true,width,null));if(take<rest.length()){int cut=rest.lastIndexOf(' ',take);if(cut>take/2)take=cut;}if(take<rest.length()&&take>1&&Character.isHighSurrogate(rest.charAt(take-1)))take--;
   room(s+5f);mark(rest.substring(0,take),32f+column*(width+18f),y,s,color,b);y+=s+5f;rest=rest.substring(take).trim();}}}

 static NativeMenuPdf create(JSONObject data,String restaurant,int columns,int template,boolean images,Map<Integer,Bitmap>loaded,Typeface regular)throws IOException{
  // columns outside 1..4 or a template outside the KEYS range would break the width formula and
  // the accent lookup.
  if(columns<1||columns>4||template<0||template>=KEYS.length)throw new IOException("Ungültige Druckeinstellung.");
  try{JSONObject m=data.getJSONObject("menu");String title=MenuImportDocument.first(m,"menu_name","name");NativeMenuPdf d=new NativeMenuPdf(title,restaurant,columns,template,regular);
   JSONArray categories=data.getJSONArray("categories"),items=data.getJSONArray("items");if(items.length()>1000||categories.length()>200)throw new IOException("Menü zu groß.");
   // room(160) avoids starting a category heading near the bottom. Template 4 puts a filled
   // highlight behind the heading. Template 3 upper-cases it. Other templates underline it with a
   // zero-height box, which draw renders as a line.
   for(int c=0;c<categories.length();c++){JSONObject cat=categories.getJSONObject(c);d.room(160f);d.y+=10f;if(template==4)d.box(32f+d.column*(d.width+18f)-3f,d.y-d.size-3f,d.width+6f,d.size+12f,0xffffc400,true);d.line(template==3?cat.optString("category_name").toUpperCase(Locale.GERMANY):cat.optString("category_name"),true,template==4?0xff191919:d.accent,d.size+3f);if(template!=4)d.box(32f+d.column*(d.width+18f),d.y-d.size-4f,d.width,0,d.accent,false);if(!cat.optString("category_description").isEmpty())d.line(cat.optString("category_description"),false,d.ink,d.size);
    // All items are rescanned for every category. The room request is capped at H-138 so an
    // oversized item still gets placed. Prices accept a decimal comma and only positive values are
    // printed, e.g. "4,5" becomes "4,50 €"; an unparsable price aborts. Template 9 drops
    // descriptions, templates 7 and 9 drop photos, and the 200-page limit is checked after each
    // item.
    for(int i=0;i<items.length();i++){JSONObject item=items.getJSONObject(i);if(item.optInt("category_id")!=cat.optInt("id"))continue;d.room(Math.min(H-138f,d.itemHeight(item,images&&loaded.containsKey(item.optInt("id")))));d.y+=7f;String prefix=item.optString("product_number").isEmpty()?"":item.optString("product_number")+" · ";d.line(prefix+item.optString("item_name"),true,d.ink,d.size+1f);if(template!=9&&!item.optString("item_description").isEmpty())d.line(item.optString("item_description"),false,d.ink,d.size);for(int n=1;n<=3;n++){String price=item.optString("item_price"+n);if(price.isEmpty())continue;try{BigDecimal value=new BigDecimal(price.replace(',','.'));if(value.signum()>0)d.line((item.optString("item_price"+n+"_name").isEmpty()?"":item.optString("item_price"+n+"_name")+": ")+String.format(Locale.GERMANY,"%.2f €",value),true,d.accent,d.size);}catch(NumberFormatException e){throw new IOException("Preis nicht lesbar: "+item.optString("item_name"));}}String h=(item.optString("allergens").isEmpty()?"":"Allergene: "+item.optString("allergens"))+(item.optString("additives").isEmpty()?"":" · Zusatzstoffe: "+item.optString("additives"));if(!h.isEmpty())d.line(h,false,d.ink,d.size-1f);Bitmap image=(images&&template!=7&&template!=9)?loaded.get(item.optInt("id")):null;if(image!=null){float image_height=template==8?Math.min(130f,d.width*.65f):60f;d.room(image_height+10f);Mark z=new Mark();z.image=image;z.x=32f+d.column*(d.width+18f);z.y=d.y;z.width=template==8?d.width:Math.min(d.width,90f);z.height=image_height;d.page.add(z);d.y+=image_height+10f;}if(template==7)d.box(32f+d.column*(d.width+18f),d.y+2f,d.width,0,0xffdce2dd,false);if(d.pages.size()>200)throw new IOException("Druckdokument hat mehr als 200 Seiten.");}}return d;
  }catch(JSONException e){throw new IOException("Menüdaten unvollständig.",e);}}
 /**
  * Templates 1, 3 and 6 get a border frame, with template 1 drawing a second inner one. The logo
  * is scaled to fit 50x50 with its aspect ratio kept, at the top right. Contact lines sit 9 points
  * apart from y 80.
  */
 void draw(Canvas canvas,int n){canvas.save();canvas.clipRect(0,0,W,H);canvas.drawColor(bg);Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);if(template==1||template==3||template==6){p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(template==6?6f:(template==1?1.5f:.7f));p.setColor(template==6?0xff000000:accent);canvas.drawRect(15f,15f,W-15f,H-15f,p);if(template==1)canvas.drawRect(19f,19f,W-19f,H-19f,p);p.setStyle(Paint.Style.FILL);}if(logo!=null){float max=50f;float s=Math.min(max/logo.getWidth(),max/logo.getHeight());canvas.drawBitmap(logo,null,new RectF(W-85,22,W-85+logo.getWidth()*s,22+logo.getHeight()*s),p);}p.setColor(ink);p.setTextSize(7f);p.setTypeface(regular);for(int line=0;line<contacts.size();line++)canvas.drawText(contacts.get(line),32f,54f+26f+line*9,p);
  // A zero-height box is drawn as a line. Images scale to fit their box with their aspect ratio
  // kept, anchored at the top left.
  for(Mark z:pages.get(n)){if(z.box){p.setColor(z.color);p.setStyle(z.fill?Paint.Style.FILL:Paint.Style.STROKE);p.setStrokeWidth(.7f);if(z.height==0f)canvas.drawLine(z.x,z.y,z.x+z.width,z.y,p);else canvas.drawRoundRect(new RectF(z.x,z.y,z.x+z.width,z.y+z.height),template==1?0:5,template==1?0:5,p);p.setStyle(Paint.Style.FILL);continue;}if(z.image!=null){float s=Math.min(z.width/z.image.getWidth(),z.height/z.image.getHeight());canvas.drawBitmap(z.image,null,new RectF(z.x,z.y,z.x+z.image.getWidth()*s,z.y+z.image.getHeight()*s),p);continue;}p.setColor(z.color);p.setTypeface(z.bold?bold:regular);p.setTextSize(z.size);canvas.drawText(z.text,z.x,z.y,p);}
  canvas.restore();}
 /**
  * PDF page numbers are 1-based, and the document is closed even when drawing or writing fails.
  */
 void write(OutputStream out)throws IOException{PdfDocument pdf=new PdfDocument();try{for(int i=0;i<pages.size();i++){PdfDocument.Page p=pdf.startPage(new PdfDocument.PageInfo.Builder(W,H,i+1).create());draw(p.getCanvas(),i);pdf.finishPage(p);}pdf.writeTo(out);}finally{pdf.close();}}
 /**
  * A Mark is a box when box is set, an image when image is non-null, and text otherwise; for text,
  * y is the baseline, while for boxes and images it is the top edge.
  */
 static final class Mark{String text;float x,y,size,width,height;int color;boolean bold,box,fill;Bitmap image;}
}
