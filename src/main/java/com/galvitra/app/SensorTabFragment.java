/*
 * Turns the shared action bar into a row of seven tabs for one peripheral, and swaps this detail
 * fragment for another whenever a tab other than the current one is chosen. The position and
 * periphId come from the arguments read in onCreate. onActivityCreated then builds the tabs, which
 * requires the activity to be a MainActivity. Tabs 0 to 4 lead to a GraphTabFragment, tab 5 to a
 * HistoryTabFragment and tab 6 to a DevicesMenuFragment showing the peripheral's web view URL.
 * onDestroyView puts the action bar back into standard mode.
 */
package com.galvitra.app;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

public class SensorTabFragment extends Fragment {
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	public static final String	FRAGMENT_POSITION_ARG	= "fragment_position";

	/** Position du fragment dans la pile graphique */
	protected int				fragmentPosition;

	/**
	 * Defaults to 0 when the arguments carry no periphId; it only feeds the URL looked up for tab
	 * 6.
	 */
	public int					periphId;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public SensorTabFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		if (args != null) {
			// Without arguments, fragmentPosition falls back to 0, so the first tab is treated as
			// current, and periphId keeps its default of 0.
			fragmentPosition = args.getInt(FRAGMENT_POSITION_ARG, 0);
			periphId = args.getInt("periphId", 0);
		}
		else fragmentPosition = 0;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bleuClair)));

		// For each of the sections in the app, add a tab to the action bar.
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
				// Choosing the tab that matches fragmentPosition is ignored, so only a real change
				// of tab replaces the fragment.
				if (tab.getPosition() != fragmentPosition) {
					if (tab.getPosition() == 6) { // IFRAME
						DevicesMenuFragment frag = new DevicesMenuFragment();
						Bundle args = new Bundle();
						// Tab 6 gets a fresh Bundle holding only the URL, not a copy of this
						// fragment's arguments.
						String URL = AppSettings.getPeriphWebviewURL(getActivity(), periphId);
						args.putString("URL", URL);
						frag.setArguments(args);

						((MainActivity) getActivity()).replaceDetailFrag(SensorTabFragment.this, frag);
					}
					else {
						// switch the right fragment
						((MainActivity) getActivity()).replaceDetailFrag(SensorTabFragment.this, getTabFragmentAt(tab.getPosition()));
					}
				}
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}
		};

		String tabTitle;
		boolean isSelectedAtStart;
		int i = 0;
		// Seven tabs are always added, whatever the length of the title array. The one equal to
		// fragmentPosition is added as selected; for example, position 5 marks the sixth tab.
		while (i < 7) {
			tabTitle = getTabTitleAt(i);
			isSelectedAtStart = i == fragmentPosition ? true : false;

			actionBar.addTab(actionBar.newTab().setText(tabTitle).setTabListener(tabListener), isSelectedAtStart);
			i++;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The action bar belongs to the activity, so without resetting the mode and removing the
		// tabs they would stay on screen for the next fragment.
		ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.removeAllTabs();
	}

	private Fragment getTabFragmentAt(int position) {
		Fragment toAdd;
		Bundle args = getArguments();
		if (position == 5) {
			toAdd = new HistoryTabFragment();
			if (args != null) {
				// Copying the Bundle leaves this fragment's own arguments unchanged, while the new
				// fragment gets the same keys with its position overwritten. Without arguments,
				// the new fragment gets none.
				Bundle newArgs = new Bundle(args);
				newArgs.putInt(FRAGMENT_POSITION_ARG, position);
				toAdd.setArguments(newArgs);
			}
		}
		else {
			toAdd = new GraphTabFragment();
			if (args != null) {
				Bundle newArgs = new Bundle(args);
				newArgs.putInt(FRAGMENT_POSITION_ARG, position);
				toAdd.setArguments(newArgs);
			}
		}
		return toAdd;

	}

	private String getTabTitleAt(int position) {
		String[] tabsArray = getResources().getStringArray(R.array.graph_tab);
		// A title array shorter than the position yields an empty title; for example, with five
		// entries, tab 6 is blank.
		if (tabsArray != null && position < tabsArray.length) return tabsArray[position];
		return "";
	}

}
