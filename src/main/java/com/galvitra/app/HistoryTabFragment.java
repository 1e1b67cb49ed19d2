/*
 * Shows a paged, newest-first history of one peripheral's values. The values are fetched as JSON
 * from the server and appended to a list as the user scrolls. The creation arguments pick the
 * peripheral, its display kind and its unit. Camera peripherals get picture rows built from each
 * entry's timestamp, and all others get text rows with an icon. Only the scroll listener sends
 * page requests: when the list's end is visible and no load is running, it fires an AsyncRequest
 * and advances the offset, and onPostExecute then appends the rows or gives the offset back.
 * Picking a start date in the search bar's dialog resets the shared list and paging state, so the
 * next scroll starts from that date.
 */
package com.galvitra.app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitra.app.crouton.PermanentCrouton;
import com.galvitra.app.data.DbHelper;
import com.galvitra.app.data.Periph;
import com.galvitra.app.data.Periph.PeriphType;
import com.galvitra.app.dialogs.DateAndTimeDialog;
import com.galvitra.app.network.GalvitraHttpClient;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

public class HistoryTabFragment extends SensorTabFragment implements DateAndTimeDialog.DateAndTimeDialogListener {

	/**
	 * Sent as controller_module_id in each page request. It is also used to look up list-value
	 * icons and is the first folder of every camera picture path.
	 */
	private int periphId;
	private String periphName;
	private PeriphType periphType;
	private String periphValueUnit;
	private String periphValueType;
	/**
	 * Sent as filter_mvt in each request; for cameras, the value 2 also loads a PNG overlay on top
	 * of each picture.
	 */
	private int mvt;
	private String periphImg;

	private ListView list;
	private BaseAdapter adapter;
	/**
	 * Maps a list-type value name to its icon text, which is either one image or "image|hover". It
	 * stays null unless the value type is "list" and the valuelist table has allowed rows for this
	 * peripheral.
	 */
	private HashMap<String,String> imgMap = null;
	
	/**
	 * Visible while more pages may come. The scroll listener hides it once the server reports no
	 * more lines, and reloadPage shows it again.
	 */
	private View footerView;
	
	/**
	 * Page size for non-camera peripherals, while camera pages use LIMIT_CAMERA. Each value is
	 * both the request's limit parameter and the step by which queryCurrentIndex moves.
	 */
	private static final int LIMIT = 30;
	private static final int LIMIT_CAMERA = 12;
	/**
	 * Backing list shared by both adapters. Only onPostExecute appends to it and only reloadPage
	 * clears it, and both run on the UI thread.
	 */
	private ArrayList<HistoryElement> historyList = new ArrayList<HistoryTabFragment.HistoryElement>();
	/**
	 * Written from the background thread while the reply is parsed and read by the scroll listener
	 * on the UI thread, so it is kept in an AtomicBoolean.
	 */
	private AtomicBoolean hasMoreLines = new AtomicBoolean(true);
	/**
	 * While true, the scroll listener fires no new request, so reaching the list end repeatedly
	 * does not ask for the same page twice.
	 */
	private boolean loadingMore = false;
	/**
	 * Offset of the next page, advanced by the page size as soon as a request is fired rather than
	 * when it completes, and moved back when the page is not fetched.
	 */
	private int queryCurrentIndex = 0;
	/**
	 * The latest page request; reloadPage cancels it so that a page of the previous date is not
	 * appended to the new list.
	 */
	private AsyncRequest pageRequest;
	/**
	 * Sent as start_date in each request after formatting with HistoryUtils.SEARCH_DATE_FORMAT. It
	 * defaults to the current time and is replaced by the date dialog callback.
	 */
	private Calendar queryStartDate = Calendar.getInstance();

    private PermanentCrouton searchCrouton;
    
    /**
     * One row as read from the reply: value_time is text in "yyyy-MM-dd HH:mm:ss" form, which the
     * date helpers and CameraAdapter parse, and value is the raw value text.
     */
    private static class HistoryElement {
        final String valueTime;
        final String value;

        public HistoryElement(String valueTime, String value) {
            this.valueTime = valueTime;
            this.value = value;
        }
    }
    
    /** Fragment Callbacks *****************************************************************************/
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The search bar only needs the activity and the default queryStartDate, so it can be
		// built before the arguments are read.
		initSearchBar();
		
		// The arguments bundle must be present; each key in it is optional.
		Bundle args = this.getArguments();
		periphId = args.getInt("periphId", 0);
		periphType = (PeriphType)args.getSerializable("periphType");
		periphImg = args.getString("periphImg");
		periphValueUnit = args.getString("valueUnit");
		periphValueType = args.getString("periphValueType");
		mvt = args.getInt("mvt",0);
		periphName = args.getString("periphName");
		// Missing strings become empty and a missing type becomes SENSOR, so the rest of the class
		// can call equals and length on them without null checks.
		if (periphImg == null) periphImg="";
		if (periphType == null) periphType = Periph.PeriphType.SENSOR;
		if (periphValueUnit==null) periphValueUnit="";
		if (periphValueType==null) periphValueType="";
		// For list-type values, each allowed value name is mapped to its icon so rows can show a
		// per-value image. imgMap stays null when there are no rows.
		if (periphValueType.equals("list"))
		{
			SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
            Cursor c = db.rawQuery("SELECT name,img FROM valuelist WHERE controller_module_id=" + periphId+" AND allowed=1", null);

            if (c.getCount() > 0)
            {
            	imgMap = new HashMap<String,String>();
            	for (int i=0;i<c.getCount();i++)
            	{
            		c.moveToPosition(i);
            		String name = c.getString(c.getColumnIndex("name"));
            		String img = c.getString(c.getColumnIndex("img"));
            		// Only rows with allowed=1 are loaded; if two rows share a name, the later row
            		// replaces the earlier one in the map.
            		imgMap.put(name, img);
            	}
            	c.close();
            }
            else
            	c.close();
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.listwithtitlefragment, container, false);
		if (periphName!=null)
			((TextView)rootView.findViewById(R.id.titre)).setText(periphName);
		
        list = (ListView)rootView.findViewById(R.id.list);
        // Now set the list adapter.
        footerView = inflater.inflate(R.layout.row_footer, null, false);
        // The footer counts in the totalCount passed to onScroll. With an empty list, firstVisible
        // 0, visibleCount 1 and totalCount 1 meet the end condition, and that triggers the first
        // page request.
        list.addFooterView(footerView);
        if (periphType == PeriphType.CAMERA) {
        	adapter = new CameraAdapter();
        	list.setAdapter(adapter);
        }
        else{
	        adapter = new HistoryListAdapter();
	        list.setAdapter(adapter);
        }        
        // Image loading pauses during a fling but not during a slow scroll. The same listener also
        // drives paging.
        PauseOnScrollListener listener = new HistoryScrollListener(ImageLoader.getInstance(), false, true);
        list.setOnScrollListener(listener);
		return rootView;
    }
	
	@Override
	public void onResume() {
		super.onResume();
        // Only updates the no-connection banner; no data is reloaded here.
        if (!AppSettings.hasNetwork(this.getActivity()))
            this.getView().findViewById(R.id.noConnection).setVisibility(View.VISIBLE);
        else
            this.getView().findViewById(R.id.noConnection).setVisibility(View.GONE);
	}

    @Override
    public void onDestroy() {
        searchCrouton = null;
        super.onDestroy();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Existing items are cleared first, so this fragment's menu holds only the search action.
    	menu.clear();
        inflater.inflate(R.menu.searchmenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
		if (item.getItemId() == R.id.actionmenu_search)
			searchCrouton.toggle();
    	return super.onOptionsItemSelected(item);
    }

    
    /** Dialog Callback *****************************************************************************/
    
	@Override
    public void onDateAndTimeItemClick(Calendar date) {
		// The chosen date becomes the start of every later request. The bar's label is updated,
		// the bar is closed and the list is reset.
		queryStartDate = date;
		String sDate = HistoryUtils.convertDateForSearchBar(getActivity(), queryStartDate);
        ((TextView)searchCrouton.getView().findViewById(R.id.search_text_1)).setText(sDate);
        searchCrouton.toggle();
        reloadPage();
    }
    
    /** Search Bar Management *****************************************************************************/
	
    private void initSearchBar() {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        final View lay = getActivity().getLayoutInflater().inflate(R.layout.simplesearchbar, null);
        // Tapping the bar opens the date dialog under the child fragment manager, with this
        // fragment as its listener.
        lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateAndTimeDialog newFragment = new DateAndTimeDialog();
                newFragment.setDateAndTimeDialogListener(HistoryTabFragment.this);
                newFragment.show(getChildFragmentManager(), "dateChoiceDialog");
            }
        });

        String sDate = HistoryUtils.convertDateForSearchBar(getActivity(), queryStartDate);
        ((TextView)lay.findViewById(R.id.search_text_1)).setText(sDate);
        searchCrouton = PermanentCrouton.make(getActivity(), lay);
    }

    
    /** Utils *****************************************************************************/
    
    private void setHasMoreLines(boolean state) {
        // Also called from the request's background thread while it parses has_more_lines.
        if (state!=hasMoreLines.get()) {
        	hasMoreLines.set(state);
        }
    }
    
    /**
     * Cancels the running request, resets paging state and empties the list. No request is sent
     * here; the scroll listener sends it once the empty list's end is visible.
     */
    private void reloadPage() {
    	// With false, a download already running is not interrupted. AsyncTask then calls
    	// onCancelled instead of onPostExecute, so that request neither appends rows nor rolls
    	// back the offset.
    	if (pageRequest != null) pageRequest.cancel(false);
    	// Paging state and the footer are reset so the new start date begins at offset 0 and
    	// counts as having more lines.
    	setHasMoreLines(true);
    	loadingMore = false;
    	footerView.setVisibility(View.VISIBLE);
		historyList.clear();
		queryCurrentIndex = 0;
		adapter.notifyDataSetChanged();
    }
    
	/** AsyncRequest *****************************************************************************/
	
    private class AsyncRequest extends AsyncTask<String, Void, ArrayList<HistoryElement>> {
    	
    	/**
    	 * False when there is no network or the task was cancelled. doInBackground then returns
    	 * null.
    	 */
    	Boolean run=true;
    	
    	public AsyncRequest() {
    		super();
    	}

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		// execute runs onPreExecute synchronously on the calling UI thread, so loadingMore is
    		// already true when onScroll returns.
    		loadingMore = true;
    		// Without network the task still runs, but doInBackground returns null; onPostExecute
    		// treats that as a page not fetched and rewinds the offset.
    		if (!AppSettings.hasNetwork(HistoryTabFragment.this.getActivity())){
    			HistoryTabFragment.this.getView().findViewById(R.id.noConnection).setVisibility(View.VISIBLE);
    			run = false;
    		}
    		else{
    			HistoryTabFragment.this.getView().findViewById(R.id.noConnection).setVisibility(View.GONE);
    			run = true;
    		}
    	}

    	@Override
    	protected void onCancelled() {
    		super.onCancelled();
    		// Only has an effect if doInBackground has not yet passed its run check.
    		run = false;
    	}
    	
    	@Override
    	protected ArrayList<HistoryElement> doInBackground(String... uris) {
    		// Slightly above background priority
    		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);
    		final ArrayList<HistoryElement> result = new ArrayList<HistoryTabFragment.HistoryElement>();
    		// Only the first argument is used: a path with its query string, which
    		// AppSettings.getURL turns into a full URL.
    		String uri = uris[0];
    		if (!run) return null;
            
            String jsonreply;

	        try {
	        	HttpGet httpget = new HttpGet(AppSettings.getURL(uri));
	            ResponseHandler<String> responseHandler = new BasicResponseHandler();
	            // BasicResponseHandler returns the body as a string and throws an
	            // HttpResponseException, which is an IOException, for status codes of 300 or more.
	            // The catch below then returns null.
	            jsonreply = GalvitraHttpClient.getInstance().execute(httpget, responseHandler);
	            
	            // The reply is expected to be an object holding a lines array of {value,
	            // value_time} objects and an integer has_more_lines; any other keys are skipped.
	            InputStream in_s = new ByteArrayInputStream(jsonreply.getBytes());
				JsonReader reader = new JsonReader(new InputStreamReader(in_s, "UTF-8"));
				
				reader.beginObject();
				while (reader.hasNext())
				{
					String key = reader.nextName();
					
					if (key.equals("lines"))
					{
						// A lines key whose value is not an array is skipped without failing the
						// whole reply.
						if (reader.peek() == JsonToken.BEGIN_ARRAY )
							reader.beginArray();
						else {
							reader.skipValue();
							continue;
						}
						
						while (reader.hasNext())
						{
							// Array entries that are not objects are skipped one by one.
							if ( reader.peek() == JsonToken.BEGIN_OBJECT )
								reader.beginObject();
							else {
								reader.skipValue();
								continue;
							}
							
							String value = null;
							String value_time = null;
							
							while (reader.hasNext()) {
								
								String name = reader.nextName();
								
								if (name.equals("value"))
								{
									// nextString also accepts a JSON number and returns its text,
									// so numeric values end up as strings.
									value = reader.nextString();
								}
								else if (name.equals("value_time"))
								{
									value_time = reader.nextString();
								}
								else {
									reader.skipValue();
								}
							}
							reader.endObject();
							
							// Entries lacking either field are dropped, so a page can hold fewer
							// rows than the limit asked for.
							if(value != null && value_time != null)
								result.add( new HistoryElement(value_time, value) );
						}
						
						reader.endArray();
					}
					else if (key.equals("has_more_lines") && !isCancelled())
					{
						// Only 1 means more pages. Any other integer stops paging and hides the
						// footer on the next scroll. A cancelled request leaves the flag to the list
						// that replaced it.
						if (reader.nextInt()==1)
            	    		setHasMoreLines(true);
						else
							setHasMoreLines(false);
					}
					else
						reader.skipValue();
				}
				
				reader.endObject();
				
				reader.close();
	        } 
	        catch(IOException e )
	        {
	        	Log.e("[History - IOException]", e.getLocalizedMessage(), e );
	        	return null;
	        }
	        
	    	// An empty list means the reply had no usable lines. null is returned only when there
	    	// is no network, the task was cancelled before its check, or an I/O error occurred.
	    	return result;
    	}
    	
    	@Override
    	protected void onPostExecute(ArrayList<HistoryElement> result) {
    		super.onPostExecute(result);
    		// An empty page changes nothing except releasing loadingMore. A page not fetched (no
    		// network or an error) gives its offset back, so that the next request asks for it again.
    		if(result != null && result.size() > 0)
    		{
    			// The server sorts rows by value_time descending, so each page of older entries
    			// goes below the rows already shown.
    			historyList.addAll(result);
    			adapter.notifyDataSetChanged();
    		}
    		else if (result == null)
    			queryCurrentIndex -= (periphType == PeriphType.CAMERA) ? HistoryTabFragment.LIMIT_CAMERA : HistoryTabFragment.LIMIT;
    		loadingMore = false;
    	}
    }
	
	/** History List Adapter *****************************************************************************/

    private static final class HistoViewHolder {
		TextView date;
		TextView valeur;
		ImageView image;
		ImageView hover;
		ImageView background;
	}
    
	/**
	 * Text rows for non-camera peripherals. The adapter is built directly on historyList, so rows
	 * added there appear after notifyDataSetChanged.
	 */
	private class HistoryListAdapter extends ArrayAdapter<HistoryElement>
    {
    	   	    	
    	public HistoryListAdapter() {
			super(getActivity(), R.layout.rowhistory, historyList);
		}
    	
    	/**
    	 * Rows cannot be clicked or selected.
    	 */
    	@Override
    	public boolean isEnabled(int position) {
    		return false;
    	}
    	
    	@Override
    	public boolean areAllItemsEnabled() {
    		return true;
    	}
    	
    	@Override
        public View getView(int position, View convertView, ViewGroup parent){
    	       		
    		HistoViewHolder holder = null;
    		View row = convertView;
			// Holder pattern
			if (row == null) {
	            holder = new HistoViewHolder();		            
	            // A new row is inflated only when the list has no recycled view to reuse; its
	            // child views are looked up once and kept in the tag.
	            row = getLayoutInflater(getArguments()).inflate(R.layout.rowhistory, parent, false);            
	            holder.valeur = (TextView)row.findViewById(R.id.valeur);
	            holder.date = (TextView)row.findViewById(R.id.date);
                holder.hover = (ImageView)row.findViewById(R.id.hover);
                holder.image = (ImageView)row.findViewById(R.id.image);
                holder.background = (ImageView)row.findViewById(R.id.fond);
	            row.setTag(holder);
	        }
	        else {
	            holder = (HistoViewHolder)row.getTag();
	        }
	        
			// The layout may lack the background view, hence the null check.
			if (null != holder.background){
				ImageLoader.getInstance().displayImage(AppSettings.getIconBgURL(), holder.background);
			}

			String date = HistoryUtils.convertDate(getItem(position).valueTime);
			String date_accessibility = HistoryUtils.convertDateAccessibility(getItem(position).valueTime);	        
			holder.date.setText(date);
			holder.date.setContentDescription(date_accessibility);
			// GPS values are "lat,lon" text. Each part is rounded to at most four decimals, and US
			// symbols keep a dot separator that parseDouble accepts. Example: "48.856613,2.352222"
			// gives 48.8566 and 2.3522.
			if (periphType == PeriphType.GPS) {
				String tab[] =  getItem(position).value.split(",");
				double lat = Double.parseDouble(new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US)).format(Double.parseDouble(tab[0])));
				double lon = Double.parseDouble(new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US)).format(Double.parseDouble(tab[1])));
				holder.valeur.setText(getString(R.string.latitude)+" : "+lat+"" +
						"\u00ef\u00BF\u00BD  /  "+ getString(R.string.longitude)+" : "+lon+"\u00ef\u00BF\u00BD");
			}
			else
			if (periphValueUnit.length()==0)
				holder.valeur.setText(getItem(position).value);
			else
				holder.valeur.setText(getItem(position).value+" "+Html.fromHtml(periphValueUnit));

			// The icon text is "image|hover" for two layered images or a single image name, and
			// only the first two parts of it are used. A value with no map entry sets no image.
			if (periphValueType.equals("list") && imgMap != null)
			{
				String imgTxt = imgMap.get( getItem(position).value );
				if(imgTxt != null)
				{
					if(imgTxt.contains("|"))
					{
						String img = imgTxt.split("\\|")[0];
						String hover = imgTxt.split("\\|")[1];
						ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(img), holder.image);
						ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(hover), holder.hover);
					}
					else
					{
						ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(imgTxt), holder.image);
					}
				}
			}
			else
			{
				// Peripherals that are not list-typed always show their own icon.
				ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(periphImg), holder.image);
			}
			return row;
	}
}
	
	/** Paging Load More *****************************************************************************/
    
    private class HistoryScrollListener extends PauseOnScrollListener {
            
        public HistoryScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
            super(imageLoader, pauseOnScroll, pauseOnFling);
        }
        
        @Override
        public void onScroll(final AbsListView view, final int firstVisible, final int visibleCount, final int totalCount) {
            super.onScroll(view, firstVisible, visibleCount, totalCount);
            // The end is reached when the last visible position equals totalCount, which includes
            // the footer. Example: 30 rows plus the footer give 31, so firstVisible 25 with
            // visibleCount 6 fires a request.
            if ((firstVisible + visibleCount) == totalCount && !loadingMore) {
            	if (hasMoreLines.get()){
	            	int limit;
	            	if(periphType == PeriphType.CAMERA)
	            		limit = HistoryTabFragment.LIMIT_CAMERA;
	            	else
	            		limit = HistoryTabFragment.LIMIT;
	            	// The date is formatted at minute precision and URL-encoded, so the space
	            	// becomes + and each colon becomes %3A.
	            	String sDate = HistoryUtils.SEARCH_DATE_FORMAT.format(queryStartDate.getTime());
	            	try {
						 sDate = URLEncoder.encode(sDate, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						// Can never happen
					}
	            	
	                pageRequest = new AsyncRequest();
	                // Asks for limit rows starting at the current offset, newest first, from the
	                // start date onwards.
	                pageRequest.execute("/json/periph_histo.php?controller_module_id=" + periphId + "&start=" + queryCurrentIndex + "&limit=" + limit +"&sort=value_time&dir=DESC&filter_mvt="+mvt + "&start_date=" + sDate);
	                // The offset is advanced before any reply arrives. Example: the first request
	                // uses start=0&limit=30, and the next one uses start=30.
	                queryCurrentIndex += limit;
                }
            	else {
            		// Once the server has reported no more lines, reaching the end only hides the
            		// footer.
            		if (footerView.getVisibility() == View.VISIBLE) {
            			footerView.setVisibility(View.GONE);
            		}
            	}
            }
        }
    };
    
	/** Camera Only *****************************************************************************/
    
    private static final class CameraViewHolder {
    	TextView date;
    	TextView titre;
    	ImageView image;
    	ImageView overlay;
    }

    /**
     * Picture rows for camera peripherals. Each row's image URL is built from the entry's
     * timestamp and value, not read from the reply.
     */
    private class CameraAdapter extends BaseAdapter
    {

        /**
         * The inflater is taken once when the adapter is built in onCreateView, while the fragment
         * is attached.
         */
        private LayoutInflater mInflater = getLayoutInflater(getArguments());
        
        @Override
        public int getCount() {
            return historyList != null ? historyList.size() : 0;
        }

        @Override
        public HistoryElement getItem(int position) {
            // A position past the end gives null, not an exception.
            return historyList != null && position < getCount() ? historyList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    	@Override
    	public boolean isEnabled(int position) {
    		return false;
    	}
    	
    	@Override
    	public boolean areAllItemsEnabled() {
    		return true;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent)
    	{
    		CameraViewHolder holder = null;
    		View rowView = convertView;
    		if (rowView == null) {
    			holder = new CameraViewHolder();
                rowView = mInflater.inflate(R.layout.rowpnlcamera, parent, false);

                holder.image = (ImageView)rowView.findViewById(R.id.image);
                holder.overlay = (ImageView)rowView.findViewById(R.id.overlay);
                holder.titre = (TextView)rowView.findViewById(R.id.titre);
                holder.date = (TextView)rowView.findViewById(R.id.valeur);
                rowView.setTag(holder);
    		}
    		else {
    			holder = (CameraViewHolder) rowView.getTag();
    		}        	
    		
    		final HistoryElement item = this.getItem(position);

    		String date = HistoryUtils.convertDate(getItem(position).valueTime);
    		holder.date.setText(date);

    		DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
    		Date dtStamp;
    		try {
    			// A timestamp that cannot be parsed falls back to the current time, so that row's
    			// file name is built from now.
    			dtStamp = inputFormat.parse(getItem(position).valueTime);
    		} catch (ParseException e) {
    			dtStamp = new Date();
    		}
			String fullPathTxt;
			String fullOverlayPathTxt;
			
    		// Subtracts the configured time-zone offset, given in seconds. Multiplying by 1000L
    		// keeps the millisecond product in long arithmetic; for example, an offset of 3600
    		// moves the stamp one hour earlier before it is formatted.
    		dtStamp.setTime(dtStamp.getTime()-AppSettings.getTzOffset()*1000L);
    		String fileNameDay = new SimpleDateFormat("yyyyMMdd", Locale.US).format(dtStamp);
    		String fileNameTime = new SimpleDateFormat("HHmmss", Locale.US).format(dtStamp);
    		// A dot in the value becomes a dash: "123.45" gives "123-45", a value with no dot is
    		// kept as it is, and a value with two or more dots keeps only its first part.
    		String value = item.value.split("\\.")[0]; 
    		if(item.value.split("\\.").length==2)
    			value += "-"+item.value.split("\\.")[1];
    		// The path reads periphId/DAY/DAY_TIME_value.jpg, with DAY in yyyyMMdd and TIME in
    		// HHmmss form; for example, periphId 7 and value "123-45" give
    		// 7/DAY/DAY_TIME_123-45.jpg.
    		fullPathTxt = periphId + "/" + fileNameDay + "/" + fileNameDay + "_" + fileNameTime + "_" + value + ".jpg";
    		// The overlay is a PNG with the same name. When mvt is not 2 it is hidden, so a
    		// recycled row does not keep showing an earlier overlay.
    		if(mvt == 2){
    			fullOverlayPathTxt = periphId + "/" + fileNameDay + "/" + fileNameDay + "_" + fileNameTime + "_" + value + ".png";
    			holder.overlay.setVisibility(View.VISIBLE);
    			ImageLoader.getInstance().displayImage(AppSettings.getCameraOverlayUrl(fullOverlayPathTxt), holder.overlay, CustomImageOptions.CACHE_MEMORY);
    		}
    		else
    			holder.overlay.setVisibility(View.GONE);
			ImageLoader.getInstance().displayImage(AppSettings.getCameraUrl(fullPathTxt), holder.image, CustomImageOptions.CACHE_MEMORY);

			// The title is cleared on every bind, because recycled rows can carry old text.
			holder.titre.setText("");
    		
    		return rowView;
    	}
    }
    
}
