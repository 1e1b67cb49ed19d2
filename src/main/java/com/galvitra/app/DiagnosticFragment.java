/*
 * Shows a diagnostic list that refreshes itself on a timer while the fragment is started.
 * startTask runs an AsyncRequest on two URLs: the first supplies a reference date, and the second
 * supplies peripheral entries that become one OK or failed row per box. onPostExecute puts two
 * fixed rows (web and server) in front of those box rows and appends the service's per-controller
 * LAN rows. It then refills the four index-aligned lists that ImgListAdapter reads and schedules
 * the next pass through StartTaskHandler. onStop and onDestroy end the cycle by removing pending
 * messages and cancelling the running task.
 */
package com.galvitra.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitra.app.data.Controllers;
import com.galvitra.app.network.GalvitraHttpClient;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

public class DiagnosticFragment extends BaseServiceFragment {

    /**
     * Markers sent as the second progress value from doInBackground to onProgressUpdate; the
     * receiver only tests equals(BOX_OK), so any other value yields a failed row.
     */
    private static final String BOX_OK = "TRUE";
    private static final String BOX_KO = "FALSE";
    private ImgListAdapter listAdapter;
    /**
     * Only the most recent task is tracked, weakly, so onStop and onDestroy can cancel it without
     * keeping a finished task alive; startTask replaces it on every pass.
     */
    private WeakReference<AsyncRequest> asyncRequest;
    /**
     * Each message handled here starts one pass; AsyncRequest posts a delayed message after each
     * successful pass, which makes the polling loop.
     */
    private final Handler startTaskHandler = new StartTaskHandler(this);

    /**
     * Four parallel lists indexed by row: label, OK state, whether the controller button is shown,
     * and the controller id opened by that button. itemsText is also the adapter's backing list.
     */
    private ArrayList<String> itemsText = null;
    private ArrayList<Boolean> itemsValue  = null;
    private ArrayList<Boolean> itemShowWebview  = null;
    private ArrayList<Integer> itemControllerId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onCreateView builds the adapter over itemsText. Later updates clear and
        // refill these same instances and never replace them, so the adapter keeps pointing at the
        // live list.
        itemsText = new ArrayList<>();
        itemsValue = new ArrayList<>();
        itemShowWebview = new ArrayList<>();
        itemControllerId = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listwithprogress, container, false);

        // The adapter wraps itemsText directly, so its row count is the size of itemsText after
        // each refresh.
        listAdapter = new ImgListAdapter();

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(listAdapter);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(false) does not interrupt a running HTTP call. Clearing mFragment makes the
        // task's remaining UI-thread callbacks return early instead of touching a destroyed
        // fragment.
        if(asyncRequest != null && asyncRequest.get() != null) {
            asyncRequest.get().cancel(false);
            asyncRequest.get().mFragment = null;
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // A pass is started only when the service is already set; onPostExecute reads the
        // service's controller data without a null check.
        if(service != null) {
            startTask();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The polling ends here (the running request and the next scheduled one); onStart starts
        // it again.
        startTaskHandler.removeCallbacksAndMessages(null);
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so this task
        // schedules no further pass.
        if(asyncRequest != null && asyncRequest.get() != null) {
            asyncRequest.get().cancel(false);
        }
    }

    /**
     * An AsyncTask instance can run only once, so each pass builds a new one. The argument order
     * matters: doInBackground reads params[0] as the last-values URL and params[1] as the
     * peripheral list URL.
     */
    private void startTask() {
        Log.d("Tick", "Last values DF "+System.currentTimeMillis());

        AsyncRequest request = new AsyncRequest(this);
        request.execute(
                getURL("/json_last_values.php", UrlOption.ALLOW_LAN_WHEN_WAN_LOST, RANDOM_CONTROLLER_ID),
                getURL("/periph_list_radio.php", UrlOption.ALLOW_LAN_WHEN_WAN_LOST, RANDOM_CONTROLLER_ID)
        );

        asyncRequest = new WeakReference<>(request);
    }

    /**
     * Rows are drawn from the fragment's parallel lists by position. The lists must be at least as
     * long as itemsText, except itemControllerId, which is range-checked.
     */
    private class ImgListAdapter extends ArrayAdapter<String> {
        public ImgListAdapter() {
            super(getActivity(), R.layout.row, itemsText);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View view;
            // Recycled rows are reused, which is why every image, state and visibility below is
            // set on each call instead of being left at its default.
            if (v == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                view = inflater.inflate(R.layout.row, parent, false);
            } else {
                view = v;
            }

            view.setClickable(false);

            TextView label = (TextView) view.findViewById(R.id.label);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            ImageView fond = (ImageView) view.findViewById(R.id.fond);
            ImageView param = (ImageView) view.findViewById(R.id.param);

            if(fond != null) {
                ImageLoader.getInstance().displayImage(AppSettings.getIconBgURL(), fond);
            }

            // Unboxes the Boolean for this row. OK rows show the check icon and an active button;
            // other rows show the forbidden icon and a button that is disabled and drawn at half
            // alpha.
            if(itemsValue.get(position) == true) {
                ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl("check.png"), image);
                param.setEnabled(true);
                param.setAlpha(1f);
            }
            else {
                ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl("forbidden.png"), image);
                param.setEnabled(false);
                param.setAlpha(0.5f);
            }
            label.setText(itemsText.get(position));

            ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl( "pilotage.png"), param);
            // Only rows whose itemShowWebview flag is true show the controller button; box rows
            // and the two fixed rows always carry false.
            param.setVisibility(itemShowWebview.get(position) ? View.VISIBLE : View.GONE);
            // itemControllerId can be shorter than the other lists, for example only the two fixed
            // entries when the controller list was null, so the id lookup is guarded.
            if(position < itemControllerId.size()) {
                // The id is copied into a final local so the click listener sees this row's
                // controller. A click stores that id as the current controller before
                // WebviewActivity starts.
                final int currentControllerId = itemControllerId.get(position);

                param.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), WebviewActivity.class);
                        AppSettings.setCurrentControllerId(currentControllerId);
                        startActivity(intent);
                    }
                });
            }
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows themselves never react to taps; only the controller image inside a row carries
            // a click listener.
            return false;
        }
    }

    /**
     * Static and weakly referencing the fragment, so pending delayed messages do not keep a
     * destroyed fragment alive. The message content is ignored; any message starts one pass.
     */
    private static class StartTaskHandler extends Handler {
        private final WeakReference<DiagnosticFragment> mFragment;

        private StartTaskHandler(DiagnosticFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if(mFragment != null && mFragment.get() != null) {
                mFragment.get().startTask();
            }
        }
    }

    /**
     * Parameters are the two URLs, and progress values are (box name, marker) pairs; there is no
     * result. Box rows collect in the task's own lists on the UI thread and reach the fragment
     * only in onPostExecute.
     */
    private static class AsyncRequest extends AsyncTask<String, String, Void> {
        /**
         * Delay in milliseconds between the end of one pass and the start of the next, so passes
         * never overlap.
         */
        private static final int SLEEP_TIME = 5000;
        WeakReference<DiagnosticFragment> mFragment;
        ArrayList<String> myItemsText;
        ArrayList<Boolean> myItemsValue;
        ArrayList<Boolean> mShowWebview;
        /**
         * Cleared on cancel or when the fragment or activity is gone; onProgressUpdate and
         * onPostExecute then do nothing.
         */
        private boolean run = true;

        AsyncRequest(DiagnosticFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            run = false;
        }

        @Override
        protected void onPreExecute() {
            // Without a fragment the task's lists are not created; clearing run keeps the later
            // callbacks from using them.
            if(mFragment == null || mFragment.get() == null) {
                run = false;
                return;
            }

            myItemsText = new ArrayList<>();
            myItemsValue = new ArrayList<>();
            mShowWebview = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(String... params) {
            String urlLastValues = params[0];
            String urlPeriphListRadio = params[1];
            if (!run) return null;
            if (mFragment == null || mFragment.get() == null || mFragment.get().isDetached()) {
                run = false;
                return null;
            }
            // The host activity is cast to MainActivity for its isNetworkReachable flag, which is
            // also read again in onPostExecute.
            MainActivity activity = (MainActivity) mFragment.get().getActivity();
            if (activity == null) {
                run = false;
                return null;
            }
            // The request is skipped while the activity reports no network; onPostExecute still
            // shows the lists with the network down and schedules the next pass.
            if (!activity.isNetworkReachable) {
                return null;
            }

            // Created per pass on the background thread because SimpleDateFormat is not
            // thread-safe. Locale.US keeps digit parsing independent of the device locale, and
            // both responses use this pattern.
            SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            try {
                HttpGet lastValuesRequest = new HttpGet(urlLastValues);
                ResponseHandler<String> lastValuesResponseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body as text and throws HttpResponseException,
                // a ClientProtocolException, for statuses of 300 and above. Such a throw ends the
                // pass with no box rows.
                String lastValuesAjaxResult = GalvitraHttpClient.getInstance().execute(lastValuesRequest, lastValuesResponseHandler);
                ByteArrayInputStream lastValuesResStream = new ByteArrayInputStream(lastValuesAjaxResult.getBytes());
                JsonReader lastValuesReader = new JsonReader(new InputStreamReader(lastValuesResStream, "UTF-8"));

                // The expected shape is an array of arrays. In each inner array, element 0 is a
                // numeric id and element 1 is a date string.
                lastValuesReader.beginArray();
                Date lastValuesDate = null;
                // lastValuesDate is overwritten by each entry with id 0, so when several such
                // entries exist the last one's date becomes the reference.
                while (lastValuesReader.hasNext()) {
                    lastValuesReader.beginArray();
                    boolean keepReadingLastValue = true;

                    for (int i = 0; lastValuesReader.hasNext(); i++) {
                        // Once an entry is rejected, its remaining elements are still skipped one
                        // by one so the reader reaches the end of the inner array and endArray
                        // succeeds.
                        if (!keepReadingLastValue) {
                            lastValuesReader.skipValue();
                        } else {
                            switch (i) {
                                case 0:
                                    // only the entry with id 0 is read further
                                    boolean readId = false;
                                    if (lastValuesReader.peek() == JsonToken.NUMBER) {
                                        int id = lastValuesReader.nextInt();

                                        if (id == 0) readId = true;
                                    }
                                    if (!readId) {
                                        keepReadingLastValue = false;
                                    }
                                    break;
                                case 1:
                                    // date
                                    if (lastValuesReader.peek() == JsonToken.STRING) {
                                        String strDate = lastValuesReader.nextString();
                                        // A date that does not match the pattern throws
                                        // ParseException, which abandons the whole pass before the
                                        // peripheral list is requested.
                                        lastValuesDate = dateParser.parse(strDate);
                                    } else {
                                        lastValuesReader.skipValue();
                                    }
                                    break;
                                default:
                                    lastValuesReader.skipValue();
                                    break;
                            }
                        }
                    }
                    lastValuesReader.endArray();
                }

                lastValuesReader.endArray();
                lastValuesReader.close();
                // With no id-0 date, the device's current time becomes the reference, so box
                // freshness is then measured against now.
                if(lastValuesDate == null) {
                    lastValuesDate = new Date();
                }


                HttpGet periphListRadioRequest = new HttpGet(urlPeriphListRadio);
                ResponseHandler<String> periphListRadioResponseHandler = new BasicResponseHandler();
                String periphListRadioAjaxResult = GalvitraHttpClient.getInstance().execute(periphListRadioRequest, periphListRadioResponseHandler);
                ByteArrayInputStream periphListRadioResStream = new ByteArrayInputStream(periphListRadioAjaxResult.getBytes());
                JsonReader periphListRadioReader = new JsonReader(new InputStreamReader(periphListRadioResStream, "UTF-8"));

                // Each inner array is read by index: 2 must be the string "N/A", 4 is the name, 5
                // is the date string, and 8 is a limit in minutes. Other indexes are skipped.
                periphListRadioReader.beginArray();
                String peripheralNA;
                Date peripheralDate = null;
                String peripheralName = null;
                while (periphListRadioReader.hasNext()) {
                    periphListRadioReader.beginArray();
                    boolean keepReadingPeriph = true;
                    peripheralNA = null;
                    peripheralName = null;
                    peripheralDate = null;
                    for (int j = 0; periphListRadioReader.hasNext(); j++) {
                        if (!keepReadingPeriph) {
                            periphListRadioReader.skipValue();
                        } else {
                            switch (j) {
                                case 2:
                                    if (periphListRadioReader.peek() == JsonToken.STRING) {
                                        peripheralNA = periphListRadioReader.nextString();
                                        // Only entries whose element 2 is exactly "N/A" go on to
                                        // produce a row; any other string or a non-string value
                                        // rejects the entry.
                                        if(peripheralNA.equals("N/A") == false) keepReadingPeriph = false;
                                    } else {
                                        periphListRadioReader.skipValue();
                                        keepReadingPeriph = false;
                                    }
                                    break;
                                case 4:
                                    // name
                                    if (periphListRadioReader.peek() == JsonToken.STRING) {
                                        peripheralName = periphListRadioReader.nextString();
                                    }
                                    else {
                                        periphListRadioReader.skipValue();
                                    }
                                    break;
                                case 5:
                                    // date
                                    if (periphListRadioReader.peek() == JsonToken.STRING) {
                                        String strDate = periphListRadioReader.nextString();
                                        peripheralDate =  dateParser.parse(strDate);
                                    }
                                    else {
                                        periphListRadioReader.skipValue();
                                    }
                                    break;
                                case 8:
                                    if(periphListRadioReader.peek() == JsonToken.NUMBER) {
                                        int minutes = periphListRadioReader.nextInt();
                                        // A row is published only once the name (index 4) and date
                                        // (index 5) have been read before the limit at index 8. A
                                        // negative limit means no row at all. Name and date are
                                        // reset for each entry, so a row that lacks them is not
                                        // published.
                                        if(lastValuesDate != null && peripheralDate != null && peripheralName != null && minutes > -1) {
                                            // Age of the peripheral relative to the reference. For
                                            // example, a reference of 12:10:00 and a peripheral
                                            // date of 12:04:00 give 360000 ms. A limit of 10
                                            // minutes (600000 ms) makes that OK, and a limit of 5
                                            // minutes (300000 ms) makes it failed.
                                            long millis = lastValuesDate.getTime() - peripheralDate.getTime();
                                            if(millis < minutes * 60 * 1000) {
                                                // publishProgress delivers the pair to
                                                // onProgressUpdate on the UI thread, so box rows
                                                // keep the order of entries in the response.
                                                publishProgress(peripheralName, BOX_OK);
                                            }
                                            else {
                                                publishProgress(peripheralName, BOX_KO);
                                            }
                                        }
                                    }
                                    else {
                                        periphListRadioReader.skipValue();
                                    }

                                    break;
                                default:
                                    periphListRadioReader.skipValue();
                                    break;
                            }
                        }
                    }
                    periphListRadioReader.endArray();
                }

                periphListRadioReader.endArray();
                periphListRadioReader.close();

            }
            catch(ClientProtocolException e){
                Log.e("[Diagno-CltPrtclExcep]", e.getLocalizedMessage(), e);
            } catch (IOException e) {
                Log.e("[Diagnostic-IOExcep]", e.getLocalizedMessage(), e);
            } catch (ParseException e) {
                Log.e("[Diagno-ParseExcepDate]", e.getLocalizedMessage(), e);
            }
            catch (IllegalStateException e) {
                Log.e("[Diagno-IllegalStateExc]", e.getLocalizedMessage(), e);
            }

            return null;
        }


        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread. Pairs that arrive after cancellation or after the fragment is
            // removed are dropped.
            if(!run || mFragment == null || mFragment.get() == null || !mFragment.get().isAdded()) {
                return;
            }

            if(values[0] != null && values[1] != null) {
                // Each box row is labelled with the diagnostic_box string, a space and the
                // peripheral name; box rows never show the controller button.
                String text = mFragment.get().getString(R.string.diagnostic_box) + " " + values[0];
                myItemsText.add(text);
                if(values[1].equals(BOX_OK)) {
                    myItemsValue.add(true);
                }
                else {
                   myItemsValue.add(false);
                }
                mShowWebview.add(false);
           }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Also skips the list update and the rescheduling, so polling stops while the fragment
            // is not added.
            if(!run || mFragment == null || mFragment.get() == null || !mFragment.get().isAdded()) {
                return;
            }

            DiagnosticFragment fragment = mFragment.get();

            // mettre à jour la liste
            LanModService service = fragment.service;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
            // Controllers drive both the stored IP addresses below and the id entries at the end
            // of itemControllerId.
            ArrayList<Controllers.Controller> controllerList = service.getControllerList();


            if(controllerList != null) {
                for (int i = 0; i < controllerList.size(); i++) {
                    // Saves each controller's IP under a key built from "box_ip_address_" and its
                    // id. commit writes synchronously on the UI thread, once per controller per
                    // pass.
                    sharedPref.edit().putString("box_ip_address_" + controllerList.get(i).getId(), controllerList.get(i).getIp()).commit();
                }
            }

            // Final row order: web at index 0, server at index 1, the box rows published during
            // this pass, then one LAN row per name from the service.
            myItemsText.add(0, mFragment.get().getString(R.string.diagnostic_web));
            myItemsText.add(1, mFragment.get().getString(R.string.diagnostic_galvitra_server));
            myItemsText.addAll(service.getControllerLanStates().getNameList());

            // The web row shows the activity's network flag as it stands at the end of the pass,
            // not as it was when the request began.
            boolean networkReachable = ((MainActivity) mFragment.get().getActivity()).isNetworkReachable;
            myItemsValue.add(0, networkReachable);
            myItemsValue.add(1, service.isWanReachable());
            // The service's name, state and webview lists are appended side by side, so they must
            // have equal length and order for rows to line up.
            myItemsValue.addAll(service.getControllerLanStates().getStateList());

            mShowWebview.add(0, false);
            mShowWebview.add(1, false);
            mShowWebview.addAll(service.getControllerLanStates().getControllerLanShowWebview());

            // The lists are refilled in place rather than replaced, because the adapter holds the
            // itemsText instance.
            mFragment.get().itemsText.clear();
            mFragment.get().itemsValue.clear();
            mFragment.get().itemShowWebview.clear();
            mFragment.get().itemControllerId.clear();

            mFragment.get().itemsText.addAll(myItemsText);
            mFragment.get().itemsValue.addAll(myItemsValue);
            mFragment.get().itemShowWebview.addAll(mShowWebview);

            // The two fixed rows get controller id 0; their button is hidden anyway.
            mFragment.get().itemControllerId.add(0, 0);
            mFragment.get().itemControllerId.add(1, 0);
            if(controllerList != null) {
                // The box rows follow the two fixed rows; then each controller has its LAN row.
                // For example, one box and controllers 7 and 9 give [0, 0, 0, 7, 9].
                while (mFragment.get().itemControllerId.size() < myItemsText.size() - controllerList.size()) {
                    mFragment.get().itemControllerId.add(0);
                }
                for (int i = 0; i < controllerList.size(); i++) {
                    mFragment.get().itemControllerId.add(controllerList.get(i).getId());
                }
            }
            // Notified only after all four lists are refilled, so getView never reads them partly
            // updated.
            mFragment.get().listAdapter.notifyDataSetChanged();

            View listView = mFragment.get().getView().findViewById(R.id.list);
            View progressView = mFragment.get().getView().findViewById(R.id.progress);

            // Only the first completed pass finds the list hidden and fades the progress view out
            // and the list in; later passes find it already visible and skip this.
            if (listView.getVisibility() == View.GONE) {
                Animation out = AnimationUtils.loadAnimation(mFragment.get().getActivity(), android.R.anim.fade_out);
                Animation in = AnimationUtils.loadAnimation(mFragment.get().getActivity(), android.R.anim.fade_in);

                progressView.startAnimation(out);
                listView.startAnimation(in);

                progressView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }

            // This schedules the next refresh SLEEP_TIME ms later through the fragment's handler,
            // which holds only a weak reference. The polling stops once the task was cancelled.
            if(isCancelled() == false) {
                mFragment.get().startTaskHandler.sendMessageDelayed(Message.obtain(), SLEEP_TIME);
            }
        }
    }
}
