/*
 * Shows one peripheral's actions as a list and sends the chosen one to a server in the background.
 * The adapter lays out the peripheral's values first, then its macros, then a details row and a
 * modify row. A tap on a value or macro disables the list, builds a request path and hands the
 * candidate URLs to an AsyncRequest. When a URL answers with success equal to 1, the task records
 * the new state on the shared peripheral object and pops the back stack; otherwise it shows a
 * retry toast and enables the list again. Dynamic macros carry a number chosen in a picker dialog,
 * which comes back to the row, the list and the database.
 */
package com.galvitra.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.galvitra.app.data.DbHelper;
import com.galvitra.app.data.MacroList;
import com.galvitra.app.data.Periph;
import com.galvitra.app.data.ValueList;
import com.galvitra.app.network.GalvitraHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the picker's target fragment, so the number chosen for a dynamic macro comes back
 * through onDialogNumberSet.
 */
public class ActionFragment extends BaseServiceFragment implements NumberPickerDialogFragment.NumberPickerDialogHandler {
    /**
     * Set through setPeriph; while it is null, value and macro taps send no request and
     * doInBackground records no state after a success.
     */
    private Periph periph;
    private String periphName;
    /**
     * Used to load both lists and sent as controller_module_id in every request path; it is 0 when
     * no arguments were given.
     */
    private int periphId;
    /**
     * Either list may be null; the count, getItem and the index arithmetic below treat a null list
     * as having size zero.
     */
    private List<ValueList.ValueListElmt> valueList;
    private List<MacroList.MacroListElmt> macroList;
    private ListView listActionView;
    /**
     * The row and adapter position are captured when the picker is opened for a dynamic macro,
     * because the picker result carries neither; onDialogNumberSet reads them back.
     */
    private View longPressedRow = null;
    private int longPressedPos;
    /**
     * Cleared when a request starts and set again only when it fails; isEnabled returns it for
     * every row, and the row click handler checks it too.
     */
    private boolean enableAllListItems = true;
    /**
     * Holds only the most recent request, so onPause, onResume and the next click can reach it
     * without keeping the task object alive.
     */
    private WeakReference<AsyncRequest> mAsyncRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check if we were successfully passed some parameters
        Bundle args = getArguments();
        // The panelId value is read but not kept; without arguments periphId falls back to 0 and
        // periphName to an empty string.
        if (args != null) {
            periphId = args.getInt("periphId", 0);
            args.getInt("panelId", 0);
            periphName = args.getString("periphName");
        } else {
            periphId = 0;
            periphName = "";
        }
        // The adapter reads these same list objects, so a change made to them later, as in
        // onDialogNumberSet, shows the next time a row is bound.
        valueList = ValueList.getWithPeriphId(periphId);
        macroList = MacroList.getWithPeriphId(periphId);
    }

    public void setPeriph(Periph periph) {
        this.periph = periph;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.action, container, false);
        // When the arguments lack a name, periphName is null and the layout's own title text
        // stays.
        if (periphName != null) ((TextView) view.findViewById(R.id.titre)).setText(periphName);
        listActionView = (ListView) view.findViewById(R.id.list);
        listActionView.setAdapter(new ActionAdapter());
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A fragment transaction after the state is saved throws IllegalStateException, so a
        // paused fragment tells its running request not to pop the back stack.
        if ((mAsyncRequest != null) && (mAsyncRequest.get() != null))
            mAsyncRequest.get().disallowFragmentTransaction();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A request still running when the fragment resumes is allowed again to pop the back stack
        // when it finishes.
        if ((mAsyncRequest != null) && (mAsyncRequest.get() != null))
            mAsyncRequest.get().allowFragmentTransaction();
    }

    private class ActionAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ActionAdapter() {
            mInflater = (LayoutInflater) ActionFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row, including details and modify, is enabled or disabled together while a
            // request runs.
            return enableAllListItems;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getCount() {
            // Two fixed rows follow the values and macros. With 3 values and 2 macros the count is
            // 7: positions 0 to 2 are values, 3 and 4 macros, 5 details and 6 modify.
            int nbr = 2;
            if (valueList != null) nbr += valueList.size();
            if (macroList != null) nbr += macroList.size();
            return nbr;
        }

        @Override
        public Object getItem(int position) {
            if (position < getCount()) {
                int tot = 0;
                if (valueList != null) tot = valueList.size();
                if (position < tot) return valueList.get(position);

                // The macro index is position minus the value count; in the example above position
                // 4 maps to macroList index 1. This line is only reached with a non-null
                // macroList, since otherwise getCount adds no macro rows.
                if (position < getCount() - 2) return macroList.get(position - tot);

                // The last two positions return localized strings rather than list elements;
                // getView casts them back to String.
                if (position == getCount() - 2) return getString(R.string.details);

                if (position == getCount() - 1) return getString(R.string.menu2d_modify);

            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever either list changes size.
            return position;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row;
            final ActionViewHolder viewHolder;
            // New rows are inflated and their child views cached in a holder on the row tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                viewHolder = new ActionViewHolder();
                row = mInflater.inflate(R.layout.row, parent, false);
                viewHolder.label = (TextView) row.findViewById(R.id.label);
                viewHolder.maj = (TextView) row.findViewById(R.id.maj);
                viewHolder.image = (ImageView) row.findViewById(R.id.image);
                viewHolder.hover = (ImageView) row.findViewById(R.id.hover);
                viewHolder.background = (ImageView) row.findViewById(R.id.fond);
                row.setTag(viewHolder);
            } else {
                row = convertView;
                viewHolder = (ActionViewHolder) row.getTag();
            }
            // The listeners below capture this row and this position, so each bind creates them
            // again for the position being shown.
            final View finalRow = row;
            // Opens a whole-number picker limited to 1 to 999 and three digits, with no sign or
            // decimal key, targeting this fragment; it returns true so the long press does not
            // also count as a click.
            View.OnLongClickListener dynamicButtonLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    longPressedRow = finalRow;
                    longPressedPos = position;
                    NumberPickerBuilder npb = new NumberPickerBuilder();
                    npb.setFragmentManager(getFragmentManager());
                    npb.setTargetFragment(ActionFragment.this);
                    npb.setStyleResId(R.style.GalvitraBetterPickerTheme);
                    npb.setPlusMinusVisibility(View.INVISIBLE);
                    npb.setDecimalVisibility(View.INVISIBLE);
                    npb.setMinNumber(1);
                    npb.setMaxNumber(999);
                    npb.setInputSize(3);
                    npb.show();
                    return true;
                }
            };
            // The same picker, opened by a plain tap on the edit text of a dynamic macro row.
            View.OnClickListener dynamicButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    longPressedRow = finalRow;
                    longPressedPos = position;
                    NumberPickerBuilder npb = new NumberPickerBuilder();
                    npb.setFragmentManager(getFragmentManager());
                    npb.setTargetFragment(ActionFragment.this);
                    npb.setStyleResId(R.style.GalvitraBetterPickerTheme);
                    npb.setPlusMinusVisibility(View.INVISIBLE);
                    npb.setDecimalVisibility(View.INVISIBLE);
                    npb.setMinNumber(1);
                    npb.setMaxNumber(999);
                    npb.setInputSize(3);
                    npb.show();
                }
            };
            // Listener
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Clicks do nothing until the service is bound, nor while a request runs.
                    if (service == null || !enableAllListItems) {
                        return;
                    }
                    // Liste des ordres d'un coup d'un périphérique
                    if ((valueList != null) && (position < valueList.size()) && (periph != null)) {
                        // on n'accepte aucune interaction tant que cette requête n'est pas terminée
                        enableAllListItems = false;
                        // The progress view is shown on the tapped row and is hidden again only by
                        // onPostExecute when the request fails.
                        v.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                        String lastAction = ((ValueList.ValueListElmt) getItem(position)).getValue();
                        try {
                            // Encoding keeps characters such as & or spaces in the value from
                            // breaking the query string; if UTF-8 were refused, the raw value
                            // would be sent.
                            lastAction = URLEncoder.encode(lastAction, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }
                        final String actionUrl = "/output_exec.php?mobile=1&controller_module_id=" + periphId + "&type=" + periph.type + "&last_action=" + lastAction;
                        // The previous request, if still reachable, loses its right to pop the
                        // back stack, so only the newest request can leave the screen.
                        if ((mAsyncRequest != null) && (mAsyncRequest.get() != null))
                            mAsyncRequest.get().disallowFragmentTransaction();
                        AsyncRequest asyncRequest = new AsyncRequest(v, position);
                        // getActionUrl, given the path and the peripheral's controller id, yields
                        // the list of URLs that doInBackground tries in order.
                        List<String> urls = getActionUrl(actionUrl, periph.controllerId);
                        Log.v("ActionFragment", "url=[" + urls + "]");
                        asyncRequest.execute(urls);
                        mAsyncRequest = new WeakReference<AsyncRequest>(asyncRequest);
                    } else if ((macroList != null) && (position < getCount() - 2) && (periph != null)) {
                        enableAllListItems = false;
                        v.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                        MacroList.MacroListElmt macro = (MacroList.MacroListElmt) getItem(position);
                        String actionUrl;
                        Integer dynamicValue;
                        TextView labelTV = (TextView) finalRow.findViewById(R.id.label);
                        // The label tag holds the dynamic value set in getView or
                        // onDialogNumberSet, and is null for plain macros, which send no
                        // dynamic_value. With periphId 3, macro id 12 and value 5 the path is
                        // /macro_exec.php?controller_module_id=3&macro_id=12&dynamic_value=5.
                        dynamicValue = (Integer) labelTV.getTag();
                        if (dynamicValue == null) {
                            actionUrl = "/macro_exec.php?controller_module_id=" + periphId + "&macro_id=" + macro.getId();
                        } else {
                            actionUrl = "/macro_exec.php?controller_module_id=" + periphId + "&macro_id=" + macro.getId() + "&dynamic_value=" + dynamicValue.intValue();
                        }
                        if ((mAsyncRequest != null) && (mAsyncRequest.get() != null))
                            mAsyncRequest.get().disallowFragmentTransaction();
                        AsyncRequest asyncRequest = new AsyncRequest(v, position);
                        asyncRequest.execute(getActionUrl(actionUrl, periph.controllerId));
                        mAsyncRequest = new WeakReference<>(asyncRequest);
                    } else if (position == getCount() - 2) {
                        HistoryFragment myDetailFrag = new HistoryFragment();
                        myDetailFrag.setArguments(getArguments());
                        ((MainActivity) getActivity()).replaceDetailFrag(ActionFragment.this, myDetailFrag);
                    } else {
                        // Any remaining position is the modify row, which opens a view at the URL
                        // AppSettings gives for this periphId.
                        Bundle args = new Bundle();
                        args.putString("URL", AppSettings.getPeriphWebviewURL(getActivity(), periphId));
                        DevicesMenuFragment myDetailFrag = new DevicesMenuFragment();
                        myDetailFrag.setArguments(args);
                        ((MainActivity) getActivity()).replaceDetailFrag(ActionFragment.this, myDetailFrag);
                    }
                }
            });
            // A recycled row may come from a dynamic macro: its value, long press and edit link
            // are cleared here and set again below for dynamic macros only.
            viewHolder.label.setTag(null);
            row.setOnLongClickListener(null);
            row.setLongClickable(false);
            viewHolder.maj.setText("");
            viewHolder.maj.setOnClickListener(null);
            viewHolder.maj.setClickable(false);
            // Maj image de fond
            ImageLoader.getInstance().displayImage(AppSettings.getIconBgURL(), viewHolder.background);
            if ((valueList != null) && (position < valueList.size())) {
                ValueList.ValueListElmt elmt = (ValueList.ValueListElmt) getItem(position);
                viewHolder.label.setText(Html.fromHtml(elmt.getName()));
                String img = elmt.getImg();
                // A "|" splits the image into a base icon and a hover icon, so "a.png|b.png" loads
                // a.png into image and b.png into hover.
                if (img.contains("|")) {
                    // On a 2 états, une image de base qui contient l'état du périphérique, et une seconde qui spécifie l'état lorsqu'on la survole
                    String baseImg = img.split("\\|")[0];
                    String hoverImg = img.split("\\|")[1];
                    ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(baseImg), viewHolder.image);
                    ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(hoverImg), viewHolder.hover);
                } else {
                    ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(img), viewHolder.image);
                }

                // Marks the value equal to the peripheral's current valueString; doInBackground
                // updates valueString after a successful request, so the mark follows the last
                // action sent.
                if ((periph != null) && (periph.valueString != null) && periph.valueString.equals(elmt.getValue())) {
                    viewHolder.maj.setText(getString(R.string.currently));
                } else {
                    viewHolder.maj.setText("");
                }
            } else if ((macroList != null) && (position < getCount() - 2)) {

                MacroList.MacroListElmt elmt = (MacroList.MacroListElmt) getItem(position);
                // An empty image name uses the bundled macro drawable instead of a downloaded
                // icon.
                if ("".equals(elmt.getImg())) {
                    viewHolder.image.setImageResource(R.drawable.macro);
                } else {
                    ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(elmt.getImg()), viewHolder.image);
                }
                // getIsDynamic is 0 for a plain macro; any other value is the current dynamic
                // number, shown in place of "[x]" and stored in the label tag for the click
                // handler. A name "Dim to [x]%" with value 40 reads "Dim to 40%", with 40 in bold
                // colour.
                if (elmt.getIsDynamic() == 0) {
                    viewHolder.label.setText(Html.fromHtml(elmt.getName()));
                } else {
                    String dynamicLabel = elmt.getName().replace("[x]", "<font color='#2AA9BF'><b>" + elmt.getIsDynamic() + "</b></font>");
                    viewHolder.label.setText(Html.fromHtml(dynamicLabel));
                    viewHolder.label.setTag(Integer.valueOf(elmt.getIsDynamic()));
                    // Convert views are recycled; the text colour set here is not cleared, so a
                    // reused row may keep it from a previous dynamic macro row.
                    row.setLongClickable(true);
                    row.setOnLongClickListener(dynamicButtonLongClickListener);
                    viewHolder.maj.setText(R.string.edit);
                    viewHolder.maj.setTextColor(getResources().getColor(R.color.bleuLogo));
                    viewHolder.maj.setClickable(true);
                    viewHolder.maj.setOnClickListener(dynamicButtonClickListener);
                }
                // Dans ce cas, il s'agit de l'entrée "détails"
            } else if (position == getCount() - 2) {
                viewHolder.label.setText((String) getItem(position));
                ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl("graphe.png"), viewHolder.image);
                // Dans ce cas, il s'agit de l'entrée "modifier"
            } else if (position == getCount() - 1) {
                viewHolder.label.setText((String) getItem(position));
                viewHolder.image.setImageResource(R.drawable.ic_action_edit);
            }
            return row;
        }
    }


    /**
     * Caches a row's child views on its tag so rebinding skips findViewById; maj carries the
     * "currently" or "edit" text.
     */
    private static class ActionViewHolder {
        public TextView label;
        public TextView maj;
        public ImageView image;
        public ImageView hover;
        public ImageView background;
    }

    /**
     * Runs one action request off the UI thread; it keeps the tapped row view and its position so
     * the result goes to the right list element and the right progress view.
     */
    private class AsyncRequest extends AsyncTask<List<String>, Void, Boolean> {
        private final int position;
        private final View view;
        /**
         * Starts true; onPause and a newer click clear it, onResume sets it again, and
         * onPostExecute pops the back stack only while it is true.
         */
        private boolean allowFragmentTransaction;

        public AsyncRequest(View item, int position) {
            this.position = position;
            view = item;
            this.allowFragmentTransaction = true;
        }

        public void allowFragmentTransaction() {
            this.allowFragmentTransaction = true;
        }

        public void disallowFragmentTransaction() {
            this.allowFragmentTransaction = false;
        }


        @Override
        protected Boolean doInBackground(List<String>... urls) {
            // BACKGROUND (10) plus MORE_FAVORABLE (-1) gives priority 9, one step more favourable
            // than the plain background level.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
            // The URLs are tried in turn until one succeeds; the action runs once.
            boolean success = false;
            // Only the first list of the varargs is used; success is reset per URL, so the result
            // reflects the last URL tried.
            for (final String u : urls[0]) {
                success = false;
                HttpGet httpget = new HttpGet(u);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                try {
                    String response = GalvitraHttpClient.getInstance().execute(httpget, responseHandler);
                    // Everything before the first "{" is dropped so a prefix ahead of the JSON is
                    // ignored; "OK{\"success\":1}" becomes "{\"success\":1}". A response with no
                    // "{" becomes empty, fails to parse and moves on to the next URL.
                    String jsonString = response.replaceFirst("[^{]*", "");
                    JSONObject obj = new JSONObject(jsonString);
                    // A missing success key or any value other than 1 moves on to the next URL
                    // rather than ending the loop.
                    if (!obj.has("success") || (obj.getInt("success") != 1)) {
                        continue;
                    }
                    success = true;
                    if (periph == null) {
                        break;
                    }
                    // These fields are written from the background thread onto the same periph
                    // object that getView reads.
                    periph.isInProcess = 1;
                    // The position is split by the value count again: a value row stores its value
                    // in periph.valueString and in the default preferences and clears activeMacro,
                    // while a macro row stores the macro id as a string in activeMacro.
                    if ((valueList != null) && (position < valueList.size())) {
                        final ValueList.ValueListElmt elmt = valueList.get(position);
                        periph.activeMacro = null;
                        periph.valueString = elmt.getValue();
                        PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit().putString("periph_value_string", elmt.getValue()).commit();
                    } else {
                        int offset = 0;
                        if (valueList != null) {
                            offset = valueList.size();
                        }
                        final MacroList.MacroListElmt macro = macroList.get(position - offset);
                        periph.activeMacro = "" + macro.getId();
                    }
                    break;
                } catch (IOException e) {
                    Log.e("Action - IOException", e.getLocalizedMessage(), e);
                } catch (JSONException e) {
                    Log.e("[Action-JSONException]", e.getLocalizedMessage(), e);
                }
            }
            return success;

        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // On success the list is not enabled again here; popping the back stack leaves this
            // screen instead.
            if (success) {
                // Skips the pop while the fragment is paused or after a newer request has taken
                // over.
                if (!allowFragmentTransaction) {
                    return;
                }
                if (isAdded()) {
                    final FragmentManager fm = getFragmentManager();
                    if (fm != null) {

                        try {
                            // popBackStack can still throw IllegalStateException once the state
                            // has been saved; it is caught and logged so the task ends quietly.
                            fm.popBackStack();
                        } catch (IllegalStateException e) {
                            Log.e("[Action-JSONException]", e.getLocalizedMessage(), e);
                        }
                    }
                }
            } else {
                // The application context lets the toast show even when the fragment is no longer
                // attached; the row's progress view is then hidden and every row enabled again.
                Toast.makeText(MyApplication.getAppContext(), R.string.tryAgain, Toast.LENGTH_LONG).show();
                view.findViewById(R.id.progress).setVisibility(View.GONE);
                enableAllListItems = true;
            }
        }
    }


    /**
     * The picker passes the chosen number as "number"; 0 is treated as no choice. The macro row
     * is found by subtracting the value-list size from the remembered position, and the value is
     * saved in the label tag, in the macro list and in the macrolist table.
     */
    @Override
    public void onDialogNumberSet(int number, double decimal, boolean isNegative, double fullNumber) {
        if (number != 0) {
            TextView labelTV = (TextView) longPressedRow.findViewById(R.id.label);
            labelTV.setTag(Integer.valueOf(number));
            // longPressedPos is an adapter position, so the value count is subtracted; with 3
            // values, a long press at position 4 edits macroList index 1.
            MacroList.MacroListElmt elmt = macroList.get(longPressedPos - (valueList != null ? valueList.size() : 0));
            String dynamicLabel = elmt.getName().replace("[x]", "<font color='#2AA9BF'><b>" + number + "</b></font>");
            labelTV.setText(Html.fromHtml(dynamicLabel));
            SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
            // Stores the number in the dynamic column of this macro's row in the macrolist table.
            db.execSQL("UPDATE macrolist SET dynamic=" + number + " WHERE id=" + elmt.getId());
            // The list keeps the value too, so the row shows and sends it when bound again.
            macroList.set(macroList.indexOf(elmt), new MacroList.MacroListElmt(elmt.getId(), elmt.getName(), number, elmt.getImg()));

        }

    }


}
