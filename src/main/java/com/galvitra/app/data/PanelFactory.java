/*
 * Builds Panel objects for a panel id from the local SQLite tables, or for the favorites panel
 * from a JSON list of node ids kept in shared preferences. Recent panels are held in a small
 * static in-memory map. Each getPanel call reads the database, stores the panel in panelMap and
 * appends its id to mostRecentPanels. When that list grows past the limit, the oldest panels are
 * written to protostuff files on disk and dropped from the map. Peripheral display names are built
 * from utilisation, custom and room names, and each peripheral list is kept sorted by that name.
 */
package com.galvitra.app.data;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.runtime.RuntimeSchema;
import com.galvitra.app.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PanelFactory {

	/**
	 * Sentinel id passed to getPanel to build the favorites panel from preferences instead of the
	 * panels table.
	 */
	public static final int FAVORITE_PANEL_ID = -100;

	private final static String FILENAME_BEGIN = "panel_";
	private final static String FILE_EXTENSION = ".ser";

	/**
	 * Panels held in RAM, keyed by panel id; a panel must still be here for cachePanel to write it
	 * to disk.
	 */
	private static SparseArray<Panel> panelMap = new SparseArray<Panel>();
	/**
	 * Ids in the order their panels were loaded, oldest at the head; manageRamCache evicts from
	 * the head.
	 */
	private static LinkedList<Integer> mostRecentPanels = new LinkedList<Integer>();
	private static final int MAX_RAM_CACHE = 3; //How many panels we keep in the memory map

	public static Panel getPanel(int id) {
		Panel panel = null;
		
		if (id == FAVORITE_PANEL_ID) {
			panel = getFavoritePanelFromBdd();
		} else {
			panel = getPanelFromBdd(id);
		}

		// Both loaders shown always return a panel, even an empty one, so this branch is taken for
		// every id.
		if (panel != null) {
			panelMap.put(id, panel);
			// The id is appended on every call even if already listed, so a panel fetched twice
			// takes two slots.
			mostRecentPanels.add(id);
			manageRamCache();
		}

		return panel;
	}

	//We keep the memory cache not too big...
	private static void manageRamCache() {
		// Example with a limit of 3: after loading panels 4, 5, 6 and 8, id 4 is taken from the
		// head, written to disk and deleted from the map.
		while(mostRecentPanels.size() > MAX_RAM_CACHE) {
			int key = mostRecentPanels.remove();
			//cache it on disk before deleting from RAM
			PanelFactory.cachePanel(key);
			// cachePanel reads the panel from panelMap, so the delete has to come after it or
			// nothing would be written.
			panelMap.delete(key);
		}
	}

	/**
	 * Reads the panel type, then every widget linked through paneltowidget. Widgets with a module
	 * id become peripherals sorted by name, widgets with only a wizard id become Wizard entries,
	 * and rows with neither are skipped. An unknown id still yields a panel, with type 0 and empty
	 * lists.
	 */
	private static Panel getPanelFromBdd(int id) {
		ArrayList<Periph> periphList = new ArrayList<Periph>();
		List<Wizard> wizardList = new ArrayList<Wizard>();

		SQLiteDatabase db	= DbHelper.getInstance().getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT panel_type_id FROM panels WHERE panel_id=" + id, null);

		int nbPanel = cursor.getCount();
		final int panelType;

		// Any count other than one, including a missing panel, falls back to type 0, which
		// getPeriphFullName treats as a type that uses the custom name alone.
		if (nbPanel == 1) {
			cursor.moveToFirst();
			panelType	= cursor.getInt(cursor.getColumnIndex("panel_type_id"));
			cursor.close();
		} else {
			cursor.close();
			panelType	= 0;
		}

		cursor = db.rawQuery("SELECT user_widget_id,controller_module_id,controller_wizard_id FROM widgets WHERE user_widget_id IN (SELECT user_widget_id FROM paneltowidget WHERE panel_id=" + id + ")", null);

		int nbFound = cursor.getCount();

		Periph periph;
		int widgetId, nodeId, wizardId;

		if (nbFound > 0) {
			for(int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				widgetId	= cursor.getInt(cursor.getColumnIndex("user_widget_id"));
				nodeId		= cursor.getInt(cursor.getColumnIndex("controller_module_id"));
				wizardId		= cursor.getInt(cursor.getColumnIndex("controller_wizard_id"));

				// The module id wins when a row has both ids set.
				if (nodeId != 0) {
					periph = getPeriphFromBdd(panelType, nodeId, widgetId);
					if (periph != null) {
						addPeriphByOrder(periphList, periph);
					}
				}
				else if (wizardId != 0) {
					Wizard wizard = new Wizard();
					wizard.id = wizardId;
					wizard.userWidgetId = widgetId;
					wizardList.add(wizard);
				}
			}
			cursor.close();
		} else {
			cursor.close();
		}

		Panel panel = new Panel();
		panel.id = id;
		panel.panelType = panelType;
		panel.periphList = periphList;
		panel.wizardList = wizardList;		

		return panel;
	}

	/**
	 * A missing "favorite" key gives "[]". Text that fails to parse leaves the array null, so the
	 * panel comes back empty.
	 */
	private static Panel getFavoritePanelFromBdd() {
		ArrayList<Periph> periphList = new ArrayList<Periph>();
		ArrayList<Wizard> wizardList = new ArrayList<Wizard>();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		String favoriteStr = sharedPref.getString("favorite", "[]");
		JSONArray favoriteJson = null;
		try {
			favoriteJson = new JSONArray(favoriteStr);
		} catch (JSONException e1) {}


		if (favoriteJson != null && favoriteJson.length() > 0)
		{
			for (int i=0; i < favoriteJson.length(); i++)
			{
				int nodeId=0;
				// Entries that are not integers stay 0 and, like negative ids, are skipped.
				try {	nodeId = favoriteJson.getInt(i); } catch (JSONException e) {}
				if (nodeId > 0) {
					// Type 1 is passed so names get the utilisation and room parts, and widget id
					// 0 is passed because favorites are not linked to widgets.
					Periph periph = getPeriphFromBdd(1, nodeId, 0);
					if (periph != null) {
						addPeriphByOrder(periphList, periph);
					}
				}
			}
		}
				
		Panel panel = new Panel();
		panel.panelType   = 1;
		panel.periphList  = periphList;
		panel.wizardList  = wizardList;

		return panel;
	}

	/**
	 * Returns null unless exactly one periphs row matches the node, so both duplicate and absent
	 * rows drop the peripheral.
	 */
	protected static Periph getPeriphFromBdd(int panelType, int nodeId, int widgetId) {
		Periph periph;
		SQLiteDatabase db	= DbHelper.getInstance().getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM periphs WHERE controller_module_id=" + nodeId, null);


		int nbFound = cursor.getCount();

		String customName, fullName, imageURL, valueStr, valueUnit, periphType, params, activeMacro, valueType, valueDate, moduleName;
		int controllerId, moduleId, moduleTypeId, utilisationId, roomId;
		Periph.PeriphType type;

		if (nbFound == 1)
		{
			cursor.moveToFirst();
			customName		= cursor.getString(cursor.getColumnIndex("custom_name"));
			imageURL		= cursor.getString(cursor.getColumnIndex("default_image"));
			valueStr		= cursor.getString(cursor.getColumnIndex("last_value"));
			valueUnit		= cursor.getString(cursor.getColumnIndex("value_unit"));
			valueDate		= cursor.getString(cursor.getColumnIndex("last_value_change"));
			valueType		= cursor.getString(cursor.getColumnIndex("value_type"));
			activeMacro		= cursor.getString(cursor.getColumnIndex("active_macro"));
			controllerId	= cursor.getInt(cursor.getColumnIndex("controller_id"));
			moduleId		= cursor.getInt(cursor.getColumnIndex("module_id"));
			moduleTypeId	= cursor.getInt(cursor.getColumnIndex("action"));
			utilisationId	= cursor.getInt(cursor.getColumnIndex("utilisation_id"));
			// The column "module_name" is used both for naming and as moduleName.
			moduleName		= cursor.getString(cursor.getColumnIndex("module_name"));
			roomId			= cursor.getInt(cursor.getColumnIndex("room_id"));
			params			= cursor.getString(cursor.getColumnIndex("params"));
			periphType		= cursor.getString(cursor.getColumnIndex("type"));
			
			type = getPeriphType(moduleId, moduleTypeId);
			fullName = getPeriphFullName(panelType, utilisationId, customName, moduleName, roomId);
			
			periph = new Periph();
			periph.id            = nodeId;
			periph.userWidgetId  = widgetId;
			periph.customName    = customName;
			periph.fullName      = fullName;
			periph.img           = imageURL;
			periph.valueString   = valueStr;
			periph.valueUnit     = valueUnit;
			periph.valueDate     = valueDate;
			periph.valueType     = valueType;
			periph.activeMacro   = activeMacro;
			periph.controllerId  = controllerId;
			periph.type		     = periphType;
			periph.periphType    = type;
			periph.params        = params;
			periph.utilisationId = utilisationId;
			periph.roomId        = roomId;
			periph.moduleName    = moduleName;

		} else{
			periph = null;
		}
		if(cursor!=null) cursor.close();

		return periph;
	}

	/**
	 * Linear insertion that keeps the list sorted by fullName, ignoring case; a new item goes
	 * before existing items with an equal name. Example: inserting "light" into ["Lamp",
	 * "Shutter"] passes "Lamp" and stops at "Shutter", giving index 1.
	 */
	private static void addPeriphByOrder(List<Periph> list, Periph periph) {
		int i = 0;
		while (i < list.size() && periph.fullName.compareToIgnoreCase(list.get(i).fullName) > 0)
			i++;
		list.add(i, periph);
	}

	/**
	 * The checks run in order, so a module id of 54 with action type 1 is classed as an actuator.
	 * Anything matching no rule is a sensor.
	 */
	protected static Periph.PeriphType getPeriphType(int moduleId, int moduleTypeId) {
		Periph.PeriphType type;
		if (moduleId == 7) {
			//IP camera module
			type = Periph.PeriphType.CAMERA;
		}
		else if (moduleId == 31) {
			//GPS module
			type = Periph.PeriphType.GPS;
		}
		else if (moduleTypeId == 1)
			type = Periph.PeriphType.ACTUATOR;
		else if (moduleId == 54)
			type = Periph.PeriphType.WEBVIEW;
		else
			type = Periph.PeriphType.SENSOR;
		return type;
	}

	/**
	 * Panel types 1, 2 and 7 build "<utilisation or module name> <custom name> <room>". Other types
	 * use the custom name alone.
	 */
	static String getPeriphFullName(int panelType, int utilisationId, String customName, String moduleName, int roomId) {
		SQLiteDatabase db	= DbHelper.getInstance().getWritableDatabase();
		Cursor cursor;
		String fullName = "";

		boolean forceName, useRoom;

		// Only these types turn on both the fallback name and the room suffix.
		if (panelType == 1 || panelType == 2 || panelType == 7 )
		{
			forceName	= true;
			useRoom		= true;
		} else{
			forceName	= false;
			useRoom		= false;
		}

		// The utilisation or module name is used only when the custom name is empty. A utilisation
		// id of 0 or below falls back to the module name, and an unmatched utilisation id adds
		// nothing.
		if (forceName && customName.length() == 0) {
			if (utilisationId <= 0) {
				fullName += moduleName;
			} else {
				cursor = db.rawQuery("SELECT name FROM utilisations WHERE id=" + utilisationId, null);
				int nbFound = cursor.getCount();
				if (nbFound == 1)
				{
					cursor.moveToFirst();
					fullName += cursor.getString(cursor.getColumnIndex("name"));
					cursor.close();
				} else {
					cursor.close();
				}
			}
		}

		if (customName.length() > 0)
		{
			if (fullName.length() != 0)
				fullName += " ";
			fullName += customName;

		}

		// Example for type 1: custom name "Desk" with room "Office" gives "Desk Office"; an empty
		// custom name with utilisation "Light" gives "Light Office".
		if (useRoom && roomId > 0)
		{
			cursor = db.rawQuery("SELECT name FROM rooms WHERE id=" + roomId, null);

			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				String roomName = cursor.getString(cursor.getColumnIndex("name"));
				fullName += " " + roomName;
				cursor.close();
			} else {
				cursor.close();
			}
		}

		//On supprime les caractères spéciaux (couleurs...français américain...) et les espaces inutiles
		fullName = fullName.replaceAll("\\[.*\\]", "");
		// The greedy pattern above removes everything from the first "[" to the last "]", so "Lamp
		// [red] on [x]" becomes "Lamp ". This line then merges the double space such a removal can
		// leave, and trim strips the ends.
		fullName = fullName.replace("  ", " ");
		fullName = fullName.trim();
		
		return fullName;
	}

	/**
	 * Counterpart of cachePanel: it uses the same panel_<id>.ser name and runtime schema, merging
	 * the file into a fresh Panel, but asks getAbsFilename with false.
	 */
	private static Panel getPanelFromCache(int id)
	{
		// Returns null when getAbsFilename finds no file, and after a read error.
		Schema<Panel> schema = RuntimeSchema.getSchema(Panel.class);
		ProtostuffCache cache = ProtostuffCache.getInstance();
		LinkedBuffer buffer = cache.getBuffer();
		Panel panel = null;
		FileInputStream fis = null;

		try {
			String filename = FILENAME_BEGIN + String.valueOf(id) + FILE_EXTENSION;
			filename = cache.getAbsFilename(filename, false);
			if (filename != null)
			{
				fis = new FileInputStream(filename); 
				panel = new Panel();
				ProtostuffIOUtil.mergeFrom(fis, panel, schema, buffer);
				fis.close();
			}
		}
		catch (IOException e) { Log.e("[PanelFactory]", e.getLocalizedMessage()); panel = null; }
		finally {
			// The shared LinkedBuffer has to be cleared after every use, or the next serialization
			// reuses stale content. The file is closed after a failed read too.
			buffer.clear();
			if (fis != null) try { fis.close(); } catch (IOException e) { }
		}

		return panel;
	}

	/**
	 * Writes the panel currently in panelMap to panel_<id>.ser, replacing any earlier file. Ids
	 * not in the map, and devices below Gingerbread, write nothing, and I/O errors are only
	 * logged.
	 */
	public static void cachePanel(int id){
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD) return; //prior to gingerbread

		Panel panel = panelMap.get(id);
		if (panel == null) 
			return;

		Schema<Panel> schema = RuntimeSchema.getSchema(Panel.class);
		ProtostuffCache cache = ProtostuffCache.getInstance();
		LinkedBuffer buffer = cache.getBuffer();
		FileOutputStream fos = null;

		try {
			String filename = FILENAME_BEGIN + String.valueOf(id) + FILE_EXTENSION;
			filename = cache.getAbsFilename(filename, true);
			File outFile = new File(filename);
			fos = new FileOutputStream(outFile, false); 
			ProtostuffIOUtil.writeTo(fos, panel, schema, buffer);
			fos.close();
		}
		catch (IOException e) { Log.e("[PanelFactory]", e.getLocalizedMessage()); }
		finally {
			buffer.clear();
		}
	}

	/**
	 * The result of delete is ignored, so a missing file is not reported.
	 */
	private static void removePanelFromProtoCache(int id) {

		try {
			String filename = FILENAME_BEGIN + String.valueOf(id) + FILE_EXTENSION;
			File file = new File(ProtostuffCache.getInstance().getAbsFilename(filename, true)); 
			file.delete();
		}
		catch (IOException e) { Log.e("[PanelFactory]", e.getLocalizedMessage()); }

	}

	private static void removePanelFromMemoryCache(int id) {
		Integer value;
		for (int i = 0; i < mostRecentPanels.size(); i++) {
			value = mostRecentPanels.get(i);
			// Unboxes the Integer for the comparison. Only the first matching slot is removed,
			// followed by the map entry.
			if (value == id) {
				mostRecentPanels.remove(i);
				if (panelMap.indexOfKey(id) >= 0)
					panelMap.remove(id);
				break;
			}
		}
	}

	/**
	 * Drops a panel from RAM and deletes its disk file.
	 */
	public static void removePanelFromCache(int id) {
		PanelFactory.removePanelFromMemoryCache(id);
		PanelFactory.removePanelFromProtoCache(id);
	}

	/**
	 * Clears only the RAM structures; files already written to disk stay.
	 */
	public static void clearMemoryCache() {
		PanelFactory.mostRecentPanels.clear();
		PanelFactory.panelMap.clear();
	}
}
