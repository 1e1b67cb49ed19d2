/*
 * Shows a grid of actions for one peripheral: its value-list entries first, then its macros, both
 * loaded by setWidget2d, which must run before the view is created. Tapping a cell builds a
 * request path, turns it into URLs through a temporary BaseServiceFragment, starts an AsyncRequest
 * and dismisses the dialog; on success the task marks the peripheral as in process and records the
 * new value or macro. Macros with a dynamic number show it in their label, and a long press opens
 * a number picker whose result updates the label, the macrolist table and the in-memory list.
 */
package com.galvitra.app.dialogs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.galvitra.app.AppSettings;
import com.galvitra.app.BaseServiceFragment;
import com.galvitra.app.MyApplication;
import com.galvitra.app.R;
import com.galvitra.app.data.DbHelper;
import com.galvitra.app.data.MacroList;
import com.galvitra.app.data.ValueList;
import com.galvitra.app.data.Widget2d;
import com.galvitra.app.network.GalvitraHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu2dActionDialog extends Menu2dDialog implements NumberPickerDialogFragment.NumberPickerDialogHandler {
	
	/**
	 * Source of the peripheral id, type and controller id used in every request URL.
	 */
	private Widget2d widget2d;
	private List<ValueList.ValueListElmt> valueList;
	private List<MacroList.MacroListElmt> macroList;
	/**
	 * Set by a long press on a dynamic macro and read in onDialogNumberSet, which needs to know
	 * which row and macro the picked number belongs to.
	 */
	private int longPressedPos;
	private View longPressedRow = null;
	/**
	 * Cleared by the first tap on any action, after which isEnabled reports every cell as
	 * disabled.
	 */
	private boolean enableAllListItems;
	
	public Menu2dActionDialog() {
		super();
		mMenuType = MenuType.ActionPeriph;
		enableAllListItems = true;
	}
	
	public void setWidget2d(Widget2d widget) {
		widget2d = widget;
		// Both lists are looked up by the peripheral id; the adapter handles a null list as empty.
		valueList = ValueList.getWithPeriphId(widget2d.periph.id);
		macroList = MacroList.getWithPeriphId(widget2d.periph.id);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Display display;
		int dialogWidth, dialogPadding;
		int colWidth;
		int nbCols;
		
		View rootView = inflater.inflate(R.layout.menu2d_action, container, false);
		
		ActionAdapter adapter = new ActionAdapter();
		GridView gv = (GridView) rootView.findViewById(R.id.gridview);
		gv.setAdapter(adapter);
		
		display = getActivity().getWindowManager().getDefaultDisplay();		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
    		Point tmpSize = new Point();
    		display.getSize(tmpSize);
    		dialogWidth = tmpSize.x;
    	}
    	else {
    		dialogWidth = display.getWidth();
    	}
		
		// The padding is taken as equal on both sides, so twice the right padding is removed from
		// the screen width.
		dialogPadding = rootView.getPaddingRight() * 2;
		dialogWidth -= dialogPadding;
		
		colWidth = (int) TypedValue.applyDimension(
	            TypedValue.COMPLEX_UNIT_DIP, 
	            90, 
	            getResources().getDisplayMetrics()
	        );
		// For example a 1080px screen with 24px padding leaves 1032px; 90dp at density 3 is 270px,
		// so 1032 / 270 = 3.8 floors to 3 columns.
		nbCols = (int) Math.floor((double)dialogWidth / (double)colWidth);
		// Never more columns than cells: with two actions the 3 columns above drop to 2 and the
		// grid is 540px wide; with no actions both become 0.
		if (nbCols > adapter.getCount()) nbCols = adapter.getCount();
		
		gv.setNumColumns(nbCols);
		ViewGroup.LayoutParams params = gv.getLayoutParams();
		// Makes the grid exactly as wide as its columns instead of the full dialog width.
		params.width = colWidth * nbCols;
	    gv.setLayoutParams(params);
		
		return rootView;
	}

	/**
	 * Maps one combined index over both lists: positions below the value-list size are value
	 * entries, the rest are macros.
	 */
	private class ActionAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		
		public ActionAdapter() {
			super();			
			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public boolean areAllItemsEnabled()
	    {
			return true;
	    }

	    @Override
	    public boolean isEnabled(int position)
	    {
	        return enableAllListItems;
	    }
		
		@Override
		public int getCount() {
			int count = 0;
			
			if (valueList != null) count += valueList.size();
			if (macroList != null) count += macroList.size();
			
			return count;
		}

		@Override
		public Object getItem(int position) {
			// With 3 values and 2 macros, positions 0 to 2 return valueList items, position 4
			// returns macroList.get(1), and 5 or more returns null.
			if (position < getCount()) {
				int nbValueListItems = 0;
				if (valueList != null) {
					nbValueListItems += valueList.size();
				}
				if (position < nbValueListItems) {
					return valueList.get(position);
				}
				if (position < getCount()) {
					return macroList.get(position - nbValueListItems);
				}
				else return null;
			}
			else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int finalPosition, View convertView, ViewGroup parent) {
			
			View rowView;
			final ActionViewHolder holder;
			
			// Rows are recycled; a reused row has its hover image hidden and gets fresh text,
			// image and click listeners below, since the old ones captured another position.
			if (convertView == null) {
				holder = new ActionViewHolder();

				rowView = mInflater.inflate(R.layout.menu2d_action_row, parent, false);
				holder.image = (ImageView)rowView.findViewById(R.id.image);
				holder.hover = (ImageView)rowView.findViewById(R.id.hover);
				holder.label = (TextView)rowView.findViewById(R.id.label);
				
				rowView.setTag(holder);
			}
			else {
				rowView = convertView;
				holder = (ActionViewHolder)convertView.getTag();
				holder.hover.setVisibility(View.GONE);
			}
			
			if ((valueList != null) && (finalPosition < valueList.size())) {
				// populate value list row
				final ValueList.ValueListElmt elmt = (ValueList.ValueListElmt)getItem(finalPosition);
				// The icon is loaded from a URL built from the element's image name, and the name
				// is parsed as HTML.
				ImageLoader.getInstance().displayImage(
						AppSettings.getIconImgUrl(elmt.getImg()),
						holder.image
				);
				holder.label.setText(Html.fromHtml(elmt.getName()));
				rowView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						enableAllListItems = false;
						// The fragment is added only to build the action URLs and is removed again
						// once the task has them.
						BaseServiceFragment servFrag = new BaseServiceFragment();
						getFragmentManager().beginTransaction().add(
								servFrag,
								"service fragment"
						).commit();
						List<String> fullUrl;
						String urlParam = "";
						String value = valueList.get(finalPosition).getValue();
						
				    	// Encodes the value for the query string, so "on off" becomes "on+off";
				    	// UTF-8 is always supported, so the catch is not reached.
				    	try { value = URLEncoder.encode(value, "UTF-8"); } catch (UnsupportedEncodingException e) {}
				    	
				    	urlParam = "/output_exec.php?" + 
								"mobile=1" +
								"&controller_module_id=" + widget2d.periph.id + 
								"&type=" + widget2d.periph.type +
								"&last_action=" + value;
				    	
				    	// The whole returned list goes to AsyncRequest, which works through it in
				    	// order.
				    	fullUrl = servFrag.getActionUrl(urlParam, widget2d.periph.controllerId);
				    	
				    	// The task gets the position and the list references rather than the
				    	// dialog, so it can finish after the dismiss below.
				    	new AsyncRequest(finalPosition, widget2d, valueList, macroList).execute(fullUrl);
				    	
				    	// stop service
						getFragmentManager().beginTransaction().remove(servFrag).commit();
				    	
				    	unblurBackground();
						dismiss();
					}
				});
			}
			else
			if ((macroList != null) && (finalPosition < getCount())) {
				// populate macro list row
				final MacroList.MacroListElmt elmt = (MacroList.MacroListElmt)getItem(finalPosition);
				holder.image.setImageResource(R.drawable.macro);
				// getIsDynamic returns 0 for a plain macro; any other value is the macro's current
				// number.
				if (elmt.getIsDynamic() == 0) {
					// not dynamic
					holder.label.setText(Html.fromHtml(elmt.getName()));
					rowView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							
							enableAllListItems = false;
							BaseServiceFragment servFrag = new BaseServiceFragment();
							getFragmentManager().beginTransaction().add(
									servFrag,
									"service fragment"
							).commit();
							List<String> fullUrl;
							String urlParam = "";
							
							if (macroList != null) {
								// Same index mapping as getItem: the macro index is the grid
								// position minus the value-list size.
								MacroList.MacroListElmt macro = macroList.get(finalPosition - (valueList != null ? valueList.size() : 0));
								
								urlParam = "/macro_exec.php?" +
										"controller_module_id=" + widget2d.periph.id + 
										"&macro_id=" + macro.getId();
								
								fullUrl = servFrag.getActionUrl(urlParam, widget2d.periph.controllerId);
						    	
						    	new AsyncRequest(finalPosition, widget2d, valueList, macroList).execute(fullUrl);
						    	
						    	// stop service
								getFragmentManager().beginTransaction().remove(servFrag).commit();
							}
							
							unblurBackground();
							dismiss();
						}
					});
				}
				else {
					// dynamic macro
					String macroName = elmt.getName().replace("[x]", "<font color='#2AA9BF'><b>" + elmt.getIsDynamic() + "</b></font>");
					// The "[x]" placeholder in the name has been replaced by the current number in
					// bold colour, so "Dim to [x]%" with 40 shows "Dim to 40%".
					holder.label.setText(Html.fromHtml(macroName));
					// The label's tag holds the number to send; the click handler reads it back
					// and onDialogNumberSet replaces it.
					holder.label.setTag(elmt.getIsDynamic());
					rowView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							
							enableAllListItems = false;
							BaseServiceFragment servFrag = new BaseServiceFragment();
							getFragmentManager().beginTransaction().add(
									servFrag,
									"service fragment"
							).commit();
							List<String> fullUrl;
							String urlParam = "";
							
							int nbValueListItems = 0;
							if (valueList != null) nbValueListItems = valueList.size();
							
							MacroList.MacroListElmt macro = macroList.get(finalPosition - nbValueListItems);
														
							TextView tv = (TextView) view.findViewById(R.id.label);
							// Reads the value from the tag rather than from elmt, so a number
							// picked after this row was bound is the one sent.
							int value = (Integer) tv.getTag();
							
							urlParam = "/macro_exec.php?" +
									"controller_module_id=" + widget2d.periph.id + 
									"&macro_id=" + macro.getId() + 
									"&dynamic_value=" + value;
							
							fullUrl = servFrag.getActionUrl(urlParam, widget2d.periph.controllerId);
					    	new AsyncRequest(finalPosition, widget2d, valueList, macroList).execute(fullUrl);
					    	
					    	// stop service
							getFragmentManager().beginTransaction().remove(servFrag).commit();
					    	
							unblurBackground();
							dismiss();
						}
					});
					// Only dynamic macros react to a long press.
					rowView.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View  view) {
							
							view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
							longPressedRow = view;
							// Remembered so onDialogNumberSet, called later by the picker, can
							// update this row and its macro.
							longPressedPos = finalPosition;
				            // The target fragment routes the picked number back to this dialog's
				            // onDialogNumberSet; input is limited to whole numbers from 1 to 999,
				            // at most three digits.
				            new NumberPickerBuilder()
				            	.setFragmentManager(getFragmentManager())
				            	.setTargetFragment(Menu2dActionDialog.this)
				            	.setStyleResId(R.style.GalvitraBetterPickerTheme)
				                .setPlusMinusVisibility(View.INVISIBLE)
				                .setDecimalVisibility(View.INVISIBLE)
				                .setMinNumber(1)
				                .setMaxNumber(999)
				                .setInputSize(3).show();

				            // Consumes the long press so no click, and so no request, follows it.
				            return true;
						}
					});
				}				
			}
			
			return rowView;
		}
	}
	
	/**
	 * Static and given its own references, so it holds none to the dialog, which is dismissed as
	 * soon as the task starts.
	 */
	private static class AsyncRequest extends AsyncTask<List<String>, Void, Boolean> {
		
		private final int position;
		private final Widget2d widget2d;
		private final List<ValueList.ValueListElmt> valueList;
		private final List<MacroList.MacroListElmt> macroList;
		
		public AsyncRequest(int finalPosition, Widget2d widget2d,
				List<ValueList.ValueListElmt> valueList,
				List<MacroList.MacroListElmt> macroList) {
			super();
			position = finalPosition;
			this.widget2d = widget2d;
			this.valueList = valueList;
			this.macroList = macroList;
		}

		@Override
		protected Boolean doInBackground(List<String>... params) {
			boolean ret = false;
			String rawSrv;
			
			// BACKGROUND (10) plus MORE_FAVORABLE (-1) gives 9, a little above plain background
			// priority.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
			
			HttpClient client = GalvitraHttpClient.getInstance();
			// Tries the URLs in turn until one succeeds, so the action runs once; each pass resets
			// ret, so a failure of every URL decides the result.
			for (String server : params[0]) {
				HttpGet request = new HttpGet(server);
				ResponseHandler<String> handler = new BasicResponseHandler();             
				try {
				    rawSrv = client.execute(request, handler);
				    // Drops anything before the first brace, so a reply of ok{"success":1} parses
				    // as {"success":1}.
				    rawSrv = rawSrv.replaceFirst("[^{]*", "");
				    JSONObject jobj = new JSONObject(rawSrv);
					ret = false;
					if (jobj.has("success")) {
						// Only an integer success of 1 counts; a missing key or any other value
						// keeps ret false and moves on to the next URL.
						if (jobj.getInt("success") == 1) ret = true;
					}
					if (ret == true) {
						
						int nbValueList;
						
						// activate graphical wait effect
						if (valueList != null) nbValueList = valueList.size();
						else nbValueList = 0;
						
						if (widget2d.periph != null) {
							widget2d.periph.isInProcess = 1;
							
							// calculate new widget value in order to force widget update
							if ((valueList != null) && (position < nbValueList)) {
								ValueList.ValueListElmt action = valueList.get(position);
								String valueStr = action.getValue();
								widget2d.periph.activeMacro = null;
								widget2d.periph.valueString = valueStr;
							}
							else {
								// For a macro the id is stored as text, so id 7 becomes "7", and
								// valueString keeps its old content.
								widget2d.periph.activeMacro = "" + macroList.get(position - nbValueList).getId();
							}
						}
						// The first success stops the loop, so later URLs are not called.
						break;
					}
				    continue;
				} catch (IOException e) {
					ret = false;
				    Log.e("Action - IOException", e.getLocalizedMessage(), e);
				    continue;
				} catch (JSONException e) {
					ret = false;
					Log.e("[Action - JSONException]", e.getLocalizedMessage(), e);
					continue;
				}
			}
			
			// False when every URL threw or lacked success 1, and also when the URL list is empty.
			return ret;
		}
		
		@Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
            	// Uses the application context because the dialog has been dismissed by the time
            	// the task ends.
            	Toast.makeText(MyApplication.getAppContext(), R.string.tryAgain, Toast.LENGTH_LONG).show();
            }
        }
	}
	
	private static class ActionViewHolder {
		ImageView image;
		ImageView hover;
		TextView label;
	}

	@Override
	public void onDialogNumberSet(int number, double decimal, boolean isNegative, double fullNumber) {

		int dynamicValue = number;
		
		// The picker's minimum is 1, so 0 is not expected here; it would leave the row, table and
		// list unchanged.
		if (dynamicValue != 0) {
			// change text view to take into consideration the new dynamic value
			TextView tv = (TextView)longPressedRow.findViewById(R.id.label);
			// Stores the number in the tag, where the row's click handler reads the value it
			// sends.
			tv.setTag(dynamicValue);
			
			int valueListSize = 0;
			if (valueList != null) {
				valueListSize = valueList.size();
			}
			MacroList.MacroListElmt elmt = macroList.get(longPressedPos - valueListSize);
			String macroName = elmt.getName().replace("[x]", "<font color='#2AA9BF'><b>" + dynamicValue + "</b></font>");
			tv.setText(Html.fromHtml(macroName));
			
			SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
	    	// Writes the number to the macrolist table so it outlasts this dialog.
	    	String query = "UPDATE macrolist SET dynamic=" + dynamicValue + " WHERE id=" + elmt.getId();
	    	db.execSQL(query);		
	    	// The list keeps the value too, so the row shows and sends it when bound again.
	    	macroList.set(macroList.indexOf(elmt), new MacroList.MacroListElmt(elmt.getId(), elmt.getName(), dynamicValue, elmt.getImg()));
		}
	}
}
