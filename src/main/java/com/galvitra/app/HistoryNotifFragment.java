/*
 * Shows a paged, filterable history of notifications in a list with a loading footer. A two-field
 * search bar opens a type-choice dialog and a date dialog; each choice updates the query fields
 * and calls reloadPage, which empties the list. When the scroll listener sees the last row and no
 * load is running, it starts a NotifRequest for the next page and advances the offset by LIMIT.
 * The task parses the JSON "lines" array off the UI thread, then appends the rows to historyList
 * and decides whether more pages remain. The task and the fragment share loadingMore,
 * hasMoreLines, historyList and footerView, and the task reaches the fragment only through a weak
 * reference that onDestroy clears.
 */
package com.galvitra.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitra.app.crouton.PermanentCrouton;
import com.galvitra.app.dialogs.DateAndTimeDialog;
import com.galvitra.app.dialogs.NotifChoiceDialog;
import com.galvitra.app.network.GalvitraHttpClient;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

public class HistoryNotifFragment extends BaseFragment implements NotifChoiceDialog.NotifChoiceDialogListener, DateAndTimeDialog.DateAndTimeDialogListener {

    /**
     * Holds only the most recently started task, so stopNotifTask can cancel it and onDestroy can
     * detach it; earlier tasks are no longer reachable from here.
     */
    private WeakReference<NotifRequest> notifRequest;
    /**
     * Backing list for the adapter, which is built on this same instance, so appending here and
     * calling notifyDataSetChanged is how rows appear.
     */
    private ArrayList<NotifElement> historyList = new ArrayList<>();
    /**
     * Footer row that stays visible while more pages may load and is hidden once the end is
     * reached.
     */
    private View footerView;
    private BaseAdapter adapter;
    /**
     * Becomes false when a page returns fewer than LIMIT rows or none at all; reloadPage sets it
     * back to true.
     */
    private AtomicBoolean hasMoreLines = new AtomicBoolean(true);
    /**
     * Keeps onScroll to one request at a time: onPreExecute sets it, and onPostExecute and
     * reloadPage clear it.
     */
    private boolean loadingMore = false;
    private ListView list;
    /**
     * Offset sent as "start"; it advances by LIMIT each time a request starts and returns to 0 on
     * reload.
     */
    private int queryCurrentIndex = 0;
    /**
     * Server filter value, where -1 matches the first entry of the type choice; see
     * onNotifChoiceItemClick for the mapping.
     */
    private int queryFilter = -1;
    /**
     * Sent as "start_date" on every request and defaults to the current time.
     */
    private Calendar queryStartDate = Calendar.getInstance();
    private PermanentCrouton searchCrouton;
    // API
    private static final int LIMIT = 20;
    /**
     * Type strings expected in each line's "message_type" array, each mapped to one icon in the
     * adapter.
     */
    private static final String NOTIF_TYPE_WEB = "web";
    private static final String NOTIF_TYPE_SMS = "sms";
    private static final String NOTIF_TYPE_TWIT = "twit";
    private static final String NOTIF_TYPE_MAIL = "mail";
    private static final String NOTIF_TYPE_PUSH = "push";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds the search bar here, so searchCrouton exists before any menu or dialog callback
        // uses it; this needs an attached activity.
        initDoubleSearchBar();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.action, container, false);

        final String label = getResources().getStringArray(R.array.menu_display)[1];
        if (label != null) {
            final TextView title = (TextView) view.findViewById(R.id.titre);
            title.setText(label);
        }

        list = (ListView) view.findViewById(R.id.list);

        // The footer is added before setAdapter, which older ListView versions require. While the
        // list is empty, the footer alone makes first+visible equal total, so onScroll requests
        // the first page.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.row_footer, null, false);
        list.addFooterView(footerView);

        adapter = new NotifAdapter();
        list.setAdapter(adapter);

        // Pauses image loading only during flings; the subclass adds paging on top of this
        // behaviour.
        final NotifScrollListener scrollListener = new NotifScrollListener(ImageLoader.getInstance(), false, true);
        list.setOnScrollListener(scrollListener);

        return view;
    }

    @Override
    public void onDestroy() {

        // Detaches the running task instead of cancelling it, so a late onPostExecute finds no
        // fragment and skips the update.
        if (notifRequest != null && notifRequest.get() != null) {
            notifRequest.get().mFragment = null;
        }

        searchCrouton = null;
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        // Clearing first leaves only the search menu's items in the menu.
        menu.clear();
        inflater.inflate(R.menu.searchmenu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == R.id.actionmenu_search) {
            // Shows or hides the search bar built in initDoubleSearchBar.
            searchCrouton.toggle();
        }

        return super.onOptionsItemSelected(item);
    }

    private void initDoubleSearchBar() {
        setHasOptionsMenu(true);

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View searchView = inflater.inflate(R.layout.doublesearchbar, null);

        // The initial label is the first choice, which matches the default queryFilter of -1.
        final String typeStr = getResources().getStringArray(R.array.notif_choice)[0];
        final String dateStr = HistoryUtils.convertDateForSearchBar(getActivity(), queryStartDate);

        ((TextView) searchView.findViewById(R.id.search_text_1)).setText(typeStr);
        ((TextView) searchView.findViewById(R.id.search_text_2)).setText(dateStr);
        // The chosen position arrives in onNotifChoiceItemClick through the listener.
        searchView.findViewById(R.id.search_field_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final NotifChoiceDialog choiceDialog = new NotifChoiceDialog();
                choiceDialog.setListener(HistoryNotifFragment.this);
                final FragmentManager fragmentManager = getFragmentManager();

                // getFragmentManager can be null while the fragment is detached; in that case no
                // dialog is shown.
                if (fragmentManager != null) {
                    choiceDialog.show(fragmentManager, "choice");
                }
            }
        });

        // The picked date arrives in onDateAndTimeItemClick.
        searchView.findViewById(R.id.search_field_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (getFragmentManager() != null) {
                    final DateAndTimeDialog dateChoiceDialog = new DateAndTimeDialog();
                    dateChoiceDialog.setDateAndTimeDialogListener(HistoryNotifFragment.this);

                    dateChoiceDialog.show(getFragmentManager(), "dateChoiceDialog");
                }
            }
        });

        searchCrouton = PermanentCrouton.make(getActivity(), searchView);
    }

    @Override
    public void onNotifChoiceItemClick(final int item) {
        // Maps the dialog position to the server filter: 0 becomes -1, 1 to 8 pass through
        // unchanged, and 9 becomes 0. For example, picking item 9 sends filter=0. Any other
        // position leaves the previous filter in place.
        switch (item) {
            case 0:
                queryFilter = -1;
                break;
            case 1:
                queryFilter = 1;
                break;
            case 2:
                queryFilter = 2;
                break;
            case 3:
                queryFilter = 3;
                break;
            case 4:
                queryFilter = 4;
                break;
            case 5:
                queryFilter = 5;
                break;
            case 6:
                queryFilter = 6;
                break;
            case 7:
                queryFilter = 7;
                break;
            case 8:
                queryFilter = 8;
                break;
            case 9:
                queryFilter = 0;
                break;
        }

        // Uses the raw position as the label index, so it must stay within the notif_choice array.
        final String typeStr = getResources().getStringArray(R.array.notif_choice)[item];

        ((TextView) searchCrouton.getView().findViewById(R.id.search_text_1)).setText(typeStr);

        // Hides the bar and then restarts paging with the new filter.
        searchCrouton.toggle();
        reloadPage();
    }

    @Override
    public void onDateAndTimeItemClick(final Calendar calendar) {
        // Keeps the caller's Calendar itself; it is formatted again on every later request.
        queryStartDate = calendar;

        final String dateStr = HistoryUtils.convertDateForSearchBar(getActivity(), calendar);
        ((TextView) searchCrouton.getView().findViewById(R.id.search_text_2)).setText(dateStr);
        searchCrouton.toggle();
        reloadPage();
    }

    private void startNotifTask(final String requestParam) {
        // execute runs onPreExecute on this thread before returning, so loadingMore is already
        // true before onScroll advances the offset.
        final NotifRequest request = new NotifRequest(this);
        request.execute(requestParam);
        notifRequest = new WeakReference<>(request);
    }

    private void stopNotifTask() {
        // Cancelling makes onCancelled set run to false, and a cancelled AsyncTask skips
        // onPostExecute, so its page is never appended.
        if (notifRequest != null && notifRequest.get() != null) {
            notifRequest.get().cancel(true);
        }
    }

    private void setHasMoreLines(final boolean morelines) {
        // Only writes when the value actually changes.
        final boolean current = this.hasMoreLines.get();

        if (current != morelines) {
            this.hasMoreLines.set(morelines);
        }
    }

    private void reloadPage() {
        // The task is stopped before the list is cleared so that a stale page is not appended to
        // the new query. The next onScroll that finds the footer as the last row requests page 0.
        stopNotifTask();
        setHasMoreLines(true);
        loadingMore = false;
        footerView.setVisibility(View.VISIBLE);
        historyList.clear();
        queryCurrentIndex = 0;
        adapter.notifyDataSetChanged();
    }

    /**
     * Caches the row's views on its tag so that recycled rows skip findViewById.
     */
    private static final class NotifViewHolder {
        TextView date;
        TextView body;
        ImageView notif1;
        ImageView notif2;
        ImageView notif3;
        ImageView notif4;
        ImageView notif5;
    }

    private class NotifAdapter extends ArrayAdapter<NotifElement> {

        public NotifAdapter() {
            super(HistoryNotifFragment.this.getActivity(), R.layout.rownotif, historyList);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View row;
            NotifViewHolder holder;

            // New rows get their icons' visibility from the layout. Recycled rows hide all five
            // icons first, because the previous row may have shown more icons than this one.
            if (convertView == null) {
                holder = new NotifViewHolder();
                row = getActivity().getLayoutInflater().inflate(R.layout.rownotif, parent, false);

                holder.body = (TextView) row.findViewById(R.id.body);
                holder.date = (TextView) row.findViewById(R.id.date);
                holder.notif1 = (ImageView) row.findViewById(R.id.notif1);
                holder.notif2 = (ImageView) row.findViewById(R.id.notif2);
                holder.notif3 = (ImageView) row.findViewById(R.id.notif3);
                holder.notif4 = (ImageView) row.findViewById(R.id.notif4);
                holder.notif5 = (ImageView) row.findViewById(R.id.notif5);

                row.setTag(holder);
            } else {
                row = convertView;
                holder = (NotifViewHolder) convertView.getTag();

                holder.notif1.setVisibility(View.GONE);
                holder.notif2.setVisibility(View.GONE);
                holder.notif3.setVisibility(View.GONE);
                holder.notif4.setVisibility(View.GONE);
                holder.notif5.setVisibility(View.GONE);
            }

            holder.date.setText(historyList.get(position).date);
            holder.date.setContentDescription(historyList.get(position).dateAccessibilite);
            holder.body.setText(Html.fromHtml(historyList.get(position).body));

            final String[] types = historyList.get(position).type;
            // The array always has five slots from parsing; the loop stops at the first null. For
            // example, ["sms","mail",null,null,null] shows the SMS icon in notif1 and the mail
            // icon in notif2. An unknown string leaves its slot unchanged.
            for (int i = 0; i < types.length && types[i] != null; i++) {
                ImageView currentNotifIV;
                if (i == 0) {
                    currentNotifIV = holder.notif1;
                } else if (i == 1) {
                    currentNotifIV = holder.notif2;
                } else if (i == 2) {
                    currentNotifIV = holder.notif3;
                } else if (i == 3) {
                    currentNotifIV = holder.notif4;
                } else {
                    currentNotifIV = holder.notif5;
                }
                if (types[i].equals(NOTIF_TYPE_WEB)) {
                    // ic_notif_web
                    currentNotifIV.setVisibility(View.VISIBLE);
                    currentNotifIV.setImageResource(R.drawable.ic_notif_web);
                } else if (types[i].equals(NOTIF_TYPE_SMS)) {
                    // ic_notif_sms
                    currentNotifIV.setVisibility(View.VISIBLE);
                    currentNotifIV.setImageResource(R.drawable.ic_notif_sms);
                } else if (types[i].equals(NOTIF_TYPE_TWIT)) {
                    // ic_notif_twit
                    currentNotifIV.setVisibility(View.VISIBLE);
                    currentNotifIV.setImageResource(R.drawable.ic_notif_twit);
                } else if (types[i].equals(NOTIF_TYPE_MAIL)) {
                    // ic_notif_mail
                    currentNotifIV.setVisibility(View.VISIBLE);
                    currentNotifIV.setImageResource(R.drawable.ic_notif_mail);
                } else if (types[i].equals(NOTIF_TYPE_PUSH)) {
                    // ic_notif_push
                    currentNotifIV.setVisibility(View.VISIBLE);
                    currentNotifIV.setImageResource(R.drawable.ic_notif_push);
                }
            }

            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Every position reports disabled, so rows do not respond to clicks or selection.
         */
        @Override
        public boolean isEnabled(final int position) {
            return false;
        }
    }

    private class NotifScrollListener extends PauseOnScrollListener {

        public NotifScrollListener(final ImageLoader imageLoader, final boolean pauseOnScroll, final boolean pauseOnFling) {
            super(imageLoader, pauseOnScroll, pauseOnFling);
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

            // totalItemCount includes the footer. For example, with 20 rows plus the footer the
            // total is 21, and first 15 with 6 visible reaches it and triggers a load.
            if ((firstVisibleItem + visibleItemCount == totalItemCount) && !loadingMore) {
                if (hasMoreLines.get()) {
                    // The date is formatted with SEARCH_DATE_FORMAT and then URL-encoded; if UTF-8
                    // were unsupported, the raw string would be sent.
                    final String stringDate = HistoryUtils.SEARCH_DATE_FORMAT.format(queryStartDate.getTime());
                    String encodedStringDate = stringDate;

                    try {
                        encodedStringDate = URLEncoder.encode(stringDate, "UTF-8");
                    } catch (final UnsupportedEncodingException ignored) {
                    }

                    // After two pages, for example, this sends start=40&limit=20 with the current
                    // filter and date.
                    startNotifTask("/json/notification_list.php?start=" + queryCurrentIndex + "&limit=" + LIMIT + "&filter=" + queryFilter + "&start_date=" + encodedStringDate);
                    // The offset advances when the request starts, not when it succeeds, so a
                    // failed request still moves on to the next page.
                    queryCurrentIndex += LIMIT;
                } else {
                    // With no more lines, reaching the bottom only hides the footer.
                    if (footerView.getVisibility() == View.VISIBLE) {
                        footerView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Static nested class that reaches the fragment only through mFragment, so the running task
     * does not keep a destroyed fragment alive.
     */
    private static class NotifRequest extends AsyncTask<String, Void, ArrayList<NotifElement>> {

        /**
         * False when the network was unreachable at start or the task was cancelled, and
         * doInBackground then returns an empty list.
         */
        private Boolean run = true;

        WeakReference<HistoryNotifFragment> mFragment;

        public NotifRequest(final HistoryNotifFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mFragment != null && mFragment.get() != null) {
                mFragment.get().loadingMore = true;

                // Casts the host activity to MainActivity to read its reachability flag.
                run = ((MainActivity) mFragment.get().getActivity()).isNetworkReachable;
            } else {
                // With no fragment there is nothing to update, so no request is made.
                run = false;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            run = false;
        }

        @Override
        protected ArrayList<NotifElement> doInBackground(final String... params) {
            // Run the request below the default thread priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
            // Any failure yields this list, empty or partial. onPostExecute treats an empty list
            // as the end of data and hides the footer until the next reload.
            final ArrayList<NotifElement> list = new ArrayList<>();
            final String requestParam = params[0];

            if (!run) {
                return list;
            }

            try {
                // BasicResponseHandler returns the body as a string and throws an
                // HttpResponseException, which is an IOException, for non-2xx statuses.
                final HttpGet get = new HttpGet(AppSettings.getURL(requestParam));
                final ResponseHandler<String> responseHandle = new BasicResponseHandler();
                final String answer = GalvitraHttpClient.getInstance().execute(get, responseHandle);

                final ByteArrayInputStream stream = new ByteArrayInputStream(answer.getBytes());
                final JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
                // The response must be a JSON object: only its "lines" array is read, and every
                // other key is skipped.
                reader.beginObject();

                while (reader.hasNext()) {
                    final String name = reader.nextName();

                    if (name.equals("lines")) {
                        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                            reader.beginArray();

                            while (reader.hasNext()) {
                                // Array entries that are not objects are skipped.
                                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                    String date = null;
                                    String dateAccessibilite = null;
                                    // Five slots to match the five icon views; null marks the end
                                    // of the used slots.
                                    String[] types = new String[5];
                                    types[0] = null;
                                    types[1] = null;
                                    types[2] = null;
                                    types[3] = null;
                                    types[4] = null;

                                    String body = null;

                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        final String childName = reader.nextName();

                                        // Reads only "message_type", "body" and "created_date" and
                                        // skips any other field.
                                        if (childName.equals("message_type")) {
                                            parseMessageType(reader, types);
                                        } else if (childName.equals("body")) {
                                            body = reader.nextString();
                                        } else if (childName.equals("created_date")) {
                                            date = reader.nextString();
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                    reader.endObject();

                                    // Lines lacking a body, or whose date does not convert, are
                                    // dropped rather than shown.
                                    final String dateConv = HistoryUtils.convertDate(date);
                                    dateAccessibilite = HistoryUtils.convertDateAccessibility(date);

                                    if (body != null && dateConv != null) {
                                        list.add(new NotifElement(types, body, dateConv, dateAccessibilite));
                                    }
                                } else {
                                    reader.skipValue();
                                }
                            }

                            reader.endArray();
                        }
                    } else {
                        reader.skipValue();
                    }
                }

                reader.endObject();
                reader.close();

            } catch (final IOException e) {
                // Both handlers log and fall through, so any lines parsed before the error are
                // still returned.
                Log.e("[NotifHistory-IOExcep]", e.getLocalizedMessage(), e);
            } catch (final IllegalStateException e) {
                Log.e("[NotifHistory-Illegal]", e.getLocalizedMessage(), e);
            }
            return list;
        }

        /**
         * Fills at most five slots and skips further entries so the reader stays aligned. For
         * example, a six-entry array drops the sixth. A non-string entry throws
         * IllegalStateException, which doInBackground catches.
         */
        private void parseMessageType(final JsonReader reader, final String[] types) throws IOException {
            int index = 0;
            reader.beginArray();

            while (reader.hasNext()) {
                if (index < 5) {
                    types[index] = reader.nextString();
                    index++;
                } else {
                    reader.skipValue();
                }
            }
            reader.endArray();
        }

        @Override
        protected void onPostExecute(final ArrayList<NotifElement> lines) {
            super.onPostExecute(lines);

            // Touches the fragment only while it is still attached.
            if (mFragment != null && mFragment.get() != null) {
                if (lines != null) {
                    // A short page marks the end. For example, 13 lines are shown but set
                    // hasMoreLines to false, so the next bottom scroll only hides the footer.
                    if (lines.size() > 0) {
                        mFragment.get().historyList.addAll(lines);
                        mFragment.get().adapter.notifyDataSetChanged();

                        // Check if we have less than expected. If so, we are at the end
                        if (lines.size() < LIMIT) {
                            mFragment.get().setHasMoreLines(false);
                        } else {
                            mFragment.get().setHasMoreLines(true);
                        }
                    } else {
                        // An empty page ends paging and hides the footer at once.
                        mFragment.get().setHasMoreLines(false);
                        mFragment.get().footerView.setVisibility(View.GONE);
                    }
                }
                // Cleared even when lines is null, so later scrolls can request again.
                mFragment.get().loadingMore = false;
            }
        }
    }

    /**
     * Holds one row: the five-slot type array, HTML body, display date and the text used for the
     * date's content description.
     */
    private static class NotifElement {
        final String[] type;
        final String body;
        final String date;
        final String dateAccessibilite;

        public NotifElement(final String[] type, final String body, final String date, final String dateAccessibilite) {
            this.type = type;
            this.body = body;
            this.date = date;
            this.dateAccessibilite = dateAccessibilite;
        }
    }
}
