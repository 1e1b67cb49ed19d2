package com.galvitra.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.runtime.RuntimeSchema;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Panel2dFactory {
	/**
	 * Récupère le panel ayant l'ID passé en paramètre.<br/>
	 * La récupération dépendant de la version de l'OS, le panel est récupéré dans le cache (si existant) puis il est recherché dans la BDD.<br/>
	 * @param panelId
	 * @return Panel avec les widgets.
	 */
	public static Panel2d getPanel2d(int panelId) {
		Panel2d panel2d = null;
		// Below API level 9, the cache is never read and the panel always comes from the database.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Si on est sous Gingerbread (API niveau 9) ou supérieur, on peut utiliser le disque (donc le cache) pour stocker
			// des objets plus gros.
			panel2d = getPanel2dFromCache(panelId);
		}
		if(panel2d == null) {
			panel2d = getPanel2dFromBdd(panelId);
		}
		
		return panel2d;
	}
	
	/**
	 * Sauvegarde le panel passé en paramètre.<br/>
	 * Le panel est ajouté dans le cache.
	 * Si l'OS est trop ancien, on sauvegarde à la place dans la table "panels" de la base de données (SQLite).<br/>
	 * @param panel2d
	 */
	public static void savePanel2d(Panel2d panel2d) {
		// Si on est sous Gingerbread (API niveau 9) ou supérieur, on peut utiliser le disque pour stocker des objets plus gros.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// On API level 9 and above, the panel is saved only to the cache, never to the
			// database.
			savePanel2dInCache(panel2d);
		} else {
			// Sinon on se tourne vers la base de données
			savePanel2dInBdd(panel2d);
		}
	}
	
	
	private static final String FILE_EXTENSION = ".ser";
	private static final String FILENAME_BEGIN = "panel2d_";
	
	/**
	 * Récupère le panel ayant l'ID passé en paramètre.<br/>
	 * La récupération se fait dans la BDD.<br/>
	 * @param panelId
	 * @return Panel avec les widgets (valeurs par défaut s'il n'existe pas).
	 */
	private static Panel2d getPanel2dFromBdd(int panelId){
		List<Widget2d> items = new ArrayList<Widget2d>();

		SQLiteDatabase sql = DbHelper.getInstance().getWritableDatabase();

		int type = 0;
		String backgroundColor = "#000000";
		String backgroundImage = null;
		Cursor info = sql.rawQuery("SELECT panel_type_id,color_2d,img_2d FROM panels WHERE panel_id=" + panelId,null);
		// Only exactly one matching row is used. Otherwise the panel keeps type 0, background
		// "#000000" and no image, and is still returned with whatever widgets exist.
		if(info.getCount() == 1)
		{
			info.moveToFirst();
			type = info.getInt(info.getColumnIndex("panel_type_id"));
			backgroundColor = info.getString(info.getColumnIndex("color_2d"));
			backgroundImage = info.isNull(info.getColumnIndex("img_2d")) ? null : info.getString(info.getColumnIndex("img_2d"));
		}
		if(info!=null) info.close();

		// Each widget is placed by z as it is read, so the order the rows come back in does not
		// matter.
		Cursor c = sql.rawQuery("SELECT * FROM widget2d WHERE panel_id=" + panelId, null);
		if (c.getCount() > 0) 
		{
			for (int i = 0; i < c.getCount(); i++) 
			{
				c.moveToPosition(i);

				int itemId = c.getInt(c.getColumnIndex("user_widget_id"));
				int periphId = c.getInt(c.getColumnIndex("periph_id"));
				int wizardId = c.getInt(c.getColumnIndex("wizard_id"));
				boolean displayTitle = intToBoolean(c.getInt(c.getColumnIndex("disp_title")));
				boolean displayDuration = intToBoolean(c.getInt(c.getColumnIndex("disp_duration")));
				boolean displayIcon = intToBoolean(c.getInt(c.getColumnIndex("disp_icon")));
				boolean displayValue = intToBoolean(c.getInt(c.getColumnIndex("disp_value")));
				String valueFormat = c.getString(c.getColumnIndex("value_format"));
				String itemBackgroundcolor = c.getString(c.getColumnIndex("back_color"));
				int transparencyRate = c.getInt(c.getColumnIndex("transparency"));
				String textColor = c.getString(c.getColumnIndex("textcolor"));
				int size = c.getInt(c.getColumnIndex("size"));
				int cornerSize = c.getInt(c.getColumnIndex("corner_size"));
				int x = c.getInt(c.getColumnIndex("x"));
				int y = c.getInt(c.getColumnIndex("y"));
				int z = c.getInt(c.getColumnIndex("z"));

				// A row with a periph_id uses the periph even if wizard_id is also set. A row with
				// both ids at 0, or whose periph is not found in the database, is left out of the
				// panel.
				if(periphId != 0) {
					Periph periph = PanelFactory.getPeriphFromBdd(1, periphId, itemId);

					//On a bien retrouvé le périphérique dans la BDD ?
					if(periph != null) {
						Widget2d item = new Widget2d(displayTitle, displayDuration, displayIcon, displayValue, valueFormat, itemBackgroundcolor, transparencyRate, textColor, size, cornerSize, x, y, z, itemId, periph, null);
						addWidgetByOrder(items, item);
					}
				} else if(wizardId != 0) {
					Wizard wizard = new Wizard();
					wizard.id = wizardId;
					wizard.userWidgetId = itemId;
					Widget2d item = new Widget2d(displayTitle, displayDuration, displayIcon, displayValue, valueFormat, itemBackgroundcolor, transparencyRate, textColor, size, cornerSize, x, y, z, itemId, null, wizard);
					addWidgetByOrder(items, item);
				}
			}
		}
		if(c!=null) c.close();
		
		Panel2d panel2d = new Panel2d();
		panel2d.panelId = panelId;
		panel2d.panelType = type;
		panel2d.widgetList = items;
		panel2d.backgroundColor = backgroundColor;
		panel2d.backgroundImage = backgroundImage;

		return panel2d;
	}

	/**
	 * Only 1 maps to true; 0, 2 or any other value gives false.
	 */
	private static boolean intToBoolean(int i)
	{
		return i == 1 ? true : false;
	}

	/**
	 * Ajoute un widget dans la liste passée en paramètre à l'emplacement indiqué par lui¨même (z).
	 * @param widgetsBdd
	 * @param widget
	 */
	private static void addWidgetByOrder(List<Widget2d> widgetsBdd,Widget2d widget){
		int j = 0;
		// Finds the first position whose z is not lower than the new widget's, so the list stays
		// sorted by ascending z. A widget with the same z as existing ones goes in front of them.
		// For example, inserting z=3 into [1,3,3] gives j=1.
		for (int i = 0; i < widgetsBdd.size() && widget.z > widgetsBdd.get(i).z; i++){
			j += 1;
		}
		widgetsBdd.add(j, widget);
	}

	/**
	 * Sauvegarde le panel passé en paramètre dans la base de données (SQLite).<br/>
	 * @param panel2d
	 */
	private static void savePanel2dInBdd(Panel2d panel2d){

		if (panel2d == null){
			return;
		}
		SQLiteDatabase sql = DbHelper.getInstance().getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("panel_id",panel2d.panelId);
		values.put("color_2d",panel2d.backgroundColor);
		values.put("img_2d", panel2d.backgroundImage);

		String conditions = "panel_id=" + panel2d.panelId;

		Cursor info = sql.rawQuery("SELECT panel_type_id FROM panels WHERE (" + conditions + ")",null);
		boolean exists = false;
		if(info.getCount() > 0){exists=true;}
		info.close();

		// This is an upsert on panel_id. panel_type_id is never written here, so an inserted row
		// keeps the column default and an updated row keeps its previous type.
		if(!exists){sql.insert("panels", null, values);}else{sql.update("panels", values, conditions, null);};

		//On ne continue que si la liste n'est pas nulle.
		if(panel2d.widgetList != null){
			List<Integer> periphIds = new LinkedList<Integer>();
			List<Integer> wizardIds = new LinkedList<Integer>();

			Cursor c = null;

			for (int i = 0; i < panel2d.widgetList.size(); i++){

				Widget2d w = panel2d.widgetList.get(i);
				int periphId = 0;
				int wizardId = 0;
				// The periph takes priority over the wizard. A widget with neither is written with
				// both ids at 0. Neither delete pass removes such a row, because 0 is in both
				// lists.
				if(w.periph != null) {
					periphId = w.periph.id;
					periphIds.add(periphId);
				} else if(w.wizard != null) {
					wizardId = w.wizard.id;
					wizardIds.add(wizardId);
				}

				values = new ContentValues();
				values.put("user_widget_id", w.userWidgetId);
				values.put("panel_id",panel2d.panelId);
				values.put("periph_id",periphId);
				values.put("wizard_id",wizardId);
				values.put("disp_title", w.displayTitle);
				values.put("disp_duration", w.displayDuration);
				values.put("disp_value", w.displayValue);
				values.put("disp_icon", w.displayIcon);
				values.put("value_format", w.valueFormat);
				values.put("back_color", w.backgroundColor);
				values.put("transparency", w.transparencyRate);
				values.put("textcolor", w.textColor);
				values.put("size", w.size);
				values.put("corner_size", w.cornerSize);
				values.put("x", w.x);
				values.put("y", w.y);
				values.put("z", w.z);

				// A widget row is matched by panel, periph and wizard, not by user_widget_id. Two
				// widgets of one panel pointing at the same periph therefore share a single row,
				// and the later one overwrites it.
				String condition = "panel_id=" + panel2d.panelId + " AND periph_id=" + periphId + " AND wizard_id=" + wizardId;
				c = sql.rawQuery("SELECT user_widget_id FROM widget2d WHERE (" + condition + ")",null);
				boolean hasWidget = false;
				if(c.getCount() > 0){hasWidget=true;}
				c.close();

				if(!hasWidget){
					sql.insert("widget2d", null, values);
				}else{
					sql.update("widget2d", values, condition, null);
				}
			}

			//On delete les widgetsBdd qui ne sont plus dans la liste des widgetsBdd de base.
			String cond = "panel_id=" + panel2d.panelId + " AND periph_id NOT IN (0"; 
			Iterator<Integer> ids = periphIds.iterator();
			for (int i = 0; i < periphIds.size(); i++) {
				int idItem = ids.next();
				cond += "," + idItem;
			}
			cond += ")";
			sql.delete("widget2d", cond, null);
			
			// This is the same pattern for wizards. The 0 in the list protects periph rows, whose
			// wizard_id is 0, from this second delete.
			cond = "panel_id=" + panel2d.panelId + " AND wizard_id NOT IN (0"; 
			ids = wizardIds.iterator();
			for (int i = 0; i < wizardIds.size(); i++) {
				int idItem = ids.next();
				cond += "," + idItem;
			}
			cond += ")";
			sql.delete("widget2d", cond, null);
		}
	}

	/**
	 * Récupère le panel ayant l'ID passé en paramètre.<br/>
	 * La récupération se fait dans le cache.<br/>
	 * @param panelId
	 * @return Panel avec les widgets ou null s'il n'existe pas.
	 */
	private static Panel2d getPanel2dFromCache(int panelId) {
		Panel2d panel2d = null;
		Schema<Panel2d> schema = RuntimeSchema.getSchema(Panel2d.class);
		LinkedBuffer buffer = ProtostuffCache.getInstance().getBuffer();
		FileInputStream fis = null;
		try {
			// The cache file name is built from the panel id, for example panel2d_42.ser. The save
			// method below uses the same rule, and the two must stay in step.
			String path = FILENAME_BEGIN + panelId + FILE_EXTENSION;
			String absFilename = ProtostuffCache.getInstance().getAbsFilename(path, false);
			// A null name means no cache entry. The method then returns null, and getPanel2d falls
			// back to the database.
			if(absFilename != null) {
				fis = new FileInputStream(absFilename);
				panel2d = new Panel2d();
				// mergeFrom fills the object created just above. If the read throws, panel2d is set
				// back to null below.
				ProtostuffIOUtil.mergeFrom(fis, panel2d, schema, buffer);
				if(fis != null) fis.close();
			}
		} catch(IOException e) {
			Log.e("[Panel2dFactory]", e.getLocalizedMessage());
			panel2d = null;
		} finally {
			// The buffer comes from ProtostuffCache and is reused. It must be cleared after every
			// read or write, whether or not it failed.
			buffer.clear();
			if(fis != null) try { fis.close(); } catch(IOException e) { }
		}

		return panel2d;
	}

	/**
	 * Sauvegarde le panel passé en paramètre dans le cache..<br/>
	 * @param panel2d
	 */
	private static void savePanel2dInCache(Panel2d panel2d) {
		// The API level check is repeated so a direct call on an older OS writes nothing.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || panel2d == null) {
			return;
		}
		Schema<Panel2d> schema = RuntimeSchema.getSchema(Panel2d.class);
		LinkedBuffer buffer = ProtostuffCache.getInstance().getBuffer();
		FileOutputStream fos = null;
		try {
			String path = FILENAME_BEGIN + panel2d.panelId + FILE_EXTENSION;
			File f = new File(ProtostuffCache.getInstance().getAbsFilename(path, true));
			// Passing false truncates the file, so an older and longer entry leaves no trailing
			// bytes.
			fos = new FileOutputStream(f, false);
			ProtostuffIOUtil.writeTo(fos, panel2d, schema, buffer);
			if(fos != null) fos.close();
		} catch(IOException e) {
			Log.e("[Panel2dFactory]", e.getLocalizedMessage());
		} finally {
			buffer.clear();
		}
	}
	
	/**
	 * Génère le JSON correspondant à l'objet Panel2d passé en paramètre.
	 * @param panel2d
	 * @return String Objet au format JSON.
	 */
	public static String toJson(Panel2d panel2d){
		Gson gson = createGsonSerializationObject();
		return gson.toJson(panel2d);
	}
	
	/**
	 * Fonction qui convertit un String au format JSON en un objet Panel2d.<br/>
	 * La liste des Widget2d est remplie grâce aux periph_id et wizard_id passés dans le JSON et aux listes du panel passé en paramètre.<br/>
	 * @param json
	 * @param panel
	 * @return Panel2d
	 */
	public static Panel2d fromJson(String json, Panel panel){
		Panel2d panel2d = null;

		try {
			InputStream in = new ByteArrayInputStream(json.getBytes());
			JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
			Panel2d parsed = null;
			
			// Input that is not a JSON object leaves parsed null, so null is returned.
			if (reader.peek() == JsonToken.BEGIN_OBJECT){
				parsed = new Panel2d();
				
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
		            // panel_id is matched exactly, while the other panel keys are matched by
		            // suffix. Any key ending in, say, "background_color" fills the same field.
		            // An explicit null, as toJson writes for an unset field, leaves the field as it is.
		            if(reader.peek() == JsonToken.NULL){
		            	reader.skipValue();
		            }
		            else if(name.equals("panel_id")){
		            	parsed.panelId = reader.nextInt();
		            }
		            else if(name.endsWith("panel_type_id")){
		            	parsed.panelType = reader.nextInt();
		            }
		            else if(name.endsWith("background_color")){
		            	parsed.backgroundColor = reader.nextString();
		            }
		            else if(name.endsWith("background_image")){
		            	parsed.backgroundImage = reader.nextString();
		            	// Every character other than letters, digits, '/', '_' and '.' becomes
		            	// '-'. For example, "my img (1).png" becomes "my-img--1-.png".
		            	parsed.backgroundImage = parsed.backgroundImage.replaceAll("[^a-zA-Z0-9/_.]", "-");
		            }
		            else if(name.endsWith("background_position")){
		            	parsed.backgroundPosition = reader.nextString();
		            }
		            else if(name.endsWith("widget_list")){
		            	// widget_list is handled by its own reader, which must consume the whole
		            	// value so the outer loop stays in step.
		            	parseWidgetList(reader, parsed, panel);
		            } else {
		            	reader.skipValue();
		            }
				}
				reader.endObject();
			}
			reader.close();
			panel2d = parsed;
			
		}
		
		catch (UnsupportedEncodingException e) {
			Log.e("[Panel2dFactory - UnsupportedEncodingException]", e.getLocalizedMessage(), e);
		} catch (IOException e) {
			Log.e("[Panel2dFactory - IOException]", e.getLocalizedMessage(), e);
		}
		return panel2d;
	}

	/**
	 * Parse la liste des widgets à partir du String JSON.<br/>
	 * @param reader
	 * @param panel2d
	 * @throws IOException
	 */
	private static void parseWidgetList(JsonReader reader, Panel2d panel2d, Panel panel) throws IOException{
		// A widget_list that is not an array is not consumed here. widgetList then stays as it
		// was.
		if (reader.peek() == JsonToken.BEGIN_ARRAY){
			panel2d.widgetList = new ArrayList<Widget2d>();
			reader.beginArray();
            while (reader.hasNext()) { 
            	// Non-object array entries are skipped so the array can still be read to its end.
            	if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            		Widget2d item = new Widget2d();
            		int periphId = 0;
            		int wizardId = 0;
            		
    				reader.beginObject();
    				while (reader.hasNext()) {
    					String name = reader.nextName();
    		            if (reader.peek() == JsonToken.NULL) {
    		            	reader.skipValue();
    		            }
    		            else if (name.equals("display_title")) {
    		            	item.displayTitle = deserializeBooleanField(reader.nextInt());
    		            }
    		            else if (name.equals("display_duration")) {
    		            	item.displayDuration = deserializeBooleanField(reader.nextInt());
    		            }
    		            else if (name.equals("display_icon")) {
    		            	item.displayIcon = deserializeBooleanField(reader.nextInt());
    		            }
    		            else if (name.equals("display_value")) {
    		            	item.displayValue = deserializeBooleanField(reader.nextInt());
    		            }
    		            else if (name.equals("value_format")) {
    		            	item.valueFormat = reader.nextString();
    		            }
    		            else if (name.equals("background_color")) {
    		            	item.backgroundColor = reader.nextString();
    		            }
    		            else if (name.equals("opacity")) {
    		            	item.transparencyRate = reader.nextInt();
    		            }
    		            else if (name.equals("text_color")) {
    		            	item.textColor = reader.nextString();
    		            }
    		            else if(name.equals("size")) {
    		            	item.size = reader.nextInt();
    		            }
    		            else if (name.equals("corner_size")) {
    		            	item.cornerSize = reader.nextInt();
    		            }
    		            else if (name.equals("x")) {
    		            	item.x = reader.nextInt();
    		            }
    		            else if (name.equals("y")) {
    		            	item.y = reader.nextInt();
    		            }
    		            else if (name.equals("z")) {
    		            	item.z = reader.nextInt();
    		            }
    		            else if (name.equals("user_widget_id")) {
    		            	item.userWidgetId = reader.nextInt();
    		            }
    		            else if (name.equals("periph_id")) {
    		            	periphId = reader.nextInt();
    		            }
    		            else if (name.equals("wizard_id")) {
    		            	wizardId = reader.nextInt();
    		            } else {
    		            	reader.skipValue();
    		            }
    				}
    				reader.endObject();
    				
    				// A widget must reference exactly one of periph or wizard. If both ids are
    				// set, or neither is, it gets no target and is dropped below.
    				if(periphId != 0 && wizardId == 0) {
    					item.periph = findPeriphInPanel(periphId, panel);
    				} else if(wizardId != 0 && periphId == 0) {
    					item.wizard = findWizardInPanel(wizardId, panel);
    				}
    				
    				// A widget whose id is not found in the given panel's lists is also dropped,
    				// so the result only points at objects of that panel.
    				if(item.periph != null || item.wizard != null) {
    					panel2d.widgetList.add(item);
    				}
    			} else {
    				reader.skipValue();
    			}
    		}
    		reader.endArray();
		}
	}

	/**
	 * Fonction qui recherche et retourne un périphérique appartenant à la liste des périphériques du panel passé en paramètre.<br/>
	 * @param id Identifiant du périhpérique.
	 * @param panel Panel dans lequel on cherche le périhpérique.
	 * @return Périphérique ou null s'il n'est pas dans la liste.
	 */
	private static Periph findPeriphInPanel(int id, Panel panel) {
		Periph periph = null;
		
		if(panel != null && panel.periphList != null) {
			// There is no break here, so if ids repeat, the last matching periph wins.
			for (Periph p : panel.periphList) {
				if(p.id == id) {
					periph = p;
				}
			}
		}
		
		return periph;
	}
	
	/**
	 * Fonction qui recherche et retourne un scénario appartenant à la liste des scénarios du panel passé en paramètre.<br/>
	 * @param id Identifiant du scénario.
	 * @param panel Panel dans lequel on cherche le scénario.
	 * @return Scénario ou null s'il n'est pas dans la liste.
	 */
	private static Wizard findWizardInPanel(int id, Panel panel) {
		Wizard scenario = null;
		
		if(panel != null && panel.wizardList != null) {
			// There is no break here, so if ids repeat, the last matching wizard wins.
			for (Wizard s : panel.wizardList) {
				if(s.id == id) {
					scenario = s;
				}
			}
		}
		
		return scenario;
	}
	
	/**
	 * Same rule as intToBoolean: only 1 is true.
	 */
	private static boolean deserializeBooleanField(int i) {
		return i == 1 ? true : false;
	}
	
	private static Gson createGsonSerializationObject() {
		GsonBuilder builder = new GsonBuilder();
		// Null fields are written as explicit nulls instead of being left out of the JSON.
		builder.serializeNulls();
		// periph and wizard objects are written as their id alone, 0 when null, which matches the
		// ids fromJson expects.
		builder.registerTypeAdapter(Periph.class, new PeriphSerializer());
		builder.registerTypeAdapter(Wizard.class, new WizardSerializer());
		// Boolean values are written as 0 or 1, matching the integers that deserializeBooleanField
		// reads back.
		builder.registerTypeAdapter(Boolean.class, new BooleanSerializer());

		return builder.create();
	}
	
	/**
	 * Classe permettant de sérialiser un Periph en un simple Int (ou 0 si null).<br/>
	 */
	private static class PeriphSerializer extends TypeAdapter<Periph> {
		/**
		 * A null periph gives 0, the same value used for "no periph" in the widget2d table.
		 */
		public void write(final JsonWriter out, final Periph periph) throws IOException {
			out.value(periph != null ? periph.id : 0);
		}
		public Periph read(final JsonReader in) { throw new UnsupportedOperationException(); }
	}
	
	/**
	 * Classe permettant de sérialiser un Wizard en un simple Int (ou 0 si null).<br/>
	 */
	private static class WizardSerializer extends TypeAdapter<Wizard> {
		public void write(final JsonWriter out, final Wizard wizard) throws IOException {
			out.value(wizard != null ? wizard.id : 0);
		}
		public Wizard read(final JsonReader in) { throw new UnsupportedOperationException(); }
	}
	
	/**
	 * Classe permettant de sérialiser un booléen en un Int (0 ou 1).<br/>
	 */
	private static class BooleanSerializer implements JsonSerializer<Boolean> {
		public JsonElement serialize(final Boolean b, final Type typeOfSrc, final JsonSerializationContext context) {
			return new JsonPrimitive(b ? 1 : 0);
		}
	}
}
