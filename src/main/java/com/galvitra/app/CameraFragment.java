/*
 * Builds the action menu for one camera peripheral. onCreate fills a list of row labels and a
 * matching array of icon file names from the fragment arguments. onCreateView shows the labels
 * through an adapter, and the click listener turns the chosen label into the next fragment, which
 * the hosting MainActivity swaps in. Clicks are told apart by comparing row text with string
 * resources, not by position. A "DETECT='1'" marker in the parameter string adds a figures-history
 * row and its icon.
 */
package com.galvitra.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Fragment implementing camera peripheral types
 *
 * @see DevicesMenuFragment
 */
public class CameraFragment extends BaseFragment {

    // Value stored in arguments
    private String periphName;
    /**
     * Stays 0 when no arguments are given; the modify row uses it to build the webview URL.
     */
    private int periphId;

    /**
     * Icons are matched to rows by position, so they must stay in the same order as items: live,
     * movements, modify, optional figures, history, video.
     */
    private String[] images;
    /**
     * Filled in onCreate: three fixed labels, the optional figures entry, then history and video,
     * giving 5 or 6 rows.
     */
    private ArrayList<String> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        items.add(getString(R.string.cameraLive));
        items.add(getString(R.string.cameraMovementsHistory));
        items.add(getString(R.string.menu2d_modify));

        // Without arguments, periphName becomes "" and periphId keeps its default of 0, so the
        // title and modify URL still have values.
        Bundle arg = this.getArguments();
        if (arg != null) {
            // Get saved parameters
            String params = arg.getString("periphParams");
            periphName = arg.getString("periphName");
            periphId = arg.getInt("periphId");

            // If an array of figures is available...
            if (params != null && params.contains("DETECT=\'1\'")) {
                // Added before history and video are appended below, so it lands at position 3,
                // matching "historical_pers.png" at index 3 of the six-icon array.
                items.add(getString(R.string.cameraFiguresHistory));
                images = new String[]{"direct.png","historical_mvt.png","pilotage.png","historical_pers.png","historical.png","play.png"};
            } else {
                images = new String[]{"direct.png","historical_mvt.png","pilotage.png","historical.png","play.png"};
            }
        } else {
            periphName = "";
            images = new String[]{"direct.png","historical_mvt.png","pilotage.png","historical.png","play.png"};
        }

        items.add(getString(R.string.cameraHistory));
        items.add(getString(R.string.cameraVideoGeneration));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View masterView = inflater.inflate(R.layout.camera, container, false);

        // Null only when the bundle exists but has no "periphName" entry; then the layout's title
        // text is left as it is.
        if (periphName != null) {
            TextView titleView = (TextView)masterView.findViewById(R.id.titre);
            titleView.setText(periphName);
        }

        ListView list = (ListView)masterView.findViewById(R.id.list);
        list.setAdapter(new ChooseActionAdapter());
        list.setOnItemClickListener(listListener);

        return masterView;
    }

    /**
     * Load the camera actions list via adapter.
     */
    private class ChooseActionAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ChooseActionAdapter() {
            // Calls getActivity(), so the adapter must be built while the fragment is attached, as
            // it is from onCreateView.
            mInflater = (LayoutInflater)CameraFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public String getItem(int position) {
            // Positions past the end give null rather than an exception.
            return items != null && position < getCount() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CameraViewHolder holder;
            View vi = convertView;
            // Rows are recycled. A holder is made once per inflated row and kept as its tag, and
            // every widget is set again below so a reused row shows no stale label or icon.
            if(convertView==null){
                holder = new CameraViewHolder();
                vi = mInflater.inflate(R.layout.row, parent, false);

                holder.label = ((TextView)vi.findViewById(R.id.label));
                holder.image = ((ImageView)vi.findViewById(R.id.image));
                holder.background = (ImageView)vi.findViewById(R.id.fond);

                vi.setTag(holder);
            } else {
                holder = (CameraViewHolder)convertView.getTag();
            }

            // Background image
            if (holder.background != null)
                ImageLoader.getInstance().displayImage(AppSettings.getIconBgURL(), holder.background);

            // Label and icon from available parameters
            holder.label.setText(getItem(position));
            // images is indexed by the same position as items. Both are built together in onCreate
            // with equal lengths, so adding a row means adding its icon at the same index.
            String url = AppSettings.getIconImgUrl(images[position]);
            ImageLoader.getInstance().displayImage(url, holder.image);

            return vi;
        }
    }

    /**
     * Cache widgets for smoother performance
     */
    private static class CameraViewHolder {
        public TextView label;
        public ImageView image;
        public ImageView background;
    }

    // Define menu action behavior
    private AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // If clicked item was "MODIFY"
            if(items.get(position).equals(getString(R.string.menu2d_modify))){
                // The modify row opens a webview-style fragment with only a URL. The peripheral
                // arguments are not passed on.
                Bundle bundle = new Bundle();
                bundle.putString("URL", AppSettings.getPeriphWebviewURL(getActivity(), periphId));
                // Replace this fragment with a Devices fragment
                DevicesMenuFragment fragment = new DevicesMenuFragment();
                fragment.setArguments(bundle);
                ((MainActivity) getActivity()).replaceDetailFrag(CameraFragment.this, fragment);
            } else {
                // Else copy the current arguments, if any
                Bundle bundle = getArguments() != null ? new Bundle(getArguments()) : new Bundle();

                // Bundle the camera action type to display : Live, History or Video generation
                if (items.get(position).equals(getString(R.string.cameraMovementsHistory))) {
                    // The bundle here is a copy of this fragment's arguments, so the next fragment
                    // also gets periphName, periphId and periphParams. mvt is 1 for movements
                    // history, 2 for figures history, and 0 for every other row.
                    bundle.putInt("mvt", 1);
                } else if (items.get(position).equals(getString(R.string.cameraFiguresHistory))) {
                    bundle.putInt("mvt", 2);
                } else {
                    bundle.putInt("mvt", 0);
                }

                // And check the fragment to build
                Fragment fragment;
                // For example, tapping figures history gives mvt 2 and falls through to
                // HistoryFragment below.
                if (items.get(position).equals(getString(R.string.cameraLive))) {
                    fragment = new CameraLiveFragment();
                } else if(items.get(position).equals(getString(R.string.cameraVideoGeneration))) {
                    fragment = new VideoFragment();
                } else {
                    // Movements, figures and plain history all open HistoryFragment, and only the
                    // mvt value tells them apart.
                    fragment = new HistoryFragment();
                }

                // Replace this fragment with a Camera fragment
                fragment.setArguments(bundle);
                ((MainActivity)getActivity()).replaceDetailFrag(CameraFragment.this, fragment);
            }
        }
    };
}
