/*
 * Posts a sequence of JSON bodies to their URLs in order and reports a single success flag to a
 * weakly held listener. The input list alternates URL and body, so it is walked two items at a
 * time with one shared iterator. Each POST runs synchronously through GalvitraHttpClient with a
 * BasicResponseHandler, so a status of 300 or above surfaces as an exception. onPostExecute hands
 * the flag to the delegate on the main thread unless the task was cancelled.
 */
package com.galvitra.app.network;

import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;

public class SavePanel2dRequest extends AsyncTask<List<String>, Void, Boolean> {
    public interface SavePanel2dRequestCallbacks {
        void onSaveRequestPreExecute();
        void onSavePanel2dRequestPostExecute(Boolean success);
    }

    public WeakReference<SavePanel2dRequestCallbacks> mDelegate;

    private Boolean run;

    public SavePanel2dRequest(SavePanel2dRequestCallbacks delegate) {
        super();
        run = true;
        mDelegate = new WeakReference<SavePanel2dRequestCallbacks>(delegate);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mDelegate != null && mDelegate.get() != null) {
            mDelegate.get().onSaveRequestPreExecute();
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

        // Unlike the other tasks here, the delegate does not have to be alive for the requests to
        // be sent.
        if (run && lists != null) {
            // Expected layout is [url1, json1, url2, json2, ...]; only the first list passed to
            // execute is read.
            List<String> urlsAndParams = lists[0];
            if (null == urlsAndParams) {
                return false;
            }

            boolean success = false;
            Iterator<String> iter = urlsAndParams.listIterator();

            String url, jsonParams;
            while (iter.hasNext()) {
                url = iter.next();
                // A trailing URL with no body after it is skipped without sending a request.
                if (iter.hasNext()) {
                    jsonParams = iter.next();
                    try {
                        if (!run) {
                            // run is false at this point, so this returns false.
                            return run;
                        }

                        HttpPost httpPost = new HttpPost(url);
                        httpPost.setHeader("Content-type", "application/json");
                        StringEntity postEntity = new StringEntity(jsonParams, "UTF-8");
                        httpPost.setEntity(postEntity);

                        ResponseHandler<String> responseHandler = new BasicResponseHandler();
                        String reply = GalvitraHttpClient.getInstance().execute(httpPost, responseHandler);
                        
                        Log.e("[Save Reponse]", reply);
                        // success is overwritten for every pair, so the result reflects only the
                        // last request: a failing pair followed by a succeeding one returns true,
                        // and an empty list returns false.
                        success = true;
                    }
                    catch (ClientProtocolException e) {
                        Log.e("[SavePanel2dRequest - ClientProtocolException]", e.getLocalizedMessage(), e);
                        success = false;
                    }
                    catch (IOException e) {
                        Log.e("[SavePanel2dRequest - IOException]", e.getLocalizedMessage(), e);
                        success = false;
                    }
                }
            }
            return success;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        if (run && mDelegate != null && mDelegate.get() != null && !this.isCancelled()) {
            mDelegate.get().onSavePanel2dRequestPostExecute(success);
        }
    }
}
