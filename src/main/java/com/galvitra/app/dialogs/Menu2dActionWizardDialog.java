package com.galvitra.app.dialogs;

import com.galvitra.app.data.Widget2d;

/**
 * Menu dialog for the action wizard; it only records its menu type and the widget.
 */
public class Menu2dActionWizardDialog extends Menu2dDialog {
	
	private Widget2d widget2d;
	
	public Menu2dActionWizardDialog() {
		super();
		mMenuType = MenuType.ActionWizard;
	}
	
	public void setWidget2d(Widget2d widget) {
		widget2d = widget;
	}
}
