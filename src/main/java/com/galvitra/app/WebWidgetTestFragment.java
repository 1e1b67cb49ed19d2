/*
 * Shows a fixed list of web pages, one WebView per row, under a "Web Content" title. The URLs are
 * set once in onCreate, the adapter hands each row its URL, and each WebView copies the shared
 * HTTP client's cookies whenever a page starts loading.
 */
package com.galvitra.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitra.app.network.GalvitraHttpClient;

import java.util.ArrayList;

public class WebWidgetTestFragment extends Fragment {
	
	private ListView list;
	private BaseAdapter adapter;
	private ArrayList<String> listUrl;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Built once per fragment instance, so a rebuilt view reuses the same list.
        listUrl = new ArrayList<>();
        listUrl.add("https://m.homebox.example/");
        listUrl.add("http://docs.homebox.example/view/Pr%C3%A9-requis_techniques");
        listUrl.add("http://docs.homebox.example/view/Premi%C3%A8re_utilisation");
        listUrl.add("http://docs.homebox.example/view/Pilotage_du_chauffage");

    }    
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View view = inflater.inflate(R.layout.listwithtitlefragment, container, false);
        TextView tv = (TextView) view.findViewById(R.id.titre);
        tv.setText("Web Content");
		
		list = (ListView) view.findViewById(R.id.list);
		
		adapter = new WebAdapter(listUrl);
		list.setAdapter(adapter);
		
		return view;
    }
	
	private class WebAdapter extends ArrayAdapter<String> {

        
        public WebAdapter(ArrayList<String> list) {
            super(getActivity(), R.layout.rowhistory, list);
        }
        
        /**
         * Rows cannot be selected or clicked as list items; the list only displays the pages.
         */
        @Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            if (convertView == null) {
            	// Create a webview for this row, sharing the session cookies
                convertView = new WebView(getActivity());
                ((WebView)convertView).setWebViewClient(
                    new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {

                            // Runs on every page start in this row, including links followed
                            // inside it.
                            GalvitraHttpClient.getInstance().shareCookiesWithWebViews();
                        }
                    });
            }
            
            WebView v = (WebView)convertView;
            String url = getItem(position);

            // A recycled WebView already showing this row's URL is not reloaded; a view reused for
            // another position gets JavaScript turned on and loads its new URL.
            if (v.getUrl() == null || !v.getUrl().equals(url)) {
                v.getSettings().setJavaScriptEnabled(true);
                v.loadUrl(url);
            }
            
            return convertView;
        }
    }
}
