/*
 * Shows the splash layout inside MainActivity's panes and, when the left pane is hidden,
 * immediately swaps the right pane for a HomeFragment. The caption appears only when the arguments
 * ask for it, and both splash views are hidden while MainActivity.isReplacingDetail is set. The
 * options item actionmenu_size retries the swap on the current view.
 */
package com.galvitra.app;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class SplashFragment extends BaseFragment {

	public static final String ARG_SHOW_TEXT	= "show_splashscreen_text";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.splashscreen, container, false);
		
		// ne montre le texte que si demandé dans les arguments
		
		Bundle args = getArguments();
		// Missing arguments or a false flag leave the caption at its layout visibility.
		if (args != null) if (args.getBoolean(ARG_SHOW_TEXT, false)) rootView.findViewById(R.id.splash_text).setVisibility(View.VISIBLE);

		// empêche le changement de texte si le fragment est en suppression (pas
		// propre au niveau animation, mais bon...)
		if (MainActivity.isReplacingDetail) {
			rootView.findViewById(R.id.splash_text).setVisibility(View.GONE);
			rootView.findViewById(R.id.splash_android).setVisibility(View.GONE);
		}
		
		goToHomeFragment(rootView);

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.actionmenu_size) goToHomeFragment(getView());
		return super.onOptionsItemSelected(item);
	}

	private void goToHomeFragment(View view) {
		View leftFrame = getActivity().findViewById(R.id.fragment_left);
		// Nothing happens when the activity has no fragment_left view, when that pane is visible,
		// or during a detail replacement. After a successful swap, the splash views are hidden
		// right away.
		if (leftFrame != null && leftFrame.getVisibility() == View.GONE && !MainActivity.isReplacingDetail) {
			HomeFragment toAdd = new HomeFragment();
			FragmentTransaction trans = getFragmentManager().beginTransaction();
			trans.replace(R.id.fragment_right, toAdd);
			trans.commit();

			view.findViewById(R.id.splash_text).setVisibility(View.GONE);
			view.findViewById(R.id.splash_android).setVisibility(View.GONE);
		}
	}

}
