/*
 * Fetches a JSON text from one URL on a background thread and hands it to a caller-supplied
 * listener held through a weak reference, so the task never keeps the listener alive and each
 * callback is skipped once it has been collected. Calling execute runs onPreExecute, then
 * doInBackground performs a blocking GET through the shared GalvitraHttpClient, then onPostExecute
 * delivers the reply on the main thread. The run flag, cleared in onCancelled, and isCancelled()
 * both gate that final delivery.
 */
package com.galvitra.app.network;

import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

public class RetrievePanel2dRequest extends AsyncTask<String, Void, String> {
    public interface RetrievePanel2dRequestCallbacks {
        void onRetriveRequestPreExecute();
        void onRetrievePanel2dRequestPostExecute(String panelJson);
    }

    /**
     * Public and weak, so every use re-checks get() for null before calling the listener.
     */
    public WeakReference<RetrievePanel2dRequestCallbacks> mDelegate;

    private Boolean run;

    public RetrievePanel2dRequest(RetrievePanel2dRequestCallbacks delegate) {
        super();
        run = true;
        mDelegate = new WeakReference<RetrievePanel2dRequestCallbacks>(delegate);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mDelegate != null && mDelegate.get() != null) {
            mDelegate.get().onRetriveRequestPreExecute();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        run = false;
    }

    @Override
    protected String doInBackground(String... values) {
        // Background priority 10 plus the more-favourable step of -1 gives 9, slightly ahead of
        // plain background threads.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);

        if (run && mDelegate != null && mDelegate.get() != null && values != null) {
            // Only the first argument is used; any further URLs passed to execute are ignored.
            String url = values[0];
            if (null == url) {
                return null;
            }

            String reply = null;

            try {
                if (!run) {
                    return null;
                }

                HttpGet httpGet = new HttpGet(url);

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler throws for a status of 300 or above, so any non-2xx reply
                // ends up in a catch block and reply stays null.
                reply = GalvitraHttpClient.getInstance().execute(httpGet, responseHandler);

                Log.e("[Retrieve Reponse]", reply);
            }
            catch (ClientProtocolException e) {
                Log.e("[RetrievePanel2dRequest - ClientProtocolException]", e.getLocalizedMessage(), e);
            }
            catch (IOException e) {
                Log.e("[RetrievePanel2dRequest - IOException]", e.getLocalizedMessage(), e);
            }

            // Null when either exception was caught, since reply is only assigned by a successful
            // execute.
            return reply;
        }
        return null;
    }

    @Override
    protected void onPostExecute(String reply) {
        super.onPostExecute(reply);

        // A null reply means no callback at all, so the listener gets no failure signal from this
        // task.
        if (run && mDelegate != null && mDelegate.get() != null && reply != null && !this.isCancelled()) {
            mDelegate.get().onRetrievePanel2dRequestPostExecute(reply);
        }
    }

}
