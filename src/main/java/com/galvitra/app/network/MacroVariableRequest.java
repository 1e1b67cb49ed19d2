package com.galvitra.app.network;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import com.galvitra.app.data.DbHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

/**
 * Reads the current value of each active macro and stores it in the macrolist "dynamic" column,
 * where the device rows read it. The reply is a JSON object {"value": <int>}; the value of a dynamic
 * macro is never 0, as 0 in that column marks a macro that is not dynamic. Nothing is reported
 * back; the rows show the stored value the next time they are drawn.
 */
public class MacroVariableRequest extends AsyncTask<List<MacroVariableRequestArg>, Void, Void> {

    @Override
    protected Void doInBackground(List<MacroVariableRequestArg>... lists) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);

        for (MacroVariableRequestArg arg : lists[0]) {
            if (isCancelled()) {
                break;
            }
            // "0" (or nothing) means the device has no active macro.
            if (arg.macroId.isEmpty() || arg.macroId.equals("0")) {
                continue;
            }
            try {
                String reply = GalvitraHttpClient.getInstance().execute(new HttpGet(arg.url), new BasicResponseHandler());
                int value = new JSONObject(reply).getInt("value");

                // Only rows of dynamic macros (non-zero column) hold a value.
                SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
                db.execSQL("UPDATE macrolist SET dynamic=? WHERE id=? AND dynamic!=0",
                        new Object[] { value, arg.macroId });
            }
            catch (IOException e) {
                Log.e("[MacroVariableRequest]", e.getLocalizedMessage(), e);
            }
            catch (JSONException e) {
                Log.e("[MacroVariableRequest]", e.getLocalizedMessage(), e);
            }
        }
        return null;
    }
}
