/*
 * Shows one panel as a list of its peripherals followed by its wizards, and keeps their values
 * fresh with background requests. After the view exists, onActivityCreated pulls the panel from
 * PanelFactory. onStart, when a service is bound, launches the value, wizard and macro requests,
 * and onStop cancels them and caches the panel. Each finished value round starts the next, so
 * values are polled for as long as the fragment runs. Progress callbacks find the matching Periph
 * or Wizard through id maps, update it in place and ask the adapter to redraw. Tapping a row opens
 * a detail fragment chosen by the item's kind.
 */
package com.galvitra.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvitra.app.data.Panel;
import com.galvitra.app.data.PanelFactory;
import com.galvitra.app.data.PanelModeChoice;
import com.galvitra.app.data.Periph;
import com.galvitra.app.data.ServerNowTime;
import com.galvitra.app.data.Wizard;
import com.galvitra.app.network.MacroVariableRequest;
import com.galvitra.app.network.MacroVariableRequestArg;
import com.galvitra.app.network.UpdateRequest;
import com.galvitra.app.network.UpdateRequestProgress;
import com.galvitra.app.network.WizardRequest;
import com.galvitra.app.network.WizardRequestProgress;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Receives value-update and wizard callbacks from the requests it starts itself. Service access
 * and URL building come from BaseServiceFragment.
 */
public class PanelFragment extends BaseServiceFragment
        implements UpdateRequest.UpdateRequestCallbacks, WizardRequest.WizardRequestCallbacks {

    /**
     * Comes from the "panelId" argument, or 0 when no arguments were given.
     */
    private int panelId;
    /**
     * Stays null until loadPanelInfo finds the panel. The adapter, click listener and every task
     * starter check it and do nothing while it is null.
     */
    private Panel panel;

    private ListView listView;
    private ImgListAdapter adapter;

    /**
     * When true, the next update round builds its URLs with ALLOW_LAN. startUpdateTask clears it
     * after one round, and onStart sets it again.
     */
    private boolean mAllowLanOnUpdate = true;
    /**
     * Filled by startUpdateTask so that update progress, which carries only a periph id, can reach
     * the Periph object shown in the list.
     */
    private SparseArray<Periph> mIdToPeriph;
    /**
     * Keyed by userWidgetId and filled by startWizardTask, so wizard progress can locate its
     * Wizard.
     */
    private SparseArray<Wizard> mIdToWizard;
    /**
     * The request handles are held weakly. Once one has been collected, get() returns null and the
     * stop and detach code skips it.
     */
    private WeakReference<UpdateRequest> mUpdateRequest;
    private WeakReference<WizardRequest> mWizardRequest;
    private WeakReference<MacroVariableRequest> mMacroVariableRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing argument bundle falls back to panel id 0 instead of failing.
        panelId = (args != null) ? args.getInt("panelId") : 0;
        panel = null;
        adapter = null;
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list, container, false);
        listView = (ListView) v.findViewById(R.id.list);
        // The list stays hidden until loadPanelInfo has a panel. It then fades the list in.
        listView.setVisibility(View.GONE);
        listView.setFocusableInTouchMode(true);
        listView.getRootView().requestFocus();
        // The adapter is built here because its constructor needs getActivity() for the inflater.
        // It must exist before refreshData calls notifyDataSetChanged.
        adapter = new ImgListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listListener);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so listView and adapter already exist when loadPanelInfo uses
        // them.
        loadPanelInfo();
    }

    @Override
    public void onDestroy() {
        // Clears the request's delegate so that callbacks arriving after destruction no longer
        // reach this fragment.
        if (mUpdateRequest != null && mUpdateRequest.get() != null) {
            mUpdateRequest.get().mDelegate = null;
        }

        if (mWizardRequest != null && mWizardRequest.get() != null) {
            mWizardRequest.get().mDelegate = null;
        }

        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels all three requests while the fragment is not visible. onStart starts them again
        // from scratch.
        stopUpdateTask();
        stopWizardTask();
        stopMacroVariableTask();

        // Mise à jour du cache
        PanelFactory.cachePanel(panelId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no service, no task starts, because the starters call service and getURL.
        if (service != null) {
            // Lets the first update round after each start try the LAN route.
            mAllowLanOnUpdate = true;
            startUpdateTask();
            startWizardTask();
            startMacroVariableTask();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clears any items already in the menu before inflating, so the panel menu is not added
        // twice.
        menu.clear();
        inflater.inflate(R.menu.panelmenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.actionmenu_views) {
            // Set panel mode to 2D
            PanelModeChoice.getInstance().put(panelId, PanelModeChoice.PLAN_2D);
            // Launch Panel2dFragment for 2D
            Bundle args = new Bundle();
            args.putInt("panelId", panelId);
            Fragment f = new Panel2dFragment();
            f.setArguments(args);
            ((MainActivity) getActivity()).replaceDetailFragNoHistory(this, f);
        }
        // The item is still passed to the superclass even after it was handled here.
        return super.onOptionsItemSelected(item);
    }

    protected void loadPanelInfo() {
        // When the factory has no panel for this id, the method returns early and the list stays
        // hidden.
        Panel p = PanelFactory.getPanel(getPanelId());
        if (p == null) {
            return;
        }
        setPanel(p);
        refreshData();
        // Only the first load that finds a panel runs the fade-in. Later calls just refresh.
        if (listView.getVisibility() == View.GONE) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            listView.startAnimation(anim);
            listView.setVisibility(View.VISIBLE);
        }
    }

    protected boolean isPanelEmpty() {
        // Counts peripherals plus wizards the same way getCount does. A null panel or null lists
        // count as zero.
        int nb = 0;
        if (panel != null) {
            if (panel.periphList != null) {
                nb += panel.periphList.size();
            }
            if (panel.wizardList != null) {
                nb += panel.wizardList.size();
            }
        }
        return nb == 0;
    }

    public Panel getPanel() {
        return panel;
    }

    public int getPanelId() {
        return panelId;
    }

    public void setPanel(Panel p) {
        panel = p;
    }

    /**
     * Does nothing until a panel is set, so early callbacks cannot redraw an empty adapter.
     */
    public void refreshData() {
        if (panel != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void startWizardTask() {
        // The map is created lazily and reused across restarts. Entries are overwritten by id, not
        // cleared.
        if (mIdToWizard == null) {
            mIdToWizard = new SparseArray<Wizard>();
        }
        if (panel != null) {
            if (panel.wizardList != null) {
                List<String> urls = new LinkedList<String>();
                for (Wizard w : panel.wizardList) {
                    final String file = "/json/controller_wizard_detail.php?user_widget_id=" + w.userWidgetId;
                    // With a single controller, the URL goes through getURL with the LAN option
                    // and RANDOM_CONTROLLER_ID. With several controllers, AppSettings builds the
                    // URL instead.
                    if (!service.hasMultipleControllers()) {
                        urls.add(getURL(file, UrlOption.ALLOW_LAN, RANDOM_CONTROLLER_ID));
                    } else {
                        urls.add(AppSettings.getURL(file));
                    }
                    // Registers the wizard under the same id its URL carries, so
                    // onWizardRequestProgress can match the reply.
                    mIdToWizard.put(w.userWidgetId, w);
                }

                // One request fetches every wizard's URL. It runs even when the wizard list is
                // empty but non-null.
                WizardRequest t = new WizardRequest(this);
                t.execute(urls);
                mWizardRequest = new WeakReference<WizardRequest>(t);
            }
        }
    }

    public void stopWizardTask() {
        if (mWizardRequest != null && mWizardRequest.get() != null) {
            mWizardRequest.get().cancel(true);
        }
    }

    public void startMacroVariableTask() {
        if (panel != null) {
            if (panel.periphList != null) {
                List<MacroVariableRequestArg> urls = new LinkedList<MacroVariableRequestArg>();
                for (Periph p : panel.periphList) {
                    // Only peripherals with an active macro get a request. Null entries in the
                    // list are skipped.
                    if (p != null && p.activeMacro != null) {
                        final String file = "/json/dynamic_macro.php?allow_edit=true&macro_id="
                                + p.activeMacro;
                        // Each URL targets the periph's own controller, and its argument pairs the
                        // URL with the macro id.
                        String url = getURL(file, UrlOption.ALLOW_LAN, p.controllerId);
                        urls.add(new MacroVariableRequestArg(url, p.activeMacro));
                    }
                }
                // Created without a callback target, so its results are not reported back to this
                // fragment.
                MacroVariableRequest t = new MacroVariableRequest();
                t.execute(urls);
                mMacroVariableRequest = new WeakReference<MacroVariableRequest>(t);
            }
        }
    }

    public void stopMacroVariableTask() {
        if (mMacroVariableRequest != null && mMacroVariableRequest.get() != null) {
            mMacroVariableRequest.get().cancel(true);
        }
    }

    public void startUpdateTask() {
        if (mIdToPeriph == null) {
            // Created once and kept. Later rounds overwrite entries with the same periph id.
            mIdToPeriph = new SparseArray<Periph>();
        }
        if (panel != null) {
            // Gathers periph ids per controller, so each controller receives one request listing
            // all of its ids.
            SparseArray<ArrayList<Integer>> controllerIdtoIds = new SparseArray<ArrayList<Integer>>();

            // compute number of periphs to update
            int nbPerph = panel.periphList != null ? panel.periphList.size() : 0;

            // group periph ids by controller
            for (int i = 0; i < nbPerph; i++) {
                Periph p = panel.periphList.get(i);
                // The first periph of a controller finds no list and starts one. The put
                // afterwards stores it, and for later periphs it just stores the same list again.
                ArrayList<Integer> listPeriphIds = controllerIdtoIds.get(p.controllerId);
                if (listPeriphIds == null) {
                    listPeriphIds = new ArrayList<Integer>();
                }
                listPeriphIds.add(p.id);
                controllerIdtoIds.put(p.controllerId, listPeriphIds);
                mIdToPeriph.put(p.id, p);
            }

            // With no peripherals, no request is made, so no PostExecute follows and polling ends.
            // The LAN flag is still cleared below.
            if (nbPerph > 0) {
                List<String> urls = new LinkedList<String>();
                for (int i=0; i<controllerIdtoIds.size(); i++) {
                    int key = controllerIdtoIds.keyAt(i);
                    // Example: controller 3 with ids 10 and 11, and controller 5 with id 20, give
                    // two URLs: "...cm_list=10,11" for key 3 and "...cm_list=20" for key 5. The
                    // comma goes only between ids.
                    String file = "/json_last_values.php?cm_list=";
                    for (int j=0; j<controllerIdtoIds.valueAt(i).size(); j++) {
                        file += controllerIdtoIds.valueAt(i).get(j);
                        if (j < controllerIdtoIds.valueAt(i).size() - 1)
                            file += ",";
                    }

                    // The first round after a start may use LAN directly. Later rounds use LAN
                    // only when the WAN route is lost.
                    if (!mAllowLanOnUpdate) 
                        urls.add(getURL(file, UrlOption.ALLOW_LAN_WHEN_WAN_LOST, key));
                    else
                        urls.add(getURL(file, UrlOption.ALLOW_LAN, key));
                }
                Log.v("startUpdateTask", "url=[" + urls + "]");
                // One request carries every controller's URL. The weak handle lets stop and
                // onDestroy reach it.
                UpdateRequest t = new UpdateRequest(this);
                t.execute(urls);
                mUpdateRequest = new WeakReference<UpdateRequest>(t);
            }

            // next updates only use LAN when WAN is lost
            mAllowLanOnUpdate = false;
        }
    }

    public void stopUpdateTask() {
        if (mUpdateRequest != null && mUpdateRequest.get() != null) {
            mUpdateRequest.get().cancel(true);
        }
    }

    @Override
    public void onUpdateRequestPreExecute() {
        // Cancels the round before it runs when the device reports no network. getActivity() is
        // checked first because the fragment may already be detached.
        if (getActivity() != null && !AppSettings.hasNetwork(getActivity())) {
            stopUpdateTask();
        }
    }

    @Override
    public void onUpdateRequestProgress(UpdateRequestProgress values) {
        // find concerned periph
        if (values.periphId >= 0 && mIdToPeriph != null) {
            // Replies for ids not in the map, or carrying a negative id, are ignored. needsRefresh
            // below is still honoured for negative ids.
            Periph p = mIdToPeriph.get(values.periphId);

            if (p == null) {
                return;
            }

            // A non-empty in-process value marks the periph as busy and shows that value.
            // Otherwise the busy flag is cleared and the normal value replaces the old one only
            // when present.
            if (values.valueInProcess != null && values.valueInProcess.length() > 0) {
                p.isInProcess = 1;
                p.valueString = values.valueInProcess;
            } else {
                p.isInProcess = 0;
                if (values.valueString != null) {
                    p.valueString = values.valueString;
                }
            }

            // Date, server time and macro are overwritten only when the reply carries them, so
            // missing fields keep their previous values.
            if (values.valueDate != null) {
                p.valueDate = values.valueDate;
            }

            if (values.now != null) {
                p.now = values.now;
                // Also records the server's current time globally for other code that formats
                // dates.
                ServerNowTime.set(values.now);
            }

            if (values.activeMacro != null) {
                p.activeMacro = values.activeMacro;
            }
        }

        // The redraw happens only when the reply asks for it, so several silent updates can be
        // batched into one refresh.
        if (values.needsRefresh) {
            refreshData();
        }
    }

    @Override
    public void onUpdateRequestPostExecute() {
        // Chains the next round as soon as one finishes. That makes the value polling a loop that
        // repeats while rounds keep completing.
        startUpdateTask();
    }

    @Override
    public void onWizardRequestPreExecute() {
        // Same network guard as the update round, applied to the wizard request.
        if (getActivity() != null && !AppSettings.hasNetwork(getActivity())) {
            stopWizardTask();
        }
    }

    @Override
    public void onWizardRequestProgress(WizardRequestProgress values) {
        // find concerned wizard
        if (values.userWidgetId != 0 && mIdToWizard != null) {
            Wizard w = mIdToWizard.get(values.userWidgetId);

            if (w == null) {
                return;
            }

            // All four fields are replaced outright, including with nulls. getView skips a null
            // name or html when drawing.
            w.name = values.name;
            w.img = values.img;
            w.html = values.html;
            w.isActive = values.isActive;

            refreshData();
        }
    }

    private AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            // Clicks before a panel is loaded do nothing.
            if (panel == null) {
                return;
            }

            int nbButtons = 0;
            int nbWizards = 0;

            if (panel.periphList != null) {
                nbButtons = panel.periphList.size();
            }

            if (panel.wizardList != null) {
                nbWizards = panel.wizardList.size();
            }

            // Rows are peripherals first, then wizards. With 3 periphs and 2 wizards, positions
            // 0–2 are periphs and positions 3 and 4 map to wizards 0 and 1.
            if (position < nbButtons) {
                // Periph
                Periph periph = panel.periphList.get(position);
                Bundle args = new Bundle();
                args.putInt("periphId", periph.id);
                args.putInt("widgetId", periph.userWidgetId);
                args.putString("valueUnit", periph.valueUnit);
                args.putString("periphName", periph.fullName);
                args.putSerializable("periphType", periph.periphType);
                args.putString("periphImg", periph.img);
                args.putString("periphValueType", periph.valueType);

                if (periph.periphType == Periph.PeriphType.SENSOR) {
                    Fragment f;
                    // Sensors with "list" or "string" values open the history view. Every other
                    // value type, including "float", opens the graph tabs.
                    if (periph.valueType.equals("list") || periph.valueType.equals("string")) {
                        f = new HistoryFragment();
                    }
                    else if (periph.valueType.equals("float")) {
                        f = new GraphTabFragment();
                    }
                    else {
                        f = new GraphTabFragment();
                    }
                    f.setArguments(args);
                    ((MainActivity) getActivity()).replaceDetailFrag(PanelFragment.this, f);

                } else if (periph.periphType == Periph.PeriphType.ACTUATOR) {
                    args.putInt("panelId", panelId);
                    ActionFragment f = new ActionFragment();
                    f.setPeriph(periph);
                    f.setArguments(args);

                    ((MainActivity) getActivity()).replaceDetailFrag(PanelFragment.this, f);

                } else if (periph.periphType == Periph.PeriphType.CAMERA) {
                    // Demo accounts get a toast instead of the camera view.
                    if(AppSettings.getGroupId()==AppSettings.GROUP_ID_DEMO) {
                        Toast.makeText(getActivity(),R.string.demo_forbidden,Toast.LENGTH_LONG).show();
                    } else {
                        boolean intimacy = false;
                        // Intimacy mode is on only when the periph's smart value is exactly
                        // "intimacy_start".
                        if (periph.getSmartValueString().equals("intimacy_start")) {
                            intimacy = true;
                        }

                        args.putBoolean("intimacy", intimacy);
                        args.putString("periphValueString", periph.valueString);
                        args.putSerializable("periphValuDateWithOffset", periph.getValueDateWithOffset());
                        args.putString("periphParams", periph.params);
                        args.putInt("periphId", periph.id);
                        Fragment f = new CameraLiveFragment();
                        f.setArguments(args);

                        ((MainActivity) getActivity()).replaceDetailFrag(PanelFragment.this, f);
                    }

                } else if (periph.periphType == Periph.PeriphType.GPS) {
                    try {
                        // Probes for the Google Maps classes by name. If either lookup throws, the
                        // catch below shows the history view instead of the map.
                        Class.forName("com.google.android.gms.maps.GoogleMap");
                        Class.forName("com.google.android.gms.maps.SupportMapFragment");
                        // map found, launch GeoLocFragment
                        args.putString("periphValueString", periph.valueString);
                        args.putInt("controllerId", periph.controllerId);
                        args.putString("periphBeautifulDate", periph.getBeautifulDate());

                        GeoLocFragment f = new GeoLocFragment();
                        f.setArguments(args);
                        // Gives the map fragment a weak link back to this fragment as its service
                        // fragment.
                        f.serviceFragment = new WeakReference<BaseServiceFragment>(PanelFragment.this);

                        ((MainActivity) getActivity()).replaceDetailFrag(PanelFragment.this, f);

                    } catch(Exception e) {
                        // no google maps found, fall back to history fragment
                        HistoryFragment f = new HistoryFragment();
                        f.setArguments(args);
                        ((MainActivity) getActivity()).replaceDetailFrag(PanelFragment.this, f);
                    }
                }

            } else if (position >= nbButtons && position < nbButtons + nbWizards) {
                // Wizard
                Bundle args = new Bundle();
                // The wizard index is the position minus the periph count, which matches the row
                // order.
                Wizard wizard = panel.wizardList.get(position - nbButtons);
                args.putInt("panelId", panelId);
                args.putInt("widgetId", wizard.userWidgetId);
                args.putString("wizardName", wizard.name);
                // The image name is stored without an extension, so ".png" is appended here, as
                // getView also does.
                args.putString("wizardImg", wizard.img + ".png");

                ActionWizardFragment f = new ActionWizardFragment();
                f.setArguments(args);
                ((MainActivity) getActivity()).replaceDetailFrag(PanelFragment.this, f);
            }
        }

    };

    // customize layout with an element (image name), the textView in which we print the value,
    // and the period or value taken from JSON to be printed
    static class UpdateViewHolder {
        /**
         * Holds a row's views so that recycled rows can skip findViewById. Fields a layout lacks
         * stay null.
         */
        ImageView image;
        ImageView background;
        ImageView hover; // img2
        TextView titre;
        TextView valeur;
        WebView webView;
    }

    /**
     * Draws the panel's peripherals followed by its wizards, using one of three row layouts per
     * item.
     */
    private class ImgListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        /**
         * These values index the row layouts. getViewTypeCount must stay equal to the number of
         * distinct values.
         */
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_CAMERA = 1;
        private static final int TYPE_WEBVIEW = 2;

        public ImgListAdapter() {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (panel != null) {
                int nb = 0;
                if (panel.periphList != null) {
                    nb += panel.periphList.size();
                }
                if (panel.wizardList != null) {
                    nb += panel.wizardList.size();
                }
                return nb;

            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            if (panel != null) {
                // Uses the same periph-then-wizard order as the click listener. Positions past the
                // end return null.
                int nbButtons = panel.periphList.size();
                if (position < nbButtons) {
                    return panel.periphList.get(position);
                } else if (position < getCount()) {
                    return panel.wizardList.get(position - nbButtons);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position itself as the id.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            // we have 3 types of layouts to address
            return 3;
        }

        @Override
        public int getItemViewType(int position) {

            int nbButtons = 0;
            if (panel != null && panel.periphList != null) {
                nbButtons = panel.periphList.size();
            }

            // Only peripherals can be camera or webview rows. Wizards, and any position past the
            // peripherals, use the plain item layout.
            if (position < nbButtons && panel.periphList.get(position).periphType == Periph.PeriphType.CAMERA) {
                return TYPE_CAMERA;
            }

            else if (position < nbButtons && panel.periphList.get(position).periphType == Periph.PeriphType.WEBVIEW) {
                return TYPE_WEBVIEW;
            }

            else {
                return TYPE_ITEM;
            }
        }

        /**
         * Either reuses convertView or inflates the layout for the row's type, then fills it from
         * the Periph or Wizard at that position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            if (panel != null) {
                // get number of each type of widget
                int nbPeriphs = 0;
                int nbWizards = 0;
                if (panel.periphList != null) {
                    nbPeriphs = panel.periphList.size();
                }
                if (panel.wizardList != null) {
                    nbWizards = panel.wizardList.size();
                }

                int type = getItemViewType(position);

                // Webview rows are tagged with the position they last loaded. A recycled view with
                // the same tag is returned as is, so the page is not reloaded.
                if (type == TYPE_WEBVIEW && v != null) {
                    int tag = (int) ((ViewGroup) v).getChildAt(0).getTag();
                    if (tag == position) {
                        Log.d("POSITION", "convertViewPosition from cache: " +tag );
                        return v;
                    } else {
                        Log.d("POSITION", "Not from cache : convertViewPosition " + tag + " != "+ position);
                    }
                }

                UpdateViewHolder holder = null;
                // convertView recycles existing views to speedup process;
                // inflate a new view when none can be recycled
                if (v == null) {
                    holder = new UpdateViewHolder();

                    // Only the plain layout has background and hover images. Camera and webview
                    // rows leave them null, and later steps test for that.
                    switch(type) {
                        case TYPE_ITEM:
                            v = mInflater.inflate(R.layout.rowpnl, parent, false);
                            holder.background = (ImageView) v.findViewById(R.id.fond);
                            holder.hover = (ImageView) v.findViewById(R.id.hover);
                            holder.hover.setVisibility(View.GONE);
                            break;
                        case TYPE_CAMERA:
                            v = mInflater.inflate(R.layout.rowpnlcamera, parent, false);
                            holder.background = null;
                            holder.hover = null;
                            break;
                        case TYPE_WEBVIEW:
                            v = mInflater.inflate(R.layout.rowpnlwebview, parent, false);
                            holder.background = null;
                            holder.hover = null;
                            holder.webView = (WebView) v.findViewById(R.id.webview);
                            holder.webView.setVerticalScrollBarEnabled(true);
                            holder.webView.setWebViewClient(new WebViewClient());
                            // Web content debugging is switched on only for debug builds on KitKat
                            // or newer.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && BuildConfig.DEBUG) {
                                WebView.setWebContentsDebuggingEnabled(true);
                            }
                            WebSettings webSettings = holder.webView.getSettings();
                            // Widget pages need JavaScript. Zoom is off so that page gestures do
                            // not resize the row.
                            webSettings.setJavaScriptEnabled(true);
                            webSettings.setSupportZoom(false);
                            break;
                    }

                    holder.titre = (TextView) v.findViewById(R.id.titre);
                    holder.image = (ImageView) v.findViewById(R.id.image);
                    holder.valeur = (TextView) v.findViewById(R.id.valeur);
                    // Stores the holder on the row so the recycle branch can get it back with
                    // getTag.
                    v.setTag(holder);

                } else { // view is recycled
                    holder = (UpdateViewHolder) v.getTag();
                    // Recycled plain rows hide the hover image again. Only rows that need it show
                    // it later.
                    if (type == TYPE_ITEM)
                        holder.hover.setVisibility(View.GONE);
                }

                // Overwrite image iconBg
                if(holder.background != null) {
                    // Every row with a background image loads the shared icon background URL.
                    ImageLoader.getInstance().displayImage(AppSettings.getIconBgURL(), holder.background);
                }

                if (position < nbPeriphs) {
                    Periph periph = panel.periphList.get(position);
                    // Title and value are set only when the layout has both text views.
                    if (holder.valeur != null && holder.titre != null) {
                        holder.valeur.setText(periph.getSmartValueString());
                        holder.titre.setText(periph.fullName);
                    }

                    if (periph.periphType == Periph.PeriphType.CAMERA) {
                        Date periphValueDateWithOffset = periph.getValueDateWithOffset();

                        // no value date yet
                        if (periphValueDateWithOffset == null) {
                            // With no value date, no image path can be built, so the row keeps
                            // only its title and value.
                            return v;
                        }

                        SimpleDateFormat sdfYyyyMMdd = new SimpleDateFormat(
                                "yyyyMMdd", Locale.US);
                        String yyyyMMdd = sdfYyyyMMdd.format(periphValueDateWithOffset);
                        SimpleDateFormat sdfChosenTime = new SimpleDateFormat(
                                "HHmmss", Locale.US);
                        String hhMMss = sdfChosenTime.format(periphValueDateWithOffset);

                        String periphValueStringName = periph.getSmartValueString();
                        // Only the first dot becomes a dash. "cam.1" becomes "cam-1", and anything
                        // after a second dot is dropped.
                        if(periphValueStringName.contains(".")) {
                            String[] valueSplit = periphValueStringName.split("\\.");
                            periphValueStringName = valueSplit[0] +
                                    "-" + valueSplit[1];
                        }

                        // The image path is built as periphId/yyyyMMdd/yyyyMMdd_HHmmss_name.jpg
                        // from the value date with its offset. The value text is then replaced by
                        // the formatted date.
                        String url = AppSettings.getCameraUrl(periph.id + "/" + yyyyMMdd +
                                "/" +
                                yyyyMMdd + "_" + hhMMss + "_" +
                                periphValueStringName + ".jpg");
                        Log.d("cameraURL", url);
                        ImageLoader.getInstance().displayImage(url,holder.image, CustomImageOptions.CACHE_MEMORY_CAM);
                        holder.valeur.setText(periph.getBeautifulDate());
                    }

                    else if (periph.periphType == Periph.PeriphType.WEBVIEW) {
                        // Height defaults to 200 unless params contain SMARTPHONE_HEIGHT. For
                        // example, "SMARTPHONE_HEIGHT='300'" yields 300 once the quotes are
                        // removed. An empty value keeps 200, and the first matching pair stops the
                        // scan.
                        int periphHeight = 200;
                        for (String param : periph.params.split("&")) {
                            String pair[] = param.split("=");
                            if (pair.length == 2 && "SMARTPHONE_HEIGHT".equals(pair[0])) {
                                if (pair[1].isEmpty())
                                    break;
                                else
                                    periphHeight = Integer.parseInt(pair[1].replaceAll("'", ""));
                                break;
                            }
                        }

                        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
                        // The height is scaled by density / 2. At density 3.0 the factor is 1.5,
                        // so 300 becomes 450 px. At density 2.0, the default 200 stays 200 px.
                        float multipler = dm.density / 2f;
                        // Convert the height to pixels, based on density scale
                        int px = (int) (periphHeight * multipler);

                        // Both the row and the WebView get the same pixel height, so the page
                        // fills the row exactly.
                        ViewGroup.LayoutParams params =  v.getLayoutParams();
                        params.height = px;
                        v.setLayoutParams(params);

                        params =  holder.webView.getLayoutParams();
                        params.height = px;
                        holder.webView.setLayoutParams(params);

                        // The "tem" preference selects the dark page theme, passed as 1, or 0 when
                        // it is unset or false.
                        int darkTheme = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("tem", false) ? 1:0;
                        String url = AppSettings.getCustomWidgetURL(periph.userWidgetId,
                                periph.id,
                                panel.id,
                                periph.controllerId,
                                periph.params,
                                PanelFragment.this,
                                darkTheme);
                        // Records which position this view loaded, for the reuse check at the top
                        // of getView.
                        holder.webView.setTag(position);
                        holder.webView.loadUrl(url);

                    } else {
                        // regular periph (other than camera and webview); a recycled wizard row
                        // gets the layout's value size and colour back
                        holder.valeur.setTextSize(14);
                        holder.valeur.setTextColor(Color.parseColor("#616161"));
                        // A "|" in the smart image name means two images, one drawn over the
                        // other. The second goes into the hover view, which is made visible.
                        if (periph.getSmartImg().contains("|")) {
                            String img1Name = periph.getSmartImg().split("\\|")[0];
                            String img2Name = periph.getSmartImg().split("\\|")[1];

                            holder.hover.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(img1Name),
                                    holder.image);
                            ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(img2Name),
                                    holder.hover);
                        } else if (periph.getSmartImg().equals("macro")) {
                            holder.image.setImageResource(R.drawable.macro);
                        } else {
                            ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(periph.getSmartImg()),
                                    holder.image);
                        }
                        // The text already set above gets a small grey suffix: the in-process
                        // label while busy, otherwise the formatted date.
                        if (periph.isInProcess == 1) {
                            String valueHtml = holder.valeur.getText() + "&nbsp;&nbsp;&nbsp;"
                                    + "<small><font color=\"grey\">"
                                    + getString(R.string.inProcess)
                                    + "</font></small>";
                            holder.valeur.setText(Html.fromHtml(valueHtml));
                        } else {
                            String valueHtml = holder.valeur.getText() + "&nbsp;&nbsp;&nbsp;"
                                    + "<small><font color=\"grey\">"
                                    + periph.getBeautifulDate()
                                    + "</font></small>";
                            holder.valeur.setText(Html.fromHtml(valueHtml));
                        }

                    }

                } else if (position >= nbPeriphs && position < nbPeriphs + nbWizards) {
                    // A null name or html leaves whatever the recycled row showed before.
                    Wizard wizard = panel.wizardList.get(position - nbPeriphs);
                    if (wizard.name != null) {
                        holder.titre.setText(wizard.name);
                    }
                    if (wizard.html != null) {
                        holder.valeur.setTextSize(12);
                        holder.valeur.setTextColor(Color.parseColor("#AAAAAA"));
                        holder.valeur.setText(Html.fromHtml(wizard.html));
                    }
                    // Wizard rows always overlay a check icon, "check_yes.png" when isActive is 1
                    // and "check_no.png" otherwise.
                    String img1Name = wizard.img + ".png";
                    String img2Name = (wizard.isActive == 1) ? "check_yes.png" : "check_no.png";

                    holder.hover.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(img1Name),
                            holder.image);
                    ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(img2Name),
                            holder.hover);
                }

            } else {
                // With no panel loaded, the row is returned unfilled, or null when nothing was
                // recycled.
                Log.e("PANEL", "is null");
            }

            return v;
        }

    }

}
