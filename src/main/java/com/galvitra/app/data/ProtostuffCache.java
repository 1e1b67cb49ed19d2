/*
 * Keeps a "ser" subdirectory of the app cache directory for serialized files and hands out
 * protostuff buffers. A lazily created singleton is built with the application context on the
 * first getInstance call. The public constructor can also create separate instances over the same
 * directory. Each construction empties the directory when the schema version stored in preferences
 * is lower than PROTO_SCHEMA_VERSION, then records the new version.
 */
package com.galvitra.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dyuproject.protostuff.LinkedBuffer;
import com.galvitra.app.MyApplication;

import java.io.File;
import java.io.IOException;

public class ProtostuffCache {

    private File cacheDir;

    private static final String PROTO_PREF_SCHEMA_VERSION = "proto_schema_version";
    /**
     * Raising this number makes the next construction delete the files written under the old
     * number.
     */
    private static final int PROTO_SCHEMA_VERSION = 4;


    private static class SingletonHolder {
        public static final ProtostuffCache INSTANCE = new ProtostuffCache(MyApplication.getAppContext());
    }

    public static ProtostuffCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public ProtostuffCache(Context context) {

        cacheDir = context.getCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        cacheDir = new File(cacheDir, "ser");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final int currVer = preferences.getInt(PROTO_PREF_SCHEMA_VERSION, 0);

        if( PROTO_SCHEMA_VERSION > currVer ) {
            clear();
            preferences.edit().putInt(PROTO_PREF_SCHEMA_VERSION, PROTO_SCHEMA_VERSION).commit();
        }

    }

    /**
     * With createOrGet true the path comes back whether or not the file exists; with false a
     * missing file yields null.
     */
    public String getAbsFilename(String filename, boolean createOrGet) throws IOException {

        File file = new File(cacheDir, filename);

        if(createOrGet)
            return file.getAbsolutePath();

        if(!file.exists())
            return null;

        return file.getAbsolutePath();

    }

    public LinkedBuffer getBuffer() {
        // Each call allocates a fresh 1024-byte buffer, so nothing is pooled or shared between
        // callers.
        return LinkedBuffer.allocate(1024);
    }

    public void clear() {
        // listFiles returns null when the directory cannot be listed, leaving nothing to delete;
        // failed deletes are ignored.
        File[] files = cacheDir.listFiles();
        if(files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
