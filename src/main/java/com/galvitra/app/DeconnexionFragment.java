/*
 * Shows the user's linked accounts plus a final log-out row, and runs a background request for
 * whichever row is tapped. The items list is built once in onCreate with the account names first
 * and the log-out label last, so a row's position is also its index in accounts, and the last
 * position always means log out. Log out either starts LogoutRequest at once or first unregisters
 * push messaging through GcmManager, which calls back onUnregistrationSuccess to start it. Tasks
 * and fragment point at each other only through weak references, and onDestroy detaches any live
 * task so its callbacks stop before touching the UI.
 */
package com.galvitra.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitra.app.data.GeneralCache;
import com.galvitra.app.data.LinkedAccounts;
import com.galvitra.app.firebase.GcmManager;
import com.galvitra.app.network.GalvitraHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Fragment to logout or change user.
 */
public class DeconnexionFragment extends BaseServiceFragment implements GcmManager.OnUnregistrationSuccess {

    /**
     * Row labels in display order: one per linked account, then the log-out label, so the size is
     * accounts.size() + 1, or 1 when there are no linked accounts.
     */
    private ArrayList<String> items;
    private List<LinkedAccounts.LinkedAccount> accounts;

    /**
     * Kept only so onDestroy can detach a running task; the weak reference lets a finished task be
     * collected.
     */
    private WeakReference<SwitchUserRequest> switchUserRequest;
    private WeakReference<LogoutRequest> logoutRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accounts = LinkedAccounts.get();
        items = new ArrayList<>();

        // With no linked accounts the list holds only the log-out row.
        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                items.add(accounts.get(i).getName());
            }
        }

        // Must stay last: the click listener and the adapter both treat position items.size() - 1
        // as log out.
        items.add(getString(R.string.dcxLogOut));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.listwithprogress, container, false);

        ListView lv = (ListView) v.findViewById(R.id.list);
        // The adapter is backed by items, so this relies on onCreate having filled it first.
        ImgListAdapter adapter = new ImgListAdapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(listListener);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On a fresh view the list is already visible, so this only has an effect when the list
        // was left hidden.
        hideProgress(false);
    }

    @Override
    public void onDestroy() {
        // Nulling the task's fragment reference makes its onPostExecute return early instead of
        // touching a destroyed fragment.
        if (switchUserRequest != null && switchUserRequest.get() != null) {
            switchUserRequest.get().mFragment = null;
        }
        if (logoutRequest != null && logoutRequest.get() != null) {
            logoutRequest.get().mFragment = null;
        }

        super.onDestroy();
    }

    /**
     * Needs a created view, since getView() is dereferenced directly.
     */
    private void showProgress(boolean animate) {
        View list = getView().findViewById(R.id.list);
        View progress = getView().findViewById(R.id.progress);

        if (animate) {
            //Animations (fade in/out)
            list.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            progress.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        }

        list.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
    }

    private void hideProgress(boolean animate) {
        View list = getView().findViewById(R.id.list);
        View progress = getView().findViewById(R.id.progress);

        // Only swaps when the list is hidden, so repeated calls don't replay the fade animations.
        if (list.getVisibility() == View.GONE) {
            if (animate) {
                //Animations (fade in/out)
                progress.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                list.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }

            progress.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }

    }

    private AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps are ignored with no feedback while the network is unreachable.
            if (((MainActivity) getActivity()).isNetworkReachable) {
                //Last item is log out, the others switch user
                if (position == items.size() - 1) {
                    // In direct mode the push unregistration step is skipped and log out starts
                    // right away.
                    if (AppSettings.isDirectActivated()) {
                        startLogoutTask();
                    } else {
                        // Log out waits for the unregistration callback; the stored username, or
                        // "" if none, identifies what to unregister. Progress is shown only on
                        // this path.
                        GcmManager manager = new GcmManager(getActivity().getApplicationContext());
                        manager.registerOnUnregistrationListener(DeconnexionFragment.this);
                        manager.unregisterApp(PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("username", ""));
                        showProgress(true);
                    }
                } else {
                    // Any position before the last maps to the same index in accounts, e.g.
                    // position 0 is accounts.get(0).
                    int userId = accounts.get(position).getId();
                    startSwitchUserTask(userId);
                }
            }
        }

    };

    @Override
    public void onUnregistrationSuccess() {
        startLogoutTask();
    }

    /**
     * Adapter for the list items.
     */
    private class ImgListAdapter extends ArrayAdapter<String> {

        public ImgListAdapter() {
            // Shares the fragment's items list rather than a copy of its contents.
            super(getActivity(), R.layout.row, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DecoViewHolder holder;

            if (convertView == null) {
                holder = new DecoViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.row, parent, false);
                holder.label = (TextView) convertView.findViewById(R.id.label);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.background = (ImageView) convertView.findViewById(R.id.fond);
                convertView.setTag(holder);
            } else {
                holder = (DecoViewHolder) convertView.getTag();
            }

            // The background view is optional in the row layout.
            if (holder.background != null) {
                ImageLoader.getInstance().displayImage(AppSettings.getIconBgURL(), holder.background);
            }
            //If the log out item.
            if (position == items.size() - 1) {
                holder.label.setText(items.get(position));
                ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl("logout.png"), holder.image);
            } else {
                // Account rows show the switch prefix joined directly to the account name.
                holder.label.setText(getString(R.string.dcxChangeFor) + items.get(position));
                ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl("switch_user.png"), holder.image);
            }
            return convertView;
        }
    }

    /**
     * ViewHolder for list items..
     */
    private static final class DecoViewHolder {
        TextView label;
        ImageView background, image;
    }

    private void startSwitchUserTask(int userId) {
        // Execution and storing the reference both happen on the main thread, so onDestroy cannot
        // run between them.
        SwitchUserRequest r = new SwitchUserRequest(this);
        r.execute(userId);
        switchUserRequest = new WeakReference<>(r);
    }

    private void startLogoutTask() {
        LogoutRequest r = new LogoutRequest(this);
        r.execute();
        logoutRequest = new WeakReference<>(r);
    }

    /**
     * Asynctask to logout.
     */
    private static class LogoutRequest extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set to null by the fragment's onDestroy, which the callbacks check before any UI work.
         */
        WeakReference<DeconnexionFragment> mFragment;
        /**
         * Decided in onPreExecute on the main thread and read in doInBackground.
         */
        private boolean run = true;

        LogoutRequest(DeconnexionFragment fragment) {
            this.mFragment = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            if (mFragment == null || mFragment.get() == null) {
                run = false;
            } else {
                MainActivity activity = (MainActivity) mFragment.get().getActivity();
                // When detached or offline no request is sent and the result is false, but
                // onPostExecute still logs out locally if the fragment is attached.
                if (activity == null || (activity != null && !activity.isNetworkReachable)) {
                    run = false;
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;
            if (!run) return result;

            ResponseHandler<String> handler = new BasicResponseHandler();
            // A POST with no body to the configured domain's logout endpoint.
            HttpPost post = new HttpPost(AppSettings.getDomain() + "/logout.php");

            try {
                String response = GalvitraHttpClient.getInstance().execute(post, handler);
                JSONObject json = new JSONObject(response);
                // True only when the JSON has a boolean "success" set to true; a non-2xx status
                // makes BasicResponseHandler throw, which lands in the IOException branch as
                // false.
                if (json.has("success") && json.getBoolean("success")) {
                    result = true;
                }
            } catch (JSONException e) {
                Log.e("[Deconnexion-JSONExcep]", e.getLocalizedMessage(), e);
            } catch (IOException e) {
                Log.e("[Deconnexion-IOExcep]", e.getLocalizedMessage(), e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean logoutSuccess) {
            super.onPostExecute(logoutSuccess);

            // Every step below needs both the fragment and its activity.
            if (mFragment == null || mFragment.get() == null || mFragment.get().getActivity() == null) {
                return;
            }
            //On logout success. JSON doesn't have matter over success, since even in the case where JSON couldn't be send it's
            //Best to just log out. If we're lucky the server will get the message.
            //Launch connexion activity and erase history
            if (service != null) {
                mFragment.get().service.stopLanMod();
            }
            // Cached data is wiped except the theme preference, then the connection screen is
            // started with CLEAR_TOP, then image caches and cookies are cleared so no session
            // cookie survives.
            GeneralCache.clearAllExceptThemePref();
            Intent intConnexion = new Intent(mFragment.get().getActivity(), ConnexionActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mFragment.get().startActivity(intConnexion);
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiscCache();
            GalvitraHttpClient.getInstance().getCookieStore().clear();
        }

    }

    /**
     * Asynctask to switch user.
     */
    private static class SwitchUserRequest extends AsyncTask<Integer, Void, Boolean> {
        WeakReference<DeconnexionFragment> mFragment;
        /**
         * The username before the switch, saved so onPostExecute can unregister push messaging for
         * the previous account.
         */
        private String oldUserName;
        private boolean run = true;

        SwitchUserRequest(DeconnexionFragment fragment) {
            this.mFragment = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            if (mFragment == null || mFragment.get() == null) {
                run = false;
            } else {
                MainActivity activity = (MainActivity) mFragment.get().getActivity();
                if (!activity.isNetworkReachable) {
                    run = false;
                } else {
                    // The list is replaced by the progress view only when the request will really
                    // run.
                    mFragment.get().showProgress(true);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            Boolean result = false;
            // execute is always given exactly one id, by startSwitchUserTask.
            int userId = params[0];
            if (!run) return result;

            ResponseHandler<String> handler = new BasicResponseHandler();
            // The chosen account id goes in the query string as shared_user_id, e.g. 42 gives
            // shared_user_id=42&app=android.
            HttpGet get = new HttpGet(AppSettings.getDomain() + "/switch_user.php?shared_user_id=" + userId + "&app=android");

            try {
                String response = GalvitraHttpClient.getInstance().execute(get, handler);
                Log.e("[TEST]", response);
                JSONObject json = new JSONObject(response);
                if (json.has("success") && json.getBoolean("success")) {
                    // The old name is read before the stored username is overwritten with the
                    // server's user_login; commit writes synchronously, which is fine on this
                    // background thread.
                    oldUserName = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getString("username", "");
                    PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit().putString("username", json.getString("user_login")).commit();
                    result = true;
                }
            } catch (JSONException e) {
                Log.e("[Deconnexion-JSONExcep]", e.getLocalizedMessage(), e);
            } catch (IOException e) {
                Log.e("[Deconnexion-IOExcep]", e.getLocalizedMessage(), e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean switchUserSuccess) {
            super.onPostExecute(switchUserSuccess);

            if (mFragment == null || mFragment.get() == null)
                return;
            // On failure the account list is shown again so the user can retry.
            if (!switchUserSuccess) {//If the switch user fails
                mFragment.get().hideProgress(true);
            } else {
                // Caches are cleared but login info is kept, since the session now belongs to the
                // new account.
                GeneralCache.clearAllExceptLoginInfo();
                GeneralCache.clearDatabaseCache(true);

                if (service != null) {
                    mFragment.get().service.stopLanMod();
                }
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiscCache();
                // Unregisters push messaging for the previous username; no success listener is
                // attached, unlike the log-out path.
                new GcmManager(mFragment.get().getActivity().getApplicationContext()).unregisterApp(oldUserName);
                //replace by a new master fragment.
                ((MainActivity) mFragment.get().getActivity()).replaceMasterFragment();
            }
        }
    }

}
