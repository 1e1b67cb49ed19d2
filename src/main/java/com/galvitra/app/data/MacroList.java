/*
 * Reads the visible macros of one controller module from the macrolist table into small holder
 * objects. Only rows with visible=1 are kept. When no row matches, the result is null rather than
 * an empty list, so callers must check for null.
 */
package com.galvitra.app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class MacroList {

    /**
     * Holds one macrolist row; the dynamic column is kept as an int, not a boolean.
     */
    public static class MacroListElmt {
        private int id, isDynamic;
        private String name, img;

        public MacroListElmt(int id, String name, int isDynamic, String img){
            this.id = id;
            this.name = name;
            this.isDynamic = isDynamic;
            this.img = img;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getIsDynamic() {
            return isDynamic;
        }

        public String getImg() {
            return img;
        }
    }

    public static List<MacroListElmt> getWithPeriphId(int controllerModuleId){
        List<MacroListElmt> macroList = null;
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        // The module id is joined straight into the SQL text.
        String query = "SELECT * FROM macrolist WHERE controller_module_id=" + controllerModuleId + " AND visible=1";
        Cursor c = db.rawQuery(query, null);

        if (c.getCount() > 0) {
            macroList = new ArrayList<>();

            // Récupération des macros visibles du module
            int id, isDynamic;
            String name, img;
            for (int j = 0; j < c.getCount(); ++j) {
                c.moveToPosition(j);
                // Columns are found by name on each row, so their order in the table does not
                // matter.
                id = c.getInt(c.getColumnIndex("id"));
                name = c.getString(c.getColumnIndex("name"));
                isDynamic = c.getInt(c.getColumnIndex("dynamic"));
                img = c.getString(c.getColumnIndex("img"));

                macroList.add(new MacroListElmt(id, name, isDynamic, img));
            }
            c.close();
        } else {
            c.close();
        }
        return macroList;
    }
}
