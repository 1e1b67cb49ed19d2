/*
 * Grid dialog showing twelve bundled background images as thumbnails; tapping one closes the
 * dialog and hands the listener that image's asset path. imgResId and imgPath are parallel arrays
 * paired by index: the adapter shows imgResId[position] and the click handler reports
 * imgPath[position], so both must keep the same order and length. imgPathToResId maps a stored
 * path back to its drawable resource.
 */
package com.galvitra.app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.galvitra.app.BitmapLoader;
import com.galvitra.app.R;

import java.util.HashMap;
import java.util.Map;

public class Menu2dBackImgDialog extends Menu2dDialog {

	public Menu2dBackImgDialog() {
		mMenuType = MenuType.ChangeBackImg;
	}
    
	public final static Integer[] imgResId = { R.drawable.background_01,
										       R.drawable.background_02,
										       R.drawable.background_03,
										       R.drawable.background_04,
										       R.drawable.background_05,
										       R.drawable.background_06,
										       R.drawable.background_07,
										       R.drawable.background_08,
										       R.drawable.background_09,
										       R.drawable.background_10,
										       R.drawable.background_11,
										       R.drawable.background_12
										     }; 
	
	public final static String[] imgPath = { "img/bg/background_01.jpg",
    										 "img/bg/background_02.jpg",
    										 "img/bg/background_03.jpg",
    										 "img/bg/background_04.jpg",
    										 "img/bg/background_05.jpg",
    										 "img/bg/background_06.jpg",
    										 "img/bg/background_07.jpg",
    										 "img/bg/background_08.jpg",
    										 "img/bg/background_09.jpg",
    										 "img/bg/background_10.jpg",
    										 "img/bg/background_11.jpg",
    										 "img/bg/background_12.jpg",
											};
	
	/**
	 * Built once at class load from the two arrays by index; adding an image means extending both
	 * arrays and this block.
	 */
	public final static Map<String, Integer> imgPathToResId = new HashMap<String, Integer>();
	static {
		imgPathToResId.put(imgPath[0], imgResId[0]);
		imgPathToResId.put(imgPath[1], imgResId[1]);
		imgPathToResId.put(imgPath[2], imgResId[2]);
		imgPathToResId.put(imgPath[3], imgResId[3]);
		imgPathToResId.put(imgPath[4], imgResId[4]);
		imgPathToResId.put(imgPath[5], imgResId[5]);
		imgPathToResId.put(imgPath[6], imgResId[6]);
		imgPathToResId.put(imgPath[7], imgResId[7]);
		imgPathToResId.put(imgPath[8], imgResId[8]);
		imgPathToResId.put(imgPath[9], imgResId[9]);
		imgPathToResId.put(imgPath[10], imgResId[10]);
		imgPathToResId.put(imgPath[11], imgResId[11]);
	} 
	
	/**
	 * A size in dp for each grid cell, converted to pixels in getView; the image loader is given
	 * the raw 100.
	 */
	private static final int thumbnailSize = 100;

    private AdapterView.OnItemClickListener gridListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
				dismiss();
				// The listener receives the path here and, through onDismiss, also a null value
				// for this same dismissal.
				mListener.onMenu2dDismissed(mMenuType, imgPath[position]);
		}
    };


	private class ImgGridAdapter extends BaseAdapter {

		public ImgGridAdapter() {
		}

		@Override
		public int getCount() {
			// The grid length comes from imgResId, so imgPath must have an entry for every
			// position that can be clicked.
			return imgResId.length;
		}

		@Override
		public Integer getItem(int position) {
			return imgResId[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// Only newly created cells get sized; a recycled view keeps the layout params it was
			// given when it was first built.
			if (convertView == null) {
				imageView = new ImageView(getActivity());
				// For example, 100 dp at a display density of 2.0 gives 200 px.
				final int thumbPx = 
				        Math.round(TypedValue.applyDimension(
				            TypedValue.COMPLEX_UNIT_DIP, thumbnailSize, 
				            getResources().getDisplayMetrics()));
				imageView.setLayoutParams(new AbsListView.LayoutParams(thumbPx, thumbPx));
			} else {
				imageView = (ImageView) convertView;
			}

			// Runs on every bind, recycled cells included, so the view shows the image for its
			// current position.
			BitmapLoader.loadImage(getResources(), getItem(position), imageView, thumbnailSize, thumbnailSize);
			return imageView;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.menu2d_back_img, container, false);
	
	    GridView gridView = (GridView) view.findViewById(R.id.gridview);
	    gridView.setOnItemClickListener(gridListener);
	    
		gridView.setAdapter(new ImgGridAdapter());
	    
	    return view;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// Runs on every dismissal, including one started by a grid click, and always passes a null
		// value.
		if (mListener != null)
			mListener.onMenu2dDismissed(mMenuType, null);
	}	
}
