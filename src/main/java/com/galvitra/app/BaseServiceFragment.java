/*
 * Fragment base that builds server URLs, going through the local network when allowed. Every
 * onCreate stores the application's LAN service in a static field shared by all instances. getURL
 * chooses a LAN path when the option permits it and a path is known for the controller, falling
 * back to the domain from AppSettings. getActionUrl returns one URL for a given controller, or one
 * per known LAN path for RANDOM_CONTROLLER_ID.
 */
package com.galvitra.app;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class BaseServiceFragment extends BaseFragment{

	public enum UrlOption
	{
		NO_LAN_MOD,
		ALLOW_LAN_WHEN_WAN_LOST,
		ALLOW_LAN
	}

	public static final int RANDOM_CONTROLLER_ID = -1;
	/**
	 * Static, so the last fragment created sets it for every instance and for the static getURL,
	 * and it stays set after fragments are destroyed.
	 */
	protected static LanModService service = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service = ((MyApplication)getActivity().getApplication()).acquireLanService();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public static String getURL(String url, UrlOption option, int controllerId)
	{
		// An empty url yields an empty string without touching the service.
		if (url.length() == 0)
			return new String();
		String finalUrl = null;
		// Passe par le réseau local si autorisé et si un chemin local est connu
		if (service != null && !AppSettings.isDirectActivated() && option != UrlOption.NO_LAN_MOD && (option == UrlOption.ALLOW_LAN || (!service.isWanReachable() && option == UrlOption.ALLOW_LAN_WHEN_WAN_LOST)))
		{
			// The LAN is used only with a service, with direct mode off, and when the option is
			// ALLOW_LAN, or ALLOW_LAN_WHEN_WAN_LOST while the WAN is unreachable.
			String lanPath = service.getPath(controllerId);
			if (lanPath != null)
				finalUrl = AppSettings.generateFinalUrl(url, lanPath);
		}
		// Covers both a refused LAN and a controller with no known local path.
		if (finalUrl == null)
			finalUrl = AppSettings.generateFinalUrl(url, AppSettings.getDomain());
		return finalUrl;
	}
	
	public List<String> getActionUrl(String url, int controllerId)
	{
		List<String> ret = new ArrayList<String>();
		
		if (service != null)
		{
			if (controllerId == RANDOM_CONTROLLER_ID)
			{
				// One URL per known path; if there is none, or the enumeration is present but
				// empty, the domain URL.
				Enumeration<String> paths = service.getAllPaths();
				if (paths != null)
				{
					while (paths.hasMoreElements())
					{
						String path = paths.nextElement();
						ret.add(AppSettings.generateFinalUrl(url, path));
					}
				}
				if (ret.isEmpty())
				{
					// AppSettings.getURL is used whenever no local path is known or no service
					// exists.
					ret.add(AppSettings.getURL(url));
				}
			}
			else
			{
				String path = service.getPath(controllerId);
				if (path != null)
					ret.add(AppSettings.generateFinalUrl(url, path));
				else
					ret.add(AppSettings.getURL(url));
			}
		}
		else
		{
			ret.add(AppSettings.getURL(url));
		}
		
		return ret;
	}
}
