package com.galvitra.app.dialogs;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvitra.app.AppSettings;
import com.galvitra.app.BaseServiceFragment;
import com.galvitra.app.MyApplication;
import com.galvitra.app.Panel2dFragment;
import com.galvitra.app.R;
import com.galvitra.app.data.Widget2d;
import com.galvitra.app.network.GalvitraHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu dialog for the action wizard: two cells, activate and deactivate, that send the same
 * set_wizard_status request as the wizard list screen. Position 0 turns the wizard on.
 */
public class Menu2dActionWizardDialog extends Menu2dDialog {
	
	private Widget2d widget2d;
	
	public Menu2dActionWizardDialog() {
		super();
		mMenuType = MenuType.ActionWizard;
	}
	
	public void setWidget2d(Widget2d widget) {
		widget2d = widget;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.menu2d_action, container, false);
		
		ActionAdapter adapter = new ActionAdapter();
		GridView gv = (GridView) rootView.findViewById(R.id.gridview);
		gv.setAdapter(adapter);
		
		// Sized as in Menu2dActionDialog: as many 90dp columns as fit in the screen width minus
		// twice the right padding, at most one per cell, and the grid exactly that wide.
		Point size = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);
		int dialogWidth = size.x - rootView.getPaddingRight() * 2;
		int colWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
		int nbCols = Math.min(dialogWidth / colWidth, adapter.getCount());
		
		gv.setNumColumns(nbCols);
		ViewGroup.LayoutParams params = gv.getLayoutParams();
		params.width = colWidth * nbCols;
		gv.setLayoutParams(params);
		
		return rootView;
	}
	
	private class ActionAdapter extends BaseAdapter {
		
		private final int[] labels = {R.string.activate, R.string.desactivate};
		private final String[] hoverNames = {"check_yes.png", "check_no.png"};
		private LayoutInflater mInflater;
		
		public ActionAdapter() {
			super();
			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return labels.length;
		}
		
		@Override
		public Object getItem(int position) {
			return labels[position];
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = (convertView != null) ? convertView : mInflater.inflate(R.layout.menu2d_action_row, parent, false);
			ImageView image = (ImageView) rowView.findViewById(R.id.image);
			ImageView hover = (ImageView) rowView.findViewById(R.id.hover);
			TextView label = (TextView) rowView.findViewById(R.id.label);
			
			label.setText(labels[position]);
			ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(widget2d.wizard.img + ".png"), image);
			ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(hoverNames[position]), hover);
			hover.setVisibility(View.VISIBLE);
			
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only Panel2dFragment opens this dialog, and it is the listener. Its URL
					// building is the list screen's: every known controller, as ActionWizardFragment.
					Panel2dFragment panelFragment = (Panel2dFragment) mListener;
					String url = "/json/set_wizard_status.php?user_widget_id=" + widget2d.wizard.userWidgetId + "&active=";
					if (position == 0)
						url += "1";
					else url += "0";
					
					List<String> urls = panelFragment.getActionUrl(url, BaseServiceFragment.RANDOM_CONTROLLER_ID);
					new AsyncRequest(panelFragment, widget2d, (position == 0) ? 1 : 0).execute(urls);
					
					unblurBackground();
					dismiss();
				}
			});
			
			return rowView;
		}
	}
	
	/**
	 * Static so it keeps no reference to the dialog, which is dismissed as soon as the request
	 * starts. A reply with success true sets the wizard's state and has the plan reload its
	 * wizards, which redraws the widget; any failed reply shows the "try again" toast.
	 */
	private static class AsyncRequest extends AsyncTask<List<String>, Void, Void> {
		
		private final WeakReference<Panel2dFragment> mFragment;
		private final Widget2d widget2d;
		private final int active;
		private boolean anySuccess = false;
		private boolean allSuccess = true;
		
		AsyncRequest(Panel2dFragment fragment, Widget2d widget2d, int active) {
			super();
			mFragment = new WeakReference<Panel2dFragment>(fragment);
			this.widget2d = widget2d;
			this.active = active;
		}
		
		@Override
		protected Void doInBackground(List<String>... urls) {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
			
			for (String url : urls[0]) {
				HttpGet httpget = new HttpGet(url);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				try {
					String response = GalvitraHttpClient.getInstance().execute(httpget, responseHandler);
					JSONObject jObject = new JSONObject(response);
					if (jObject.has("success") && jObject.getBoolean("success"))
						anySuccess = true;
					else allSuccess = false;
				} catch (IOException e) {
					allSuccess = false;
					Log.e("[ActionWizard- IOExcep]", e.getLocalizedMessage(), e);
				} catch (JSONException e) {
					allSuccess = false;
					Log.e("[ActionWizard-JSNExcep]", e.getLocalizedMessage(), e);
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void dummy) {
			super.onPostExecute(dummy);
			if (anySuccess) {
				widget2d.wizard.isActive = active;
				if (mFragment.get() != null)
					mFragment.get().startWizardTask();
			}
			if (!allSuccess) {
				// Uses the application context because the dialog is already gone.
				Toast.makeText(MyApplication.getAppContext(), R.string.tryAgain, Toast.LENGTH_LONG).show();
			}
		}
	}
}
