/*
 * Loads the server's startup JSON into the local SQLite database and into preferences in one
 * streaming pass. parse walks the top-level object with a Gson JsonReader and hands each known key
 * to a handler. Scalar keys go to SharedPreferences and AppSettings. Array keys are read row by
 * row into INSERT OR IGNORE statements. All database writes share the one transaction opened by
 * parse, so the helpers must only run inside it. Nested helpers (a panel's link and widget lists,
 * a periph's value and macro lists) take the parent id read earlier in the same object. Preference
 * writes commit at once and are not undone when the transaction rolls back.
 */
package com.galvitra.app.data;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galvitra.app.AppSettings;
import com.galvitra.app.MyApplication;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Keeps no state of its own. Each helper compiles its statement on
 * DbHelper.getInstance().getWritableDatabase(), so it relies on that call returning the same
 * connection parse began the transaction on.
 */
public class MainJsonParser {
	
	/**
	 * method that parse the json result from the server
	 * @param json string
	 * @return true if the process has been successful false otherwise
	 * @throws NotLoggedInException 
	 */
	public boolean parse(String json) throws NotLoggedInException {
		// Starts true and is cleared by any caught failure. A NotLoggedInException or an uncaught
		// runtime exception leaves the method without returning at all.
		boolean result = true;
		DbHelper dbHelper = DbHelper.getInstance();
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// input stream
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(json.getBytes());
		// all inserts are done in a single transaction
		database.beginTransaction();
		try {
			// Decodes the bytes as UTF-8. The reader pulls tokens lazily, so rows are inserted
			// while the rest of the text is still unread.
			JsonReader jsonReader = new JsonReader(new InputStreamReader(byteArrayInputStream, "UTF-8"));
			// Lenient mode makes the reader accept input that strict JSON would reject, such as
			// unquoted names or single-quoted strings, instead of throwing.
			jsonReader.setLenient(true);
			// The payload must be one object. A top-level array or other value makes beginObject
			// throw IllegalStateException, which is caught below.
			jsonReader.beginObject();
			// Keys are handled in the order they arrive, so each handler runs before later keys
			// are read. If ip comes before is_connected, ip is already saved in preferences when
			// the login check fails.
			while (jsonReader.hasNext()) {
			  String name = jsonReader.nextName();
			  if (name.equals("is_connected")) {
				  manageFieldConnected(jsonReader);
			  } else if (name.equals("group_id")) {
				  manageFieldGroupId(jsonReader);
			  } else if (name.equals("ip")) {
				  manageFieldIp(jsonReader);
			  } else if (name.equals("s")) {
				  manageFieldS(jsonReader);
			  } else if (name.equals("user_id")) {
				  manageFieldUserID(jsonReader);
			  } else if (name.equals("m")) {
				  manageFieldM(jsonReader);
			  } else if (name.equals("icon_bg")) {
				  manageFieldBg(jsonReader);
			  } else if (name.equals("tz_offset")) {
				  manageFieldOffset(jsonReader);
			  } else if (name.equals("lng")) {
				  manageFieldLng(jsonReader);
			  } else if (name.equals("theme")) {
				  manageFieldTheme(jsonReader);
			  } else if (name.equals("rights")) {
				  manageFieldsRights(jsonReader);
			  } else if (name.equals("appFavorite")) {
				  manageFieldAppFavorite(jsonReader);
			  } else if (name.equals("rooms")) {
				  parseRooms(jsonReader);
			  } else if (name.equals("utilisations")) {
				  parseUtilisations(jsonReader);
			  } else if (name.equals("controllers")) {
				  parseControllers(jsonReader);
			  } else if (name.equals("linked_user")) {
				  parseLinkedUsers(jsonReader);
			  } else if (name.equals("widgets")) {
				  parseWidgets(jsonReader);
			  } else if (name.equals("panels")) {
				  parsePanels(jsonReader);
			  } else if (name.equals("periphs")) {
				  parsePeriphs(jsonReader);
			  } else {
			    // Unknown keys are skipped whole, including any nested arrays or objects, so extra
			    // server fields do not stop parsing.
			    jsonReader.skipValue();
			  }
			}
			jsonReader.endObject();
			jsonReader.close();
			// Reached only when every key was consumed without an exception, so endTransaction in
			// finally then commits. Any exception skips this line, so endTransaction rolls back
			// every insert made in this call.
			database.setTransactionSuccessful();
			// marker for the database being loaded
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
			// Set only after a full parse. A failed parse does not reset it to false, so an
			// earlier true value stays.
			sp.edit().putBoolean("db_loaded", true).commit();
		} catch (UnsupportedEncodingException ex) {
			// Each caught failure is logged and turned into a false return. The transaction was
			// not marked successful, so it is rolled back.
			Log.e("[MainJsonParser - UnsupportedEncodingException]", ex.getLocalizedMessage(), ex);
			result = false;
		} catch (IOException ex) {
			Log.e("[MainJsonParser - IOException]", ex.getLocalizedMessage(), ex);
			result = false;
		} catch (SQLException ex) {
			Log.e("[MainJsonParser - SQLException]", ex.getLocalizedMessage(), ex);
			result = false;
		} catch(IllegalStateException ex) {
			// Gson's reader throws IllegalStateException when the next token is not the expected
			// kind, for example a string where beginArray expects an array.
			Log.e("[MainJsonParser - IllegalStateException]", ex.getLocalizedMessage(), ex);
			result = false;
		} finally {
			// Runs on every exit, including a thrown NotLoggedInException, so the transaction is
			// always closed: committed if marked successful, otherwise rolled back.
			database.endTransaction();
		}
		return result;
	}
	
	/*
	INSERT OR IGNORE INTO rooms (id,name,outside,image) values (?,?,?,?)
	 */
	private void parseRooms(JsonReader jsonReader) throws IOException {
		DbHelper dbHelper = DbHelper.getInstance();
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// Compiled once and reused for every row, and each executeInsert uses the current
		// bindings. OR IGNORE drops a row that breaks a uniqueness or other constraint instead of
		// failing the whole transaction.
		SQLiteStatement stmt = database.compileStatement("INSERT OR IGNORE INTO rooms (id,name,outside,image) values (?,?,?,?)");
		// Expects an array of arrays, each inner array being a positional row [id, name, outside,
		// image, ...].
		jsonReader.beginArray();
		while (jsonReader.hasNext()) {
			jsonReader.beginArray();
			// The body reads a whole row and then skips to its end, so this loop runs once per
			// inner array. An empty inner array inserts nothing.
			while (jsonReader.hasNext()) {
				long id = jsonReader.nextLong();
				String name = jsonReader.nextString();
				// Gson's nextLong also parses a quoted number, so both 1 and "1" are accepted for
				// outside.
				long outside = jsonReader.nextLong();
				String image = jsonReader.nextString();
				// skip the remaining values that do not matter
				while (jsonReader.peek() != JsonToken.END_ARRAY) {
					jsonReader.skipValue();
				}
				// insert into database
				stmt.bindLong(1, id);
				stmt.bindString(2, name);
				stmt.bindLong(3, outside);
				stmt.bindString(4, image);
				stmt.executeInsert();
			}
		    jsonReader.endArray();
		  }
		  jsonReader.endArray();
	}
	
	/*
	 * INSERT OR IGNORE INTO utilisations (id,name) values (?,?)
	 */
	private void parseUtilisations(JsonReader jsonReader) throws IOException {
		DbHelper dbHelper = DbHelper.getInstance();
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		SQLiteStatement stmt = database.compileStatement("INSERT OR IGNORE INTO utilisations (id,name) values (?,?)");
		jsonReader.beginArray();
		while (jsonReader.hasNext()) {
			jsonReader.beginArray();
			while (jsonReader.hasNext()) {
				long id = jsonReader.nextLong();
				String name = jsonReader.nextString();
				// skip one extra value if present
				if (jsonReader.peek() != JsonToken.END_ARRAY) {
					jsonReader.skipValue();
				}
				// insert into database
				stmt.bindLong(1, id);
				stmt.bindString(2, name);
				stmt.executeInsert();
			}
		    jsonReader.endArray();
		  }
		jsonReader.endArray();
	}
	
	/*
	 INSERT OR IGNORE INTO controllers (id,name,panel_id,isphysical,ip) values (?,?,?,?,?)
	 */
	private void parseControllers(JsonReader jsonReader) throws IOException {
		DbHelper dbHelper = DbHelper.getInstance();
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		SQLiteStatement stmt = database.compileStatement("INSERT OR IGNORE INTO controllers (id,name,panel_id,isphysical,ip) values (?,?,?,?,?)");
		jsonReader.beginArray();
		while (jsonReader.hasNext()) {
			jsonReader.beginArray();
			while (jsonReader.hasNext()) {
				long id = jsonReader.nextLong();
				String name = jsonReader.nextString();
				// panel_id is read as a string and bound as text. A numeric JSON value is kept in
				// its decimal form, since nextString also returns numbers as text.
				String panelId = jsonReader.nextString();
				// skip a value that does not matter
				jsonReader.skipValue();
				// Both "1" and 1 parse here. A non-numeric value throws NumberFormatException,
				// which parse does not catch, so the transaction is rolled back and the exception
				// reaches the caller.
				long isphysical = Integer.parseInt(jsonReader.nextString());
				String ip = jsonReader.nextString();
				// skip the remaining values
				while (jsonReader.peek() != JsonToken.END_ARRAY) {
					jsonReader.skipValue();
				}
				// insert into database
				stmt.bindLong(1, id);
				stmt.bindString(2, name);
				stmt.bindString(3, panelId);
				stmt.bindLong(4, isphysical);
				stmt.bindString(5, ip);
				stmt.executeInsert();
			}
		    jsonReader.endArray();
		  }
		jsonReader.endArray();
	}
	
	/*
	 * INSERT OR IGNORE INTO linked_user (id,name) values (?,?)
	 */
	private void parseLinkedUsers(JsonReader jsonReader) throws IOException {
		DbHelper dbHelper = DbHelper.getInstance();
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		SQLiteStatement stmt = database.compileStatement("INSERT OR IGNORE INTO linked_user (id,name) values (?,?)");
		jsonReader.beginArray();
		while (jsonReader.hasNext()) {
			jsonReader.beginArray();
			while (jsonReader.hasNext()) {
				long id = jsonReader.nextLong();
				String name = jsonReader.nextString();
				// skip the remaining values
				while (jsonReader.peek() != JsonToken.END_ARRAY) {
					jsonReader.skipValue();
				}
				// insert into database
				stmt.bindLong(1, id);
				stmt.bindString(2, name);
				stmt.executeInsert();
			}
		    jsonReader.endArray();
		  }
		jsonReader.endArray();
	}
	
	/*
	 * INSERT OR IGNORE INTO widgets (user_widget_id,controller_module_id,panel_id,controller_wizard_id,type,params) values (?,?,?,?,?,?)
	 */
	private void parseWidgets(JsonReader jsonReader) throws IOException {
		DbHelper dbHelper = DbHelper.getInstance();
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		SQLiteStatement stmt = database.compileStatement("INSERT OR IGNORE INTO widgets (user_widget_id,controller_module_id,panel_id,controller_wizard_id,type,params) values (?,?,?,?,?,?)");
		// Unlike the positional readers, widgets arrive as an array of objects keyed by column
		// name, so the key order inside an object does not matter.
		jsonReader.beginArray();
		while (jsonReader.hasNext()) {
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
			  String name = jsonReader.nextName();
			  if (name.equals("user_widget_id")) {
				  // Each key binds straight to its placeholder. A key repeated within one object
				  // keeps its last value, and a placeholder never bound is inserted as null.
				  stmt.bindLong(1, jsonReader.nextLong());
			  } else if (name.equals("controller_module_id")) {
				  stmt.bindLong(2, jsonReader.nextLong());
			  } else if (name.equals("panel_id")) {
				  stmt.bindLong(3, jsonReader.nextLong());
			  } else if (name.equals("controller_wizard_id")) {
				  stmt.bindLong(4, jsonReader.nextLong());
			  } else if (name.equals("type")) {
				  stmt.bindString(5, jsonReader.nextString());
			  } else if (name.equals("params")) {
				  stmt.bindString(6, jsonReader.nextString());
			  } else {
			    jsonReader.skipValue();
			  }
			}
			// reach the end of the json object
			jsonReader.endObject();
			// insert into database now that all values are saved in the query
			stmt.executeInsert();
			// a key the next object omits is inserted as null, not as this object's value
			stmt.clearBindings();
		  }
		jsonReader.endArray();
	}
	
	/*
	 * INSERT OR IGNORE INTO panels (panel_id,name,img,panel_type_id) values (?,?,?,?)
	 */
	private void parsePanels(JsonReader jsonReader) throws IOException {
		DbHelper dbHelper = DbHelper.getInstance();
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		SQLiteStatement stmt = database.compileStatement("INSERT OR IGNORE INTO panels (panel_id,name,img,panel_type_id) values (?,?,?,?)");
		jsonReader.beginArray();
		// Holds the last panel_id read and is not reset between objects. linkList and widgetList
		// use its current value, so panel_id must come before them within an object. Otherwise
		// their rows are stored under the previous panel's id, or -1 for the first panel.
		long panelId = -1;
		while (jsonReader.hasNext()) {
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
			  String name = jsonReader.nextName();
			  if (name.equals("panel_id")) {
				  panelId = jsonReader.nextLong();
				  stmt.bindLong(1, panelId);
			  } else if (name.equals("name")) {
				  stmt.bindString(2, jsonReader.nextString());
			  } else if (name.equals("img")) {
				  stmt.bindString(3, jsonReader.nextString());
			  } else if (name.equals("panel_type_id")) {
				  stmt.bindLong(4, jsonReader.nextLong());
			  } else if (name.equals("linkList")) {
				  // Nested rows are inserted at once, before this panel's own row, which only
				  // executes after endObject.
				  parseLinkList(jsonReader, panelId);
			  } else if (name.equals("widgetList")) {
				  parsePanelsToWidgets(jsonReader, panelId);
			  } else {
			    jsonReader.skipValue();
			  }
			}
			// reach the end of the json object
			jsonReader.endObject();
			// insert into database now that all values are saved in the query
			stmt.executeInsert();
			// a key the next object omits is inserted as null, not as this object's value
			stmt.clearBindings();
		  }
		jsonReader.endArray();
	}
	
	/*
	 * INSERT OR IGNORE INTO favorite (panel_id,controller_module_id) values (?,?)
	 */
	private void parseLinkList(JsonReader jsonReader, long panelId) throws IOException {
		DbHelper dbHelper = DbHelper.getInstance();
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// Compiled anew for each panel that has a linkList. It is a separate statement, so the
		// panel statement's pending bindings are untouched.
		SQLiteStatement stmt = database.compileStatement("INSERT OR IGNORE INTO favorite (panel_id,controller_module_id) values (?,?)");
		// linkList is a flat array of numbers. Panel 7 with [12, 15] inserts (7, 12) and (7, 15)
		// into favorite.
		jsonReader.beginArray();
		while (jsonReader.hasNext()) {
			// bind panel ID
			stmt.bindLong(1, panelId);
			// bind controller_module_id
			stmt.bindLong(2, jsonReader.nextLong());
			// insert in database
			stmt.executeInsert();
		}
		jsonReader.endArray();
	}
	
	/*
	INSERT OR IGNORE INTO paneltowidget (md5_primary_key,panel_id,user_widget_id) values (?,?,?)
	 */
	private void parsePanelsToWidgets(JsonReader jsonReader, long panelId) throws IOException {
		DbHelper dbHelper = DbHelper.getInstance();
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		SQLiteStatement stmt = database.compileStatement("INSERT OR IGNORE INTO paneltowidget (md5_primary_key,panel_id,user_widget_id) values (?,?,?)");
		jsonReader.beginArray();
		while (jsonReader.hasNext()) {
			// widgetList is a flat array of user_widget_id numbers for the panel passed in.
			long user_widget_id = jsonReader.nextLong();
			// md5 string for primary key
			try {
				// The primary key is the MD5 of the two ids in decimal with a '/' between them. For
				// example, panel 3 and widget 45 hash the string "3/45", apart from panel 34 and widget 5.
				byte[] bytes = (""+panelId+"/"+user_widget_id).getBytes("UTF-8");
				MessageDigest md = MessageDigest.getInstance("MD5");
	            byte[] md5sum = md.digest(bytes);
	            // MD5 yields 16 bytes. BigInteger with signum 1 reads them as a non-negative
	            // number, and toString(16) writes lowercase hex without leading zeros, so a key
	            // may be shorter than 32 digits.
	            BigInteger bigInt = new BigInteger(1,md5sum);
	            String md5 = bigInt.toString(16);
				stmt.bindString(1, md5);
				// insert correspondence panel_id <=> user_widget_id in the database
				stmt.bindLong(2, panelId);
				stmt.bindLong(3, user_widget_id);
				stmt.executeInsert();
			} catch (NoSuchAlgorithmException ex) {
				// Only logged: that pair is not inserted and the loop reads the next id.
				Log.e("[MainJsonParser - NoSuchAlgorithmException]", ex.getLocalizedMessage(), ex);
			}
		}
		jsonReader.endArray();
	}
	
	/*
	 * INSERT OR IGNORE INTO periphs (controller_module_id,custom_name,active,controller_id,module_id,value_unit,action,value_type,module_name,alias,type,sub_type,room_id,utilisation_id,last_value_change,last_value,error,active_macro,default_image,last_action,battery_alert,hide_periph_config,params,photo) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
	 */
	private void parsePeriphs(JsonReader jsonReader) throws IOException {
		DbHelper dbHelper = DbHelper.getInstance();
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		SQLiteStatement stmt = database.compileStatement("INSERT OR IGNORE INTO periphs (controller_module_id,custom_name,active,controller_id,module_id,value_unit,action,value_type,module_name,alias,type,sub_type,room_id,utilisation_id,last_value_change,last_value,error,active_macro,default_image,last_action,battery_alert,hide_periph_config,params,photo) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		jsonReader.beginArray();
		// Same rule as panelId in parsePanels. controller_module_id must precede value_list and
		// macro_list in an object, or those child rows take the previous periph's id, or -1 for
		// the first periph.
		long controlerModuleId = -1;
		while (jsonReader.hasNext()) {
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
			  String name = jsonReader.nextName();
			  // Each of the 24 placeholders maps one-to-one to a named key. Missing keys stay
			  // unbound and insert as null.
			  if (name.equals("controller_module_id")) {
				  controlerModuleId = jsonReader.nextLong();
				  stmt.bindLong(1, controlerModuleId);
			  } else if (name.equals("custom_name")) {
				  stmt.bindString(2, jsonReader.nextString());
			  } else if (name.equals("active")) {
				  stmt.bindLong(3, jsonReader.nextLong());
			  } else if (name.equals("controller_id")) {
				  stmt.bindLong(4, jsonReader.nextLong());
			  } else if (name.equals("module_id")) {
				  stmt.bindLong(5, jsonReader.nextLong());
			  } else if (name.equals("value_unit")) {
				  stmt.bindString(6, jsonReader.nextString());
			  } else if (name.equals("action")) {
				  stmt.bindLong(7, jsonReader.nextLong());
			  } else if (name.equals("value_type")) {
				  stmt.bindString(8, jsonReader.nextString());
			  } else if (name.equals("module_name")) {
				  stmt.bindString(9, jsonReader.nextString());
			  } else if (name.equals("alias")) {
				  stmt.bindString(10, jsonReader.nextString());
			  } else if (name.equals("type")) {
				  stmt.bindString(11, jsonReader.nextString());
			  } else if (name.equals("sub_type")) {
				  stmt.bindString(12, jsonReader.nextString());
			  } else if (name.equals("room_id")) {
				  stmt.bindLong(13, jsonReader.nextLong());
			  } else if (name.equals("utilisation_id")) {
				  stmt.bindLong(14, jsonReader.nextLong());
			  } else if (name.equals("last_value_change")) {
				  stmt.bindString(15, jsonReader.nextString());
			  } else if (name.equals("last_value")) {
				  stmt.bindString(16, jsonReader.nextString());
			  } else if (name.equals("error")) {
				  stmt.bindLong(17, jsonReader.nextLong());
			  } else if (name.equals("active_macro")) {
				  stmt.bindString(18, jsonReader.nextString());
			  } else if (name.equals("default_image")) {
				  stmt.bindString(19, jsonReader.nextString());
			  } else if (name.equals("last_action")) {
				  stmt.bindString(20, jsonReader.nextString());
			  } else if (name.equals("battery_alert")) {
				  stmt.bindLong(21, jsonReader.nextLong());
			  } else if (name.equals("hide_periph_config")) {
				  stmt.bindLong(22, jsonReader.nextLong());
			  } else if (name.equals("params")) {
				  stmt.bindString(23, jsonReader.nextString());
			  } else if (name.equals("photo")) {
				  stmt.bindString(24, jsonReader.nextString());
			  } else if (name.equals("value_list")) {
				  // Child rows are written at once, under the id read so far, before this periph's
				  // own row.
				  parseValueList(jsonReader, controlerModuleId);
			  } else if (name.equals("macro_list")) {
				  parseMacroList(jsonReader, controlerModuleId);
			  } else {
			    jsonReader.skipValue();
			  }
			}
			// reach the end of the json object
			jsonReader.endObject();
			// insert into database now that all values are saved in the query
			stmt.executeInsert();
			// a key the next object omits is inserted as null, not as this object's value
			stmt.clearBindings();
		  }
		jsonReader.endArray();
	}
	
	/*
	 * INSERT OR IGNORE INTO valuelist (md5_primary_key,controller_module_id,value,name,img,allowed) values (?,?,?,?,?,?)
	 */
	private void parseValueList(JsonReader jsonReader, long controllerModuleId) throws IOException {
		DbHelper dbHelper = DbHelper.getInstance();
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		SQLiteStatement stmt = database.compileStatement("INSERT OR IGNORE INTO valuelist (md5_primary_key,controller_module_id,value,name,img,allowed) values (?,?,?,?,?,?)");
		jsonReader.beginArray();
		while (jsonReader.hasNext()) {
			jsonReader.beginArray();
			while (jsonReader.hasNext()) {
				// Rows are positional [value, name, img, allowed, ...]. value is read as a string,
				// so a numeric value is stored as its decimal text.
				String value = jsonReader.nextString();
				String vName = jsonReader.nextString();
				String img = jsonReader.nextString();
				long allowed = jsonReader.nextLong();
				// skip the remaining values
				while (jsonReader.peek() != JsonToken.END_ARRAY) {
					jsonReader.skipValue();
				}
				// get md5 for primary key
				if (value != null && vName != null && img != null) {
					try {
						// The key text joins the fields with no separator. Module 5, value "1",
						// name "On", image "on.png" and allowed 1 hash the text "51Onon.png1".
						byte[] bytes = (""+controllerModuleId+value+vName+img+allowed).getBytes("UTF-8");
						MessageDigest md = MessageDigest.getInstance("MD5");
			            byte[] md5sum = md.digest(bytes);
			            BigInteger bigInt = new BigInteger(1,md5sum);
			            String md5 = bigInt.toString(16);
						stmt.bindString(1, md5);
						// insert into database
						stmt.bindLong(2, controllerModuleId);
						stmt.bindString(3, value);
						stmt.bindString(4, vName);
						stmt.bindString(5, img);
						stmt.bindLong(6, allowed);
						stmt.executeInsert();
					} catch (NoSuchAlgorithmException ex) {
						Log.e("[MainJsonParser - NoSuchAlgorithmException]", ex.getLocalizedMessage(), ex);
					}
				}
			}
		    jsonReader.endArray();
		  }
		jsonReader.endArray();
	}
	
	/*
	 * INSERT OR IGNORE INTO macrolist (md5_primary_key,controller_module_id,id,name,visible,dynamic,img) values (?,?,?,?,?,?,?)
	 */
	private void parseMacroList(JsonReader jsonReader, long controllerModuleId) throws IOException {
		DbHelper dbHelper = DbHelper.getInstance();
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		SQLiteStatement stmt = database.compileStatement("INSERT OR IGNORE INTO macrolist (md5_primary_key,controller_module_id,id,name,visible,dynamic,img) values (?,?,?,?,?,?,?)");
		jsonReader.beginArray();
		while (jsonReader.hasNext()) {
			jsonReader.beginArray();
			while (jsonReader.hasNext()) {
				// Rows are positional [id, name, visible, dynamic, img, ...].
				long id = jsonReader.nextLong();
				String mName = jsonReader.nextString();
				long visible = jsonReader.nextLong();
				long dynamic = jsonReader.nextLong();
				String img = jsonReader.nextString();
				// skip the remaining values
				while (jsonReader.peek() != JsonToken.END_ARRAY) {
					jsonReader.skipValue();
				}
				// at least 1 value to insert into the database
				if (mName != null) {
					// get md5 for primary key
					try {
						// the values as text, '/' between them, so module 1 macro 23 and module 12 macro 3 differ
						byte[] bytes = (""+controllerModuleId+"/"+id+"/"+mName+"/"+visible+"/"+dynamic).getBytes("UTF-8");
						MessageDigest md = MessageDigest.getInstance("MD5");
			            byte[] md5sum = md.digest(bytes);
			            BigInteger bigInt = new BigInteger(1,md5sum);
			            String md5 = bigInt.toString(16);
						stmt.bindString(1, md5);
						// insert into database
						stmt.bindLong(2, controllerModuleId);
						stmt.bindLong(3, id);
						stmt.bindString(4, mName);
						stmt.bindLong(5, visible);
						stmt.bindLong(6, dynamic);
						stmt.bindString(7, img);
						stmt.executeInsert();
					} catch (NoSuchAlgorithmException ex) {
						Log.e("[MainJsonParser - NoSuchAlgorithmException]", ex.getLocalizedMessage(), ex);
					}
				}
			}
		    jsonReader.endArray();
		  }
		jsonReader.endArray();
	}
	
	/**
	 * Any value other than 1 ends parsing with NotLoggedInException. parse does not catch it, so
	 * pending inserts roll back and the caller receives the exception. nextInt also accepts a
	 * numeric string such as "1".
	 */
	private void manageFieldConnected(JsonReader jsonReader) throws NotLoggedInException, IOException {
		int connected = jsonReader.nextInt();
		if (connected != 1) {
			throw new NotLoggedInException();
		}
	}
	private void manageFieldIp(JsonReader jsonReader) throws IOException {
		String ip = jsonReader.nextString();
		// save item in shared preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		// commit writes synchronously and returns only once the value is stored; the other
		// preference handlers do the same.
		sp.edit().putString("ip", ip).commit();
	}
	private void manageFieldS(JsonReader jsonReader) throws IOException {
		String sValue = jsonReader.nextString();
		// save item in shared preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		sp.edit().putString("s", sValue).commit();
	}
	private void manageFieldUserID(JsonReader jsonReader) throws IOException {
		String userIdValue = jsonReader.nextString();
		// save item in shared preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		sp.edit().putString("user_id", userIdValue).commit();
	}
	private void manageFieldM(JsonReader jsonReader) throws IOException {
		String mValue = jsonReader.nextString();
		// save item in shared preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		sp.edit().putString("m", mValue).commit();
	}
	private void manageFieldGroupId(JsonReader jsonReader) throws IOException {
		// Stored only in AppSettings, not in preferences.
		AppSettings.setGroupId(jsonReader.nextInt());
	}
	private void manageFieldBg(JsonReader jsonReader) throws IOException {
		String bgUrl = jsonReader.nextString();
		// save item in shared preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		// Kept both in preferences and in AppSettings, like tz_offset and theme below.
		sp.edit().putString("icon_bg", bgUrl).commit();
		// save item to application settings
		AppSettings.setIconBgURL(bgUrl);
	}
	private void manageFieldOffset(JsonReader jsonReader) throws IOException {
		long offset = jsonReader.nextLong();
		// save item in shared preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		sp.edit().putLong("tz_offset", offset).commit();
		// save item to application settings
		AppSettings.setTzOffset(offset);
	}
	private void manageFieldLng(JsonReader jsonReader) throws IOException {
		// The code is always saved in preferences. Only fr, en and es change the locale; any other
		// code, such as "de", leaves the current locale as it is.
		String langCode = jsonReader.nextString();
		// save item in shared preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		sp.edit().putString("lng", langCode).commit();
		// only supported languages change the app locale
		if (langCode != null && (langCode.equals("fr") || langCode.equals("en") || langCode.equals("es"))) {
			// save item to application settings
			AppSettings.setLocale(langCode);
			// change locale
			Locale locale = new Locale(langCode);
			// Changes the process-wide default Locale. It then pushes a new Configuration carrying
			// only that locale to the app resources, so later string lookups use the new language.
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
            MyApplication.getAppContext().getResources().updateConfiguration(config, MyApplication.getAppContext().getResources().getDisplayMetrics());
            // save locale info in app setting
            AppSettings.setLocale(langCode);
		}
	}

	private void manageFieldTheme(JsonReader jsonReader) throws IOException {
		String thRes = jsonReader.nextString();
		// save to shared preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		sp.edit().putString("theme", thRes).commit();
		// save also to application settings
		AppSettings.setTheme(thRes);
	}
	/**
	 * Collects the integer array into a JSONArray and stores its text, so [1, 4, 7] becomes
	 * "[1,4,7]" under "rights". An empty array writes nothing, so the previous value stays.
	 */
	private void manageFieldsRights(JsonReader jsonReader) throws IOException {
		JSONArray jsA = new JSONArray();
		jsonReader.beginArray();
		while(jsonReader.hasNext()) {
			jsA.put(jsonReader.nextInt());
		}
		jsonReader.endArray();
		if (jsA.length() > 0) {
			// save to shared preferences
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
			sp.edit().putString("rights", jsA.toString()).commit();
		}
	}
	/**
	 * Works like rights but stores under "favorite"; an empty array keeps the old list.
	 */
	private void manageFieldAppFavorite(JsonReader jsonReader) throws IOException {
		JSONArray jsA = new JSONArray();
		jsonReader.beginArray();
		while(jsonReader.hasNext()) {
			jsA.put(jsonReader.nextInt());
		}
		jsonReader.endArray();
		if (jsA.length() > 0) {
			// save to shared preferences
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
			sp.edit().putString("favorite", jsA.toString()).commit();
		}
	}
}
