package com.galvitra.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part that Robolectric leaves out: MyApplication binds LanModService as it starts, so
 * the service the system would create is registered for that binding first. Everything else is
 * MyApplication's own.
 */
public class HostApplication extends MyApplication {

	/** The app's LanModService, bound and started as the system would. */
	static LanModService lanService;

	@Override
	public void onCreate() {
		// The previous test's process ends here, and its service's checks with it.
		if (lanService != null) lanService.onDestroy();
		Intent bind = new Intent(this, LanModService.class);
		ServiceController<LanModService> service = Robolectric.buildService(LanModService.class, bind);
		lanService = service.get();
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(this, LanModService.class), lanService.onBind(bind));
		super.onCreate();
		service.create();
	}
}
