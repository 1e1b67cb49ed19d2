/*
 * Fetches wizard entries from a list of URLs and reports each valid one to a weakly held listener
 * as soon as it is parsed. Each URL is requested in turn with a blocking GET through
 * GalvitraHttpClient; the reply is read as one JSON object into a WizardRequestProgress, which is
 * published and then forwarded by onProgressUpdate on the main thread. There is no result or
 * completion callback, so the listener learns only of entries, not of the end of the run. A
 * failing URL is logged and skipped while the rest continue.
 */
package com.galvitra.app.network;

import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

public class WizardRequest extends AsyncTask<List<String>, WizardRequestProgress, Void> {
    public interface WizardRequestCallbacks {
        void onWizardRequestPreExecute();
        void onWizardRequestProgress(WizardRequestProgress pWizard);
    }

    public WeakReference<WizardRequestCallbacks> mDelegate;

    /**
     * Cleared in onCancelled and checked together with isCancelled() before each URL.
     */
    private boolean run;

    public WizardRequest(WizardRequestCallbacks delegate) {
        super();
        run = true;
        mDelegate = new WeakReference<WizardRequestCallbacks>(delegate);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mDelegate != null && mDelegate.get() != null) {
            mDelegate.get().onWizardRequestPreExecute();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        run = false;
    }

    @Override
    protected Void doInBackground(List<String>... lists) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);

        // Nothing is requested if the delegate is already gone when the task starts.
        if (run && mDelegate != null && mDelegate.get() != null && lists != null) {
            List<String> urls = lists[0];
            if (null == urls) {
                return null;
            }

            Iterator<String> iter = urls.listIterator();

            String url;
            while (iter.hasNext()) {
                url = iter.next();
                // Stops before the next request rather than in the middle of one, so the reply
                // already being read is still processed.
                if (!run || isCancelled()) {
                    break;
                }

                HttpGet httpGet = new HttpGet(url);

                ResponseHandler<String> responseHandler = new BasicResponseHandler();

                try {
                    String reply = GalvitraHttpClient.getInstance().execute(httpGet, responseHandler);

                    ByteArrayInputStream inStream = new ByteArrayInputStream(reply.getBytes());
                    JsonReader reader = new JsonReader(new InputStreamReader(inStream, "UTF-8"));

                    String element;
                    // Each response must be one JSON object; any other shape, a null text or a
                    // non-numeric id throws, and this URL is skipped.
                    reader.beginObject();

                    String label = null;
                    String image = null;
                    String preview = null;
                    // 0 doubles as "not found": a reply without user_widget_id, or with id 0,
                    // publishes nothing.
                    int userWidgetId = 0;
                    // Kept as the server's integer rather than a boolean; 0 when the field is
                    // missing.
                    int isActive = 0;

                    while (reader.hasNext()) {
                        element = reader.nextName();
                        if (element.equals("controller_wizard_id")) {
                            // Discarded like unknown fields; named here only to skip it.
                            reader.skipValue();
                        }
                        else if (element.equals("user_widget_id")) {
                            userWidgetId = reader.nextInt();
                        }
                        else if (element.equals("name")) {
                            label = reader.nextString();
                        }
                        else if (element.equals("active")) {
                            isActive = reader.nextInt();
                        }
                        else if (element.equals("image")) {
                            image = reader.nextString();
                        }
                        else if (element.equals("html")) {
                            preview = reader.nextString();
                        }
                        else {
                            reader.skipValue();
                        }
                    }

                    reader.endObject();
                    reader.close();

                    // Example: {"user_widget_id":12,"name":"Lamp","active":1} publishes an entry
                    // with null image and html.
                    if (userWidgetId != 0) {
                        publishProgress(new WizardRequestProgress(userWidgetId, label, image, preview, isActive));
                    }
                }
                catch (IOException | IllegalStateException | NumberFormatException e) {
                    // Logs the message only, without the stack trace, then continues with the next
                    // URL.
                    Log.e("[WizardRequest]", e.getLocalizedMessage());
                }
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(WizardRequestProgress... wizards) {
        super.onProgressUpdate(wizards);

        // publishProgress is called with a single entry, so the first element is all of it.
        final WizardRequestProgress wizardProgress = wizards[0];
        if (wizardProgress == null) {
            return;
        }

        if (run && mDelegate != null && mDelegate.get() != null) {
            mDelegate.get().onWizardRequestProgress(wizardProgress);
        }
    }
}
