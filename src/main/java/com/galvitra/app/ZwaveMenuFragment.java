/*
 * Lists three rows per controller (plain inclusion, secure inclusion and exclusion) and, when a
 * row is tapped, opens ZwaveAddFragment with arguments for that row. A row's position encodes both
 * the controller and the action: pos / 3 is the controller's index and pos % 3 is the action.
 * onCreate fills two arrays indexed the same way, and both the adapter and the click listener read
 * them by position.
 */
package com.galvitra.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitra.app.data.Controllers;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ZwaveMenuFragment extends BaseFragment {
	/**
	 * Parallel arrays with three entries per controller; the id at index i belongs to the row
	 * label at index i.
	 */
	private String[] itemsText;
	private Integer[] itemsControllerId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A null controller list gives empty arrays and so an empty list. With two controllers
		// there are six rows, and row 4 is secure inclusion for the second controller (4 / 3 = 1,
		// 4 % 3 = 1).
		List<Controllers.Controller> controllers = Controllers.get();
		if (controllers != null) {
			int controllerCount = controllers.size();
			itemsText = new String[3 * controllerCount];
			itemsControllerId = new Integer[3 * controllerCount];
			for (int i = 0; i < controllerCount; i++) {
				Controllers.Controller controller = controllers.get(i);
				itemsText[3 * i] = getString(R.string.zwave_inclusion) + " "
                        + controller.getName();
				itemsText[3 * i + 1] = getString(R.string.zwave_inclusion_secure)
						+ " " + controller.getName();
				itemsText[3 * i + 2] = getString(R.string.zwave_exclusion)
						+ " " + controller.getName();

				itemsControllerId[3 * i + 2] = controller.getId();
				itemsControllerId[3 * i + 1] = controller.getId();
				itemsControllerId[3 * i] = controller.getId();
			}
		} else {
			itemsText = new String[0];
			itemsControllerId = new Integer[0];
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.list, container, false);

		ListView listView = (ListView) rootView.findViewById(R.id.list);
		listView.setAdapter(new ImgListAdapter());
		listView.setOnItemClickListener(listListener);

		return rootView;
	}

	/*
	 * Listeners.
	 */
	private AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int pos,
				long id) {
			// Taps are ignored without feedback while the network is unreachable.
			if (!((MainActivity) getActivity()).isNetworkReachable)
				return;

			Bundle args = new Bundle();
			// The row label becomes the title of the add screen.
			args.putString("displayName", itemsText[pos]);
            args.putInt("controllerId", itemsControllerId[pos]);

			// Each controller's first row is plain inclusion and its second secure inclusion. Its
			// third opens an exclusion, and isSecure is not set for that.
			if (pos % 3 == 0) {
				args.putBoolean("isInclusion", true);
				args.putBoolean("isSecure", false);
			} else if (pos % 3 == 1) {
				args.putBoolean("isInclusion", true);
				args.putBoolean("isSecure", true);
			} else {
				args.putBoolean("isInclusion", false);
			}

			// The arguments must be set before the fragment's onCreate, which reads them without a
			// null check.
			ZwaveAddFragment zwaveAddFragment = new ZwaveAddFragment();
			zwaveAddFragment.setArguments(args);

			((MainActivity) getActivity()).replaceDetailFrag(
					ZwaveMenuFragment.this, zwaveAddFragment);
		}
	};

	/**
	 * Backs the list with itemsText and draws each row with an icon chosen by position.
	 */
	private class ImgListAdapter extends ArrayAdapter<String> {
		public ImgListAdapter() {
			super(getActivity(), R.layout.row, itemsText);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row layout is inflated only when no recycled view is passed in.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater()
						.inflate(R.layout.row, parent, false);
			}

			TextView label = (TextView) convertView.findViewById(R.id.label);
			ImageView icon = (ImageView) convertView.findViewById(R.id.image);
			ImageView bgIcon = (ImageView) convertView.findViewById(R.id.fond);

			// The background image is loaded only when the row layout contains that view.
			if (bgIcon != null)
				ImageLoader.getInstance().displayImage(
						AppSettings.getIconBgURL(), bgIcon);

			// The check icon marks each controller's two inclusion rows, and the forbidden icon
			// marks its exclusion row.
			if (position % 3 != 2)
				ImageLoader.getInstance().displayImage(
						AppSettings.getIconImgUrl("check.png"), icon);
			else
				ImageLoader.getInstance().displayImage(
						AppSettings.getIconImgUrl("forbidden.png"), icon);

			// The label is taken from itemsText by position, the same index the click listener
			// uses.
			label.setText(itemsText[position]);

			return convertView;
		}
	}

}
