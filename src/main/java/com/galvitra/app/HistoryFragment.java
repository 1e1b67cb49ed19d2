/*
 * Shows a peripheral's value history as an endlessly scrolling list, filled page by page from a
 * JSON history endpoint. onCreate reads the fragment arguments and, for list-typed values, loads a
 * map from value name to icon out of the local database. onCreateView chooses a camera thumbnail
 * adapter or a text-row adapter; both read the shared historyList. HistoryScrollListener starts an
 * AsyncRequest whenever the footer row comes into view, and AsyncRequest parses the page, builds
 * camera image URLs through setCameraUrl and appends the rows on the UI thread. Picking a date in
 * the search bar clears the list and restarts paging from that date.
 */
package com.galvitra.app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galvitra.app.crouton.PermanentCrouton;
import com.galvitra.app.data.DbHelper;
import com.galvitra.app.data.HistoryElement;
import com.galvitra.app.data.Periph;
import com.galvitra.app.dialogs.DateAndTimeDialog;
import com.galvitra.app.network.GalvitraHttpClient;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

public class HistoryFragment extends Fragment implements DateAndTimeDialog.DateAndTimeDialogListener {

    /**
     * Page size sent as the limit parameter for ordinary peripherals; it is also how far
     * queryCurrentIndex moves after each request.
     */
    private static final int LIMIT = 30;
    /**
     * Smaller page size used instead of LIMIT when the peripheral is a camera.
     */
    private static final int LIMIT_CAMERA = 12;

    private String periphName;
    private int periphId;
    private Periph.PeriphType periphType;
    private String periphImg;
    private String periphValueUnit;
    private String periphValueType;
    /**
     * Sent as filter_mvt on every history request; the camera adapter also shows an overlay image
     * only when this equals 2.
     */
    private int mvt;
    /**
     * Maps a value name to its icon string, which may hold two names separated by a pipe. It stays
     * null unless the value type is "list" and the database has allowed rows for this module.
     */
    private HashMap<String, String> imgMap = null;
    private BaseAdapter adapter;
    /**
     * Single backing list shared by both adapters, by the paging task and by the image slider; it
     * is only appended to in onPostExecute and only cleared in reloadPage.
     */
    private ArrayList<HistoryElement> historyList = new ArrayList<HistoryElement>();
    /**
     * Written from the background thread in doInBackground and read on the UI thread in onScroll,
     * so it is atomic; it starts true so the first scroll check fetches a page.
     */
    private AtomicBoolean hasMoreLines = new AtomicBoolean(true);
    /**
     * Guard so only one page request runs at a time. It is set in onPreExecute and cleared in
     * onPostExecute or reloadPage.
     */
    private boolean loadingMore = false;
    /**
     * Offset of the next page. It is advanced by the page size as soon as a request is started,
     * before its results arrive: with the default limit it goes 0, then 30, then 60. A page that
     * is not fetched moves it back.
     */
    private int queryCurrentIndex = 0;
    /**
     * The latest page request; reloadPage cancels it so that a page of the previous date is not
     * appended to the new list.
     */
    private AsyncRequest pageRequest;
    /**
     * Upper bound sent as start_date on every request; replaced by the date chosen in the dialog.
     */
    private Calendar queryStartDate = Calendar.getInstance(); // now
    private PermanentCrouton searchCrouton;
    private ListView list;
    private View footerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the arguments are read. It only needs the activity and queryStartDate, which
        // is already set by its field initializer.
        initSearchBar();
        periphId = getArguments().getInt("periphId", 0);
        periphType = (Periph.PeriphType) getArguments().getSerializable("periphType");
        periphImg = getArguments().getString("periphImg");
        periphValueUnit = getArguments().getString("valueUnit");
        periphValueType = getArguments().getString("periphValueType");
        mvt = getArguments().getInt("mvt", 0);
        periphName = getArguments().getString("periphName");

        // Missing arguments are replaced with defaults so later code can call equals and length on
        // these strings and compare the type without null checks.
        if (periphImg == null) periphImg = "";
        if (periphType == null) periphType = Periph.PeriphType.SENSOR;
        if (periphValueUnit == null) periphValueUnit = "";
        if (periphValueType == null) periphValueType = "";

        // Only list-typed values get per-value icons. The query keeps only allowed entries for
        // this module, and a later row with the same name overwrites an earlier one in the map.
        if (periphValueType.equals("list")) {
            SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
            Cursor c = db.rawQuery("SELECT name,img FROM valuelist WHERE controller_module_id=" + periphId + " AND allowed=1", null);
            if (c.getCount() > 0) {
                String name = "";
                String img = "";

                imgMap = new HashMap<String, String>();

                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    name = c.getString(c.getColumnIndex("name"));
                    img = c.getString(c.getColumnIndex("img"));
                    imgMap.put(name, img);
                }
                c.close();
            } else {
                c.close();
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.listwithtitlefragment, container, false);
        if (periphName != null) {
            TextView titre = (TextView) v.findViewById(R.id.titre);
            titre.setText(periphName);
        }
        list = (ListView) v.findViewById(R.id.list);
        // The footer is the loading row. Because it counts in the list's totalItemCount, an empty
        // list still has one item, and seeing it is what starts the first page load.
        footerView = inflater.inflate(R.layout.row_footer, null, false);
        list.addFooterView(footerView);

        // Cameras get thumbnail rows that open an image slider. Every other type gets text rows
        // with an icon.
        if (periphType == Periph.PeriphType.CAMERA) {
            adapter = new CameraAdapter();
            list.setAdapter(adapter);
            list.setOnItemClickListener(listListener);
            list.setFocusableInTouchMode(true);
            list.getRootView().requestFocus();
        } else {
            adapter = new HistoryListAdapter();
            list.setAdapter(adapter);
        }

        // The loader is paused only while flinging, not during slow scrolls; the subclass adds the
        // paging check on top of this behaviour.
        HistoryScrollListener scrollListener = new HistoryScrollListener(ImageLoader.getInstance(), false, true);
        list.setOnScrollListener(scrollListener);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows or hides the no-connection banner each time the fragment comes back to the
        // foreground; AsyncRequest repeats the same check before each page.
        if (!AppSettings.hasNetwork(getActivity())) {
            this.getView().findViewById(R.id.noConnection).setVisibility(View.VISIBLE);
        } else {
            this.getView().findViewById(R.id.noConnection).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        searchCrouton = null;
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so that only the search action is shown while this fragment is
        // displayed.
        menu.clear();
        inflater.inflate(R.menu.searchmenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.actionmenu_search) {
            // Shows or hides the date search bar created in initSearchBar.
            searchCrouton.toggle();
        }

        return super.onOptionsItemSelected(item);
    }

    private AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            pushHistoryDetails(position);
        }
    };

    /**
     * Builds the search bar once, in onCreate. Tapping it opens the date and time dialog, which
     * reports back through onDateAndTimeItemClick. The bar is wrapped in a PermanentCrouton that
     * the menu action toggles.
     */
    private void initSearchBar() {
        setHasOptionsMenu(true);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View searchView = inflater.inflate(R.layout.simplesearchbar, null);
        TextView searchText;

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateAndTimeDialog dateChoiceDialog = new DateAndTimeDialog();
                dateChoiceDialog.setDateAndTimeDialogListener(HistoryFragment.this);
                try {
                    // Showing a dialog after the state has been saved throws
                    // IllegalStateException; it is logged and the tap is ignored.
                    dateChoiceDialog.show(getChildFragmentManager(), "dateChoiceDialog");
                } catch (IllegalStateException e) {
                    Log.e("[IllegalStateException]", e.getLocalizedMessage(), e);
                }
            }
        });

        searchText = (TextView) searchView.findViewById(R.id.search_text_1);
        searchText.setText(HistoryUtils.convertDateForSearchBar(getActivity(), queryStartDate));
        searchCrouton = PermanentCrouton.make(getActivity(), searchView);
    }

    /**
     * Keeps the chosen date for the start_date parameter, writes the same text into the search
     * bar, hides the bar and restarts paging from the first page.
     */
    @Override
    public void onDateAndTimeItemClick(Calendar newDate) {
        queryStartDate = newDate;

        String subtxt = HistoryUtils.convertDateForSearchBar(this.getActivity(), queryStartDate);
        TextView searchText = (TextView) searchCrouton.getView().findViewById(R.id.search_text_1);
        searchText.setText(subtxt);

        searchCrouton.toggle();
        reloadPage();
    }

    private void setHasMoreLines(boolean newVal) {
        // Writes only when the value changes; reads and writes go through the atomic so the
        // background task and the UI thread see the same flag.
        if (newVal != hasMoreLines.get()) hasMoreLines.set(newVal);
    }

    /**
     * Puts paging back to its starting state: the running request cancelled, more lines expected,
     * no request in flight, offset 0 and the footer visible. Once the adapter reports the empty
     * list, the footer is the only row, so the next scroll callback finds it visible and fetches
     * page one from the new date.
     */
    private void reloadPage() {
        if (pageRequest != null) pageRequest.cancel(false);
        setHasMoreLines(true);
        loadingMore = false;
        footerView.setVisibility(View.VISIBLE);
        historyList.clear();
        queryCurrentIndex = 0;
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the image slider at the tapped position and hands it the whole loaded list. It
     * requires the host activity to be MainActivity.
     */
    private void pushHistoryDetails(int position) {
        Fragment newImagesSliderFrag = new ImagesSliderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("selected_photo_index", position);
        bundle.putParcelableArrayList("photo_list", historyList);
        newImagesSliderFrag.setArguments(bundle);
        ((MainActivity) getActivity()).replaceDetailFrag(this, newImagesSliderFrag);
    }

    /**
     * Builds a camera element's thumbnail (.jpg) and overlay (.png) paths from its time and value,
     * then stores the full URLs on the element and returns that same element.
     */
    private HistoryElement setCameraUrl(HistoryElement aHistoElement) {
        Date aDate = new Date();

        // date/heure du média
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            // An unparsable time falls back to the current time instead of failing, so a path is
            // still built.
            aDate = dateFormat.parse(aHistoElement.getValueTime());
        } catch (ParseException e) {
            aDate = new Date();
        }

        // on retranche le décalage tzOffset pour obtenir la date de la photo
        long dateTs = aDate.getTime() - AppSettings.getTzOffset() * 1000L;
        // Example: a value_time of 14:05:09 with a tzOffset of 3600 seconds becomes 13:05:09, so
        // the second name part is "130509". The folder and first name part are that shifted day in
        // yyyyMMdd form.
        aDate.setTime(dateTs);

        dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        final String fileNameDay = dateFormat.format(aDate);
        dateFormat = new SimpleDateFormat("HHmmss", Locale.US);
        final String fileNameTime = dateFormat.format(aDate);

        String fileNameValue, decimals;

        try {
            // Takes the part of the value before the first dot. When the value has exactly one
            // dot, both parts are joined with a dash, so "1234.5" gives "1234-5"; a value with no
            // dot or with several dots keeps only its first part.
            fileNameValue = aHistoElement.getValue().split("\\.")[0];
        } catch (Exception e) {
            fileNameValue = aHistoElement.getValue();
            Log.e("[setCameraUrl]", e.getLocalizedMessage(), e);
        }

        if (aHistoElement.getValue().split("\\.").length == 2) {
            decimals = aHistoElement.getValue().split("\\.")[1];
            fileNameValue = fileNameValue + "-" + decimals;
        }

        // Path shape: periphId/day/day_time_id with a .jpg extension for the thumbnail; the
        // overlay path on the next line differs only in its .png extension.
        final String urlMedia = periphId + "/" + fileNameDay + "/" + fileNameDay + "_" + fileNameTime + "_" + fileNameValue + ".jpg";
        final String urlOverlayMedia = periphId + "/" + fileNameDay + "/" + fileNameDay + "_" + fileNameTime + "_" + fileNameValue + ".png";
        aHistoElement.setCameraOverlayURL(AppSettings.getCameraOverlayUrl(urlOverlayMedia));
        aHistoElement.setCameraUrl(AppSettings.getCameraUrl(urlMedia));

        return aHistoElement;
    }

    /**
     * Fetches one page of history on a background thread and appends it to historyList on the UI
     * thread.
     */
    private class AsyncRequest extends AsyncTask<String, Void, ArrayList<HistoryElement>> {
        /**
         * Cleared when there is no network or the task is cancelled, and doInBackground then
         * returns null without any request.
         */
        Boolean run = true;

        public AsyncRequest() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // execute() calls this on the UI thread before returning, so the scroll listener sees
            // loadingMore set before its next callback and does not start a second request for the
            // same page.
            loadingMore = true;

            if (!AppSettings.hasNetwork(getActivity())) {
                HistoryFragment.this.getView().findViewById(R.id.noConnection).setVisibility(
                        View.VISIBLE);
                run = false;
            } else {
                HistoryFragment.this.getView().findViewById(R.id.noConnection).setVisibility(
                        View.GONE);
                run = true;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            run = false;
        }

        @Override
        protected ArrayList<HistoryElement> doInBackground(String... queries) {
            // BACKGROUND plus MORE_FAVORABLE gives a priority slightly above plain background.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND
                    + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

            ArrayList<HistoryElement> local_items = new ArrayList<HistoryElement>();
            String query = queries[0];

            try {

                if (!run) return null;

                HttpGet request = new HttpGet(AppSettings.getURL(query));
                ResponseHandler<String> handler = new BasicResponseHandler();
                String stringResult = GalvitraHttpClient.getInstance().execute(request, handler);

                // The response body is wrapped back into a UTF-8 reader so the streaming
                // JsonReader can walk it token by token.
                ByteArrayInputStream bais = new ByteArrayInputStream(stringResult.getBytes());
                InputStreamReader isr = new InputStreamReader(bais, "UTF-8");
                JsonReader jsonReader = new JsonReader(isr);

                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();

                    // Expects an object with a "lines" array of entries and a "has_more_lines"
                    // flag. Any other key is skipped.
                    if (name.equals("lines")) {
                        if (jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
                            jsonReader.beginArray();

                            while (jsonReader.hasNext()) {
                                if (jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
                                    jsonReader.beginObject();

                                    String value = null;
                                    String value_time = null;

                                    while (jsonReader.hasNext()) {
                                        name = jsonReader.nextName();

                                        if (name.equals("value")) {
                                            value = jsonReader.nextString();
                                        } else if (name.equals("value_time")) {
                                            value_time = jsonReader.nextString();
                                        } else {
                                            jsonReader.skipValue();
                                        }
                                    }

                                    jsonReader.endObject();
                                    // Entries missing either value or value_time are dropped.
                                    // Every kept entry gets camera URLs, whatever the peripheral
                                    // type, and a flag set when its value is "SNAP".
                                    if (value != null && value_time != null) {
                                        HistoryElement aElement = new HistoryElement(value_time, value, value.equals("SNAP"));
                                        aElement = setCameraUrl(aElement);
                                        local_items.add(aElement);
                                    }
                                } else {
                                    jsonReader.skipValue();
                                }
                            }
                            jsonReader.endArray();
                        } else {
                            jsonReader.skipValue();
                        }
                    } else if (name.equals("has_more_lines") && !isCancelled()) {
                        // Only 1 means another page exists. Any other number stops paging, and the
                        // next scroll to the bottom then hides the footer. A cancelled request
                        // leaves the flag to the list that replaced it.
                        if (jsonReader.nextInt() == 1)
                            setHasMoreLines(true);
                        else
                            setHasMoreLines(false);
                    } else {
                        // autres valeurs non utilisées
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                jsonReader.close();
            } catch (IOException e) {
                Log.e("[History - IOException]", e.getLocalizedMessage(), e);
                return null;
            }
            return local_items;
        }

        @Override
        protected void onPostExecute(ArrayList<HistoryElement> local_items) {
            super.onPostExecute(local_items);

            // An empty page adds nothing, but loadingMore is still cleared so that scrolling can
            // start the next request. A page not fetched (no network or an error) gives its
            // offset back, so that the next request asks for it again.
            if (local_items != null && local_items.size() > 0) {
                historyList.addAll(local_items);
                adapter.notifyDataSetChanged();
            } else if (local_items == null) {
                queryCurrentIndex -= (periphType == Periph.PeriphType.CAMERA) ? LIMIT_CAMERA : LIMIT;
            }

            loadingMore = false;
            adapter.notifyDataSetChanged();
        }
    }

    private class HistoryScrollListener extends PauseOnScrollListener {

        public HistoryScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
            super(imageLoader, pauseOnScroll, pauseOnFling);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

            // is the bottom item visible & not loading more already ? Load more !
            if ((firstVisibleItem + visibleItemCount == totalItemCount) && !loadingMore) {
                if (hasMoreLines.get()) {
                    int limit = LIMIT;
                    if (periphType == Periph.PeriphType.CAMERA) limit = LIMIT_CAMERA;
                    // The start date is formatted and URL-encoded. If encoding fails, the
                    // unencoded text is sent as it is.
                    String date = HistoryUtils.SEARCH_DATE_FORMAT.format(queryStartDate.getTime());
                    try {
                        date = URLEncoder.encode(date, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    // Results are sorted by value_time in descending order, so each page goes
                    // further back in time from start_date, starting at offset queryCurrentIndex.
                    pageRequest = new AsyncRequest();
                    pageRequest.execute("/json/periph_histo.php?controller_module_id=" + periphId + "&start=" + queryCurrentIndex +
                            "&limit=" + limit + "&sort=value_time&dir=DESC&filter_mvt=" + mvt + "&start_date=" + date);
                    // Moves the offset right away so the next request asks for the following page,
                    // e.g. 0 to 12 for a camera.
                    queryCurrentIndex += limit;
                } else {
                    // si pas de prochaine page, on retire le footer
                    if (footerView.getVisibility() == View.VISIBLE)
                        footerView.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Caches one text row's views so recycled rows skip findViewById.
     */
    private static final class HistoViewHolder {
        TextView valeur;
        TextView date;
        ImageView hover;
        ImageView image;
        ImageView background;
    }

    /**
     * Text-row adapter working directly on historyList, so notifyDataSetChanged shows whatever the
     * paging task has appended.
     */
    private class HistoryListAdapter extends ArrayAdapter<HistoryElement> {
        public HistoryListAdapter() {
            super(HistoryFragment.this.getActivity(), R.layout.rowhistory, historyList);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * All rows are disabled, so the list does not treat them as selectable.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            HistoViewHolder holder;

            if (convertView == null) {
                holder = new HistoViewHolder();

                LayoutInflater mInflater = HistoryFragment.this.getLayoutInflater(HistoryFragment.this.getArguments());

                convertView = mInflater.inflate(R.layout.rowhistory, parent, false);

                holder.valeur = (TextView) convertView.findViewById(R.id.valeur);
                holder.date = (TextView) convertView.findViewById(R.id.date);

                holder.hover = (ImageView) convertView.findViewById(R.id.hover);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.background = (ImageView) convertView.findViewById(R.id.fond);
                convertView.setTag(holder);
            } else
                holder = (HistoViewHolder) convertView.getTag();

            // The background view may be missing from the row layout, so it is checked before the
            // background icon is loaded.
            if (holder.background != null) {
                String urlBg = AppSettings.getIconBgURL();
                ImageLoader.getInstance().displayImage(urlBg, holder.background);
            }

            String aDate = HistoryUtils.convertDate(getItem(position).getValueTime());
            String aDateContentDesc = HistoryUtils.convertDateAccessibility(getItem(position).getValueTime());
            holder.date.setText(aDate);
            holder.date.setContentDescription(aDateContentDesc);

            if (periphType == Periph.PeriphType.GPS) {
                // A GPS value is "latitude,longitude". Each part goes through the #.#### pattern
                // and is parsed back, keeping at most four decimals.
                String valGps[] = getItem(position).getValue().split(",");
                double latitude = Double.parseDouble(new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US)).format(Double.parseDouble(valGps[0])));
                double longitude = Double.parseDouble(new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US)).format(Double.parseDouble(valGps[1])));
                holder.valeur.setText(getString(R.string.latitude) + " : " + latitude + "\u00ef\u00bf\u00bd  /  " + getString(R.string.longitude) + " : " + longitude + "\u00ef\u00bf\u00bd");
            } else {
                // The unit is passed through Html.fromHtml so units stored with HTML entities
                // render as text; an empty unit shows the bare value.
                if (periphValueUnit.length() == 0)
                    holder.valeur.setText(getItem(position).getValue());
                else
                    holder.valeur.setText(getItem(position).getValue() + " " + Html.fromHtml(periphValueUnit));
            }

            // For list values the icon comes from imgMap keyed by the raw value. A value holding
            // two names separated by a pipe fills the image with the first and the hover layer
            // with the second; a value missing from the map leaves the icon views unchanged.
            if (periphValueType.equals("list") && imgMap != null) {
                String val = imgMap.get(getItem(position).getValue());
                if (val != null) {
                    String valImg[] = null;
                    String img, hover;
                    if (val.contains("|")) {
                        valImg = val.split("\\|");
                        img = valImg[0];
                        hover = valImg[1];
                        ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(img), holder.image);
                        ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(hover), holder.hover);
                    } else
                        ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(val), holder.image);
                }
            } else {
                // Any other peripheral shows its own icon in every row.
                ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(periphImg), holder.image);
            }

            return convertView;
        }
    }

    /**
     * Caches one camera row's views so recycled rows skip findViewById.
     */
    private static final class CameraViewHolder {
        ImageView image;
        ImageView overlay;
        TextView titre;
        TextView date;
    }

    /**
     * Thumbnail adapter for cameras over the same historyList. Taps on the row or the image open
     * the slider at that position.
     */
    private class CameraAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public CameraAdapter() {
            mInflater = HistoryFragment.this.getLayoutInflater(HistoryFragment.this.getArguments());
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return historyList != null ? historyList.size() : 0;
        }

        @Override
        public HistoryElement getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            return ((historyList != null) && (position < getCount())) ? historyList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            CameraViewHolder holder;
            if (convertView == null) {
                holder = new CameraViewHolder();
                convertView = mInflater.inflate(R.layout.history_item, parent, false);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.overlay = (ImageView) convertView.findViewById(R.id.overlay);
                holder.titre = (TextView) convertView.findViewById(R.id.titre);
                holder.date = (TextView) convertView.findViewById(R.id.valeur);
                convertView.setTag(holder);
            } else
                holder = (CameraViewHolder) convertView.getTag();

            final HistoryElement aCameraHistoEntry = getItem(position);
            String aDate = HistoryUtils.convertDate(aCameraHistoEntry.getValueTime());
            holder.date.setText(aDate);

            final String displayedImageUrl = aCameraHistoEntry.getCameraUrl();

            // Listeners are set again on every bind because recycled rows must open the position
            // they now show, not the one they were created for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushHistoryDetails(position);
                }
            });
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushHistoryDetails(position);
                }
            });

            // The overlay is shown only when mvt is 2; otherwise it is hidden so a recycled row
            // does not keep an old overlay.
            if (mvt == 2) {
                holder.overlay.setVisibility(View.VISIBLE);
                String overlayPath = getItem(position).getCameraOverlayURL();
                ImageLoader.getInstance().displayImage(overlayPath, holder.overlay, CustomImageOptions.CACHE_MEMORY);
            } else
                holder.overlay.setVisibility(View.GONE);

            // The thumbnail is loaded with Glide, while icons and overlays elsewhere go through
            // ImageLoader; the title is cleared because camera rows show only the date.
            Glide.with(getActivity()).load(displayedImageUrl).into(holder.image);
            holder.titre.setText("");

            return convertView;
        }

    }

}
