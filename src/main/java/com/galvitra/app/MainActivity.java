/*
 * Main screen of the app. It places home fragments either in one full-screen container or, on
 * large screens, in a master pane and a detail pane, and it routes drawer menu choices to fragment
 * transactions on the detail side. While visible, it polls the server every five seconds through a
 * static timer and fills the unread-notification banner from the JSON reply. The master pane's
 * visibility is cached per orientation in static fields, backed by default shared preferences.
 * onStart starts LanModService and can open the notification history when launched with the
 * notification extra; onResume starts the polling and onStop cancels it.
 */
package com.galvitra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galvitra.app.data.GeneralCache;
import com.galvitra.app.data.PanelFactory;
import com.galvitra.app.firebase.GcmManager;
import com.galvitra.app.network.GalvitraHttpClient;
import com.galvitra.app.network.NetworkChangeReceiver;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Intent extra key; when onStart finds it true, it removes the extra and opens the
     * notification history.
     */
    public static final String HAS_JUST_RECEIVED_NOTIF = "has_just_received_notif";

    /**
     * Cached master-pane visibility for landscape; -1 means not yet read from preferences, since
     * no View visibility constant is negative.
     */
    private static int masterVisibilityLandscape = -1;

    /**
     * Same cache for every orientation other than landscape.
     */
    private static int masterVisibilityPortrait = -1;

    /**
     * Static so that the static MyAsynctask, which holds no activity reference, can update the
     * banner from onPostExecute; they point at the views of the activity that last ran
     * initializeViews.
     */
    private static TextView notifCount, notifTime, notifContent;
    private static ConstraintLayout notifLayout;

    /**
     * Set in initializeViews and read by the static popup method.
     */
    public static View noConnection;

    private ImageButton closeNotif;

    /**
     * Set true while replaceDetailFrag, replaceDetailFragNoHistory or clickMenu rewrite the back
     * stack, and set false again once their transactions are queued.
     */
    public static volatile boolean isReplacingDetail = false;

    /**
     * Holds the latest notification request; each new request replaces it.
     */
    private static WeakReference<MyAsynctask> asyncRequest;

    // counter sent with each notification poll
    private static int salve;

    public boolean isNetworkReachable = true;

    private boolean isLargeScreen;


    final Activity activity = this;

    /**
     * Screen last opened through clickMenu; onBackPressed checks it so a DevicesMenuFragment can
     * handle Back first.
     */
    Fragment currentFragment;

    /**
     * Options menu captured in onPrepareOptionsMenu so showMasterView and hideMasterView can swap
     * the size icon.
     */
    Menu menu;

    /**
     * Fetches the endpoint path given as the first parameter off the UI thread, then applies the
     * JSON reply to the static banner views on the UI thread.
     */
    private static class MyAsynctask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            String response = null;
            HttpGet getRequest;
            try {
                // The path is turned into a full URL by BaseServiceFragment.getURL; only params[0]
                // is read.
                getRequest = new HttpGet(BaseServiceFragment.getURL(url, BaseServiceFragment.UrlOption.NO_LAN_MOD, BaseServiceFragment.RANDOM_CONTROLLER_ID));
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body for a successful status and throws
                // HttpResponseException, an IOException, for codes of 300 and above, so network
                // errors and HTTP errors both end in the catch and return null.
                response = GalvitraHttpClient
                        .getInstance()
                        .execute(getRequest, responseHandler);
            } catch (IOException e) {
                Log.e("[Main - Exception]", e.getLocalizedMessage(), e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // A null or empty reply hides the banner instead of leaving stale content on
                // screen.
                if (result != null && !result.isEmpty()) {
                    JSONObject json;
                    json = new JSONObject(result);
                    // getInt and getString throw JSONException when a key is missing or not
                    // convertible; the catch then leaves the banner exactly as it was.
                    int unreadNotification = json.getInt("unread_notification");
                    if (unreadNotification > 0) {
                        notifLayout.setVisibility(View.VISIBLE);

                        //updateData
                        String notifTimeStr = json.getString("notification_delay");
                        notifTime.setText(notifTimeStr);

                        // The count is shown only for more than one unread item: 3 gives "(3)",
                        // while 1 gives an empty string, so a single notification shows just its
                        // delay and content.
                        if (unreadNotification > 1)
                            notifCount.setText(String.format(Locale.getDefault(), "(%d)", unreadNotification));
                        else notifCount.setText("");

                        String message = json.getString("notification_content");
                        notifContent.setText(message);
                    } else
                        notifLayout.setVisibility(View.GONE);
                } else
                    notifLayout.setVisibility(View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * notification check logic
     */

    private static CountDownTimer timer = new CountDownTimer(5000, 1000) {
        public void onTick(long millisUntilFinished) {
        }

        // Fires 5000 ms after start, bumps salve, sends a poll and restarts the same timer, giving
        // one poll per five seconds until onStop cancels it. The timer is static and so shared by
        // all MainActivity instances.
        public void onFinish() {
            salve++;

            MyAsynctask mAsync = new MyAsynctask();
            // The poll sends action=get plus the static counter, which starts at zero and is
            // incremented first: the first poll of the process sends salve=1, the second salve=2.
            mAsync.execute("/json/notification_content_app.php?action=get" + "&salve=" + salve);
            asyncRequest = new WeakReference<>(mAsync);

            timer.start();
        }
    };

    /**
     * Reads preferences only on the first call per orientation and returns the cached field
     * afterwards; a value never saved defaults to VISIBLE.
     */
    private static int getMasterVisibility(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (masterVisibilityLandscape == -1) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
                masterVisibilityLandscape = prefs.getInt("plan_master_visible_landscape", View.VISIBLE);
            }
            return masterVisibilityLandscape;
        } else {
            if (masterVisibilityPortrait == -1) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
                masterVisibilityPortrait = prefs.getInt("plan_master_visible_portrait", View.VISIBLE);
            }
            return masterVisibilityPortrait;
        }
    }

    /**
     * Updates the cache and persists the value; commit writes synchronously, so the value is
     * stored when this returns. Any orientation other than landscape goes under the portrait key.
     */
    private static void setMasterVisibility(int visibility, int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            masterVisibilityLandscape = visibility;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
            prefs.edit().putInt("plan_master_visible_landscape", visibility).commit();
        } else {
            masterVisibilityPortrait = visibility;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
            prefs.edit().putInt("plan_master_visible_portrait", visibility).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_main);
        } catch (Exception e) {
            // TODO mettre l'exception dans un fichier log
        }
        // Init NavigationDrawer
        initDrawer();

        // initializeViews must run before initializeListners, which attaches listeners to the
        // views it looks up.
        initializeViews();

        initializeListners();

        // GCM registration happens only when the "notifications" preference is on; it counts as on
        // when never set.
        GcmManager gcmManager = new GcmManager(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean notifEnabledInApp = prefs.getBoolean("notifications", true);
        if (notifEnabledInApp) {
            gcmManager.registerApp();
        }

        /*
         * Gets info about screen size (tablet or smartphone)
         */
        checkScreenSize();

        /*
         * Adjusting screen
         */
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // Home fragments are placed only when the back stack is empty. isLargeScreen, set by
            // checkScreenSize just above, decides whether two HomeFragment instances fill the left
            // and right containers or one fills the full-screen container.
            HomeFragment masterFragment = new HomeFragment();
            if (isLargeScreen) {
                HomeFragment detailFragment = new HomeFragment();
                // commitAllowingStateLoss lets the commit go through even after state was saved,
                // at the cost of losing the transaction if that saved state is later restored.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_left, masterFragment)
                        .replace(R.id.fragment_right, detailFragment)
                        .commitAllowingStateLoss();
            } else {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_fullscreen, masterFragment)
                        .commitAllowingStateLoss();
            }
        }

        // Restores the master pane's saved visibility for the current orientation, so a pane
        // hidden in landscape stays hidden the next time landscape is used.
        if (isLargeScreen) {
            int orientation = getResources().getConfiguration().orientation;
            int currentViewVisibility = getMasterVisibility(orientation);
            findViewById(R.id.fragment_left).setVisibility(currentViewVisibility);
        }
    }

    private void initializeViews() {
        notifLayout = findViewById(R.id.notif_layout);
        notifTime = findViewById(R.id.notif_time);
        notifCount = findViewById(R.id.notif_count);
        notifContent = findViewById(R.id.notif_content);
        closeNotif = findViewById(R.id.notif_close);
        noConnection = findViewById(R.id.noConnection);
    }

    /**
     * Both views report to onClick and onLongClick on this activity, which tell them apart by view
     * id.
     */
    private void initializeListners() {
        //Listners
        notifLayout.setOnClickListener(this);
        closeNotif.setOnClickListener(this);
        closeNotif.setOnLongClickListener(this);
    }

    /**
     * Registers mNetworkReceiver for CONNECTIVITY_ACTION according to the SDK level; below M
     * nothing is registered here.
     */
    private void registerNetworkBroadcastForNougat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * for example when registration was skipped below M; the exception is printed and ignored.
     */
    protected void unregisterNetworkChanges() {
        try {
            unregisterReceiver(mNetworkReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created and registered in onResume when still null.
     */
    private BroadcastReceiver mNetworkReceiver;


    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is created and registered on the first resume only; onDestroy unregisters it.
        if (mNetworkReceiver == null) {
            mNetworkReceiver = new NetworkChangeReceiver();
            registerNetworkBroadcastForNougat();
        }
        // Starts the polling loop on every resume; onStop cancels it so no polls run while the
        // activity is hidden.
        timer.start();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Asks LanModService to start with LAN_ALL each time the activity becomes visible.
        Intent intent = new Intent(this, LanModService.class);

        intent.putExtra("start_lan", LanModService.LAN_ALL);

        try {
            // startService can throw IllegalStateException when the app may not start a background
            // service; it is only logged.
            startService(intent);
        } catch (IllegalStateException e) {
            Log.e("[IllegalStateException]", e.getLocalizedMessage(), e);
        }

        final View rescueLayout = findViewById(R.id.rescueMod);
        // The rescue-mode layout follows AppSettings.isDirectActivated on every start.
        if (AppSettings.isDirectActivated()) {
            rescueLayout.setVisibility(View.VISIBLE);
        } else {
            rescueLayout.setVisibility(View.GONE);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean(HAS_JUST_RECEIVED_NOTIF, false)) {
            // The extra is removed before opening the history, so later onStart calls on the same
            // intent do not open it again.
            getIntent().removeExtra(HAS_JUST_RECEIVED_NOTIF);
            clickMenuNotif();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        timer.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterNetworkChanges();
    }

    /**
     * Shows the no-connection view when isNetworkReachable is false and hides it when true; does
     * nothing before any activity has run initializeViews.
     */
    public static void popup(boolean isNetworkReachable) {
        if (noConnection != null) {
            noConnection.setVisibility(isNetworkReachable ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        // Only large screens touch the icon: maximize while the master pane is visible, minimize
        // while it is hidden.
        if (isLargeScreen) {
            View fragment = findViewById(R.id.fragment_left);
            if (fragment != null) {
                if (fragment.getVisibility() == View.VISIBLE) {
                    menu.findItem(R.id.actionmenu_size).setIcon(R.drawable.ic_action_maximize);
                } else {
                    menu.findItem(R.id.actionmenu_size).setIcon(R.drawable.ic_action_minimize);
                }
            }
        }
        // Returning true keeps the menu displayed.
        return true;
    }

    private void checkScreenSize() {
        // Masks the size class out of screenLayout. LARGE (3) and XLARGE (4) count as large; SMALL
        // (1), NORMAL (2) and UNDEFINED (0) give false.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            isLargeScreen = true;
        } else {
            isLargeScreen = false;
        }
    }

    /**
     * popBackStack is queued, and the replace commit is queued after it, so the two run in order.
     * The new fragment therefore takes the place of the previous top entry instead of adding
     * another one.
     */
    public void replaceDetailFragNoHistory(Fragment masterFrag, Fragment fragment) {
        if (isFinishing()) return;
        isReplacingDetail = true;
        getSupportFragmentManager().popBackStack();
        replaceDetailFrag(masterFrag, fragment);
        isReplacingDetail = false;
    }

    /**
     * Shows frag in the detail area, through replacePhoneFragment on phones or in the right
     * container on large screens. Each replacement is added to the back stack, so Back returns to
     * the previous detail.
     */
    public void replaceDetailFrag(Fragment currentFrag, Fragment frag) {
        if (isFinishing()) {
            return;
        }

        isReplacingDetail = true;

        if (currentFrag != null) {
            // Switching between two SensorTabFragment tabs pops the previous tab first, so Back
            // leaves the tab set instead of stepping through each tab.
            if (currentFrag instanceof SensorTabFragment && frag instanceof SensorTabFragment) {
                // changement d'onglet : on retire l'onglet précédent de la pile
                getSupportFragmentManager().popBackStack();
            }
        }

        if (!isLargeScreen) {
            replacePhoneFragment(currentFrag, frag);
        } else {
            // A PanelFragment or Panel2dFragment first clears the whole back stack, making the
            // panel the base of the detail history; a FavoriteFragment never triggers this.
            boolean isPanelFrag = frag instanceof PanelFragment || frag instanceof Panel2dFragment;
            boolean isFavorisFrag = frag instanceof FavoriteFragment;
            if (isPanelFrag && !isFavorisFrag) {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            FragmentTransaction trans =
                    getSupportFragmentManager()
                            .beginTransaction();
            trans.replace(R.id.fragment_right, frag);
            trans.addToBackStack(null);
            try {
                // commitAllowingStateLoss avoids the exception raised after onSaveInstanceState;
                // any other IllegalStateException is logged and the replacement is dropped.
                trans.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                Log.e("[IllegalStateException]", e.getLocalizedMessage(), e);
            }
        }
        isReplacingDetail = false;
    }

    /**
     * Restarts this activity (clearing the task) so that the master and detail panels are reloaded.
     */
    public void replaceMasterFragment() {
        Intent newActivity = new Intent(this, MainActivity.class);
        newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The needsSynchro extra is true exactly when GeneralCache.isVersionUpToDate returns
        // false.
        if (GeneralCache.isVersionUpToDate()) {
            newActivity.putExtra("com.galvitra.needsSynchro", false);
        } else {
            newActivity.putExtra("com.galvitra.needsSynchro", true);
        }
        startActivity(newActivity);
        // finish closes this instance after the new one has been started.
        finish();
    }

    /**
     * Phone counterpart of the large-screen branch: the full-screen container receives frag and
     * the change goes onto the back stack. currentFrag is not used.
     */
    private void replacePhoneFragment(Fragment currentFrag, Fragment frag) {
        // J'ajoute le nouveau fragment dans la backstack
        FragmentTransaction trans =
                getSupportFragmentManager()
                        .beginTransaction();

        trans.replace(R.id.fragment_fullscreen, frag);
        trans.addToBackStack(null);
        try {
            trans.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.e("[IllegalStateException]", e.getLocalizedMessage(), e);
        }
    }


    @Override
    protected void clickMenuHome() {
        super.clickMenuHome();
        replaceMasterFragment();
    }

    @Override
    protected void clickMenuNotif() {
        super.clickMenuNotif();
        clickMenu(new HistoryNotifFragment());
    }

    @Override
    protected void clickMenuDevices(String url) {
        super.clickMenuDevices(url);
        Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        DevicesMenuFragment fragment = new DevicesMenuFragment();
        fragment.setArguments(bundle);
        clickMenu(fragment);
    }

    /**
     * Neither this method nor hideMasterView saves the visibility; only clickMenuChangeSize
     * persists it per orientation. The icon is set on the menu captured in onPrepareOptionsMenu.
     */
    public void showMasterView() {
        if (isLargeScreen) {
            // tablet
            View fragmentMaster = findViewById(R.id.fragment_left);
            fragmentMaster.setVisibility(View.VISIBLE);
            menu.findItem(R.id.actionmenu_size).setIcon(R.drawable.ic_action_maximize);
        }
    }

    public void hideMasterView() {
        if (isLargeScreen) {
            // tablet, ne fonctionne pas sur phone
            View fragmentMaster = findViewById(R.id.fragment_left);
            fragmentMaster.setVisibility(View.GONE);
            try {
                menu.findItem(R.id.actionmenu_size).setIcon(R.drawable.ic_action_minimize);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void clickMenuPreferences() {
        super.clickMenuPreferences();
        clickMenu(new PrefSettingsListFragment());
    }

    @Override
    protected void clickMenuZwave() {
        super.clickMenuZwave();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Rights are stored as a JSON array string. A missing preference gives "[]" and an
        // unparsable string becomes an empty array, so both deny access.
        String rightsList = mPrefs.getString("rights", "[]");

        JSONArray jsonRights;
        try {
            jsonRights = new JSONArray(rightsList);
        } catch (JSONException e) {
            jsonRights = new JSONArray();
        }

        boolean canSeeZwave = false;
        // Access is granted when any entry equals 3, and an entry that is not an integer counts as
        // 0. Example: [1,3] grants access, while [1,"x"] and [] do not.
        for (int i = 0; i < jsonRights.length(); i++) {
            int value = 0;
            try {
                value = jsonRights.getInt(i);
            } catch (JSONException e) {
            }

            if (value == 3)
                canSeeZwave = true;
        }

        if (canSeeZwave) {
            clickMenu(new ZwaveMenuFragment());
        } else {
            // groupe 4 : compte de démonstration
            if (AppSettings.getGroupId() == AppSettings.GROUP_ID_DEMO)
                Toast.makeText(this, R.string.demo_forbidden, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, R.string.forbidden, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void clickMenuDiagnostic() {
        super.clickMenuDiagnostic();
        clickMenu(new DiagnosticFragment());
    }

    @Override
    protected void clickMenuSynchronize() {
        super.clickMenuSynchronize();
        // Screen size is read again before the activity restarts.
        checkScreenSize();
        replaceMasterFragment();
    }

    @Override
    protected void clickMenuLogOut() {
        super.clickMenuLogOut();
        clickMenu(new DeconnexionFragment());
    }

    @Override
    protected void clickMenuFavorite() {
        super.clickMenuFavorite();
        Bundle bundle = new Bundle();
        // Opens favorites with FAVORITE_PANEL_ID and a null current fragment, so no tab is popped
        // first.
        bundle.putInt("panelId", PanelFactory.FAVORITE_PANEL_ID);

        Fragment favoriteFragment = new FavoriteFragment();
        favoriteFragment.setArguments(bundle);
        replaceDetailFrag(null, favoriteFragment);
    }

    @Override
    protected void clickMenuChangeSize() {
        super.clickMenuChangeSize();
        if (isLargeScreen) {
            View fragment = findViewById(R.id.fragment_left);

            if (fragment != null) {
                // invalidateOptionsMenu makes onPrepareOptionsMenu run again, which picks the size
                // icon from the pane's visibility.
                invalidateOptionsMenu();  // force le changement du icon
                // Toggles between VISIBLE and GONE and saves the result for the current
                // orientation only, so landscape and portrait each keep their own setting.
                int visible = fragment.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                fragment.setVisibility(visible);
                setMasterVisibility(visible, getResources().getConfiguration().orientation);
            }
        }
    }

    @Override
    protected void clickMenuTest() {
        super.clickMenuTest();
        replaceDetailFrag(null, new WebWidgetTestFragment());
    }


    /**
     * Opens a top-level menu screen. popBackStackImmediate clears the whole back stack
     * synchronously before the new transaction, so the screen starts a fresh history of one entry.
     * The fragment is remembered in currentFragment for onBackPressed.
     */
    private void clickMenu(Fragment fragment) {
        this.currentFragment = fragment;
        isReplacingDetail = true;
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FragmentTransaction trans =
                getSupportFragmentManager()
                        .beginTransaction();
        if (isLargeScreen) {
            trans.replace(R.id.fragment_right, fragment);
        } else {
            trans.replace(R.id.fragment_fullscreen, fragment);
        }
        trans.addToBackStack(null);
        trans.commitAllowingStateLoss();

        isReplacingDetail = false;
    }

    @Override
    public void onClick(View clicked) {
        switch (clicked.getId()) {
            case R.id.notif_close:
                // Marking the notification read uses the same task, so the reply to action=read
                // updates or hides the banner through onPostExecute just like a poll.
                MyAsynctask mAsync = new MyAsynctask();
                mAsync.execute("/json/notification_content_app.php?action=read");
                asyncRequest = new WeakReference<>(mAsync);
                break;
            case R.id.notif_layout:
                clickMenuNotif();
                break;
        }
    }

    @Override
    public boolean onLongClick(View clicked) {
        switch (clicked.getId()) {
            case R.id.notif_close:
                // Long-pressing close asks for confirmation; setCancelable(false) means the dialog
                // closes only through yes or no, and yes sends action=readall.
                AlertDialog.Builder ab = new AlertDialog.Builder(this.activity);
                ab.setMessage(getString(R.string.confirm_read_all)).setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MyAsynctask mAsync = new MyAsynctask();
                                mAsync.execute("/json/notification_content_app.php?action=readall");
                                asyncRequest = new WeakReference<>(mAsync);
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = ab.create();
                alert.show();
                // Returning true consumes the long press, so onClick is not also triggered for it.
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (currentFragment instanceof DevicesMenuFragment) {
            DevicesMenuFragment deviceFragment = (DevicesMenuFragment) currentFragment;
            // A DevicesMenuFragment gets to go back within itself first; the activity's own Back
            // handling runs only when it cannot.
            if (deviceFragment.canGoBack()) {
                deviceFragment.goBack();
            } else {
                super.onBackPressed();
            }
        } else { // other fragments
            super.onBackPressed();
        }
    }
}
