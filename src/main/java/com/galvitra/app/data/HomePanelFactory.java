/*
 * Produces the home panel, a list of entries each built from the panel that owns a widget placed
 * on the panel of type 5. The result lives in a static field shared by all methods. getHomePanel
 * tries the Protostuff file first on API 9 and later, and falls back to the database.
 * cacheHomePanel writes the field to that file, and clearMemoryCache drops it. Both file paths
 * borrow the shared buffer from ProtostuffCache and clear it after use.
 */
package com.galvitra.app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.runtime.RuntimeSchema;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HomePanelFactory {

    private static final String HOME_PANEL_FILENAME = "home_panel.ser";

    private static HomePanel homePanel;

    public static HomePanel getHomePanel() {
        // On API 9 and later the file is read on every call and replaces the field; when it yields
        // null, from a missing path or a read error, the database is queried instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) homePanel = getHomePanelFromCache();
        if(homePanel == null) homePanel = getHomePanelFromBdd();
        return homePanel;
    }

    /**
     * Runs three queries in turn: the type 5 panel, the widget ids linked to it in paneltowidget,
     * then for each widget the panel row that owns it through widgets. Returns null when no entry
     * is found.
     */
    private static HomePanel getHomePanelFromBdd() {
        HomePanel homePanel = null;
        List<HomePanel.HomePanelEntity> homePanelData = new ArrayList<>();
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        // Récupération du panel d'accueil
        Cursor c = db.rawQuery("SELECT panel_id FROM panels WHERE panel_type_id=5",null);
        if(c.getCount() > 0) {
            c.moveToFirst();
            // Only the first row is used if several panels have type 5.
            int panel_id = c.getInt(c.getColumnIndex("panel_id"));
            c.close();
            // Récupération des ids des widgets rattachés au panel
            c = db.rawQuery("SELECT user_widget_id FROM paneltowidget WHERE panel_id=" + panel_id, null);
            if(c.getCount() > 0) {
                for(int i = 0; i < c.getCount(); ++i) {
                    c.moveToPosition(i);
                    int widget_id = c.getInt(c.getColumnIndex("user_widget_id"));
                    int panelId = -1;
                    String namePanelScenario = null;
                    String imgPanelScenario = null;
                    int panelTypeId = -1;
                    // Récupération des informations globales de chaque widget présent dans le panel d'accueil
                    Cursor gc = db.rawQuery("SELECT panel_id,name,img,panel_type_id FROM panels WHERE panel_id = (SELECT panel_id FROM widgets WHERE user_widget_id = " + widget_id + ")", null);
                    // A widget whose owning panel does not match exactly one row adds no entry.
                    if(gc.getCount() == 1) {
                        gc.moveToFirst();
                        panelId = gc.getInt(gc.getColumnIndex("panel_id"));
                        namePanelScenario = gc.getString(gc.getColumnIndex("name"));
                        imgPanelScenario = gc.getString(gc.getColumnIndex("img"));
                        panelTypeId = gc.getInt(gc.getColumnIndex("panel_type_id"));
                        gc.close();

                        homePanelData.add(new HomePanel.HomePanelEntity(panelId, namePanelScenario, imgPanelScenario, panelTypeId));
                    }
                    else gc.close();
                }
                c.close();
            }
            else c.close();
        }
        else c.close();
        // An empty list gives null rather than an empty panel, so getHomePanel still returns null
        // when nothing is found.
        if(homePanelData.size() > 0) {
            homePanel = new HomePanel(homePanelData);
        }
        return homePanel;
    }

    private static HomePanel getHomePanelFromCache() {
        HomePanel homePanelCache = null;
        Schema homePanelSchema = RuntimeSchema.getSchema(HomePanel.class);
        LinkedBuffer buffer = ProtostuffCache.getInstance().getBuffer();

        String absFilename;
        FileInputStream fileInputStream = null;
        try {
            // With false, a null path means no file is read and null is returned.
            absFilename = ProtostuffCache.getInstance().getAbsFilename(HOME_PANEL_FILENAME, false);
            if(absFilename != null) {
                fileInputStream = new FileInputStream(absFilename);
                homePanelCache = new HomePanel();
                // mergeFrom fills the new empty HomePanel field by field from the stream.
                ProtostuffIOUtil.mergeFrom(fileInputStream, homePanelCache, homePanelSchema, buffer);
                fileInputStream.close();
            }
        }
        catch (IOException e) {
            Log.e("[HomePanelFactory]", e.getLocalizedMessage());
            // A cache that cannot be read whole gives null, so the caller reads the database.
            return null;
        } finally {
            // The shared buffer from ProtostuffCache is cleared in every case so it can be reused
            // by the next call; the file is closed after a failed read too.
            buffer.clear();
            if(fileInputStream != null) try { fileInputStream.close(); } catch (IOException e) { }
        }
        return homePanelCache;
    }

    public static void cacheHomePanel() {
        // Nothing is written when the field is null, so getHomePanel must have set it first.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && homePanel != null) {
            Schema homePanelSchema = RuntimeSchema.getSchema(HomePanel.class);
            LinkedBuffer buffer = ProtostuffCache.getInstance().getBuffer();

            String absFilename;
            FileOutputStream fileOutputStream;
            File file;
            try
            {
                absFilename = ProtostuffCache.getInstance().getAbsFilename(HOME_PANEL_FILENAME, true);
                file = new File(absFilename);
                // false opens the file for overwriting, so the previous cached panel is replaced.
                fileOutputStream = new FileOutputStream(file, false);
                ProtostuffIOUtil.writeTo(fileOutputStream, homePanel, homePanelSchema, buffer);
                fileOutputStream.close();
            }
            catch (IOException e)
            {
                Log.e("[HomePanelFactory]", e.getLocalizedMessage());
            }
            finally {
                buffer.clear();
            }
        }
    }

    public static void clearMemoryCache() {
        homePanel = null;
    }
}
