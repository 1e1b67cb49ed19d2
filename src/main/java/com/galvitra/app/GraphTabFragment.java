/*
 * Fetches one peripheral's time-series readings from the server's chart endpoint and draws them as
 * an AChartEngine time chart. onCreate reads the arguments, onCreateView sets the title, and
 * onActivityCreated picks a date window from the inherited fragmentPosition and starts an
 * AsyncRequest. In the background the request streams the JSON reply into the fragment's dates,
 * values and valueUnit, and into its own bounds and nights. onPostExecute then builds the renderer
 * with newRenderer and the dataset with buildDateDataset, and puts the chart into the layout. The
 * zoom listener changes the zoom rate on that same renderer.
 */
package com.galvitra.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvitra.app.customViews.ColorUtils;
import com.galvitra.app.data.DbHelper;
import com.galvitra.app.network.GalvitraHttpClient;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

public class GraphTabFragment extends SensorTabFragment {

	private int periphId;
	private String periphName;
	private String periphValueType;
	private XYMultipleSeriesRenderer mRenderer;
	private GraphicalView mChartView;
    /**
     * Parallel arrays filled by parseSeries: entry k of dates (epoch milliseconds) pairs with
     * entry k of values. They stay null until a series with "data" is parsed.
     */
    private Double[] dates = null;
    private Double[] values = null;
    /**
     * Set from the series' "value_unit"; used as the Y axis title and in the point toast.
     */
    private String valueUnit = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		// Without arguments the fragment falls back to peripheral 0, a "float" value type and an
		// empty title.
		Bundle extras = getArguments();
		if (extras != null) {
			periphId = extras.getInt("periphId", 0);
			periphValueType = extras.getString("periphValueType");
			periphName = extras.getString("periphName");
		} else {
			periphId = 0;
			periphValueType = "float";
			periphName = "";
		}
    }
     
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){  
    	View view = inflater.inflate(R.layout.graphfragment, container, false);
		
        // The title view is only touched when a name was supplied.
        if(periphName != null) {
        	TextView titre = (TextView) view.findViewById(R.id.titre);
        	titre.setText(periphName);
        }
        
        return view;
    }
     
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         
         // Position 0 asks for the full history with no dates; every other position sends a start
         // and end date.
         if(fragmentPosition == 0) {
        	 new AsyncRequest(true).execute("/chart/chart_data.php?controller_module_id=" + periphId);
         } else {
	         Calendar endDate = Calendar.getInstance();
	         Calendar startDate = Calendar.getInstance();
	         // Position 4 goes back 365 days, 3 goes back 122, 2 goes back 28 and 1 goes back 4.
	         // Any other position leaves start equal to end, so the request covers a single day.
	         switch(fragmentPosition) {
		         case 4:
		        	 // 365*24*3600 is 31,536,000 and fits in an int, but the 1000L factor is
		        	 // needed to make the product long. The result, 31,536,000,000 ms, would
		        	 // overflow an int.
		        	 startDate.setTimeInMillis(startDate.getTimeInMillis() - 365*24*3600*1000L);
		         break;
		         
		         case 3:
		        	 startDate.setTimeInMillis(startDate.getTimeInMillis() - 122*24*3600*1000L);
		         break;
		         
		         case 2:
		        	 startDate.setTimeInMillis(startDate.getTimeInMillis() - 28*24*3600*1000L);
		         break;
		         
		         case 1:
		        	 startDate.setTimeInMillis(startDate.getTimeInMillis() - 4*24*3600*1000L);
		         break;
	         }
	         // Only day precision is sent. Locale.US keeps the digits ASCII whatever the device
	         // locale.
	         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	         String startDateString = sdf.format(startDate.getTime());
	         String endDateString = sdf.format(endDate.getTime());
	         new AsyncRequest(true).execute("/chart/chart_data.php?controller_module_id=" + periphId + "&start_date=" + startDateString + "&end_date=" + endDateString);
         }
    }
     
    /**
     * Each date is an epoch-millisecond double truncated to a long. parseSeries fills both arrays
     * in pairs, so their lengths match. Exactly one series is always added, and it is empty when
     * either array is null.
     */
    private XYMultipleSeriesDataset buildDateDataset(String title, Double[] dates, Double[] values) {
      XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
      
      TimeSeries series = new TimeSeries(title);
      
      	if(dates != null && values != null) {
			for(int k = 0; k < dates.length; k++) {
	        	series.add(new Date(dates[k].longValue()), values[k]);
			}
      	}
    	
      	dataset.addSeries(series);
      
      return dataset;
    }
    
    /**
     * Sizes are converted from sp to pixels with the display metrics. axis is {xMin, xMax, yMin,
     * yMax}; using it as range, pan limits and zoom limits keeps the user inside the data window.
     */
    private XYMultipleSeriesRenderer newRenderer(double[] axis) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        float labelsTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics);
        float axisTitleTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, metrics);
        float legendTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, metrics);
        float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, metrics);
        int labelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, metrics);
        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, metrics);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics);
        // Margin order is top, left, bottom, right.
        renderer.setMargins(new int[] { margin, left, 0, margin });
        renderer.setZoomEnabled(true);
        renderer.setExternalZoomEnabled(true);
        renderer.setPointSize(1.0f);
        renderer.setShowGridX(true);
        renderer.setShowGridY(true);
        renderer.setClickEnabled(true);
        renderer.setSelectableBuffer(20);
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(ColorUtils.applyBlackColor(getActivity()));
        renderer.setMarginsColor(ColorUtils.applyBlackColor(getActivity()));
        renderer.setXLabelsColor(ColorUtils.applyWhiteColor(getActivity()));
        renderer.setYLabelsColor(0, ColorUtils.applyWhiteColor(getActivity()));
       
        // BOUNDS_ALL fills the area between the line and the chart bounds. It uses the line's blue
        // at alpha 70 of 255.
        XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        fill.setColor(Color.argb(70, 50, 113, 191));
          
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setPointStyle(PointStyle.CIRCLE);
        r.setFillPoints(true);
        r.setColor(Color.argb(255, 50, 113, 191));
        r.setLineWidth(lineWidth);
        r.addFillOutsideLine(fill);
        renderer.addSeriesRenderer(r);

        if(axis != null ) {
	        renderer.setRange(axis);
	        renderer.setPanLimits(axis);
	        renderer.setZoomLimits(axis);
        }
        
        renderer.setLabelsTextSize(labelsTextSize);
        renderer.setXLabels(6);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setAxisTitleTextSize(axisTitleTextSize);
        renderer.setYTitle(Html.fromHtml(valueUnit).toString());
        renderer.setLegendTextSize(legendTextSize);
        // For "list" peripherals the Y values are codes. Each allowed code in the local valuelist
        // table becomes a text label at its numeric Y position.
        if(periphValueType.equals("list") == true) {
        	SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        	Cursor cursor = db.rawQuery("SELECT value,name FROM valuelist WHERE controller_module_id=" + periphId + " AND allowed=1", null);
        	String maxItem = "";
        	String item;
        	if(cursor.getCount() > 0) {
            	for(int i = 0; i < cursor.getCount(); i++) {
        			cursor.moveToPosition(i);
        			// The value column is read as text and parsed, so a non-numeric value throws
        			// NumberFormatException.
        			Double itemValue = Double.parseDouble(cursor.getString(cursor.getColumnIndex("value")));
        			item = cursor.getString(cursor.getColumnIndex("name"));
        			if(item.length() > 8) {
        				// break long labels at the first space after 9 characters
        				item = item.replaceAll("(.{9}\\S*) ", "$1\n");
        			}
        			renderer.addYTextLabel(itemValue, item);
        			// Line breaking keeps the length, since a newline replaces a space. For
        			// example, "Temperature high" becomes "Temperature\nhigh", which is still 16
        			// characters.
        			if(item.length() > maxItem.length()) { maxItem = item; }
            	}
            	cursor.close();
        	} else {
        		cursor.close();	
        	}        	
        	// The left margin is about 7 px per character, capped at 9 characters: a 12-character
        	// longest label gives 63, and no rows give 0. These raw pixel margins replace the
        	// sp-scaled ones set above.
        	labelWidth = Math.min(maxItem.length(), 9) * 7;
        	renderer.setMargins(new int[] { 20,labelWidth,20,20 });
        }
        
        return renderer;
    }

	/**
	 * Results live in these fields until onPostExecute reads them. If the request is skipped or
	 * fails, the axis stays at now to now and 0 to 0.
	 */
	private class AsyncRequest extends AsyncTask<String, Void, Void> {
		ProgressDialog dialog;
		Boolean showDialog;
		/**
		 * Cleared by onCancelled, but only checked once, at the start of doInBackground.
		 */
		Boolean run = true;
        double min_value = 0.0;
        double max_value = 0.0;
        Date start_date = new Date();
        Date end_date = new Date();
        /**
         * Each entry is a {from, to} pair that is passed to MyChartFactory with the chart.
         */
        List<double[]> nights = new ArrayList<double[]>();
        String name = new String();
		
        public AsyncRequest(boolean showDialog) {
        	this.showDialog = showDialog;
        }
        
		@Override
		protected void onPreExecute() {
			if(showDialog) {
				// The dialog can be cancelled; doing so cancels the task and may interrupt the
				// background thread.
				dialog = ProgressDialog.show(getActivity(), "", getString(R.string.pleaseWait), true, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog){
						cancel(true);
					} 
				});
			}
		}
		
		@Override
        protected void onCancelled() {
        	super.onCancelled();
        	run = false;
	    }

		@Override
		protected Void doInBackground(String... params) { 
			// Background priority nudged one step more favorable, so the download outranks plain
			// background work.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
			// With no network the body is skipped, but onPostExecute still runs and draws from the
			// defaults.
			if(AppSettings.hasNetwork(MyApplication.getAppContext()) && run) {
				try {
					String url = AppSettings.getURL(params[0]);
			    	HttpGet httpGet = new HttpGet(url);
			    	ResponseHandler<String> responseHandler = new BasicResponseHandler();
			    	String response = GalvitraHttpClient.getInstance().execute(httpGet, responseHandler);
			    	InputStream in = new ByteArrayInputStream(response.getBytes());
			    	JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
	
					// Keys are matched by name and unknown ones are skipped, so field order and
					// extra fields in the reply do not matter.
					reader.beginObject();
					while (reader.hasNext()) {
						String JsonName = reader.nextName();
						if(JsonName.equals("series")){
						    parseSeries(reader);
						} else if(JsonName.equals("min_value")){
							min_value = reader.nextDouble();
						} else if(JsonName.equals("max_value")){
							max_value = reader.nextDouble();
						} else if(JsonName.equals("nights")){
							parseNights(reader);
						} else if(JsonName.equals("start_date")){
							start_date = new Date(reader.nextLong());
						} else if(JsonName.equals("end_date")){
							end_date = new Date(reader.nextLong());
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
					reader.close();
				} catch (IOException e) {
				    Log.e("[GraphActivity-IOExcep]" , e.getLocalizedMessage(), e);
				}
			}
			return null;
		}
		
		/**
		 * Each series object overwrites name, valueUnit, dates and values. With several series,
		 * the last one wins for each field.
		 */
		private void parseSeries(JsonReader reader) throws IOException{
			reader.beginArray();
			while (reader.hasNext()) {
				// Array elements that are not objects are skipped.
				if(reader.peek() == JsonToken.BEGIN_OBJECT) {
					reader.beginObject();
					while (reader.hasNext()) {
						String JsonName = reader.nextName();
						// "name" titles the plotted series; "value_unit" and "data" give its unit
						// and points.
						if(JsonName.equals("name")){
							name = Html.fromHtml(reader.nextString()).toString();
						} else if(JsonName.equals("value_unit")){
							valueUnit = Html.fromHtml(reader.nextString()).toString();
						} else if(JsonName.equals("data")){
					      	List<Double> xValues = new ArrayList<Double>();
					      	List<Double> yValues = new ArrayList<Double>();
					      	reader.beginArray();
							while (reader.hasNext()) {
								// Each point is an inner array read two numbers at a time.
								// [[1000,5]] yields one point, while [[1000,5,2000,6]] would yield
								// two.
								reader.beginArray();
								while (reader.hasNext()) {
							    	xValues.add(reader.nextDouble());
							    	yValues.add(reader.nextDouble());
								}
				            	reader.endArray();
			            	}
							reader.endArray();
							dates = new Double[xValues.size()];
							dates = xValues.toArray(dates);
							values = new Double[yValues.size()];
							values = yValues.toArray(values);
						} else {
							reader.skipValue();
						}
					}
	            	reader.endObject();
				} else {
					reader.skipValue();
				}
			}
			reader.endArray();
	    }
		
		/**
		 * A night is added only when "to" is read after a non-zero "from". If "to" comes first, or
		 * either value is 0, the pair is dropped.
		 */
		private void parseNights(JsonReader reader) throws IOException{
			// A "nights" value that is not an array (for example null) is skipped: no nights.
			if(reader.peek() == JsonToken.BEGIN_ARRAY) {
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					double from = 0.0;
					while (reader.hasNext()) {
						String JsonName = reader.nextName();
						if(JsonName.equals("from")){
							from = reader.nextDouble();
						} else if(JsonName.equals("to")){
							double to = reader.nextDouble();
							if(from != 0.0 && to != 0.0) {
								nights.add(new double[]{ from , to });
							}
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
	            }
	            reader.endArray();
		    } else {
		    	reader.skipValue();
		    }
		}
		
		/**
		 * Drawing is skipped if the fragment has lost its activity or view while the request ran.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(getActivity() != null && getView() != null) {
		        // The Y bounds are widened to whole numbers: min 17.3 and max 22.8 give a range of
		        // 17 to 23.
		        double[] axis = { start_date.getTime(), end_date.getTime(), Math.floor(min_value), Math.ceil(max_value) };
				mRenderer = newRenderer(axis);
				LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
				mChartView = MyChartFactory.getMyTimeChartView(getActivity(), buildDateDataset(name, dates, values), mRenderer, nights);
				mChartView.addZoomListener(mZoomListener);
				final String unite = Html.fromHtml(valueUnit).toString();
				mChartView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
						if (seriesSelection != null) {
							Date date = new Date((long)seriesSelection.getXValue());
							String s = date.toLocaleString() + "\n" + seriesSelection.getValue() + " " + unite;
						    Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
						}
					}
				});
				
				// Old views are cleared first, so a new request replaces the previous chart.
				layout.removeAllViews();
				layout.addView(mChartView);
			}
			
			// The dialog is closed whether or not the chart was drawn, and any exception while
			// closing is ignored.
			if(showDialog) {
				try {
					dialog.cancel();
					dialog = null;
		        } catch (Exception e) { }
			}
		}
	}
	
	/**
	 * Each zoom-in doubles the renderer's zoom rate and each zoom-out halves it, never below 1.
	 * Starting at 1: in gives 2, in gives 4, out gives 2, out gives 1, and another out stays at 1.
	 * A reset sets 1.
	 */
	private final ZoomListener mZoomListener = new ZoomListener() {

		@Override
		public void zoomApplied(ZoomEvent e) {
			if(mRenderer != null) {
				float zoomRate = 1.0f;
	        	if(e.isZoomIn()) {
	        		zoomRate = mRenderer.getZoomRate() * 2;
	        	} else {
	        		zoomRate = mRenderer.getZoomRate() / 2;
	        		if (zoomRate < 1) { zoomRate = 1.0f; }
	        	}
	        	mRenderer.setZoomRate(zoomRate);
			}
		}

		@Override
		public void zoomReset() {
			if(mRenderer != null) {
				mRenderer.setZoomRate(1.0f);
			}
		}
	};
}
