/*
 * Top-level background menu whose five buttons each record the follow-up action as the menu type
 * and close the dialog. onDismiss then reports that type to the listener, which is how the choice
 * is passed on. Closing without pressing a button reports Default, the value set by the
 * constructor.
 */
package com.galvitra.app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galvitra.app.AppSettings;
import com.galvitra.app.R;

public class Menu2dBackgroundDialog extends Menu2dDialog {

	public Menu2dBackgroundDialog() {
		mMenuType = MenuType.Default;
	}
    
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.choose_existing_image:
				// In the demo group this option is refused: the type is reset so no follow-up
				// happens, a toast explains why, and the dialog stays open.
				if (AppSettings.getGroupId() == AppSettings.GROUP_ID_DEMO) { // demo
					mMenuType = MenuType.Default;		        
			        Toast.makeText(getActivity(), R.string.demo_forbidden, Toast.LENGTH_LONG).show();
			        return;
				}
				mMenuType = MenuType.PopChooseExistingBackImg;
				break;
			case R.id.choose_image:
				mMenuType = MenuType.PopChooseBackImg;
				break;
			case R.id.choose_position:
				mMenuType = MenuType.PopChooseBackPosition;
				break;
			case R.id.no_back_image:
				mMenuType = MenuType.RemoveBackImg;
				break;
			case R.id.choose_color:
				mMenuType = MenuType.PopChooseBackColor;
				break;
			// An unlisted id keeps the current type but still dismisses the dialog.
			default:
			}
			dismiss();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.menu2d_background, container, false);
		view.findViewById(R.id.choose_existing_image).setOnClickListener(clickListener);
		view.findViewById(R.id.choose_image).setOnClickListener(clickListener);
		view.findViewById(R.id.no_back_image).setOnClickListener(clickListener);
		view.findViewById(R.id.choose_position).setOnClickListener(clickListener);
		view.findViewById(R.id.choose_color).setOnClickListener(clickListener);
		
		return view;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		if (mListener != null)
			mListener.onMenu2dDismissed(mMenuType, null);
	}
}
