package com.galvitra.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.galvitra.app.data.Controllers;
import com.galvitra.app.network.GalvitraHttpClient;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LanModService extends Service {

    // Lan connection type used inside startService intent extra
    public static final int LAN_ALL = 0, LAN_ONLY = 1, LAN_STOP = 2;
    public static final String START_LAN = "start_lan";
    public static final String BROADCAST_FILTER = "com.galvitra.app.LanModChange";
    public static final String BROADCAST_TYPE_MSG = "message_type", BROADCAST_REFRESH_MENU = "refresh_menu";
    public static final String BROADCAST_SERVER_DOMAIN = "new_server_domain", BROADCAST_LAN_STATE = "is_lan_reachable";
    public static final String BROADCAST_AUTO_SYNCHRO_DATE = "auto_synchro_date";
    public static final int BROADCAST_TYPE_LAN = 0, BROADCAST_TYPE_SYNCHRO = 1, BROADCAST_TYPE_ENV = 2;

    /** list of controllers */
    private ArrayList<Controllers.Controller> controllerList;

    /** Worker thread */
    private ExecutorService mExecutor;
    /** Timer */
    private Timer mTimer;
    
    /** Interface for clients that bind */
    private final IBinder mBinder = new LanModBinder();

    /** contains info to LAN mode */
    private ConcurrentHashMap<Integer, String> lanModInfo;
    /** contains info to WAN mode */
    private AtomicBoolean isWanReachable;
       

    /**
     * Class used for the client Binder. Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LanModBinder extends Binder {
        public LanModService getService() {
            // Return this instance of LocalService so clients can call public
            // methods
            return LanModService.this;
        }
    }

    /**
     * Let's do our work
     */
    @Override
    public void onCreate() {
        // Worker thread
        mExecutor = Executors.newSingleThreadExecutor();
        // Create lanModInfo which contains path to all use controllers
        lanModInfo = new ConcurrentHashMap<Integer, String>(3, 0.9f, 1);
        // WAN is considered reachable until a check fails
        isWanReachable = new AtomicBoolean(true);
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
    }

    /**
     * The service is starting, due to a call to startService().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent == null) {
            // Restart alarm timer
            launchTimer();
    	} else {
    		switch (intent.getIntExtra(START_LAN, LAN_STOP)) {
    			case LAN_ALL:
    				// Restart alarm timer
    				launchTimer();

    				break;
                case LAN_ONLY:
                    // Launch LAN mode
                    try {
                        launchLanMod(getApplicationContext());
                    } catch (RejectedExecutionException e) {
                        Log.e("[LanMod - IOException]", e.getLocalizedMessage(), e);
                    }
                    break;
    			default:
    				stopLanMod();

    				break;
    		}
    	}

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

	/**
	 * The service is being bind, due to a call to bindService()
	 */
	@Override
	public IBinder onBind(Intent intent) {

		return mBinder;
	}

	public void launchTimer() {
    	controllerList = Controllers.get();

    	if (mTimer != null) {
    		mTimer.cancel();
    		mTimer.purge();
    		mTimer = null;
    	}

    	TimerTask task = new NetworkTimerTask();
    	mTimer = new Timer("galvitra.networktimer", true);
    	// Wait 0ms, then repeat every 30s
    	mTimer.schedule(task, 0L, 30000L);
    }

    private class NetworkTimerTask extends TimerTask {
		@Override
		public void run() {
            if (!BackgroundDetect.isAppInBackground()) {
            	try {
            		launchLanMod(getApplicationContext());
            		launchWanMod();
            	} catch (RejectedExecutionException e) {
            		Log.e("[LanMod - IOException]", e.getLocalizedMessage(), e);
            	}
            }
        }
	}

	public boolean hasMultipleControllers() {
		return (this.controllerList != null && this.controllerList.size() > 1) ? true : false;
	}

    /**
     * Find LAN galvitra and keep it for future use.
     * <p>The checks run on the worker thread.</p>
     *
     * @param context Context used for connectivity and preferences
     */
    public void launchLanMod(final Context context) {

        // When using the direct connection mode, don't need to test LAN mode
        // Beware! WAN mode is also not needed in this situation, but the timer test it!
        if (AppSettings.isDirectActivated())
            return;

        // Test Wi-Fi
        ConnectivityManager mConMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!mConMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            // Not even connected to Wi-Fi
            stopLanMod();
            return;
        }

        // Update controller if reference is null
        if (controllerList == null)
            controllerList = Controllers.get();

        try {
            // Test LAN connection on worker thread
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // if at least register in preference
                    if (prefs.getBoolean("lanmode", true) && controllerList != null) {
                        boolean isControllerReachable, isLanSessionOpen;
                        String lanPath;
                        ArrayList<Controllers.Controller> controllerListTemp = (ArrayList<Controllers.Controller>) controllerList.clone();
                        for (int i = 0; i < controllerListTemp.size(); i++) {
                            isControllerReachable = false;
                            isLanSessionOpen = false;
                            lanPath = null;

                            // Tests for LAN connection:
                            // ping with TCP (need permission INTERNET instead of ACCESS_WIFI_STATE):
                            try {
                                final InetSocketAddress isa = new InetSocketAddress(controllerListTemp.get(i).getIp(), 80);
                                final Socket socket = new Socket();
                                socket.connect(isa, 2000); // can throw SocketTimeoutException
                                try {
                                    socket.close(); // can throw IOException
                                } catch (Exception e) {
                                }
                                isControllerReachable = true;
                            } catch (Exception e) {
                            }
                            
                            if (isControllerReachable) {
                                // Get LAN dedicated web page
                                String webpage = "http://" + controllerListTemp.get(i).getIp() + "/lan.html"; // the webpage as a string
                                HttpGet request = new HttpGet(webpage);
                                BasicResponseHandler handler = new BasicResponseHandler();
                                ByteArrayInputStream inputStream;
                                JsonReader reader;
                                String data = null;
                                try {
                                    data = GalvitraHttpClient.getInstance().execute(request, handler);
                                    if (data != null) { // if lan.html is available
                                        inputStream = new ByteArrayInputStream(data.getBytes());
                                        reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            if (reader.nextName().equals("controller_id")) {
                                                int controllerId = reader.nextInt();
                                                if (Controllers.hasController(controllerId) == true) { // a controller in our database match with id we got
                                                    isLanSessionOpen = verifyLoginOnLan(controllerListTemp.get(i));
                                                    // if not logged in, we create php session
                                                    if (isLanSessionOpen == false)
                                                        isLanSessionOpen = loginOnLan(context, controllerListTemp.get(i));
                                                }
                                            } else {
                                                reader.skipValue();
                                            }
                                        }
                                        reader.endObject();
                                        reader.close();
                                    }
                                } catch (IOException e) {
                                    isLanSessionOpen = false;
                                }
                            }
                            if (isLanSessionOpen) {
                                lanPath = "http://" + controllerListTemp.get(i).getIp();
                            }

                            if (lanPath != null)
                                lanModInfo.put(controllerListTemp.get(i).getId(), lanPath);
                            else
                                lanModInfo.remove(controllerListTemp.get(i).getId());
                            // Protect iteration to fail if main activity remove controller from list
                            if (controllerList != null && controllerList.size() > i
                                && controllerList.get(i).getId() == controllerListTemp.get(i).getId()) {
                                if (isLanSessionOpen) {
                                    controllerList.get(i).setIsLanReachable(true);
                                } else {
                                    controllerList.get(i).setIsLanReachable(false);
                                }
                            }
                        }
                    } else {
                        // Remove all controllers from LAN mode
                        lanModInfo.clear();
                    }

                    // Send message to activity in order to update fragment with invalidateOptionMenu
                    if (isLanReachable())
                        sendBroadcastMessage(true);
                    else {
                        stopLanMod(); // Stop LAN mode
                    }
                }
            });
        } catch (Exception e) {
            // RejectedExecutionException from Executor
            Log.e("[LanMod - IOException]", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Verify if login on LAN is still open on controller
     * <p>We test if we are still logged</p>
     *
     * @param controller Controller to test
     * @return true if LAN mode is open
     */
    private boolean verifyLoginOnLan(Controllers.Controller controller) {
        boolean isLanLog = false;
        try {
            // json_last_value is a quick verification, need just something quick
            String path = "http://" + controller.getIp() + "/json_last_values.php?app=android";
            HttpGet request = new HttpGet(path);
            Log.v("verifyLoginOnLan", "url=[" + path + "]");
            BasicResponseHandler handler = new BasicResponseHandler();
            String response = GalvitraHttpClient.getInstance().execute(request, handler);
            ByteArrayInputStream inputStream;
            JsonReader reader = null;
            try {
                inputStream = new ByteArrayInputStream(response.getBytes());
                reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            } catch (IllegalStateException e) {
                // Nothing to do: the session is then reported as not open
            }
            if (reader != null) {
                // Only trusted once the whole answer has been parsed
                boolean isLogged = false;
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        if (reader.nextInt() == 0) {
                            // status == 0  <=> first match
                            reader.skipValue();
                            String status = reader.nextString();
                            reader.skipValue();
                            reader.skipValue();
                            reader.skipValue();
                            if (!status.equals("disconnected")) { // session is still open
                                isLogged = true;
                            }
                        } else {
                            // Don't need this result
                            while (reader.peek() != JsonToken.END_ARRAY) {
                                reader.skipValue();
                            }
                        }
                    }
                    reader.endArray();
                }
                reader.endArray();
                reader.close();
                isLanLog = isLogged;
            }

        } catch (IOException e) {
            // ClientProtocolException HttpRequest, IOException BufferedInputStream
            Log.e("[LanMod - IOException]", e.getLocalizedMessage(), e);
        } catch (IllegalStateException e) {
            // IllegalStateException thrown by JsonReader
            Log.e("[LanMod - IOException]", e.getLocalizedMessage(), e);
        }

        return isLanLog;
    }


    /**
     * Login on LAN controller
     *
     * @param context    Context of application
     * @param controller Controller used for login request
     * @return true if login is complete
     * @throws ClientProtocolException
     * @throws IOException
     */
    private boolean loginOnLan(Context context, Controllers.Controller controller) throws ClientProtocolException, IOException {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String username = sharedPref.getString("username", null);
        String password = sharedPref.getString("password", null);
        String remember = sharedPref.getString("save", null);
        String serverDomain = sharedPref.getString("server_domain", "prd");

        if (username == null || password == null || serverDomain == null)
            return false;

        List<NameValuePair> loginParameters = new ArrayList<NameValuePair>(2);
        loginParameters.add(new BasicNameValuePair("connexion", "mobile"));
        loginParameters.add(new BasicNameValuePair("of", password));

        if (remember != null) {
            loginParameters.add(new BasicNameValuePair("save", "1"));
        } else {
            loginParameters.add(new BasicNameValuePair("save", "0"));
        }

        if (serverDomain.equals("prd") == false) {
            // Remove type of server (rec. or dev.)
            loginParameters.add(new BasicNameValuePair("user_login", username.substring(2)));
        } else {

            loginParameters.add(new BasicNameValuePair("user_login", username));
        }

        String url = "http://" + controller.getIp() + "/log_post.php?lan=1&app=android";

        HttpPost request = new HttpPost(url);
        request.setEntity(new UrlEncodedFormEntity(loginParameters));
        BasicResponseHandler handler = new BasicResponseHandler();

        String response = null;
        try {
            // Execute HTTP POST login
            response = GalvitraHttpClient.getInstance().execute(request, handler);
            JSONObject json = new JSONObject(response);
            if ((json.has("success") && json.getBoolean("success") == true)) {
                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
                String sessionString = "";
                if (json.has("session")) {
                    sessionString = json.getString("session");
                }
                shared.edit().putString("php_session_" + controller.getId(), sessionString).commit();
                return true;
            } else {
                // Login failed
                return false;
            }
        } catch (JSONException e) {
            // JSONException from new JSONObject(response)
            return false;
        }
    }

    public void stopLanMod() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                lanModInfo.clear();
                sendBroadcastMessage(false);
            }
        });
    }

    /**
     * Checks on the worker thread whether the main controller is reachable through WAN
     * and whether the server domain or the auto synchro date changed.
     */
    private void launchWanMod() {

        // Execute HTTP main controller test on worker thread
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean noFailure = true;

                try {
                    // URL request
                    String path = AppSettings.getURL("/json_last_values.php?check_update=1");
                    Log.v("LanModeService", "url=[" + path + "]");

                    HttpGet request = new HttpGet(path);
                    BasicResponseHandler handler = new BasicResponseHandler();
                    String response = GalvitraHttpClient.getInstance().execute(request, handler);

                    // Parse JSON answer
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(response.getBytes());
                    JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

                    String serverDomain, autoSynchroDate, idSign;

                    // Read array values
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginArray(); // second array
                            while (reader.hasNext()) {
                                if (reader.nextInt() == 0) {
                                    // status == 0
                                    idSign = null;
                                    serverDomain = null;
                                    autoSynchroDate = null;

                                    reader.skipValue();
                                    if (reader.peek() == JsonToken.STRING) {
                                        idSign = reader.nextString(); // get ID_SIGN
                                    }
                                    reader.skipValue();
                                    reader.skipValue();
                                    reader.skipValue();
                                    if (reader.peek() == JsonToken.STRING) {
                                        serverDomain = reader.nextString(); // get server mode
                                    }
                                    if (reader.peek() == JsonToken.STRING) {
                                        autoSynchroDate = reader.nextString(); // get auto synchro last modification date
                                    }

                                    // skip all other sensor information
                                    while ((reader.peek()) != JsonToken.END_ARRAY) {
                                        reader.skipValue();
                                    }

                                    // Test if user has not been disconnected
                                    if (idSign != null && (idSign.equals("disconnected") == false || loginOnWan())) {
                                        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
                                        testDomainOnWan(sharedPref, serverDomain);
                                        testAutoSynchroOnWan(sharedPref, autoSynchroDate);
                                    } else {
                                        noFailure = false;
                                    }
                                } else {
                                    // Don't need this result, we just want to know if controller is reachable
                                    while (reader.peek() != JsonToken.END_ARRAY) {
                                        reader.skipValue();
                                    }
                                }
                            }
                            reader.endArray(); // end of second array
                        }
                        reader.endArray(); // end of first array
                    } else {
                        // Not an array: treated as a failure
                        noFailure = false;
                    }
                    reader.close();
                } catch (IOException e) {
                    // ClientProtocolException HttpRequest, IOException BufferedInputStream
                    Log.e("[LanModService-IOExcep]", e.getLocalizedMessage(), e);
                    noFailure = false;
                } catch (JSONException e) {
                    // JSONException
                    Log.e("[LanModSrvice-JSNExcep]", e.getLocalizedMessage(), e);
                    noFailure = false;
                } catch (IllegalStateException | NumberFormatException e) {
                    // Unexpected token type or number thrown by JsonReader
                    Log.e("[LanModSrvice-JSNExcep]", e.getLocalizedMessage(), e);
                    noFailure = false;
                }

                if (noFailure) {
                    // Set WAN mode
                    isWanReachable.compareAndSet(false, true);
                } else {
                    isWanReachable.compareAndSet(true, false);
                }
            }
        });
    }

    /**
     * Login on WAN controller
     * <p>Used when the WAN check reports that the session is disconnected.</p>
     * <p>
     * Args for relog user can be empty if nothing is set in settings, result will be false but it is not an issue.
     * </p>
     *
     * @return true if session opened to post server
     * @throws JSONException
     * @throws IOException
     */
    private Boolean loginOnWan() throws JSONException, IOException {
        // Get user info
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        String username = sharedPref.getString("username", null);
        String password = sharedPref.getString("password", null);
        String remember = sharedPref.getString("save", null);
        String serverDomain = sharedPref.getString("server_domain", null);

        // Nothing to log in with
        if (username == null || password == null || serverDomain == null) {
            return false;
        }

        List<NameValuePair> loginParameters = new ArrayList<NameValuePair>(2);
        loginParameters.add(new BasicNameValuePair("connexion", "mobile"));
        loginParameters.add(new BasicNameValuePair("of", password));

        if (remember != null) {
            loginParameters.add(new BasicNameValuePair("save", "1"));
        } else {
            loginParameters.add(new BasicNameValuePair("save", "0"));
        }

        if (serverDomain != null && serverDomain.equals("prd") == false) {
            // Remove type of server (rec. or dev.)
            loginParameters.add(new BasicNameValuePair("user_login", username.substring(2)));
        } else {
            loginParameters.add(new BasicNameValuePair("user_login", username));
        }

        HttpPost request = new HttpPost(AppSettings.getURL("/log_post.php"));
        request.setEntity(new UrlEncodedFormEntity(loginParameters));
        BasicResponseHandler handler = new BasicResponseHandler();

        // Execute HTTP POST login
        String response = GalvitraHttpClient.getInstance().execute(request, handler);
        JSONObject json = new JSONObject(response);
        if ((json.has("success") && json.getBoolean("success") == true)) {
            Log.i("[LanModService]", "Login successfull");
            String sessionString = "";
            if (json.has("session")) {
                sessionString = json.getString("session");
            }
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
            shared.edit().putString("php_session_WAN", sessionString).commit();
            return true;
        } else {
            Log.w("[LanModService]", "Login failure");
            return false;
        }
    }


    /**
     * Test domain server change on galvitra web app and ask for relogging
     *
     * @param sharedPref   Data for main activity
     * @param serverDomain Domain from "info about" item on main controller
     */
    private void testDomainOnWan(SharedPreferences sharedPref, String serverDomain) {
        if (AppSettings.isDirectActivated())
            return;

        // check if user has changed the server domain
        String oldserverDomain = sharedPref.getString("server_domain", "prd");

        // List of all domains
        String[] domains = {"prd", "rec", "dev"};
        if (serverDomain != null && Arrays.asList(domains).contains(serverDomain) && serverDomain.equals(oldserverDomain) == false) { // data is not null and match in domains list and compare server domain
            // Notify MainActivity
            sendBroadcastMessageDomain(serverDomain);
        }
    }

    /**
     * Notify MainActivity that auto synchronization can be done
     *
     * @param autoSynchroDate Last modification date on controller
     */
    private void testAutoSynchroOnWan(SharedPreferences sharedPref, String autoSynchroDate) {
        String previous_server_last_modif = sharedPref.getString("server_last_modif", null);

        if (autoSynchroDate != null) {
            // Parse latest server update date storing on shared preference
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            if (previous_server_last_modif != null) {
                try {
                    Date oldServerDate = fmt.parse(previous_server_last_modif);
                    Date currentServerDate = fmt.parse(autoSynchroDate);
                    if (currentServerDate.compareTo(oldServerDate) != 0) {
                        // Notify MainActivity
                        sendBroadcastMessageSynchro(autoSynchroDate);
                    }
                } catch (ParseException e) {
                    Log.e("[LanModSrve-ParseExcep]", e.getLocalizedMessage(), e);
                }
            } else {
                // Create shared data for next run
                try {
                    fmt.parse(autoSynchroDate); // Verify that last server modified date is valid modification date
                    // If parsing not throw exception, OK
                    sharedPref.edit().putString("server_last_modif", autoSynchroDate).commit();
                } catch (ParseException e) {
                    Log.e("[LanModSrve-ParseExcep]", e.getLocalizedMessage(), e);
                }
            }
        }
    }

    /**
     * Test if at least one controller is reachable through LAN
     * <p>
     * Test is not in background, it's updated when we launch LAN mode
     * </p>
     *
     * @return true if at least one LAN path is known
     */
    public boolean isLanReachable() {
        return lanModInfo.size() != 0;
    }

    /**
     * Get path of the controller whose id is 'controllerId'
     *
     * @param controllerId Id of the wanted controller
     * @return URL of the controller if LAN is available, or null
     */
    public String getPath(int controllerId) {
        if (controllerId == BaseServiceFragment.RANDOM_CONTROLLER_ID) {
            // Return a random controller
            return getRandomPath();
        } else
            return lanModInfo.get(controllerId);
    }

    /**
     * @return the controllerList
     */
    public ArrayList<Controllers.Controller> getControllerList() {
        return controllerList;
    }

    public void setControllerList(ArrayList<Controllers.Controller> controllerListTemp) {
        this.controllerList = controllerListTemp;
    }

    /**
     * Get a random controller
     *
     * @return null or URL of the controller if LAN is available
     */
    public String getRandomPath() {
        Enumeration<String> paths = lanModInfo.elements();
        if (paths.hasMoreElements())
            return paths.nextElement();
        else
            return null;
    }

    /**
     * Get paths of all available controllers
     *
     * @return Enumeration with all paths, null if no controller is available
     */
    public Enumeration<String> getAllPaths() {
        if (lanModInfo.size() != 0)
            return lanModInfo.elements();
        else
            return null;
    }

    /** This class is used as a return of getControllerLanStates() method since a method can't return more than one value */
    public static class ControllerReachability {
        private ArrayList<String> controllerName = new ArrayList<String>();
        private ArrayList<Boolean> controllerLanState = new ArrayList<Boolean>();
        private ArrayList<Boolean> controllerLanShowWebview = new ArrayList<Boolean>();

        public ArrayList<String> getNameList() {
            return controllerName;
        }

        public ArrayList<Boolean> getStateList() {
            return controllerLanState;
        }

        public ArrayList<Boolean> getControllerLanShowWebview() {
            return controllerLanShowWebview;
        }
    }

    /** Test if controller are reachable on LAN */
    public ControllerReachability getControllerLanStates() {

        ControllerReachability reachability = new ControllerReachability();
        ArrayList<String> localControllersNames = reachability.getNameList();
        ArrayList<Boolean> localControllerState = reachability.getStateList();
        ArrayList<Boolean> controllerLanShowMonitoring = reachability.getControllerLanShowWebview();

        if (controllerList != null) {
            for (int i = 0; i < controllerList.size(); i++) {
                localControllersNames.add(MyApplication.getAppContext().getString(R.string.diagnostic_lan) + " "
                                          + controllerList.get(i).getName());
                // LAN state as found by the last LAN check
                localControllerState.add(controllerList.get(i).getIsLanReachable());

                controllerLanShowMonitoring.add(true);
            }
        }

        return reachability;
    }

    public boolean isWanReachable() {
        return isWanReachable.get();
    }

    /**
     * Send message informing that LAN mode can be used. An activity listen this.
     *
     * @param isLanReachable true if at least one controller is reachable through LAN
     */
    private void sendBroadcastMessage(boolean isLanReachable) {
        Intent intent = new Intent(BROADCAST_FILTER);
        intent.putExtra(BROADCAST_TYPE_MSG, BROADCAST_TYPE_LAN);
        intent.putExtra(BROADCAST_LAN_STATE, isLanReachable);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Notify the activity that user changed server domain on galvitra web app
     * <p>This event is an information from WAN server sent by the last server communication</p>
     *
     * @param newServerDomain new server domain name
     */
    private void sendBroadcastMessageDomain(String newServerDomain) {
        Intent intent = new Intent(BROADCAST_FILTER);
        intent.putExtra(BROADCAST_TYPE_MSG, BROADCAST_TYPE_ENV);
        intent.putExtra(BROADCAST_SERVER_DOMAIN, newServerDomain);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Notify the activity that user changed auto sync on galvitra web app
     * <p>This event is an information from WAN server sent by the last server communication</p>
     *
     * @param newAutoSynchroDate Value of the last update date
     */
    private void sendBroadcastMessageSynchro(String newAutoSynchroDate) {
        Intent intent = new Intent(BROADCAST_FILTER);
        intent.putExtra(BROADCAST_TYPE_MSG, BROADCAST_TYPE_SYNCHRO);
        intent.putExtra(BROADCAST_AUTO_SYNCHRO_DATE, newAutoSynchroDate);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
