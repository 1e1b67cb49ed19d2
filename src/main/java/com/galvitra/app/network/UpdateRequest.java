/*
 * Polls one or more URLs for peripheral state, parses each JSON reply and streams every parsed
 * value to a weakly held listener as progress. doInBackground GETs each URL through
 * GalvitraHttpClient, walks a nested JSON array and publishes one UpdateRequestProgress per
 * peripheral, then a refresh marker per URL; onProgressUpdate forwards these on the main thread.
 * After a fully successful pass the background thread sleeps, so onPostExecute, which only signals
 * completion, arrives about three seconds later. A failure on one URL is logged and the loop moves
 * on to the next.
 */
package com.galvitra.app.network;

import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

public class UpdateRequest extends AsyncTask<List<String>, UpdateRequestProgress, Boolean> {
    public interface UpdateRequestCallbacks {
        void onUpdateRequestPreExecute();
        void onUpdateRequestProgress(UpdateRequestProgress pReq);
        void onUpdateRequestPostExecute();
    }

    public WeakReference<UpdateRequestCallbacks> mDelegate;

    /**
     * Pause of 3000 ms, that is 3 s, taken after a successful pass and before onPostExecute runs.
     */
    private static final int SLEEP_TIME_UPDATE = 3000;  // in ms

    private Boolean run;

    public UpdateRequest(UpdateRequestCallbacks delegate) {
        super();
        run = true;
        mDelegate = new WeakReference<UpdateRequestCallbacks>(delegate);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mDelegate != null && mDelegate.get() != null) {
            mDelegate.get().onUpdateRequestPreExecute();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        run = false;
    }

    @Override
    protected Boolean doInBackground(List<String>... lists) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);

        if (run && mDelegate != null && mDelegate.get() != null && lists != null) {
            List<String> urls = lists[0];
            if (null == urls) {
                return false;
            }

            // Starts true and is only ever cleared, so one failing URL out of several makes the
            // whole result false.
            boolean success = true;
            Iterator<String> iter = urls.listIterator();

            String url;
            while (iter.hasNext()) {
                url = iter.next();
                try {
                    if (!run) {
                        return run;
                    }

                    HttpGet httpGet = new HttpGet(url);

                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String reply = GalvitraHttpClient.getInstance().execute(httpGet, responseHandler);

                    ByteArrayInputStream inStream = new ByteArrayInputStream(reply.getBytes());
                    JsonReader reader = new JsonReader(new InputStreamReader(inStream, "UTF-8"));

                    int periphId;
                    // Reset for each URL and filled only by a group whose id is 0, so groups read
                    // before such a group carry a null now.
                    String now = null;
                    JsonToken nextToken = reader.peek();
                    // The reply is an outer array of inner arrays; a reply that does not start
                    // with an array publishes nothing but the refresh marker below.
                    if (nextToken == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginArray();
                            // Inner arrays are consumed in fixed-size groups keyed by their first
                            // value; a group cut short makes the next read throw
                            // IllegalStateException, caught below.
                            while (reader.hasNext()) {
                                periphId = reader.nextInt();
                                // Id 0 marks a header group of six values: the id, the server time
                                // kept as now, and four skipped values.
                                if (periphId == 0) {
                                    now = reader.nextString();
                                    reader.skipValue();
                                    reader.skipValue();
                                    reader.skipValue();
                                    reader.skipValue();
                                }
                                else {
                                    // Any other id is a seven-value group: id, value, date, a
                                    // skipped value, active macro, in-process value, then a final
                                    // skipped value.
                                    final String valueString = reader.nextString();
                                    final String valueDate = reader.nextString();
                                    reader.skipValue();
                                    final String activeMacro = reader.nextString();
                                    final String valueInProcess = reader.nextString();
                                    reader.skipValue();

                                    if (mDelegate != null) {
                                        publishProgress(new UpdateRequestProgress(periphId, valueString, valueDate, activeMacro, valueInProcess, now));
                                    }
                                }
                            }
                            reader.endArray();
                        }
                        reader.endArray();
                    }
                    reader.close();

                    // needs to reload all now
                    if (mDelegate != null) {
                        // Sent after every parsed URL, even when the reply held no groups;
                        // listeners tell it apart by needsRefresh being true.
                        publishProgress(new UpdateRequestProgress(true));
                    }
                }
                catch (IOException e) {
                    Log.e("[UpdateRequest - IOEx]", e.getLocalizedMessage(), e);
                    success = false;
                }
                catch (IllegalStateException e) {
                    Log.e("[UpdateRequest - IOExc]", e.getLocalizedMessage(), e);
                    success = false;
                }
            }

            if (success && !isCancelled()) {
                try {
                    Thread.sleep(SLEEP_TIME_UPDATE);
                }
                catch (InterruptedException e) {
                    // An interrupted sleep turns the result false.
                    success = false;
                }
            }

            return success;
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(UpdateRequestProgress... progresses) {
        super.onProgressUpdate(progresses);

        // publishProgress is only called here with a single object, so the first element is the
        // whole update.
        final UpdateRequestProgress progress = progresses[0];
        if (progress == null) {
            return;
        }

        if (run && mDelegate != null && mDelegate.get() != null) {
            mDelegate.get().onUpdateRequestProgress(progress);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        if (run && mDelegate != null && mDelegate.get() != null && !this.isCancelled()) {
            mDelegate.get().onUpdateRequestPostExecute();
        }
    }
}
