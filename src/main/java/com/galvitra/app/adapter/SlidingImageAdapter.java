package com.galvitra.app.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galvitra.app.CustomImageOptions;
import com.galvitra.app.data.HistoryElement;
import com.galvitra.app.interfaces.PhotoClickedListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * One page per history photo, showing the camera URL the history screen built for it. A tap hands
 * that URL to the listener.
 */
public class SlidingImageAdapter extends PagerAdapter {

    private final Context context;
    private final PhotoClickedListener listener;
    private ArrayList<HistoryElement> photos = new ArrayList<HistoryElement>();

    public SlidingImageAdapter(Context context, PhotoClickedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Keeps a copy: the history screen goes on appending pages to the list it handed over, and the
     * pager must not see its count change unannounced.
     */
    public void setData(ArrayList<HistoryElement> photos) {
        this.photos = new ArrayList<HistoryElement>(photos);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final String urlPhoto = photos.get(position).getCameraUrl();

        ImageView image = new ImageView(context);
        ImageLoader.getInstance().displayImage(urlPhoto, image, CustomImageOptions.CACHE_MEMORY);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.photoClicked(urlPhoto);
            }
        });

        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
