/*
 * Keeps a display mode per panel, list or 2D plan, in a lazily created singleton backed by the
 * panelmode table. getInstance loads all rows on first use, or starts empty when the table has
 * none. put updates both the in-memory array and the table, and get returns list mode for any
 * panel without an entry.
 */
package com.galvitra.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;

public class PanelModeChoice {
	
	public static final int LIST     = 0;
	public static final int PLAN_2D  = 1;
	
	private static PanelModeChoice sPanelMode = null;
	
	private SparseIntArray mPanelModeArray = new SparseIntArray();
	
	public static PanelModeChoice getInstance() {
		if (sPanelMode == null)
			sPanelMode = getPanelModeFromBdd();
		if (sPanelMode == null)
			sPanelMode = new PanelModeChoice();
		return sPanelMode;		
	}
	
	private static PanelModeChoice getPanelModeFromBdd() {
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM panelmode", null);
		PanelModeChoice panelMode = null;

		if(cursor.getCount() > 0) {
			panelMode = new PanelModeChoice();
			for(int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				int panelId   = cursor.getInt(cursor.getColumnIndex("panel_id"));
				int mode      = cursor.getInt(cursor.getColumnIndex("panel_mode"));
				// Loading goes through put, so each row read is also written back to the table
				// with replace-on-conflict.
				panelMode.put(panelId, mode);
			}
			cursor.close();
		} else {
			cursor.close();
		}
		return panelMode;
	}
	
	public int get (int panelId) { 
        return mPanelModeArray.get(panelId, LIST); 
	}

	public void put (int panelId, int value) {
		// Values other than LIST and PLAN_2D are ignored, leaving the previous mode in place.
		if (value == LIST || value == PLAN_2D) {
			mPanelModeArray.put(panelId, value);
			SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("panel_id", panelId);
			values.put("panel_mode", value);
			db.insertWithOnConflict("panelmode", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Rewrites every in-memory entry with replace-on-conflict, the same write put already makes
	 * for each entry.
	 */
	public void save() {
		for (int i = 0; i < mPanelModeArray.size(); i++) {
			SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("panel_id", mPanelModeArray.keyAt(i));
			values.put("panel_mode", mPanelModeArray.valueAt(i));
			db.insertWithOnConflict("panelmode", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}	
	}
}
