/*
 * Reads every row of the linked-user table into immutable LinkedAccount pairs of id and name.
 * get() opens the DbHelper database, walks the cursor by position and closes it before it returns.
 */
package com.galvitra.app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import static com.galvitra.app.data.DbHelper.LINKUSER_ID;
import static com.galvitra.app.data.DbHelper.LINKUSER_NAME;
import static com.galvitra.app.data.DbHelper.TABLE_LINKUSER;

/**
 * The accounts linked to the logged-in user, as MainJsonParser stored them in the linked_user
 * table.
 */
public class LinkedAccounts
{

    /**
     * Immutable pair of one linked account's id and name, taken from the LINKUSER_ID and
     * LINKUSER_NAME columns.
     */
    public static final class LinkedAccount
    {

        private final int id;
        private final String name;

        public LinkedAccount(final int id, final String name)
        {
            this.id = id;
            this.name = name;
        }

        public int getId()
        {
            return this.id;
        }

        public String getName()
        {
            return this.name;
        }
    }

    /**
     * Returns null rather than an empty list when there is no linked account.
     */
    public static List<LinkedAccount> get()
    {
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_LINKUSER, null);
        List<LinkedAccount> list = null;
        // An empty table leaves list at null, so callers must check for null before they iterate.
        if (c.getCount() > 0)
        {
            list = new ArrayList<LinkedAccount>();
            for (int i = 0; i < c.getCount(); ++i)
            {
                c.moveToPosition(i);
                // Column indexes are looked up by name on each row, so the column order that
                // SELECT * returns does not matter.
                list.add(new LinkedAccount(c.getInt(c.getColumnIndex(LINKUSER_ID)), c.getString(c.getColumnIndex(LINKUSER_NAME))));
            }
        }
        c.close();
        return list;
    }
}
