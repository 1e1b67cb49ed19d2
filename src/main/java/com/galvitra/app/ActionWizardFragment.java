/*
 * Shows two rows, activate and deactivate, for one wizard whose ids, name and image come from the
 * fragment arguments, and sends the chosen status to the server. A row tap only acts while the
 * activity reports the network reachable. It shows that row's progress bar and starts an
 * ActionWizardRequest, which fetches each URL off the main thread. On a success reply the request
 * sets isActive on the matching Wizard in the cached panel. When the task ends, the back stack is
 * popped if no reply failed; otherwise the bar is hidden again. Fragment and task refer to each
 * other only through weak references, and onDestroy cuts the task's link back to the fragment.
 */
package com.galvitra.app;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitra.app.data.Panel;
import com.galvitra.app.data.PanelFactory;
import com.galvitra.app.data.Wizard;
import com.galvitra.app.network.GalvitraHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionWizardFragment extends BaseServiceFragment {

	/**
	 * Row labels in adapter order: index 0 is activate and index 1 is deactivate, which the
	 * request turns into active=1 and active=0.
	 */
	private ArrayList<String> actions = new ArrayList<String>();
	/**
	 * Both stay 0 when absent from the arguments; panelId selects the cached panel, and widgetId
	 * goes into the request URL and is matched against Wizard.userWidgetId.
	 */
	private int panelId, widgetId;
	private String wizardName, wizardImage;
	/**
	 * Weak so the fragment does not keep a finished task alive; only the most recently started
	 * task is tracked, and onDestroy uses it to detach that task.
	 */
	private WeakReference<ActionWizardRequest> actionWizardRequest;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With no arguments the name and image become empty strings; with arguments, getString can
        // still return null for a missing key, which is why onCreateView checks wizardName before
        // setting the title.
        Bundle args = getArguments();
        if (args != null) {
        	panelId = args.getInt(ArgsFragment.PANEL_ID, 0);
        	widgetId = args.getInt(ArgsFragment.WIDGET_ID, 0);
        	wizardName = args.getString(ArgsFragment.WIZARD_NAME);
            wizardImage = args.getString(ArgsFragment.WIZARD_IMG);
        }
        else {
        	wizardName = "";
        	wizardImage = "";
        }
        
        // Order matters, because the URL's active flag and the hover icon are both chosen by row
        // position.
        actions.add(getString(R.string.activate));
        actions.add(getString(R.string.desactivate));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.action, container, false);

        if (wizardName != null) {
	        TextView wizardNameText = (TextView)rootView.findViewById(R.id.titre);
	        wizardNameText.setText(wizardName);
        }
        ListView actionList = (ListView)rootView.findViewById(R.id.list);
        actionList.setAdapter(new ActionAdapter());
        actionList.setOnItemClickListener(listClickListener);

        return rootView;
    }
    
    /**
     * Taps while the network is unreachable do nothing. The bar made visible here is hidden again
     * only by onPostExecute when a reply failed; on success the back stack is popped instead.
     */
    private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View row, final int position, final long id)
        {
        	if (((MainActivity)getActivity()).isNetworkReachable) {
        		View bar = row.findViewById(R.id.progress);
                bar.setVisibility(View.VISIBLE);
                startActionWizardTask(position, widgetId);
        	}
        }

    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detach the running task so it no longer touches this fragment
        if (actionWizardRequest != null && actionWizardRequest.get() != null) {
        	actionWizardRequest.get().mFragment = null;
        }
    }

    private void startActionWizardTask(final int position, final int widgetId) {
    	if (service != null) {
	    	// Example: widgetId 42 and position 1 give
	    	// set_wizard_status.php?user_widget_id=42&active=0; any position other than 0 sends 0.
	    	String url = "/json/set_wizard_status.php?user_widget_id=" + widgetId + "&active=";
	    	if (position == 0)
	    		url += "1";
	    	else url += "0";
	    	
	    	// doInBackground walks the returned list in order, issuing one GET per entry.
	    	List<String> urls = getActionUrl(url, RANDOM_CONTROLLER_ID);
			ActionWizardRequest request = new ActionWizardRequest(this, position);
			request.execute(urls);
			// Stored after execute; a reference to an earlier request is replaced, so onDestroy
			// can only detach the newest one.
			actionWizardRequest = new WeakReference<ActionWizardRequest>(request);
    	}
    }
    
    /**
     * Adapter over actions; rows are recycled through ActionViewHolder so the findViewById lookups
     * run once per inflated row.
     */
    private class ActionAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ActionAdapter() {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return actions != null ? actions.size() : 0;
        }

        public String getItem(int position) {
        	if (actions != null && position < getCount()) {
        		return actions.get(position);
        	}
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	ActionViewHolder holder;
            if(convertView == null) {
            	holder = new ActionViewHolder();
            	convertView = mInflater.inflate(R.layout.row, parent, false);

            	holder.label = (TextView) convertView.findViewById(R.id.label);
            	holder.image = (ImageView) convertView.findViewById(R.id.image);
            	holder.hover = (ImageView) convertView.findViewById(R.id.hover);
            	holder.background = (ImageView) convertView.findViewById(R.id.fond);
            	convertView.setTag(holder);
            } else {
            	holder = (ActionViewHolder) convertView.getTag();
            }

            // Every row shows the same background and wizard image; only the hover icon differs,
            // picked by position from iconNames, with 0 for yes and 1 for no.
            holder.label.setText(getItem(position));
            ImageLoader.getInstance().displayImage(AppSettings.getIconBgURL(), holder.background);
            final String[] iconNames = {"check_yes.png","check_no.png"};
            ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(wizardImage), holder.image);
            ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(iconNames[position]), holder.hover);
            return convertView;
        }

    }
    
    private static final class ActionViewHolder {
    	TextView label;
    	ImageView image, hover, background;
	}
    
    /**
     * Static nested class, so it holds no implicit reference to the fragment; every access goes
     * through mFragment and is null-checked, because the fragment may be destroyed or collected
     * while the request runs.
     */
    private static class ActionWizardRequest extends AsyncTask<List<String>, JSONObject, Void> {
    	
    	/**
    	 * Package-visible so the fragment's onDestroy can set it to null.
    	 */
    	WeakReference<ActionWizardFragment> mFragment;
    	/**
    	 * Starts true and becomes false only when a reply lacks success true; a successful reply
    	 * whose panel or wizard is not found leaves it true.
    	 */
    	private boolean success = true;
    	private final int position;

        ActionWizardRequest(ActionWizardFragment fragment, int position) {
        	mFragment = new WeakReference<ActionWizardFragment>(fragment);
        	this.position = position;
        }

        protected Void doInBackground(List<String>... urls) {
        	// Background priority (10) plus one step more favourable (-1) gives 9, slightly ahead
        	// of plain background work.
        	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

        	JSONObject jObject = null;
            // Only the first list argument is read. IO and JSON errors are logged and the loop
            // carries on, publishing one progress update per URL.
            for(String url : urls[0]) {
            	HttpGet httpget = new HttpGet(url);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                try {
					String response = GalvitraHttpClient.getInstance().execute(httpget,responseHandler);
					jObject = new JSONObject(response);
				} catch (IOException e) {
					Log.e("[ActionWizard- IOExcep]",e.getLocalizedMessage(),e);
				} catch (JSONException e) {
					Log.e("[ActionWizard-JSNExcep]",e.getLocalizedMessage(),e);
				}
                publishProgress(jObject);
            }
            return null;
        }

        protected void onProgressUpdate(JSONObject... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread, once for each published reply.
            JSONObject jObject = values[0];
            if (mFragment != null && mFragment.get() != null) {
	        	try {
					// A null reply, or one whose success field is missing or false, marks the
					// request failed; a JSON error while reading the field is only logged.
					if (jObject != null && jObject.has("success") && jObject.getBoolean("success") == true) {
						Panel panel = PanelFactory.getPanel(mFragment.get().panelId);
						if (panel == null || panel.wizardList == null || !(panel.wizardList.size()>0))
							return;
						
						int i;
						// Stops at the first wizard whose userWidgetId matches; position 0 sets
						// isActive to 1 and any other position sets 0.
						for (i=0; i<panel.wizardList.size(); i++) {
							Wizard w = panel.wizardList.get(i);
							if (w != null && w.userWidgetId == mFragment.get().widgetId) {
								if (position == 0)
									w.isActive  = 1;
								else w.isActive  = 0;
								return;
							}
						}
					}
					else success = false;
				} catch (JSONException e) {
					Log.e("[ActionWizard-JSNExcep]",e.getLocalizedMessage(),e);
				}
            }
        }

        protected void onPostExecute(Void dummy) {
        	super.onPostExecute(dummy);
        	// Nothing happens if onDestroy detached the fragment or it was collected.
        	if (mFragment != null && mFragment.get() != null ) {
	        	final FragmentManager fragmentManager = mFragment.get().getFragmentManager();
	        	if (success && fragmentManager != null) {
	        		Runnable popRunnable = new Runnable() {
						public void run() {
							fragmentManager.popBackStack();
						}
	        		};
	        		// onPostExecute runs on the main thread, so this Handler posts to the main
	        		// looper; popBackStack then runs in a later message instead of inside this
	        		// callback.
	        		Handler handler = new Handler();
	                handler.post(popRunnable);
	        	} else {
	        		View v = mFragment.get().getView();
	        		if (v != null) {
	        			ListView list = (ListView) v.findViewById(R.id.list);
	        			// Converts the adapter position into an index among the currently visible
	        			// children: position 1 with first visible position 0 gives child 1.
	        			View bar = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.progress);
	        			bar.setVisibility(View.GONE);
	        		}
	        	}
        	}
        }
    }
}
