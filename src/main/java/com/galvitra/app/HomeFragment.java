/*
 * Shows a grid of home panels, each cell with a shared background image, an icon and a name, and
 * opens the tapped panel's fragment through MainActivity. On each resume it does one of two
 * things. It starts an AsyncRequest that fetches the panel list, parses it and hands the result
 * back on the UI thread through setHomePanelData and then refreshData. Or, when preferences say
 * the database is loaded and a user id is stored, it reads the panel straight from
 * HomePanelFactory. Both paths start LanModService with start_lan 0. When hosted in fragment_right
 * beside a visible fragment_left, a splash takes the grid's place, rechecked on each layout pass;
 * onStop cancels the request and onDestroyView detaches it.
 */
package com.galvitra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvitra.app.data.DbHelper;
import com.galvitra.app.data.HomePanel;
import com.galvitra.app.data.HomePanelFactory;
import com.galvitra.app.data.MainJsonParser;
import com.galvitra.app.data.NotLoggedInException;
import com.galvitra.app.data.PanelModeChoice;
import com.galvitra.app.dialogs.DemoWelcomeDialog;
import com.galvitra.app.network.GalvitraHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

public class HomeFragment extends BaseFragment {

	private GridView gridView;
	private ImgGridAdapter adapter;
	protected final boolean NEEDS_SERVICE=false;

	/**
	 * Panel the grid shows; null until a load finishes, and while it is null ImgGridAdapter
	 * reports zero cells and taps are ignored.
	 */
	private HomePanel homePanel;
	/**
	 * Weak handle to the latest request, so onStop can cancel it and onDestroyView can detach it
	 * without this fragment keeping the task reachable.
	 */
	private WeakReference<AsyncRequest> asyncRequest;

    /**
     * True only when onCreateView finds the container is fragment_right; the layout listener does
     * nothing otherwise.
     */
    private boolean isDetailFragment = false;

    /**
     * Runs on every global layout of the root view, so the splash/grid swap follows later changes
     * in the left pane's visibility. For example, when fragment_left becomes hidden, the grid
     * container becomes visible and both splash views go away. It checks for a null activity and
     * view itself, since it can fire after either is gone.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if(isDetailFragment) {
                final Activity activity = getActivity();
                View view = getView();

                if(activity!=null && view !=null){
                    View fragment_left = activity.findViewById(R.id.fragment_left);
                    if (fragment_left != null && fragment_left.getVisibility() == View.VISIBLE) {

                        view.findViewById(R.id.splash_android).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.splash_text).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.gridview_container).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.splash_android).setVisibility(View.GONE);
                        view.findViewById(R.id.splash_text).setVisibility(View.GONE);
                        view.findViewById(R.id.gridview_container).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        homePanel = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home, container, false);
        gridView = (GridView) v.findViewById(R.id.gridview);
        gridView.setOnItemClickListener(gridListener);
        adapter = new ImgGridAdapter();
        gridView.setAdapter(adapter);
		// Second argument false keeps loading images while the user drags; third argument true
		// pauses loading during a fling.
		PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
		gridView.setOnScrollListener(listener);

        v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        if(container!=null && container.getId() == R.id.fragment_right){
			
            isDetailFragment = true;
            Resources r = getResources();
            // 40dp converted to pixels for the current density, e.g. 80 px at density 2.0, used
            // for both the row spacing and the top padding.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, r.getDisplayMetrics());
            gridView.setVerticalSpacing(px);
            gridView.setPadding(0,px,0,0);
            // Landscape shows 6 columns, portrait 4.
            if(r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                gridView.setNumColumns(6);
            }else{
                gridView.setNumColumns(4);
            }

            // Same check as the layout listener, applied once here so the first frame already
            // shows the splash when fragment_left is visible; otherwise the layout's own
            // visibilities stay.
            View fragment_left = getActivity().findViewById(R.id.fragment_left);
            if(fragment_left != null && fragment_left.getVisibility() == View.VISIBLE){
                v.findViewById(R.id.splash_android).setVisibility(View.VISIBLE);
                v.findViewById(R.id.splash_text).setVisibility(View.VISIBLE);
                v.findViewById(R.id.gridview_container).setVisibility(View.GONE);
            }
        }else{
            isDetailFragment = false;
        }


        return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadPanelIfNecessary();
	}

	@Override
	public void onStop() {
		super.onStop();
        stopTask();
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(asyncRequest!=null && asyncRequest.get()!=null){
            asyncRequest.get().mFragment = null;
        }
    }

	private void loadPanelIfNecessary() {
        DbHelper helper = DbHelper.getInstance();

        Cursor c = helper.getWritableDatabase().rawQuery("select count(*) from panels", null);
        c.moveToFirst();
        c.getInt(0);
        c.close();

		// The loading indicator is hidden at once when a panel is already held or when the grid is
		// hidden behind the splash; otherwise it stays until a panel arrives.
		if(homePanel != null || getView().findViewById(R.id.gridview_container).getVisibility() != View.VISIBLE){
			getView().findViewById(R.id.loading).setVisibility(View.GONE);
		}

		// Runs on every resume, even when homePanel is already set, so a network fetch or cache
		// read happens each time.
		startTask();
	}

	private void startTask() {

		// A network fetch is needed when db_loaded is false or no user_id is stored, both read
		// from default shared preferences; otherwise the loaded data is used directly.
		boolean loaded = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("db_loaded", false);
		String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("user_id", null);
		if(!loaded || userId==null) {
			AsyncRequest request = new AsyncRequest(this);
			String uri = "/json_panel_list.php?mobile=1";

			request.execute(uri);
			asyncRequest = new WeakReference<AsyncRequest>(request);
		}else{
			// The cached branch touches the view and activity directly, so it returns early if
			// either, or the grid, is gone.
			if(gridView == null || getView() == null || getActivity() == null)
				return;

			homePanel = HomePanelFactory.getHomePanel();

			refreshData();
			getView().findViewById(R.id.loading).setVisibility(View.GONE);
			// Enables the grid and makes it non-focusable, the same state onPostExecute sets after
			// a network load.
			gridView.setEnabled(true);
			gridView.setFocusable(false);

            Intent serviceIntent = new Intent(getActivity(), LanModService.class);
            serviceIntent.putExtra("start_lan", 0);
            // startService can throw IllegalStateException, for example when the app may not start
            // services from the background; the message is printed and the panel still shows.
            try{
                getActivity().startService(serviceIntent);
            }catch(IllegalStateException ise){
                System.out.println("LanService: " + ise.getMessage());
            }
		}
	}

    private void stopTask(){
        if(asyncRequest!=null && asyncRequest.get()!=null){
            // cancel(true) may interrupt doInBackground, and a cancelled task gets onCancelled
            // instead of onPostExecute, so a stopped fragment receives no result.
            asyncRequest.get().cancel(true);
        }
    }

    /**
     * Only redraws; the adapter reads homePanel on each call, so setHomePanelData must come first.
     */
    public void refreshData(){
        if(homePanel!=null && adapter!=null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Called on the UI thread by AsyncRequest's onPostExecute, right before refreshData redraws
     * the grid.
     */
    public void setHomePanelData(HomePanel homePanel){
        this.homePanel = homePanel;
    }

    private AdapterView.OnItemClickListener gridListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if(homePanel!=null){
				// Grid position is used directly as the panel list index, the same indexing
				// ImgGridAdapter uses.
				final int panelId = homePanel.getPanelList().get(position).getId();

                Fragment panelFragment = null;

                // mode 1 is the 2D panel view
                if(PanelModeChoice.getInstance().get(panelId) == PanelModeChoice.PLAN_2D){
                    panelFragment = new Panel2dFragment();
                }else{
                    // Any other mode value opens PanelFragment.
                    panelFragment = new PanelFragment();
                }

                Bundle b = new Bundle();
                b.putInt("panelId", panelId);
                panelFragment.setArguments(b);

                MainActivity mainActivity = (MainActivity) getActivity();

                // Assumes the host activity is MainActivity, which swaps this fragment for the
                // panel fragment.
                mainActivity.replaceDetailFrag(HomeFragment.this, panelFragment);


            }
        }
    };

	/**
	 * Reads homePanel at draw time instead of copying it, so a notifyDataSetChanged after
	 * homePanel is replaced is enough to show the new panels.
	 */
	private class ImgGridAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImgGridAdapter(){
			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Zero cells when there is no panel or no list, so getItem and getView are not reached
			// with a missing panel.
			return (homePanel!=null && homePanel.getPanelList()!=null) ? homePanel.getPanelList().size() : 0;
		}

		@Override
		public HomePanel.HomePanelEntity getItem(int position) {
			if(homePanel!=null && position<getCount()){
				return homePanel.getPanelList().get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, since entities are addressed by index.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View myView = convertView;
			HomeViewHolder vh;
			// Only new cells inflate the layout and look up the three child views; recycled cells
			// reuse the holder stored in their tag.
			if(myView == null){
				vh = new HomeViewHolder();

				myView = mInflater.inflate(R.layout.cell, parent, false);
				vh.label = (TextView) myView.findViewById(R.id.label);
				vh.image = (ImageView) myView.findViewById(R.id.image);
				vh.background = (ImageView) myView.findViewById(R.id.fond);

				myView.setTag(vh);
			}else{
				vh = (HomeViewHolder) myView.getTag();
			}
			vh.label.setText(getItem(position).getName());
			String fond = AppSettings.getIconBgURL();
			// Every cell gets the same background image URL.
			ImageLoader.getInstance().displayImage(fond, vh.background);
			String img = getItem(position).getImg();
			// A null or empty image name falls back to the panel.png icon.
			if(img!=null && img.length()!=0){
				ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(img), vh.image);
			}else{
				ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl("panel.png"), vh.image);
			}

			return myView;
		}

	}

	/**
	 * Runs the panel list request off the UI thread and delivers the parsed panel back on it. It
	 * holds the fragment weakly so a pending request does not keep a destroyed fragment alive. run
	 * gates doInBackground and is set false on cancel or when the pre-check finds no network.
	 */
	private static class AsyncRequest extends AsyncTask<String, Void, AsyncRequestRet> {
		WeakReference<HomeFragment> mFragment;
		Boolean run = true;
		/** The parsed panel, handed to the fragment on the UI thread in onPostExecute. */
		HomePanel homePanel;

		AsyncRequest(HomeFragment fragment){
			mFragment = new WeakReference<HomeFragment>(fragment);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			run = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// With no network, this shows noConnection, opens ConnexionActivity with error true
			// and finishes this activity. run is set false so doInBackground returns KO without a
			// request.
			if(mFragment!=null && !AppSettings.hasNetwork((mFragment.get().getActivity()))){
				mFragment.get().getActivity().findViewById(R.id.noConnection).setVisibility(View.VISIBLE);

				Intent launchConnexionActivity = new Intent(mFragment.get().getActivity(), ConnexionActivity.class);
				launchConnexionActivity.putExtra("error", true);
				mFragment.get().startActivity(launchConnexionActivity);
				mFragment.get().getActivity().finish();

				run = false;
			}else if(mFragment!=null) {
				mFragment.get().getActivity().findViewById(R.id.noConnection).setVisibility(View.GONE);

				run = true;
			}

		}

		@Override
		protected AsyncRequestRet doInBackground(String... params) {
			// BACKGROUND is 10 and MORE_FAVORABLE is -1, giving priority 9: background, one step
			// above the default background level.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

			// KO is the default, so a skipped request reports failure.
			AsyncRequestRet ret = AsyncRequestRet.KO;
			if(run && mFragment!=null){

				String uri = params[0];

				try {
					HttpGet methodGet = new HttpGet(AppSettings.getURL(uri));

					final ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String body = GalvitraHttpClient.getInstance().execute(methodGet, responseHandler);
					// OK is set once the body arrives, before parsing; only NotLoggedInException
					// changes it, to NotLoggedIn.
					ret = AsyncRequestRet.OK;

					try {
						MainJsonParser parser = new MainJsonParser();
						parser.parse(body);

						// The panel is read from HomePanelFactory after parsing, the same source
						// startTask uses when the database is already loaded.
						homePanel = HomePanelFactory.getHomePanel();

					} catch (NotLoggedInException ae) {
						ret = AsyncRequestRet.NotLoggedIn;

					}
				} catch (IOException e) {
					// On I/O failure both the memory and disc image caches are cleared and the
					// result is KO.
					Log.e("[Home - Exception]", e.getLocalizedMessage(), e);
					ImageLoader.getInstance().clearMemoryCache();
					ImageLoader.getInstance().clearDiscCache();
					ret = AsyncRequestRet.KO;
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(AsyncRequestRet res) {
			super.onPostExecute(res);

			// Nothing is delivered when the fragment has been detached (onDestroyView nulls
			// mFragment), has been collected, or has no activity.
			if(mFragment==null || mFragment.get()==null || mFragment.get().getActivity()==null)
				return;

			if(res == AsyncRequestRet.OK){

				Intent serviceIntent = new Intent(mFragment.get().getActivity(), LanModService.class);
				serviceIntent.putExtra("start_lan", 0);
				try{
					mFragment.get().getActivity().startService(serviceIntent);
				}catch(IllegalStateException ise){
					System.out.println("LanService: " + ise.getMessage());
				}
				// Sent through LocalBroadcastManager, so only receivers registered in this app get
				// refresh_menu.
				Intent refreshMenu = new Intent("refresh_menu");
				LocalBroadcastManager.getInstance(mFragment.get().getActivity()).sendBroadcast(refreshMenu);
			}



			// A response rejected at login opens ConnexionActivity, this time without the error
			// extra, and finishes this activity.
			if(res == AsyncRequestRet.NotLoggedIn){
				Intent launchConnexionActivity = new Intent(mFragment.get().getActivity(), ConnexionActivity.class);
				mFragment.get().startActivity(launchConnexionActivity);
				mFragment.get().getActivity().finish();
			}

			if(res == AsyncRequestRet.OK){
				if(mFragment!=null && mFragment.get()!=null) {
					View view = mFragment.get().getView();
					if (view != null) {
						View loading = view.findViewById(R.id.loading);

						// The loading state is switched off only once; if the indicator is already
						// gone, the grid's state is left as it is.
						if (loading != null && loading.getVisibility() != View.GONE) {
							loading.setVisibility(View.GONE);
							view.findViewById(R.id.gridview).setEnabled(true);
							view.findViewById(R.id.gridview).setFocusable(false);
						}
					}
					// Hands the parsed panel over, then redraws, in that order, since refreshData
					// does nothing while homePanel is null.
					mFragment.get().setHomePanelData(homePanel);
					mFragment.get().refreshData();
				}

		        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		        boolean hasShownWelcome = false;
		        if(sp!=null){
		        	hasShownWelcome = sp.getBoolean("has_shown_welcome", false);
		        }
		        
		        // The welcome dialog shows at most once, and only for the demo group. The flag is
		        // written only inside that group, so other users are checked again on later loads;
		        // commit writes it synchronously before the dialog is shown.
		        if(!hasShownWelcome){
			        DialogFragment welcome = new DemoWelcomeDialog();
					if(AppSettings.getGroupId() == AppSettings.GROUP_ID_DEMO){
			        	sp.edit().putBoolean("has_shown_welcome", true).commit();
			        	if(mFragment!=null && mFragment.get()!=null)
			        		welcome.show(mFragment.get().getFragmentManager(), "DemoWelcomeDialog");
			        }
		        }
				
			}

		}

	}

	/**
	 * OK once a body is received and parsing does not throw NotLoggedInException; KO for a skipped
	 * request or an I/O error; NotLoggedIn when the parser reports the user is logged out.
	 */
	private static enum AsyncRequestRet {
		OK, KO, NotLoggedIn
	}

	/**
	 * Per-cell view references kept in the cell's tag so recycled cells skip findViewById.
	 */
	private static final class HomeViewHolder {
		TextView label;
		ImageView image;
		ImageView background;
	}

}
