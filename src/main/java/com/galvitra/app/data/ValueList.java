/*
 * Loads the allowed entries of one controller module from the local valuelist table, which is the
 * same table Periph uses to name values and pick images. Each row becomes a ValueListElmt holding
 * the value, name and image, with no setters.
 */
package com.galvitra.app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ValueList {

    public ValueList() {}

    /**
     * Returns null rather than an empty list when the module has no allowed rows, so callers must
     * check for null; rows keep the cursor's order.
     */
    public static List<ValueListElmt> getWithPeriphId(int id) {

        List<ValueListElmt> elements = null;

        SQLiteDatabase sqLiteDb = DbHelper.getInstance().getWritableDatabase();

        // Rows whose allowed column is not 1 are left out here, whereas Periph's lookups match any
        // row.
        Cursor cursor= sqLiteDb.rawQuery("SELECT * FROM valuelist WHERE controller_module_id="+id +" AND allowed=1", null);

        if (cursor.getCount() > 0) {
            elements = new ArrayList<ValueListElmt>();

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                String value = cursor.getString(cursor.getColumnIndex("value"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String img = cursor.getString(cursor.getColumnIndex("img"));

                elements.add(new ValueListElmt(value, name, img));
            }
            cursor.close();
        } else {
            cursor.close();
        }

        return elements;
    }

    public static class ValueListElmt {

        private String value;
        private String name;
        private String img;

        public ValueListElmt(String value, String name, String img) {
            this.value = value;
            this.name = name;
            this.img = img;
        }

        public String getValue() {
            return this.value;
        }

        public String getName() {
            return this.name;
        }

        public String getImg() {
            return this.img;
        }
    }

}
