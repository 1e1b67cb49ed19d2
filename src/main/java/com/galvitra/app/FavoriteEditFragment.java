/*
 * Lets the user pick which devices appear as favorites. On creation it reads the saved id set from
 * the default shared preferences key "favorite" and starts LoadDevicesRequest. That task fetches
 * the device list from the server and appends it to periphList, which the adapter shows as rows.
 * Each row's checkbox, through FavoriteClickListener, adds or removes that row's id in
 * favoriteList and marks the set as modified. When the fragment pauses with changes and the
 * network is up, the set is written back to preferences and sent to the server by
 * SaveFavoriteRequest, which retries once and shows a toast on failure.
 */
package com.galvitra.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvitra.app.data.PanelFactory;
import com.galvitra.app.network.GalvitraHttpClient;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;

public class FavoriteEditFragment extends BaseFragment {
    /**
     * Set on any checkbox tap, even one that restores the original state, and not cleared in this
     * class, so every later pause after a first tap saves again.
     */
    private boolean favoriteListModified = false;
    /**
     * Ids of favorite devices, read by the adapter's bind step, changed by the checkboxes and sent
     * by the save task; when loaded from preferences it holds only positive ids.
     */
    private HashSet<Integer> favoriteList;
    /**
     * Rows shown by the adapter, filled only by LoadDevicesRequest.onPostExecute.
     */
    private List<MiniPeriph> periphList;
    private EditFavAdapter adapter;

    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        periphList = new ArrayList<MiniPeriph>();
        favoriteList = new HashSet<Integer>();
        // get favorite from pref
        String fav = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getString("favorite", "[]");

        // A malformed stored string leaves favArray null, so the set stays empty instead of
        // failing.
        JSONArray favArray = null;
        try {
            favArray = new JSONArray(fav);
        } catch (JSONException ignored) {
        }
        if (favArray != null && favArray.length() > 0) {
            int fav_id;
            for (int i = 0; i < favArray.length(); i++) {
                // Reset for each entry so that a non-integer entry, whose getInt throws, stays 0
                // and is dropped by the positive check; for example [3, "x", 0, 7] yields {3, 7}.
                fav_id = 0;
                try {
                    fav_id = favArray.getInt(i);
                } catch (JSONException ignored) {
                }
                if (fav_id > 0) {
                    favoriteList.add(fav_id);
                }
            }
        }

        // Started before the view exists; its result reaches the adapter later, on the main
        // thread, in onPostExecute.
        new LoadDevicesRequest().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View theView = inflater.inflate(R.layout.list, container, false);
        listView = (ListView) theView.findViewById(R.id.list);

        adapter = new EditFavAdapter();
        listView.setAdapter(adapter);

        // Image loading keeps running during a normal scroll but pauses during a fling, which
        // limits network and decode work on fast scrolls.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
        listView.setOnScrollListener(listener);

        return theView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Taps are held only in memory until the fragment pauses; without network nothing is
        // stored, not even in preferences.
        if (favoriteListModified && AppSettings.hasNetwork(getActivity())) {
            // drop the cached favorite panel
            PanelFactory.removePanelFromCache(PanelFactory.FAVORITE_PANEL_ID);

            // Preferences are written before the request, so the local copy keeps the edit
            // whatever the server answers.
            persistFavorite(favoriteList);
            new SaveFavoriteRequest().execute(new HashSet<Integer>(favoriteList));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps menu items added by earlier fragments off this screen.
        menu.clear();
        inflater.inflate(R.menu.emptymenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private static void persistFavorite(HashSet<Integer> favoriteList) {
        JSONArray favArray = new JSONArray(favoriteList);
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit();
        // commit writes synchronously on the calling thread, here the main thread during onPause.
        prefs.putString("favorite", favArray.toString()).commit();
    }

    /**
     * Fetches the devices that can be made favorites and appends them to periphList; without
     * network it returns an empty list and the screen stays blank.
     */
    private class LoadDevicesRequest extends AsyncTask<Void, Void, ArrayList<MiniPeriph>> {
        Boolean run = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppSettings.hasNetwork(getActivity())) {
                run = false;
            } else {
                run = true;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            run = false;
        }

        @Override
        protected ArrayList<MiniPeriph> doInBackground(Void... params) {
            // Adding the more-favorable step puts the thread slightly above plain background
            // priority.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);

            ArrayList<MiniPeriph> periphFav = new ArrayList<>();
            if (!run)
                return periphFav;

            try {
                HttpGet get = new HttpGet(AppSettings.getURL("/json/favorite_edit.php"));
                ResponseHandler<String> handler = new BasicResponseHandler();

                String response = GalvitraHttpClient.getInstance().execute(get, handler);

                ByteArrayInputStream inStream = new ByteArrayInputStream(response.getBytes());
                JsonReader reader = new JsonReader(new InputStreamReader(inStream, "UTF-8"));
                int id;
                String periphName;
                String img;
                // The reply is read as an array of arrays, each [id, name, image, ...]; for
                // example [[12, "Lamp", "lamp.png", 1]] gives one MiniPeriph(12, Lamp, lamp.png)
                // and the trailing 1 is skipped.
                reader.beginArray();
                while (reader.hasNext()) {
                    id = 0;
                    periphName = null;
                    img = null;
                    reader.beginArray();
                    // Fields are read by position and type; a missing or mistyped field leaves its
                    // value unset, so the row is dropped by the check below.
                    if (reader.peek().equals(JsonToken.NUMBER))
                        id = reader.nextInt();
                    if (reader.peek().equals(JsonToken.STRING))
                        periphName = reader.nextString();
                    if (reader.peek().equals(JsonToken.STRING))
                        img = reader.nextString();
                    if (id != 0 && periphName != null && img != null)
                        periphFav.add(new MiniPeriph(id, periphName, img));
                    // Skips extra or unread values so endArray can close the row; without this,
                    // endArray would throw on any row longer than what was read.
                    while (reader.hasNext())
                        reader.skipValue();
                    reader.endArray();
                }
                reader.endArray();

                reader.close();

            } catch (IOException e) {
                // A network error, an HTTP error status from BasicResponseHandler or malformed
                // JSON syntax ends the parse here, and the rows read so far are still returned.
                Log.e("[FavoriteEdit-IOExcep]", e.getLocalizedMessage(), e);
            }
            return periphFav;
        }

        @Override
        protected void onPostExecute(ArrayList<MiniPeriph> periphs) {
            super.onPostExecute(periphs);
            // An empty result leaves the list and the adapter untouched.
            if (periphs != null && periphs.size() > 0) {
                periphList.addAll(periphs);
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * save favorite
     */
    private static class SaveFavoriteRequest extends AsyncTask<HashSet<Integer>, Void, Boolean> {

        /**
         * Set false in onPreExecute when offline; doInBackground then returns false at once, which
         * onPostExecute reports with the error toast.
         */
        Boolean run = true;

        /**
         * Static and tied only to the application context, so a pending save holds no reference to
         * the fragment after it pauses.
         */
        SaveFavoriteRequest() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppSettings.hasNetwork(MyApplication.getAppContext())) {
                run = false;
            } else {
                run = true;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            run = false;
        }

        @Override
        protected Boolean doInBackground(HashSet<Integer>... params) {
            if (!run) {
                return run;
            }
            boolean success;
            HashSet<Integer> fav = params[0];

            // Ids are joined with commas in the set's iteration order, e.g. {3, 7} gives
            // /json/favorite_save.php?cm_list=3,7; an empty set sends cm_list= with no ids.
            String url = "/json/favorite_save.php?cm_list=";
            // add peripheral
            Iterator it = fav.iterator();
            if (it.hasNext())
                url += it.next();

            while (it.hasNext()) {
                url += "," + it.next();
            }

            success = saveRequest(url);
            // One retry after two seconds if the first attempt failed and the task was not
            // cancelled; the retry's result is final.
            if (!success && !isCancelled()) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Log.w("[Panel-InterrupExcep]", e.getLocalizedMessage(), e);
                }
                success = saveRequest(url);
            }
            return success;
        }

        /**
         * Returns true only when the reply is a JSON object whose success field is the number 1;
         * any other value, a missing field or an IOException gives false.
         */
        private boolean saveRequest(String url) {


            boolean result = false;
            try {
                HttpGet get = new HttpGet(AppSettings.getURL(url));
                ResponseHandler<String> handler = new BasicResponseHandler();

                String response = GalvitraHttpClient.getInstance().execute(get, handler);

                ByteArrayInputStream inStream = new ByteArrayInputStream(response.getBytes());
                JsonReader reader = new JsonReader(new InputStreamReader(inStream, "UTF-8"));
                reader.beginObject();
                boolean succ = false;
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("success")) {
                        if (reader.nextInt() == 1) {
                            succ = true;
                        }

                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();

                reader.close();
                result = succ;

            } catch (IOException e) {
                Log.e("[FavoriteEdit-IOExcep]", e.getLocalizedMessage(), e);
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The application context is used because the fragment may already be gone when the
            // save finishes.
            if (!success)
                Toast.makeText(MyApplication.getAppContext(), R.string.favorite_error, Toast.LENGTH_LONG).show();
        }
    }


    // **************************************
    //  Adapter
    // **************************************
    private class EditFavAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        /**
         * Needs the fragment attached, since getActivity supplies the inflater; the adapter is
         * built in onCreateView.
         */
        public EditFavAdapter() {
            mInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return periphList != null ? periphList.size() : 0;
        }

        @Override
        public MiniPeriph getItem(int position) {
            return periphList != null && position < periphList.size() ? periphList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Rows themselves are not clickable; only the checkbox inside each row reacts to taps.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MiniPeriph periph = periphList.get(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.row_add_favorite, parent, false);
                holder.background = (ImageView) convertView.findViewById(R.id.fond);
                holder.titre = (TextView) convertView.findViewById(R.id.titre);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ImageLoader.getInstance().displayImage(AppSettings.getIconBgURL(), holder.background);

            holder.titre.setText(periph.periphName);
            // Image paths starting with periph/ load from the un-themed icon URL, all others from
            // the themed one.
            if (periph.img.startsWith("periph/")) {
                ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrlNoTheme(periph.img), holder.image);
            } else {
                ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(periph.img), holder.image);
            }
            // Checked state and listener are set again on every bind, because a recycled view
            // still carries the previous row's checkbox state and position.
            holder.checkBox.setChecked(favoriteList.contains(periph.id));
            holder.checkBox.setOnClickListener(new FavoriteClickListener(position));

            return convertView;
        }
    }

    private static class ViewHolder {
        ImageView background;
        TextView titre;
        ImageView image;
        CheckBox checkBox;
    }

    private class FavoriteClickListener implements View.OnClickListener {
        /**
         * Row position captured at bind time, used to look up the device in periphList when
         * clicked.
         */
        private final int position;

        public FavoriteClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            favoriteListModified = true;
            // isChecked already reflects the toggle made by this click, so true means the user
            // just selected the device.
            boolean checked = ((CheckBox) v).isChecked();
            Integer id = periphList.get(position).id;
            if (checked)
                favoriteList.add(id);
            else
                favoriteList.remove(id);
        }
    }

    /**
     * Immutable row data: device id, display name and image path as sent by the server.
     */
    private static class MiniPeriph {
        final int id;
        final String img;
        final String periphName;

        public MiniPeriph(int id, String periphName, String img) {
            this.id = id;
            this.periphName = periphName;
            this.img = img;
        }
    }
}
