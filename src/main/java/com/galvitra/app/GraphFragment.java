/*
 * Shows a time chart of one device's recorded values on one page. onCreate builds a chart_data
 * request whose date window depends on the page position and starts AsyncRequest. Its background
 * step downloads and stream-parses the JSON into the fragment's dates, values and unit, and into
 * its own range, series name and night bands. onPostExecute then builds the renderer and dataset
 * and places the chart view in the layout's chart container. For list-type devices the renderer
 * labels the Y axis with allowed values from the local valuelist table. The request starts before
 * the view exists, so drawing waits for onPostExecute and is skipped when the view is gone.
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
import android.support.v4.app.Fragment;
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

import com.galvitra.app.data.DbHelper;
import com.galvitra.app.network.GalvitraHttpClient;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

public class GraphFragment extends Fragment {
	
	/**
	 * These four values come from the fragment arguments in onCreate.
	 */
	private int periphId;
    private int fragmentPosition;
    private String periphValueType;
    private String periphName;
    
    /**
     * Parallel arrays of epoch-millisecond timestamps and values, filled by parseSeries on the
     * background thread and read in onPostExecute; null until a series with data arrives.
     */
    private Double[] dates = null;
	private Double[] values = null;
	private GraphicalView mChartView;
	private XYMultipleSeriesRenderer mRenderer;
    /**
     * Unit text from the response, used as the Y axis title and in the tap toast.
     */
    private String valueUnit = "";
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The position picks the window: 0 asks without dates, 1 to 4 reach back 4, 28, 122 or 365
        // days, and any other value leaves start equal to end.
        fragmentPosition = arguments.getInt("fragment_position", 0);
        periphId = arguments.getInt("periphId",0);
        periphValueType = arguments.getString("periphValueType");
        periphName = arguments.getString("periphName");
        //Slide fragment as default
		if (fragmentPosition == 0) {
	        new AsyncRequest(true).execute("/chart/chart_data.php?controller_module_id="+periphId);
	        
		} else {
			Calendar start = Calendar.getInstance();
			Calendar end = Calendar.getInstance();
			
			switch(fragmentPosition){
				case 1: //4j
					// 86400000 ms is one day, so position 1 moves start back 345600000 ms.
					start.setTimeInMillis(start.getTimeInMillis() - 86400000L * 4 );
					break;
				case 2: //28j
					start.setTimeInMillis(start.getTimeInMillis() - 86400000L * 28 );
					break;
				case 3: //4m
					start.setTimeInMillis(start.getTimeInMillis() - 86400000L * 122 );
					break;
				case 4: //1a
					start.setTimeInMillis(start.getTimeInMillis() - 86400000L * 365 );
					break;
			}
			// Only the calendar day is sent and the time of day is dropped; Locale.US keeps the
			// digits ASCII whatever the device language.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String start_date = df.format(start.getTime());
			String end_date = df.format(end.getTime());
			
	        new AsyncRequest(true).execute("/chart/chart_data.php?controller_module_id="+periphId+"&start_date="+start_date+"&end_date="+end_date);
		}
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.graphfragment, container, false);
		// The layout's title is kept when no name was passed.
		if(periphName != null){
			((TextView) rootView.findViewById(R.id.titre)).setText(periphName);
		}
		return rootView;
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
    
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Pairs xValues[k] with yValues[k] as one time point; both come from the same pairwise parse,
	 * so they have equal length. With either array null, an empty series is still added, so the
	 * chart draws without points.
	 */
	private XYMultipleSeriesDataset buildDateDataset(String title, Double[] xValues, Double[] yValues) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		TimeSeries series = new TimeSeries(title);
		
		if(xValues != null && yValues != null){
			int length = xValues.length;
			for (int k = 0; k < length; k++) {
				series.add(new Date((xValues[k]).longValue()), (yValues[k]).doubleValue());
			}
		}
		dataset.addSeries(series);
		return dataset;
	}

	/**
	 * Sizes are given in sp and converted to pixels with the display metrics, so text and lines
	 * follow the user's font scale. The range is {start ms, end ms, min, max}; it sets the visible
	 * area and also bounds panning and zooming.
	 */
	private XYMultipleSeriesRenderer newRenderer(double[] range) {

		// XYMultipleSeriesRenderer used to represent the graph and the XYSeriesRenderer for each data series
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		
		DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
		float labelsTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics);
		float axisTitleTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, metrics);
		float legendTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, metrics);
		float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, metrics);
		int marginSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, metrics);
		int leftMarginSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, metrics);
		renderer.setMargins(new int[] { marginSize, leftMarginSize, marginSize, marginSize });
		renderer.setZoomEnabled(true);
		renderer.setExternalZoomEnabled(true);
		renderer.setPointSize(1);
		renderer.setShowGridX(true);
		renderer.setShowGridY(true);
		renderer.setClickEnabled(true);
		renderer.setSelectableBuffer(20);
		
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setPointStyle(PointStyle.CIRCLE);
		r.setFillPoints(true);
		r.setColor(Color.argb(255, 50, 113, 191));
		r.setLineWidth(lineWidth);
		renderer.addSeriesRenderer(r);
		
		if(range != null){
			renderer.setRange(range);
            renderer.setPanLimits(range);
            renderer.setZoomLimits(range);
		}
		
		renderer.setLabelsTextSize(labelsTextSize);
		renderer.setXLabels(6);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setAxisTitleTextSize(axisTitleTextSize);
		renderer.setYTitle(Html.fromHtml(valueUnit).toString());
		renderer.setLegendTextSize(legendTextSize);
		
		//Valeur possible - Si on est sur une liste déroulante
		if(periphValueType.equals("list")){
			// Longest label after wrapping, used to size the left margin below.
			String longest = "";
			
			SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
			// Only the allowed values of this device become Y labels.
			final Cursor cursor = db.rawQuery("SELECT value,name FROM valuelist WHERE controller_module_id="+periphId+" AND allowed=1", null);
			if (cursor.getCount() > 0) {
				for(int i = 0; i < cursor.getCount(); i++)
				{
					cursor.moveToPosition(i);
					String value = cursor.getString(cursor.getColumnIndex("value"));
					String title = cursor.getString(cursor.getColumnIndex("name"));
					if(title.length() > 8){
						// Breaks the line at the first space after at least nine characters; e.g.
						// "Living room lamp" becomes "Living room" and "lamp" on two lines, and
						// later spaces break again after another nine characters.
						title = title.replaceAll("(.{9}\\S*) ", "$1\n");
					}
					// Each label sits at its numeric value on the Y axis, so value must parse as a
					// double.
					renderer.addYTextLabel(Double.parseDouble(value), title);
					if(title.length() > longest.length()){
						longest = title;
					}
				}
				cursor.close();
			} else {
				cursor.close();
			}
			// About 7 px per character, capped at nine characters: a 16-character label gives 9 *
			// 7 = 63. These fixed pixel margins replace the sp-based ones set earlier.
			leftMarginSize = Math.min(longest.length(), 9) * 7;
			renderer.setMargins(new int[] { 20, leftMarginSize, 20, 20 });
		}
		
		return renderer;
	}
    
	/**
	 * Loads chart data off the UI thread and draws it. Results go into the fragment's fields and
	 * into the fields below.
	 */
	private class AsyncRequest extends AsyncTask<String, Void, Void> {
		ProgressDialog dialog;
		/**
		 * Cleared by onCancelled; doInBackground checks it only before starting the request.
		 */
		Boolean run = true;
		Boolean showDialog;
		/**
		 * Defaults are kept when the response lacks these fields.
		 */
		double min_value = 0.0;
		double max_value = 0.0;
		Date start_date = new Date();
		Date end_date = new Date();
		/**
		 * Night bands as {from, to} pairs, passed to the chart factory.
		 */
		List<double[]> nights = new ArrayList<double[]>();
		String name = new String();
			
		public AsyncRequest(boolean dialog){
			this.showDialog = dialog;
		}
		
		@Override
		protected void onPreExecute() {
			if(showDialog){
				//Before the run
				dialog = ProgressDialog.show(getActivity(), "", getString(R.string.pleaseWait), true, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancel(true);
					}
				});
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			//If the user cancelled the loading, just stop the run
			run = false;
		}
		
		@Override
		protected Void doInBackground(String... params) {

			// Background priority raised by one step (MORE_FAVORABLE is negative), so loading
			// stays below the UI thread but ahead of plain background work.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
			
			// Without network nothing is fetched, and onPostExecute draws an empty chart with the
			// default range.
			if(AppSettings.hasNetwork(MyApplication.getAppContext()) && run){
				try {
					String urlString = AppSettings.getURL(params[0]);
					HttpGet request = new HttpGet(urlString);
		
					BasicResponseHandler handler = new BasicResponseHandler();
					String responseString = GalvitraHttpClient.getInstance().execute(request, handler);
					
					ByteArrayInputStream stream = new ByteArrayInputStream(responseString.getBytes());
					JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
					// Top-level keys may come in any order; unknown keys are skipped.
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("series")) {
							parseSeries(reader);
						} else if (name.equals("min_value")) {
							min_value = reader.nextDouble();
						} else if (name.equals("max_value")) {
							max_value = reader.nextDouble();
						} else if (name.equals("nights")) {
							parseNights(reader);
						} else if (name.equals("start_date")) {
							start_date = new Date(reader.nextLong());
						} else if (name.equals("end_date")) {
							end_date = new Date(reader.nextLong());
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
					reader.close();
				} catch (IOException e) {
					// A failed download leaves the defaults plus any fields parsed before the
					// failure, and the chart is still drawn.
					Log.e("[GraphActivity-IOExcep]",e.getLocalizedMessage(),e);
				}
			}
			return null;
		}

		/**
		 * Each series object overwrites name, valueUnit, dates and values, so when several series
		 * arrive the last one's fields win. Entries that are not objects are skipped.
		 */
		private void parseSeries(JsonReader reader) throws IOException{
			reader.beginArray();
			while (reader.hasNext()) {
			   
				if (reader.peek() == JsonToken.BEGIN_OBJECT) {
					reader.beginObject();
					while (reader.hasNext()) {
						String item_name = reader.nextName();
						if (item_name.equals("name")) {
							name = Html.fromHtml(reader.nextString()).toString();
						} else if (item_name.equals("value_unit")) {
							valueUnit = Html.fromHtml(reader.nextString()).toString();
						} else if (item_name.equals("data")) {
							ArrayList<Double> xValues = new ArrayList<Double>();
							ArrayList<Double> yValues = new ArrayList<Double>();
							reader.beginArray();
							while (reader.hasNext()) {
								// Each inner array is read two numbers at a time as x then y; e.g.
								// [3600000, 21.5] gives one point.
								reader.beginArray();
								while (reader.hasNext()) {
									xValues.add(reader.nextDouble());
									yValues.add(reader.nextDouble());
								}
								reader.endArray();
							}
							reader.endArray();
							// toArray fills the preallocated array of exact size.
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
		 * A night is kept only when "from" comes before "to" in its object and both are non-zero;
		 * an object with "to" first or a zero bound is dropped.
		 */
		private void parseNights(JsonReader reader) throws IOException{
			// Any non-array value, such as null, is skipped, so nights stays empty.
			if (reader.peek() == JsonToken.BEGIN_ARRAY) {
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					double from = 0, to = 0;
					while (reader.hasNext()) {
						String item_name = reader.nextName();
						if (item_name.equals("from")) {
							from = reader.nextDouble();
						} else if (item_name.equals("to")) {
							to = reader.nextDouble();
							if(from != 0.0 && to != 0.0){
								this.nights.add(new double[] {from,to});
							}
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				}
				
				reader.endArray();
			} else {
				// no nights: null or another value
				reader.skipValue();
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The screen may be left or rotated while loading; there is then no view to draw in.
			if (getActivity() != null && getView() != null) {
				// Y bounds are widened to whole numbers, e.g. min 12.3 and max 27.8 give 12 to 28;
				// X spans start to end date in ms.
				double[] realXYrangeClamp = { start_date.getTime(), end_date.getTime(), Math.floor(min_value), Math.ceil(max_value) };
				mRenderer = newRenderer(realXYrangeClamp);
				LinearLayout chartContainer = ((LinearLayout)getView().findViewById(R.id.chart));
				// The chart factory also receives the night bands to draw them.
				mChartView = MyChartFactory.getMyTimeChartView(getActivity(), buildDateDataset(name, dates, values), mRenderer, nights);
						
				final String unite = Html.fromHtml(valueUnit).toString();
				// Add a on touch listener to show value of the touched point
				mChartView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Returns the point near the last touch, or null when the touch hit none.
						SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
						if (seriesSelection != null) {
							// Shows the touched point's time and value with the unit.
							Toast.makeText(getActivity(), getString(R.string.grphDate) + (new Date(((long) seriesSelection.getXValue()))).toLocaleString() + "\n" + seriesSelection.getValue()+" "+unite, Toast.LENGTH_LONG).show();
						}
					}
				});
			
				// Clears any earlier chart before adding the new one.
				chartContainer.removeAllViews();
				chartContainer.addView(mChartView);
			}
			
			// The dialog exists only when it was requested; exceptions while cancelling it are
			// ignored.
			if(showDialog){
				try {
					dialog.cancel();
					dialog = null;
				} catch (Exception e) {}
			}
		}
	}
}
