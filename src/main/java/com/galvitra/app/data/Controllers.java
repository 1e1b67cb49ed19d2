/*
 * Reads controller rows from the SQLite database that DbHelper opens and turns them into
 * Controller objects. Each read takes the shared writable database from the DbHelper singleton.
 * get and getVirtualControllerId first make sure the table exists, then filter on the isphysical
 * column: value 1 for the list and value 2 for the single id. Controller holds the id, name and ip
 * read from a row, plus a reachability flag that starts false and can be changed from any thread.
 */
package com.galvitra.app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.galvitra.app.data.DbHelper.CONTROL_ID;
import static com.galvitra.app.data.DbHelper.CONTROL_IP;
import static com.galvitra.app.data.DbHelper.CONTROL_ISPHYS;
import static com.galvitra.app.data.DbHelper.CONTROL_NAME;
import static com.galvitra.app.data.DbHelper.CONTROL_PANEL_ID;
import static com.galvitra.app.data.DbHelper.TABLE_CONTROL;

public class Controllers
{

    /**
     * Uses IF NOT EXISTS, unlike the same schema in DbHelper, so it can run before every query
     * without failing on a table that already exists.
     */
    private static final String CREATE_CONTROL = "CREATE TABLE IF NOT EXISTS " + TABLE_CONTROL + "(" +
            CONTROL_ID + " INTEGER PRIMARY KEY, " +
            CONTROL_NAME + " TEXT NOT NULL, " +
            CONTROL_PANEL_ID + " TEXT," +
            CONTROL_ISPHYS + " INTEGER NOT NULL, " +
            CONTROL_IP + " TEXT DEFAULT NULL);";


    public static final class Controller
    {

        private final int id;
        private final String name;
        private final String ip;
        /**
         * Atomic, so different threads can read and write the flag; it is never stored in the
         * database.
         */
        private AtomicBoolean isLanReachable;

        public Controller(final int id, final String name, final String ip)
        {
            this.id = id;
            this.name = name;
            this.ip = ip;
            isLanReachable = new AtomicBoolean(false);
        }

        public boolean getIsLanReachable()
        {
            return isLanReachable.get();
        }

        public void setIsLanReachable(final boolean isLanReachable)
        {
            // After this call the flag equals the argument: if it already did, compareAndSet finds
            // no match and leaves it unchanged, otherwise it flips it.
            this.isLanReachable.compareAndSet(!isLanReachable, isLanReachable);
        }

        public int getId()
        {
            return this.id;
        }

        public String getName()
        {
            return this.name;
        }

        public String getIp()
        {
            return this.ip;
        }
    }

    public static ArrayList<Controller> get()
    {

        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        db.execSQL(CREATE_CONTROL);
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_CONTROL + " WHERE " + CONTROL_ISPHYS+"=1", null);
        ArrayList<Controller> list = null;
        // The list stays null, not empty, when no row has isphysical=1, so callers must check for
        // null.
        if (c.getCount() > 0)
        {
            list = new ArrayList<Controller>();
            for (int i = 0; i < c.getCount(); ++i)
            {
                c.moveToPosition(i);
                // Only id, name and ip are read from each row; panel_id and isphysical are left
                // out of the Controller.
                list.add(new Controller(c.getInt(c.getColumnIndex(CONTROL_ID)), c.getString(c.getColumnIndex(CONTROL_NAME)), c.getString(c.getColumnIndex(CONTROL_IP))));
            }
        }
        c.close();
        return list;
    }

    public static boolean hasController(final int id)
    {
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_CONTROL + " WHERE " + CONTROL_ID + "=" + id, null);
        // id is the primary key, so the count is 0 or 1 and the result is true only when the row
        // exists.
        boolean res = c.getCount() == 1;
        c.close();
        return res;
    }

    public static int getVirtualControllerId()
    {

        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        db.execSQL(CREATE_CONTROL);
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_CONTROL + " WHERE " + CONTROL_ISPHYS+"=2", null);
        int id = 0;
        if (c.getCount() > 0)
        {
            // Each row overwrites id, so with several matches the last row the cursor returns
            // wins; with no match the result stays 0.
            for (int i = 0; i < c.getCount(); ++i)
            {
                c.moveToPosition(i);
                id = c.getInt(c.getColumnIndex(CONTROL_ID));
            }
        }
        c.close();
        return id;
    }
}
