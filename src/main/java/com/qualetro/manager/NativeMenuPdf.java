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

 private NativeMenuPdf(String title,String subtitle,int columnCount,int templateIndex,Typeface base){this.title=title;this.subtitle=subtitle;columns=columnCount;template=templateIndex;regular=templateIndex==1?Typeface.create("serif",Typeface.NORMAL):base;bold=Typeface.create(regular,Typeface.BOLD);
  bg=templateIndex==2?0xff1b1b1b:templateIndex==1?0xfffffaf0:templateIndex==5?0xfffffaf5:0xffffffff;ink=templateIndex==2?0xfff7f7f7:0xff17231c;accent=new int[]{0xff1f6f3a,0xff111111,0xfff0b429,0xff8a6a2a,0xffd7261e,0xff7a4b2b,0xffc7a646,0xff222222,0xff206c3b,0xff1f6f3a}[templateIndex];
  // 531 is the page width less two 32-point margins and 18 is the gutter, e.g. 2 columns give
  // (531-18)/2 = 256.5. next runs last because it needs the fonts, colours and title already set.
  width=(531f-18f*(columns-1))/columns; size=columns==4?7:(templateIndex==9?8:9); next();
 }
 private void mark(String text,float x,float baseline,float textSize,int color,boolean isBold){Mark entry=new Mark();entry.text=text;entry.x=x;entry.y=baseline;entry.size=textSize;entry.color=color;entry.bold=isBold;page.add(entry);}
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
 private void box(float x,float top,float w,float h,int color,boolean solid){Mark entry=new Mark();entry.box=true;entry.x=x;entry.y=top;entry.width=w;entry.height=h;entry.color=color;entry.fill=solid;page.add(entry);}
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
  * Measures with the same wrapping rules as line but emits nothing: blank paragraphs add
  * textSize+4 and each wrapped line adds textSize+5. The -1 split keeps trailing blank lines. A
  * break is never placed between a surrogate pair.
  */
 private float height(String txt,float textSize,boolean isBold){Paint p=new Paint();p.setTypeface(isBold?bold:regular);p.setTextSize(textSize);float h=0;for(String paragraph:txt.replace('\r',' ').split("\n",-1)){String rest=paragraph.trim();if(rest.isEmpty()){h+=textSize+4f;}while(!rest.isEmpty()){int take=Math.max(1,p.breakText(rest,true,width,null));if(take<rest.length()){int cut=rest.lastIndexOf(' ',take);if(cut>take/2)take=cut;}if(take<rest.length()&&take>1&&Character.isHighSurrogate(rest.charAt(take-1)))take--;h+=textSize+5f;rest=rest.substring(take).trim();}}return h;}
 /**
  * Estimates an item's total height so room can keep it together; a photo reserves min(130,
  * 0.65*width)+10 on template 8 and 70 otherwise.
  */
 private float itemHeight(JSONObject item,boolean photo){float h=height(item.optString("product_number")+" · "+item.optString("item_name"),size+1f,true)+7f;if(!item.optString("item_description").isEmpty())h+=height(item.optString("item_description"),size,false);for(int n=1;n<=3;n++)if(!item.optString("item_price"+n).isEmpty())h+=height(item.optString("item_price"+n+"_name")+": "+item.optString("item_price"+n)+" €",size,true);String allergenLine=(item.optString("allergens").isEmpty()?"":"Allergene: "+item.optString("allergens"))+(item.optString("additives").isEmpty()?"":" · Zusatzstoffe: "+item.optString("additives"));if(!allergenLine.isEmpty())h+=height(allergenLine,size-1f,false);return h+(photo?(template==8?Math.min(130f,width*.65f)+10f:70f):0f);}
 /**
  * Each wrapped line calls room first, so a long paragraph can continue in the next column or
  * page; x follows the current column as 32 + column*(width+18).
  */
 private void line(String txt,boolean isBold,int color,float textSize){Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);p.setTypeface(isBold?bold:regular);p.setTextSize(textSize);for(String paragraph:txt.replace('\r',' ').split("\n",-1)){String rest=paragraph.trim();if(rest.isEmpty()){room(textSize+4f);y+=textSize+4f;}while(!rest.isEmpty()){int take=Math.max(1,p.breakText(rest,true,width,null));if(take<rest.length()){int cut=rest.lastIndexOf(' ',take);if(cut>take/2)take=cut;}if(take<rest.length()&&take>1&&Character.isHighSurrogate(rest.charAt(take-1)))take--;
   room(textSize+5f);mark(rest.substring(0,take),32f+column*(width+18f),y,textSize,color,isBold);y+=textSize+5f;rest=rest.substring(take).trim();}}}

 static NativeMenuPdf create(JSONObject data,String restaurant,int columns,int template,boolean images,Map<Integer,Bitmap>loaded,Typeface regular)throws IOException{
  // columns outside 1..4 or a template outside the KEYS range would break the width formula and
  // the accent lookup.
  if(columns<1||columns>4||template<0||template>=KEYS.length)throw new IOException("Ungültige Druckeinstellung.");
  try{JSONObject menu=data.getJSONObject("menu");String title=MenuImportDocument.first(menu,"menu_name","name");NativeMenuPdf menuPdf=new NativeMenuPdf(title,restaurant,columns,template,regular);
   JSONArray categories=data.getJSONArray("categories"),items=data.getJSONArray("items");if(items.length()>1000||categories.length()>200)throw new IOException("Menü zu groß.");
   // room(160) avoids starting a category heading near the bottom. Template 4 puts a filled
   // highlight behind the heading. Template 3 upper-cases it. Other templates underline it with a
   // zero-height box, which draw renders as a line.
   for(int c=0;c<categories.length();c++){JSONObject cat=categories.getJSONObject(c);menuPdf.room(160f);menuPdf.y+=10f;if(template==4)menuPdf.box(32f+menuPdf.column*(menuPdf.width+18f)-3f,menuPdf.y-menuPdf.size-3f,menuPdf.width+6f,menuPdf.size+12f,0xffffc400,true);menuPdf.line(template==3?cat.optString("category_name").toUpperCase(Locale.GERMANY):cat.optString("category_name"),true,template==4?0xff191919:menuPdf.accent,menuPdf.size+3f);if(template!=4)menuPdf.box(32f+menuPdf.column*(menuPdf.width+18f),menuPdf.y-menuPdf.size-4f,menuPdf.width,0,menuPdf.accent,false);if(!cat.optString("category_description").isEmpty())menuPdf.line(cat.optString("category_description"),false,menuPdf.ink,menuPdf.size);
    // All items are rescanned for every category. The room request is capped at H-138 so an
    // oversized item still gets placed. Prices accept a decimal comma and only positive values are
    // printed, e.g. "4,5" becomes "4,50 €"; an unparsable price aborts. Template 9 drops
    // descriptions, templates 7 and 9 drop photos, and the 200-page limit is checked after each
    // item.
    for(int i=0;i<items.length();i++){JSONObject item=items.getJSONObject(i);if(item.optInt("category_id")!=cat.optInt("id"))continue;menuPdf.room(Math.min(H-138f,menuPdf.itemHeight(item,images&&loaded.containsKey(item.optInt("id")))));menuPdf.y+=7f;String prefix=item.optString("product_number").isEmpty()?"":item.optString("product_number")+" · ";menuPdf.line(prefix+item.optString("item_name"),true,menuPdf.ink,menuPdf.size+1f);if(template!=9&&!item.optString("item_description").isEmpty())menuPdf.line(item.optString("item_description"),false,menuPdf.ink,menuPdf.size);for(int n=1;n<=3;n++){String price=item.optString("item_price"+n);if(price.isEmpty())continue;try{BigDecimal value=new BigDecimal(price.replace(',','.'));if(value.signum()>0)menuPdf.line((item.optString("item_price"+n+"_name").isEmpty()?"":item.optString("item_price"+n+"_name")+": ")+String.format(Locale.GERMANY,"%.2f €",value),true,menuPdf.accent,menuPdf.size);}catch(NumberFormatException e){throw new IOException("Preis nicht lesbar: "+item.optString("item_name"));}}String allergenLine=(item.optString("allergens").isEmpty()?"":"Allergene: "+item.optString("allergens"))+(item.optString("additives").isEmpty()?"":" · Zusatzstoffe: "+item.optString("additives"));if(!allergenLine.isEmpty())menuPdf.line(allergenLine,false,menuPdf.ink,menuPdf.size-1f);Bitmap image=(images&&template!=7&&template!=9)?loaded.get(item.optInt("id")):null;if(image!=null){float imageHeight=template==8?Math.min(130f,menuPdf.width*.65f):60f;menuPdf.room(imageHeight+10f);Mark entry=new Mark();entry.image=image;entry.x=32f+menuPdf.column*(menuPdf.width+18f);entry.y=menuPdf.y;entry.width=template==8?menuPdf.width:Math.min(menuPdf.width,90f);entry.height=imageHeight;menuPdf.page.add(entry);menuPdf.y+=imageHeight+10f;}if(template==7)menuPdf.box(32f+menuPdf.column*(menuPdf.width+18f),menuPdf.y+2f,menuPdf.width,0,0xffdce2dd,false);if(menuPdf.pages.size()>200)throw new IOException("Druckdokument hat mehr als 200 Seiten.");}}return menuPdf;
  }catch(JSONException e){throw new IOException("Menüdaten unvollständig.",e);}}
 /**
  * Templates 1, 3 and 6 get a border frame, with template 1 drawing a second inner one. The logo
  * is scaled to fit 50x50 with its aspect ratio kept, at the top right. Contact lines sit 9 points
  * apart from y 80.
  */
 void draw(Canvas canvas,int pageIndex){canvas.save();canvas.clipRect(0,0,W,H);canvas.drawColor(bg);Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);if(template==1||template==3||template==6){p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(template==6?6f:(template==1?1.5f:.7f));p.setColor(template==6?0xff000000:accent);canvas.drawRect(15f,15f,W-15f,H-15f,p);if(template==1)canvas.drawRect(19f,19f,W-19f,H-19f,p);p.setStyle(Paint.Style.FILL);}if(logo!=null){float max=50f;float scale=Math.min(max/logo.getWidth(),max/logo.getHeight());canvas.drawBitmap(logo,null,new RectF(W-85,22,W-85+logo.getWidth()*scale,22+logo.getHeight()*scale),p);}p.setColor(ink);p.setTextSize(7f);p.setTypeface(regular);for(int line=0;line<contacts.size();line++)canvas.drawText(contacts.get(line),32f,54f+26f+line*9,p);
  // A zero-height box is drawn as a line. Images scale to fit their box with their aspect ratio
  // kept, anchored at the top left.
  for(Mark entry:pages.get(pageIndex)){if(entry.box){p.setColor(entry.color);p.setStyle(entry.fill?Paint.Style.FILL:Paint.Style.STROKE);p.setStrokeWidth(.7f);if(entry.height==0f)canvas.drawLine(entry.x,entry.y,entry.x+entry.width,entry.y,p);else canvas.drawRoundRect(new RectF(entry.x,entry.y,entry.x+entry.width,entry.y+entry.height),template==1?0:5,template==1?0:5,p);p.setStyle(Paint.Style.FILL);continue;}if(entry.image!=null){float scale=Math.min(entry.width/entry.image.getWidth(),entry.height/entry.image.getHeight());canvas.drawBitmap(entry.image,null,new RectF(entry.x,entry.y,entry.x+entry.image.getWidth()*scale,entry.y+entry.image.getHeight()*scale),p);continue;}p.setColor(entry.color);p.setTypeface(entry.bold?bold:regular);p.setTextSize(entry.size);canvas.drawText(entry.text,entry.x,entry.y,p);}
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
