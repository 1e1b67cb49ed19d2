/*
 * Defines the SQLite schema for the app's local data and opens it through one shared
 * SQLiteOpenHelper. Other data classes build their queries from the column-name constants, which
 * are package-visible and a few of them public; each table also has a private CREATE statement
 * here. getInstance returns a lazily built singleton bound to the application context. On a new
 * database, onCreate builds every table and index in one transaction and sets the db_loaded
 * preference to false. When the stored version is older than SCHEMA_VERSION, onUpgrade drops the
 * tables and calls onCreate, so every schema bump discards all stored rows.
 */
package com.galvitra.app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.galvitra.app.MyApplication;

public class DbHelper extends SQLiteOpenHelper
{


    /**
     * File name given to SQLiteOpenHelper; changing it opens a separate, empty database instead of
     * the existing one.
     */
    private static final String BDD_NAME = "eedomusbdd";

    // Version
    private static final int SCHEMA_VERSION = 7;

    // Table controleur
    static final String TABLE_CONTROL = "controllers";
    static final String CONTROL_ID = "id";
    static final String CONTROL_NAME = "name";
    static final String CONTROL_PANEL_ID = "panel_id";
    /**
     * Controllers filters on this column: rows with 1 go into Controllers.get, and the row with 2
     * supplies getVirtualControllerId.
     */
    static final String CONTROL_ISPHYS = "isphysical";
    static final String CONTROL_IP = "ip";

    /**
     * Has no IF NOT EXISTS, so it runs only from onCreate, where the table cannot exist yet:
     * either a new file or after onUpgrade has dropped it.
     */
    private static final String CREATE_CONTROL = "CREATE TABLE " + TABLE_CONTROL + "(" +
            CONTROL_ID + " INTEGER PRIMARY KEY, " +
            CONTROL_NAME + " TEXT NOT NULL, " +
            CONTROL_PANEL_ID + " TEXT," +
            CONTROL_ISPHYS + " INTEGER NOT NULL, " +
            CONTROL_IP + " TEXT DEFAULT NULL);";


    // Table panel
    static final String TABLE_PANEL = "panels";
    static final String PANEL_ID = "panel_id";
    static final String PANEL_NAME = "name";
    static final String PANEL_IMG = "img";
    static final String PANEL_TYPE = "panel_type_id";
    static final String PANEL_2D_BACK_COLOR = "color_2d";
    static final String PANEL_2D_BACK_IMG = "img_2d";
    static final String PANEL_2D_BACK_POS = "img_position_2d";
    static final String PANEL_LINK_LIST = "linkList";

    /**
     * panel_type_id is NOT NULL with no default, so inserts must supply it; the three 2D columns
     * fall back to their defaults when left out.
     */
    private static final String CREATE_PANELS = "CREATE TABLE " + TABLE_PANEL + "(" +
            PANEL_ID + " INTEGER PRIMARY KEY, " +
            PANEL_NAME + " TEXT NOT NULL, " +
            PANEL_IMG + " TEXT NOT NULL, " +
            PANEL_TYPE + " INTEGER NOT NULL, " +
            PANEL_2D_BACK_COLOR + " TEXT DEFAULT '#000000', " +
            PANEL_2D_BACK_IMG + " TEXT DEFAULT NULL," +
            PANEL_2D_BACK_POS + " TEXT DEFAULT 'stretch')";


    // Table widgets
    static final String TABLE_WIDGETS = "widgets";
    static final String WIDGETS_ID = "user_widget_id";
    static final String WIDGETS_CM_ID = "controller_module_id";
    static final String WIDGETS_PANEL_ID = "panel_id";
    static final String WIDGETS_WIZARD_ID = "controller_wizard_id";
    static final String WIDGETS_TYPE = "type";
    static final String WIDGETS_PARAMS = "params";

    /**
     * The quoted '0' defaults on INTEGER columns are stored as integer 0, because SQLite converts
     * numeric-looking text under INTEGER affinity; the same holds for the quoted defaults in the
     * later tables.
     */
    private static final String CREATE_WIDGETS = "CREATE TABLE " + TABLE_WIDGETS + "(" +
            WIDGETS_ID + " INTEGER PRIMARY KEY, " +
            WIDGETS_CM_ID + " INTEGER NOT NULL DEFAULT '0', " +
            WIDGETS_PANEL_ID + " INTEGER NOT NULL DEFAULT '0'," +
            WIDGETS_WIZARD_ID + " INTEGER NOT NULL DEFAULT '0', " +
            WIDGETS_TYPE + " TEXT NOT NULL, " +
            WIDGETS_PARAMS + " TEXT DEFAULT NULL" +
            ");";


    // Table panel to widget
    static final String TABLE_PANEL_TO_WIDGET = "paneltowidget";
    static final String PTW_MD5_KEY = "md5_primary_key";
    static final String PTW_PANEL_ID = "panel_id";
    static final String PTW_WIDGET_ID = "user_widget_id";

    /**
     * The text key is the only unique column here, so panel_id and user_widget_id may each repeat
     * across rows.
     */
    private static final String CREATE_PANELTOWIDGET = "CREATE TABLE " + TABLE_PANEL_TO_WIDGET + "(" +
            PTW_MD5_KEY + " TEXT PRIMARY KEY, " +
            PTW_PANEL_ID + " INTEGER NOT NULL, " +
            PTW_WIDGET_ID + " INTEGER NOT NULL" +
            ");";
    /**
     * Lets queries that filter paneltowidget by panel_id use the index instead of scanning every
     * row.
     */
    private static final String CREATE_PANELTOWIDGET_INDEX1 = "CREATE INDEX ptw_panel_index ON " + TABLE_PANEL_TO_WIDGET + "(" + PTW_PANEL_ID + ");";


    // Table controlleur LinkedUser
    static final String TABLE_LINKUSER = "linked_user";
    static final String LINKUSER_ID = "id";
    static final String LINKUSER_NAME = "name";

    private static final String CREATE_LINKED_USER = "CREATE TABLE " + TABLE_LINKUSER + "(" +
            LINKUSER_ID + " INTEGER PRIMARY KEY, " +
            LINKUSER_NAME + " TEXT NOT NULL" +
            ");";


    public static final String TABLE_PANEL_MODE = "panelmode";
    public static final String PANEL_MODE = "panel_mode";

    /**
     * Reuses the panels key name panel_id as its own primary key, so at most one mode row exists
     * per panel id.
     */
    private static final String CREATE_PANEL_MODE = "CREATE TABLE " + TABLE_PANEL_MODE + "(" +
            PANEL_ID + " INTEGER PRIMARY KEY, " +
            PANEL_MODE + " INTEGER NOT NULL" +
            ")";

    // Table favoris
    static final String TABLE_FAVORITE = "favorite";
    static final String FAV_PANEL_ID = "panel_id";
    static final String FAV_PERIPH_ID = "controller_module_id";

    /**
     * Has no primary key or unique constraint, so the same panel_id and controller_module_id pair
     * can be inserted more than once.
     */
    private static final String CREATE_FAVORITE = "CREATE TABLE " + TABLE_FAVORITE + "(" +
            FAV_PANEL_ID + " INTEGER NOT NULL, " +
            FAV_PERIPH_ID + " INTEGER NOT NULL" +
            ");";


    // Table Room
    static final String TABLE_ROOMS = "rooms";
    static final String ROOMS_ID = "id";
    static final String ROOMS_NAME = "name";
    static final String ROOMS_IMAGE = "image";
    static final String ROOMS_OUTSIDE = "outside";

    /**
     * SELECT * returns the columns in this statement's order, with outside before image, not in
     * the order the constants are declared.
     */
    private static final String CREATE_ROOMS = "CREATE TABLE " + TABLE_ROOMS + "(" +
            ROOMS_ID + " INTEGER PRIMARY KEY, " +
            ROOMS_NAME + " TEXT NOT NULL, " +
            ROOMS_OUTSIDE + " INTEGER NOT NULL DEFAULT '0', " +
            ROOMS_IMAGE + " TEXT NOT NULL" +
            ");";


    // Table Utilisation
    static final String TABLE_UTIL = "utilisations";
    static final String UTIL_ID = "id";
    static final String UTIL_NAME = "name";

    private static final String CREATE_UTILS = "CREATE TABLE " + TABLE_UTIL + "(" +
            UTIL_ID + " INTEGER PRIMARY KEY, " +
            UTIL_NAME + " TEXT NOT NULL" +
            ");";


    // Table Periph
    static final String TABLE_PERIPHS = "periphs";
    /**
     * Primary key of periphs; widgets, favorite, valuelist and macrolist use the same column name
     * controller_module_id.
     */
    static final String PERIPHS_ID = "controller_module_id";
    static final String PERIPHS_CUSTOM_NAME = "custom_name";
    static final String PERIPHS_ACTIVE = "active";
    static final String PERIPHS_CTRL_ID = "controller_id";
    static final String PERIPHS_MODULE_ID = "module_id";
    static final String PERIPHS_UNIT = "value_unit";
    static final String PERIPHS_ACTION = "action";
    static final String PERIPHS_VALUE_TYPE = "value_type";
    static final String PERIPHS_MODULE_NAME = "module_name";
    static final String PERIPHS_ALIAS = "alias";
    static final String PERIPHS_TYPE = "type";
    static final String PERIPHS_SUB_TYPE = "sub_type";
    static final String PERIPHS_ROOM_ID = "room_id";
    static final String PERIPHS_UTIL_ID = "utilisation_id";
    static final String PERIPHS_LAST_VALUE_CHANGE = "last_value_change";
    static final String PERIPHS_LAST_VALUE = "last_value";
    static final String PERIPHS_ERROR = "error";
    static final String PERIPHS_ACTIVE_MACRO = "active_macro";
    static final String PERIPHS_DEFAULT_IMG = "default_image";
    static final String PERIPHS_LAST_ACTION = "last_action";
    static final String PERIPHS_BATTERY = "battery_alert";
    static final String PERIPHS_HIDE_CONF = "hide_periph_config";
    static final String PERIPHS_PARAMS = "params";
    static final String PERIPHS_PHOTO = "photo";

    /**
     * controller_id, module_id, action, value_type, last_value_change, last_value and
     * default_image are NOT NULL with no default, so an insert that omits any of them fails.
     */
    private static final String CREATE_PERIPHS = "CREATE TABLE " + TABLE_PERIPHS + "(" +
            PERIPHS_ID + " INTEGER PRIMARY KEY, " +
            PERIPHS_CUSTOM_NAME + " TEXT DEFAULT NULL, " +
            PERIPHS_ACTIVE + " INTEGER NOT NULL DEFAULT '1', " +
            PERIPHS_CTRL_ID + " INTEGER NOT NULL, " +
            PERIPHS_MODULE_ID + " INTEGER NOT NULL, " +
            PERIPHS_UNIT + " TEXT DEFAULT NULL, " +
            PERIPHS_ACTION + " INTEGER NOT NULL, " +
            PERIPHS_VALUE_TYPE + " TEXT NOT NULL, " +
            PERIPHS_MODULE_NAME + " TEXT DEFAULT NULL, " +
            PERIPHS_ALIAS + " TEXT DEFAULT NULL," +
            PERIPHS_TYPE + " TEXT DEFAULT NULL, " +
            PERIPHS_SUB_TYPE + " TEXT DEFAULT NULL, " +
            PERIPHS_ROOM_ID + " INTEGER NOT NULL DEFAULT '0', " +
            PERIPHS_UTIL_ID + " INTEGER NOT NULL DEFAULT '0', " +
            PERIPHS_LAST_VALUE_CHANGE + " TEXT NOT NULL, " +
            PERIPHS_LAST_VALUE + " TEXT NOT NULL, " +
            PERIPHS_ERROR + " INTEGER NOT NULL DEFAULT '0', " +
            PERIPHS_ACTIVE_MACRO + " TEXT DEFAULT NULL, " +
            PERIPHS_DEFAULT_IMG + " TEXT NOT NULL, " +
            PERIPHS_LAST_ACTION + " TEXT DEFAULT NULL, " +
            PERIPHS_BATTERY + " INTEGER NOT NULL DEFAULT '0', " +
            PERIPHS_HIDE_CONF + " INTEGER NOT NULL DEFAULT '0', " +
            PERIPHS_PARAMS + " TEXT DEFAULT NULL, " +
            PERIPHS_PHOTO + " TEXT DEFAULT NULL" +
            ");";


    // Table periph 2D
    static final String TABLE_WIDGET2D = "widget2d";
    static final String WIDGET2D_PANEL_ID = "panel_id";
    static final String WIDGET2D_PERIPH_ID = "periph_id";
    static final String WIDGET2D_WIZARD_ID = "wizard_id";
    static final String WIDGET2D_USER_WIDGET_ID = "user_widget_id";
    static final String WIDGET2D_DISPLAY_TITLE = "disp_title";
    static final String WIDGET2D_DISPLAY_DURATION = "disp_duration";
    static final String WIDGET2D_DISPLAY_VALUE = "disp_value";
    static final String WIDGET2D_DISPLAY_ICON = "disp_icon";
    static final String WIDGET2D_VALUE_FORMAT = "value_format";
    static final String WIDGET2D_BACK_COLOR = "back_color";
    static final String WIDGET2D_TRANSPARENCY = "transparency";
    static final String WIDGET2D_TEXTCOLOR = "textcolor";
    static final String WIDGET2D_SIZE = "size";
    static final String WIDGET2D_CORNER_SIZE = "corner_size";
    static final String WIDGET2D_COORD_X = "x";
    static final String WIDGET2D_COORD_Y = "y";
    static final String WIDGET2D_COORD_Z = "z";

    /**
     * Has no primary key, so one panel may hold many rows, which are found through the panel_id
     * index below; the four display flags default to 1 and the coordinates to 0.
     */
    private static final String CREATE_WIDGET2D = "CREATE TABLE " + TABLE_WIDGET2D + "(" +
            WIDGET2D_USER_WIDGET_ID + " INTEGER NOT NULL DEFAULT '0', " +
            WIDGET2D_PANEL_ID + " INTEGER NOT NULL DEFAULT '0', " +
            WIDGET2D_PERIPH_ID + " INTEGER NOT NULL DEFAULT '0', " +
            WIDGET2D_WIZARD_ID + " INTEGER NOT NULL DEFAULT '0', " +
            WIDGET2D_DISPLAY_TITLE + " INTEGER NOT NULL DEFAULT '1', " +
            WIDGET2D_DISPLAY_DURATION + " INTEGER NOT NULL DEFAULT '1', " +
            WIDGET2D_DISPLAY_VALUE + " INTEGER NOT NULL DEFAULT '1', " +
            WIDGET2D_DISPLAY_ICON + " INTEGER NOT NULL DEFAULT '1', " +
            WIDGET2D_VALUE_FORMAT + " TEXT DEFAULT 'normal', " +
            WIDGET2D_BACK_COLOR + " TEXT DEFAULT '#6d84a3', " +
            WIDGET2D_TRANSPARENCY + " INTEGER NOT NULL DEFAULT '0', " +
            WIDGET2D_TEXTCOLOR + " TEXT DEFAULT '#FFFFFF', " +
            WIDGET2D_SIZE + " TEXT DEFAULT '0', " +
            WIDGET2D_CORNER_SIZE + " TEXT DEFAULT '0', " +
            WIDGET2D_COORD_X + " INTEGER NOT NULL DEFAULT '0', " +
            WIDGET2D_COORD_Y + " INTEGER NOT NULL DEFAULT '0', " +
            WIDGET2D_COORD_Z + " INTEGER NOT NULL DEFAULT '0'" +
            ");";
    /**
     * Indexes widget2d by panel_id so that loading one panel's widgets does not scan the whole
     * table.
     */
    private static final String CREATE_WIDGET2D_INDEX = "CREATE INDEX widget2d_index ON " + TABLE_WIDGET2D + "(" + WIDGET2D_PANEL_ID + ");";


    // Table value list
    public static final String TABLE_VLIST = "valuelist";
    public static final String VLIST_MD5_KEY = "md5_primary_key";
    public static final String VLIST_CM_ID = "controller_module_id";
    public static final String VLIST_VALUE = "value";
    public static final String VLIST_NAME = "name";
    public static final String VLIST_IMG = "img";
    public static final String VLIST_ALLOWED = "allowed";

    /**
     * Uniqueness rests on the text key alone; controller_module_id repeats for every value row of
     * one module.
     */
    private static final String CREATE_VLIST = "CREATE TABLE " + TABLE_VLIST + "(" +
            VLIST_MD5_KEY + " TEXT PRIMARY KEY, " +
            VLIST_CM_ID + " INTEGER NOT NULL, " +
            VLIST_VALUE + " TEXT NOT NULL, " +
            VLIST_NAME + " TEXT NOT NULL," +
            VLIST_IMG + " TEXT NOT NULL, " +
            VLIST_ALLOWED + " INTEGER NOT NULL DEFAULT '1'" +
            ");";
    /**
     * Supports looking up all value rows of one controller_module_id.
     */
    private static final String CREATE_VLIST_INDEX = "CREATE INDEX vlist_index ON " + TABLE_VLIST + "(" + VLIST_CM_ID + ");";


    // Table macro list
    public static final String TABLE_MLIST = "macrolist";
    public static final String MLIST_MD5_KEY = "md5_primary_key";
    public static final String MLIST_CM_ID = "controller_module_id";
    public static final String MLIST_ID = "id";
    public static final String MLIST_NAME = "name";
    public static final String MLIST_VISIBLE = "visible";
    public static final String MLIST_IS_DYNAMIC = "dynamic";
    public static final String MLIST_IMG = "img";

    /**
     * As in valuelist, the text key is the only unique column, and one controller_module_id may
     * own many macro rows.
     */
    private static final String CREATE_MLIST = "CREATE TABLE " + TABLE_MLIST + "(" +
            MLIST_MD5_KEY + " TEXT PRIMARY KEY, " +
            MLIST_CM_ID + " INTEGER NOT NULL, " +
            MLIST_ID + " INTEGER NOT NULL, " +
            MLIST_NAME + " TEXT NOT NULL," +
            MLIST_VISIBLE + " INTEGER NOT NULL DEFAULT '1', " +
            MLIST_IS_DYNAMIC + " INTEGER NOT NULL DEFAULT '0', " +
            MLIST_IMG + " TEXT NOT NULL" +
            ");";
    /**
     * Supports looking up all macro rows of one controller_module_id.
     */
    private static final String CREATE_MLIST_INDEX = "CREATE INDEX mlist_index ON " + TABLE_MLIST + "(" + MLIST_CM_ID + ");";


    /**
     * The holder class is only initialized on the first call, and the JVM's class-initialization
     * locking makes that creation happen once, even when several threads call at the same time.
     */
    public static DbHelper getInstance()
    {
        return SingletonHolder.INSTANCE;
    }


    /*******************************
     //// Constructor & cetera ////
     ******************************/
    private DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    private static class SingletonHolder
    {
        /**
         * Needs MyApplication.getAppContext() to return a context at first use; the SCHEMA_VERSION
         * passed here decides whether onCreate or onUpgrade runs when getWritableDatabase first
         * opens the file.
         */
        public static final DbHelper INSTANCE = new DbHelper(MyApplication.getAppContext(), BDD_NAME, null, SCHEMA_VERSION);
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            // Acts on the instance returned by getInstance rather than on this, closing the
            // database before the helper.
            DbHelper.getInstance().getWritableDatabase().close();
            DbHelper.getInstance().close();
        } finally
        {
            // Inside finally, so super.finalize runs even when closing throws.
            super.finalize();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // All statements share one transaction: if any execSQL throws, endTransaction rolls back
        // every table created earlier in this call.
        db.beginTransaction();
        try
        {
            // Rooms
            db.execSQL(CREATE_ROOMS);

            // Utilisation
            db.execSQL(CREATE_UTILS);

            // Controlleur
            db.execSQL(CREATE_CONTROL);

            // Linked User
            db.execSQL(CREATE_LINKED_USER);

            // Widgets
            db.execSQL(CREATE_WIDGETS);

            // Panel
            db.execSQL(CREATE_PANELS);

            // Panel to widget
            db.execSQL(CREATE_PANELTOWIDGET);
            // Each index is created right after its table, because CREATE INDEX needs the table to
            // exist.
            db.execSQL(CREATE_PANELTOWIDGET_INDEX1);

            // Favoris
            db.execSQL(CREATE_FAVORITE);

            // Peripheriques
            db.execSQL(CREATE_PERIPHS);

            // Widget 2D
            db.execSQL(CREATE_WIDGET2D);
            db.execSQL(CREATE_WIDGET2D_INDEX);

            // Value List
            db.execSQL(CREATE_VLIST);
            db.execSQL(CREATE_VLIST_INDEX);

            // MacroList
            db.execSQL(CREATE_MLIST);
            db.execSQL(CREATE_MLIST_INDEX);

            // Panel mode
            db.execSQL(CREATE_PANEL_MODE);

            // Marks the schema work for commit; the actual commit happens at endTransaction in the
            // finally block.
            db.setTransactionSuccessful();
            // commit writes synchronously, so db_loaded is false on disk before onCreate returns,
            // both on first creation and after each upgrade, which also calls onCreate.
            PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit().putBoolean("db_loaded", false).commit();
        } finally
        {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldv, int newv)
    {
        // The drops are grouped in their own transaction, which is committed before onCreate opens
        // the next one.
        db.beginTransaction();
        try
        {
            // Plain DROP TABLE throws when the table is absent, so every table dropped without IF
            // EXISTS must exist in the old schema; an exception there rolls back the drops and
            // leaves the method before onCreate.
            db.execSQL("DROP TABLE " + TABLE_ROOMS + ";");
            db.execSQL("DROP TABLE " + TABLE_UTIL + ";");
            db.execSQL("DROP TABLE " + TABLE_CONTROL + ";");
            db.execSQL("DROP TABLE " + TABLE_LINKUSER + ";");
            db.execSQL("DROP TABLE " + TABLE_WIDGETS + ";");
            db.execSQL("DROP TABLE " + TABLE_PANEL + ";");
            db.execSQL("DROP TABLE " + TABLE_PANEL_TO_WIDGET + ";");
            // favorite, widget2d and panelmode use IF EXISTS, so an old schema may lack them and
            // the upgrade still goes on.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITE + ";");
            db.execSQL("DROP TABLE " + TABLE_PERIPHS + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_WIDGET2D + ";");
            db.execSQL("DROP TABLE " + TABLE_VLIST + ";");
            db.execSQL("DROP TABLE " + TABLE_MLIST + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PANEL_MODE + ";");

            db.setTransactionSuccessful();
        } finally
        {
            db.endTransaction();
        }

        // Runs after endTransaction, so the new schema is built in onCreate's own transaction;
        // dropping a table in SQLite also drops its indexes, so no index is dropped separately.
        onCreate(db);
    }
}
