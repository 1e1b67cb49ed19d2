/*
 * Holds app-wide settings as static state and builds the server URLs the app requests. Most values
 * live in the default SharedPreferences of the application context and are read lazily into static
 * caches, where null, -1 or Long.MAX_VALUE marks a value not yet loaded. Some setters also write
 * to preferences; others change only the cache. Relative paths go through getURL to
 * generateFinalUrl, which prefixes the selected server domain or, when a direct box IP is set,
 * that IP over http, then appends language, platform and version parameters. Image helpers build
 * such paths from fixed folders, camera helpers format a host with the shard value, and the
 * webview builders attach the user id, a dark theme flag and a stored session id.
 */
package com.galvitra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;
import java.util.regex.Pattern;

public class AppSettings {

	public static final int DECONNEXION_REQUEST = 0;

	public static final int GROUP_ID_DEMO = 4;

	//DELAY
	public static final long CLOSE_ACTIVITY_AFTER_DELAY = 300;
	
	/* Statics */
	
	private static final String domainProd = "https://m.homectl.example";
	private static final String iconImgPath = "/img/mdm/";
	/**
	 * The %s receives getShard(), which may be empty; the two camera patterns below are filled the
	 * same way.
	 */
	private static final String cameraPath = "https://camera%s.homectl.example/secure/";
	private static final String cameraPathwithoutSecure = "https://camera%s.homectl.example/";
	private static final String cameraOverlayPath = "https://camera%s.homectl.example/diff03/";
	private static final String imgPath = "/img/";
	private static final String buttonImgPath = "/img/btn/";
	private static final String domainDev = "https://devmobile.homectl.example";
	private static final String domainRec = "https://recmobile.homectl.example";
	private static final String IPV4_PATTERN = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
	/* Singleton values */
	private static Integer currentControllerId = null;
	/**
	 * domain, themePath and icon_bg are null until first loaded from preferences; locale has no
	 * loader and stays null until setLocale is called.
	 */
	private static String domain = null;
	private static String locale = null;
	private static String themePath = null;
	private static String icon_bg = null;
	/**
	 * Long.MAX_VALUE means not loaded yet, so getTzOffset reads the preference only on its first
	 * call.
	 */
	private static long tz_offset = Long.MAX_VALUE;
	/**
	 * -1 means not cached; getGroupId caches only a value that was found in preferences.
	 */
	private static int groupId = -1;
	private static String localDirectIp = null;
	/**
	 * Marks direct mode as off; in preferences it is stored as the absence of the box_ip key.
	 */
	private static final String IP_NO_DIRECT = "0.0.0.0";
	
	
	public static String getIP() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		return prefs.getString("ip", "0.0.0.0");
	}
	
	/**
	 * A stored value of 1 becomes empty, so it adds no suffix to the camera host; any other value,
	 * such as 2, is inserted where the camera patterns put %s.
	 */
	public static String getShard() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		String prefValue = prefs.getString("s", "");
		if ((prefValue != null) && (prefValue.equals("1")))
		{
			prefValue = "";
		}
		return prefValue;
	}
	
	public static String getMachine() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		return prefs.getString("m", "");
	}
	
	/**
	 * A missing preference yields 0 but leaves the cache at -1, so every later call reads
	 * preferences again until a value is stored.
	 */
	public static int getGroupId() {
		if (groupId == -1) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
			int group_id = prefs.getInt("group_id", -1);
			if (group_id == -1) group_id = 0; //If it is not defined, we use 0 without caching it.
			else groupId = group_id;
			
			return group_id;
		}
		
		return groupId;
	}
	
	/**
	 * Updates the cache and writes the value synchronously with commit.
	 */
	public static void setGroupId(int id) {
		groupId = id;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		prefs.edit().putInt("group_id", id).commit();
	}
	
	/**
	 * The first call caches either the stored box_ip or IP_NO_DIRECT, so the result is not null
	 * unless setDirectIp(null) cleared the cache.
	 */
	public static String getDirectIp() {
		if (localDirectIp == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
			String directIp = prefs.getString("box_ip", null);
			if (directIp == null) directIp = IP_NO_DIRECT;
			localDirectIp = directIp;
		}
		
		return localDirectIp;
	}
	
	public static boolean setDirectIp(String ip) {
		if (ip != null && ip.equals(IP_NO_DIRECT)) {
			localDirectIp = IP_NO_DIRECT;
			PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit().remove("box_ip").commit();
		}
		else if (ip != null && !Pattern.compile(IPV4_PATTERN).matcher(ip).matches()) {
			return false;
		}
		else {
			localDirectIp = ip;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
			prefs.edit().putString("box_ip", ip).commit();
		}
		
		return true;
	}
	
	/**
	 * True only when the cached IP is not null and differs from 0.0.0.0.
	 */
	public static boolean isDirectActivated() {
		return (getDirectIp() != null && !IP_NO_DIRECT.equals(getDirectIp()));
	}
	
	/**
	 * Reads server_domain, which defaults to prd, and resolves it through setDomain; that also
	 * writes the key back.
	 */
	public static String getDomain() {
		if (domain == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
	        String server = prefs.getString("server_domain", "prd");
	        setDomain(server);
		}
		
		return domain;
	}
	
	/**
	 * dev and rec select their own hosts, and any other key selects production; serverDomain must
	 * be non-null because equals is called on it. The short key is persisted, not the resolved
	 * URL.
	 */
	public static void setDomain(String serverDomain) {
		if (serverDomain.equals("dev"))
			domain = domainDev;
		else if (serverDomain.equals("rec"))
			domain = domainRec;
		else domain = domainProd;
			
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		prefs.edit().putString("server_domain", serverDomain).commit();
	}
	
	/**
	 * Only in memory; setLocale must run before URLs are built for the lng parameter to carry a
	 * value.
	 */
	public static String getLocale() {
		return locale;
	}
	
	public static void setLocale(String l) {
		locale = l;
	}
	
	public static String generateFinalUrl(String url, String domain) {
		String prefix = domain;
		if (isDirectActivated()) {
			prefix = "http://" + getDirectIp();
		}
		
		StringBuilder sb = new StringBuilder();
		if (url.indexOf('?') == -1) sb.append(prefix).append(url+"?lng="+locale+"&app=android"+"&version="+BuildConfig.VERSION_CODE);
		else sb.append(prefix).append(url+"&lng="+locale+"&app=android"+"&version="+BuildConfig.VERSION_CODE);
		return sb.toString();
	}
	
	public static String getURL(String url) {
		return generateFinalUrl(url, getDomain());
	}
	
	/**
	 * An empty name returns an empty string and builds no URL. Example: theme 01 and check_yes.png
	 * give the path /img/mdm/01/check_yes.png before getURL adds host and parameters.
	 */
	public static String getIconImgUrl(String img) {
		if (img.length()==0) {
			return new String();
		}
		StringBuilder sb = new StringBuilder();
		sb.append(iconImgPath).append(AppSettings.getTheme()).append("/").append(img);
		return getURL(sb.toString());
	}
	public static String getIconImgUrlNoTheme(String img) {
		if (img.length()==0) {
			return new String();
		}
		StringBuilder sb = new StringBuilder();
		sb.append(iconImgPath).append(img);
		return getURL(sb.toString());
	}

	public static String getButtonImgUrl(String img) {
		if (img.length()==0) {
			return new String();
		}
		StringBuilder sb = new StringBuilder();
		sb.append(buttonImgPath).append(img);
		return getURL(sb.toString());
	}
	
	/**
	 * An unset controller id reads as 0.
	 */
	public static int getCurrentControllerId() {
		if (currentControllerId != null)
			return currentControllerId;
		
		return 0;
	}
	
	public static void setCurrentControllerId(Integer value) {
		currentControllerId = value;
	}
	
	/**
	 * The box address is looked up for the current controller id, but the session key uses the
	 * controllerId argument; PHPSESSID is appended only if that session key exists.
	 */
	public static String getLanConfigURL(String userId, int controllerId)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		String boxIpAddress = prefs.getString("box_ip_address_"+getCurrentControllerId(), null);
		String finalUrl = String.format(Locale.FRANCE, "http://%s/config/?login=%s&from=homectl-android-webview", boxIpAddress,userId);
		if (prefs.contains("php_session_" + controllerId))
		{
			finalUrl += "&PHPSESSID="+ prefs.getString("php_session_" + controllerId, null);
		}
		return finalUrl;
	}
	
	/**
	 * userId and the WAN session come from the application context's preferences, while the tem
	 * flag, giving dark_theme 1 or 0, is read from baseContext's preferences. The other webview
	 * builders below follow the same pattern for other pages.
	 */
	public static String getPeriphWebviewURL(Context baseContext)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		String userId = prefs.getString("user_id", null);
		final SharedPreferences basePrefs = PreferenceManager.getDefaultSharedPreferences(baseContext);
		int darkTheme = basePrefs.getBoolean("tem", false) ? 1 : 0;
		String phpSessionValue = prefs.getString("php_session_" + "WAN", null);
        String finalUrl = String.format(Locale.FRENCH,"%s/devices.php?user_id=%s&mode=mobile&app=android&dark_theme=%d&PHPSESSID=%s", getDomain(), userId, darkTheme, phpSessionValue);
        Log.d("[WEB_WIDGET]", "Opening ["+finalUrl+"]");
		return finalUrl;
	}

	/**
	 * Same as the one-argument form with controller_module_id appended.
	 */
	public static String getPeriphWebviewURL(Context baseContext, int controllerModuleId)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		String userId = prefs.getString("user_id", null);
		final SharedPreferences basePrefs = PreferenceManager.getDefaultSharedPreferences(baseContext);
		int darkTheme = basePrefs.getBoolean("tem", false) ? 1 : 0;
		String phpSessionValue = prefs.getString("php_session_" + "WAN", null);
		String finalUrl = String.format(Locale.FRENCH,"%s/devices.php?user_id=%s&mode=mobile&app=android&dark_theme=%d&PHPSESSID=%s&controller_module_id=%d", getDomain(), userId, darkTheme, phpSessionValue, controllerModuleId);
		Log.d("[WEB_WIDGET]", "Opening for module id ["+finalUrl+"]");
		return finalUrl;
	}

	public static String getAgendaWebviewURL(Context baseContext)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		String userId = prefs.getString("user_id", null);
		final SharedPreferences basePrefs = PreferenceManager.getDefaultSharedPreferences(baseContext);
		int darkTheme = basePrefs.getBoolean("tem", false) ? 1 : 0;
		String phpSessionValue = prefs.getString("php_session_" + "WAN", null);
        String finalUrl = String.format(Locale.FRENCH,"%s/agenda.php?user_id=%s&mode=mobile&app=android&dark_theme=%d&PHPSESSID=%s", getDomain(), userId, darkTheme, phpSessionValue);
		return finalUrl;
	}
	
	public static String getProgrammingWebviewURL(Context baseContext)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		String userId = prefs.getString("user_id", null);
		final SharedPreferences basePrefs = PreferenceManager.getDefaultSharedPreferences(baseContext);
		int darkTheme = basePrefs.getBoolean("tem", false) ? 1 : 0;
		String phpSessionValue = prefs.getString("php_session_" + "WAN", null);
        String finalUrl = String.format(Locale.FRENCH,"%s/programming.php?user_id=%s&mode=mobile&app=android&dark_theme=%d&PHPSESSID=%s", getDomain(), userId, darkTheme, phpSessionValue);
		return finalUrl;
	}
	
	public static String getRulesWebviewURL(Context baseContext)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		String userId = prefs.getString("user_id", null);
		final SharedPreferences basePrefs = PreferenceManager.getDefaultSharedPreferences(baseContext);
		int darkTheme = basePrefs.getBoolean("tem", false) ? 1 : 0;
		String phpSessionValue = prefs.getString("php_session_" + "WAN", null);
        String finalUrl = String.format(Locale.FRENCH,"%s/rules.php?user_id=%s&mode=mobile&app=android&dark_theme=%d&PHPSESSID=%s", getDomain(), userId, darkTheme, phpSessionValue);
		return finalUrl;
	}
	
	public static String getCustomWidgetURL(final int userWidgetId, final int id_periph, final int panel_id, final int controller_id, String typeEtImgUrl, PanelFragment panelFragment, final int darkTheme)
	{
		// typeEtImgUrl is appended as-is after dark_theme, so it must be empty or start with &.
		String path = String.format(Locale.FRENCH, "/custom_widget.php?m=%s&mode=mobile&app=android&user_widget_id=%d&controller_module_id=%d&panel_id=%d&dark_theme=%d%s",AppSettings.getMachine(), userWidgetId, id_periph, panel_id, darkTheme, typeEtImgUrl);
		String finalUrl = PanelFragment.getURL(path, BaseServiceFragment.UrlOption.ALLOW_LAN, controller_id);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		String finalUrl_new, phpSession_value;
		// A URL outside the remote domain goes through the LAN and uses the controller's session
		if (!finalUrl.contains(".homectl.example/custom_widget.php"))
		{
			phpSession_value = prefs.getString("php_session_" + controller_id, null);
		}
		else
		{
			phpSession_value = prefs.getString("php_session_" + "WAN", null);
		}
		// String.replace changes every occurrence of the domain suffix, putting getMachine() just
		// in front of it; PHPSESSID is appended whichever session was chosen.
		finalUrl_new = finalUrl.replace(".homectl.example", getMachine()+".homectl.example") + "&PHPSESSID=" + phpSession_value;
		return finalUrl_new;
	}
	
	/**
	 * Empty names give an empty string; otherwise the path is /img/ plus the name, completed by
	 * getURL.
	 */
	public static String getImgUrl(String img) {
		if (img.length()==0) {
			return new String();
		}
		StringBuilder sb = new StringBuilder();
		sb.append(imgPath).append(img);
		return getURL(sb.toString());
	}

	/**
	 * Caches the full URL, not the file name, so it keeps the domain and theme in force when first
	 * built until setIconBgURL replaces it; fond1.png is used when no icon_bg is stored.
	 */
	public static String getIconBgURL() {
		if (icon_bg == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
			icon_bg = prefs.getString("icon_bg", "fond1.png");
			icon_bg = getButtonImgUrl(icon_bg);
		}
		return icon_bg;
	}

	/**
	 * Rebuilds the cached URL from a file name; nothing is written to preferences.
	 */
	public static void setIconBgURL(String value) {
		icon_bg = getButtonImgUrl(value);
	}

	/**
	 * A null or empty name returns an empty string; otherwise the formatted camera host is
	 * followed by the name.
	 */
	public static String getCameraUrl(final String periphName)
	{
		if ((periphName != null) &&  (periphName.length()!=0))
		{
			StringBuilder sb = new StringBuilder();
			sb.append(String.format(cameraPath, AppSettings.getShard())).append(periphName);
			return sb.toString();
		}
		else
			return "";
	}

	public static String getCameraUrlWithoutSecure(final String periphName)
	{
		if ((periphName != null) &&  (periphName.length()!=0))
		{
			StringBuilder sb = new StringBuilder();
			sb.append(String.format(cameraPathwithoutSecure, AppSettings.getShard())).append(periphName);
			return sb.toString();
		}
		else
			return "";
	}

	public static String getCameraOverlayUrl(final String periphName)
	{
		if ((periphName != null) &&  (periphName.length()!=0))
		{
			StringBuilder sb = new StringBuilder();
			sb.append(String.format(cameraOverlayPath, AppSettings.getShard())).append(periphName);
			return sb.toString();
		}
		else
			return "";
	}

	/**
	 * A missing preference gives 0, and that 0 is cached too.
	 */
	public static long getTzOffset() {
		if (tz_offset == Long.MAX_VALUE) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
			tz_offset = prefs.getLong("tz_offset", 0);
		}
		return tz_offset;
	}
	
	/**
	 * Only the cache changes; after a restart getTzOffset returns the stored preference again.
	 */
	public static void setTzOffset(long offset) {
		tz_offset = offset;
	}
	
	/**
	 * Defaults to 01 when no theme is stored; setTheme changes only the cache.
	 */
	public static String getTheme() {
		if (themePath == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
			themePath = prefs.getString("theme", "01");
		}
		return themePath;
	}
	
	public static void setTheme(String theme) {
		themePath = theme;
	}

	/**
	 * True only when a connectivity service exists, there is an active network, and that network
	 * is connected or connecting.
	 */
	public static boolean hasNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null)
        {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null)
            {
                return activeNetwork.isConnectedOrConnecting();
            }
        }

        return false;
    }
}
