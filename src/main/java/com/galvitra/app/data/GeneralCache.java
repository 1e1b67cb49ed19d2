/*
 * Resets the app's local data at different depths: default SharedPreferences, the Protostuff file
 * cache, the in-memory panel objects and the SQLite tables. A schema number kept in preferences is
 * compared with a constant so callers can tell when cached data is older than the code. The full
 * reset wipes everything, then writes back a few preference values read beforehand. The login
 * reset rebuilds preferences from a snapshot that keeps only a listed set of keys, and clears the
 * Protostuff cache.
 */
package com.galvitra.app.data;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.galvitra.app.MyApplication;

import java.util.Map;

public class GeneralCache {

    /**
     * Raising this number makes isVersionUpToDate return false once on each install whose stored
     * number is lower.
     */
    private static final int CACHE_SCHEMA_VERSION = 5;
    private static final String CACHE_PREF_SCHEMA_VERSION = "gen_schema_version";

    public GeneralCache() { }

    public static boolean isVersionUpToDate() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        // Si la version en cache est plus ancienne que CACHE_SCHEMA_VERSION
        if (CACHE_SCHEMA_VERSION > settings.getInt(CACHE_PREF_SCHEMA_VERSION, 0)) {
            settings.edit().putInt(CACHE_PREF_SCHEMA_VERSION, CACHE_SCHEMA_VERSION).commit();
            return false;
        } else return true;
    }

    /**
     * Supprime toutes les données sauf l'enregistrement pour les notifications
     * et l'état "allumé" du boutton de thème
     */
    public static void clearAllExceptThemePref() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());

        // These values must be read before the clear below, which wipes them. When a key is absent
        // its default (false, "", Integer.MIN_VALUE, -1) is written back, so after this method all
        // four keys exist.
        boolean darkTheme = settings.getBoolean("tem", false);
        String registrationId = settings.getString("gcm_registration_id", "");
        int appVersion = settings.getInt("gcm_app_version", Integer.MIN_VALUE);
        long expirationTime = settings.getLong("onServerExpirationTimeMs", -1);

        // Memory, file cache and all tables including panelmode are cleared first, then every
        // preference, then the four saved values are restored.
        clearAllExceptPreferences();
        clearPreferences();

        settings.edit().putBoolean("tem", darkTheme).commit();
        settings.edit().putString("gcm_registration_id", registrationId).commit();
        settings.edit().putInt("gcm_app_version", appVersion).commit();
        settings.edit().putLong("onServerExpirationTimeMs", expirationTime).commit();
    }

    public static void clearAllExceptLoginInfo() {
        clearPreferencesExceptLoginInfo();
        clearAllExceptPreferencesAndPanelMode();
    }

    public static void clearMemoryCache() {
        PanelFactory.clearMemoryCache();
        HomePanelFactory.clearMemoryCache();
    }

    /**
     * All deletes run in one transaction: if any throws, endTransaction runs without
     * setTransactionSuccessful and none of the deletions are kept. isFull adds the panelmode table
     * to the list.
     */
    public static void clearDatabaseCache(boolean isFull) {
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("rooms", null, null);
            db.delete("utilisations", null, null);
            db.delete("controllers", null, null);
            db.delete("linked_user", null, null);
            db.delete("widgets", null, null);
            db.delete("panels", null, null);
            db.delete("paneltowidget", null, null);
            db.delete("periphs", null, null);
            db.delete("widget2d", null, null);
            db.delete("valuelist", null, null);
            db.delete("macrolist", null, null);

            if(isFull)
                db.delete("panelmode", null, null);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void clearAllExceptPreferences() {
        clearMemoryCache();
        ProtostuffCache.getInstance().clear();
        clearDatabaseCache(true);
    }

    private static void clearAllExceptPreferencesAndPanelMode() {
        ProtostuffCache.getInstance().clear();
    }

    private static void clearPreferences() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        settings.edit().clear().commit();
    }

    private static void clearPreferencesExceptLoginInfo() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        // The snapshot is taken before clearPreferences, since afterwards getAll would be empty.
        Map<String, ?> valuesToSave = settings.getAll();
        clearPreferences();
        // Each saved key is sorted into one of three groups. Keys in the first list are written
        // back as strings; "box_ip_address_" and "php_session_" match anywhere in the key, so
        // "box_ip_address_2" is kept. The listed int, boolean and long keys are rebuilt from their
        // text form. Any other key is dropped.
        for (int i = 0; i < valuesToSave.size(); i++) {
            String key = valuesToSave.keySet().toArray()[i].toString();
            if (key.contains("box_ip_address_") ||
                    key.contains("php_session_") ||
                    key.equals("gcm_registration_id") ||
                    key.equals("username") || key.equals("password") || key.equals("save") ||
                    key.equals("server_domain") || key.equals("server_last_modif") ||
                    key.equals("box_ip")) {
                if (valuesToSave.get(key) != null) {
                    settings.edit().putString(key, valuesToSave.get(key).toString()).apply();
                }
            } else {
                if (key.equals("password length") || key.equals(CACHE_PREF_SCHEMA_VERSION) ||
                        key.equals("gcm_app_version")) {
                    // The stored number is turned back into an int through its text, for example 5
                    // becomes "5" and then 5 again.
                    settings.edit().putInt(key, Integer.parseInt(valuesToSave.get(key).toString())).apply();
                } else if (key.equals("tem")) {
                    settings.edit().putBoolean(key, Boolean.parseBoolean(valuesToSave.get(key).toString())).apply();
                } else if (key.equals("onServerExpirationTimeMs")) {
                    settings.edit().putLong(key, Long.parseLong(valuesToSave.get(key).toString())).apply();
                }
            }
        }
    }
}
