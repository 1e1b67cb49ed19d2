/*
 * Shows one device's position on a Google map with a single marker, draws that device's path for
 * the current day as a red polyline, and lets the user send the phone's own position for that
 * device or start and stop GPS recording. onCreate reads the arguments and connects a Google API
 * client, whose connect callback takes the last known location and starts fused location updates.
 * onViewCreated wires the buttons and asks for the map; onMapReady places the initial marker,
 * starts the path download and schedules a refresh loop that moves the marker, reloads the path
 * and reschedules itself every 20 seconds. mLastLocation is written by the location callbacks and
 * read by the sending code. isDestroying ends the loop, and the "gps_rec" and "gps_rec_end"
 * preferences hold which device is being recorded and until when.
 */
package com.galvitra.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galvitra.app.data.Periph;
import com.galvitra.app.dialogs.RecordGPSDialog;
import com.galvitra.app.network.GalvitraHttpClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

/**
 * The map fragment's own view is nested inside a layout that also holds the map buttons.
 */
public class GeoLocFragment extends SupportMapFragment implements OnMapReadyCallback {
    /**
     * Latest path task only; onDestroy uses it to detach that task from this fragment.
     */
    private WeakReference<GeoRequest> geoRequest;
    /**
     * Not assigned in this class; while it is null the refresh loop fetches nothing but keeps
     * rescheduling.
     */
    public WeakReference<BaseServiceFragment> serviceFragment;

    private int periphId;
    /**
     * Expected as "lat,lng"; onCreate forces "0,0" when there is no comma.
     */
    private String periphValueString;
    private String periphBeautifulDate;
    private String periphName;
    private Integer controllerId;
    /**
     * Set in onDestroy; stops the refresh loop from rescheduling and from drawing after teardown.
     */
    private boolean isDestroying;
    /**
     * True while a forced send waits for a fresh, accurate fix; the location listener sends when
     * one arrives.
     */
    private boolean sendGpsRequested = false;
    /**
     * Kept apart from the map so a type chosen before onMapReady is applied when the map appears.
     */
    private int mapType;
    /**
     * Runs updateRunnable on the thread that created it, so map updates happen on the UI thread.
     */
    private Handler updateMapHandler;
    private GoogleMap map;
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    private LocationListener mLocationListener;
    /**
     * Only one position marker is kept; showMapMarker removes the previous one before adding a new
     * one.
     */
    private Marker mLastPosMarker;
    private ImageButton gpsRecButton;
    private ImageButton mapTypeButton;
    private Polyline mLastPolyline;
    /**
     * In milliseconds; the next refresh is posted only after the previous one finishes, so cycles
     * are 20 s apart plus request time.
     */
    private final static int MAP_REFRESH_DELAY = 20000;
    public static final String GPS_REC_ALARM_INTENT = "com.galvitra.app.GPSREC_ALARM";

    /**
     * Any change to "gps_rec", including the expiry reset written by getGPSRecordingDeviceId,
     * refreshes the record button icon.
     */
    SharedPreferences.OnSharedPreferenceChangeListener spChanged = new
            SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    if ("gps_rec".equals(key)) {
                        updateGpsRecButton();
                    }
                }
            };

    /**
     * Arguments are read before the client is built; without arguments the fragment shows id 0 at
     * position 0,0.
     */
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.periphId = args.getInt("periphId", 0);
            this.periphValueString = args.getString("periphValueString");
            this.periphBeautifulDate = args.getString("periphBeautifulDate");
            this.periphName = args.getString("periphName");
            this.controllerId = args.getInt("controllerId");
        } else {
            this.periphId = 0;
            this.periphValueString = "0,0";
            this.periphBeautifulDate = "";
            this.periphName = "";
            this.controllerId = 0;
        }

        updateMapHandler = new Handler();
        isDestroying = false;
        mapType = GoogleMap.MAP_TYPE_NORMAL;
        mLastPolyline = null;
        // A value such as "12.5" has no comma and becomes "0,0", so the initial marker falls back
        // to 0,0.
        if ( periphValueString.indexOf(',') == -1 ) { periphValueString = "0,0"; }

        mGoogleApiClient = new GoogleApiClient.Builder(this.getActivity())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // request permissions
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                        != PackageManager.PERMISSION_GRANTED ) {
                            // Request code 1; after this return mLastLocation stays as it was
                            // until startLocationListening runs again, for example from a forced
                            // send.
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[] {
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION
                                    }, 1
                            );
                            return ;
                        }
                        else {
                            // The last known fix can be null or old, so fresh updates are
                            // requested right after.
                            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                            startLocationListening();
                        }
                    }
                    @Override
                    public void onConnectionSuspended(int i) {
                        Log.e("[GeoLocActivity]","getGoogleApiClient Connection suspended - " + String.valueOf(i));
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Log.e("[GeoLocActivity]","getGoogleApiClient Connection failed] - " + connectionResult.toString());
                    }
                })
                .addApi(LocationServices.API)
                .build();
        // The connection callbacks above run only after this connect call succeeds.
        if ( mGoogleApiClient != null ) { mGoogleApiClient.connect(); }
        // Unregistered in onDestroy to match this registration.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(spChanged);
    }

    /**
     * The map view is added at index 0 of the FrameLayout, which draws it below any button
     * children of that frame.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Insert the map view into the layout holding the map buttons
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.mapfragment, container, false);
        FrameLayout mapFrame = (FrameLayout)layout.findViewById(R.id.mapFrame);
        View mapParent = super.onCreateView(inflater, mapFrame, savedInstanceState);
        mapFrame.addView(mapParent,0);
        return layout;
    }

    public void onViewCreated (View view, Bundle savedInstanceState) {
        ImageButton sendPositionButton = (ImageButton) view.findViewById(R.id.sendPositionButton);
        sendPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forced send: if the current fix is unusable, a fresh one is acquired and sent
                // once it passes the checks.
                sendGPSPosition(true);
            }
        });

        gpsRecButton = (ImageButton) view.findViewById(R.id.recPositionButton);
        gpsRecButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleGPSRecording();
            }
        });
        // Sets the initial icon here because the preference listener only reacts to later changes.
        updateGpsRecButton();

        mapTypeButton = (ImageButton) view.findViewById(R.id.mapTypeButton);
        mapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between normal and hybrid; the button's selected state marks hybrid.
                mapType = (mapType == GoogleMap.MAP_TYPE_NORMAL) ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL;
                mapTypeButton.setSelected(mapType != GoogleMap.MAP_TYPE_NORMAL);
                // before the map is ready, onMapReady applies the chosen type
                if (map != null) map.setMapType(mapType);
            }
        });
        // onMapReady runs once the map is available and starts the marker, path and refresh loop.
        getMapAsync(this);
    }

    /**
     * Camera moves to zoom 15 only when asked; the refresh loop passes false so it does not reset
     * the user's pan or zoom.
     */
    private void showMapMarker(LatLng position, String title, String snippet, boolean moveCamera) {
        // display position on map, once it is ready (the position button can be tapped before)
        if (map == null) return;
        if (mLastPosMarker != null) { mLastPosMarker.remove(); } // remove last marker if it exists
        mLastPosMarker = map.addMarker(new MarkerOptions().position(position).title(title).snippet(snippet));
        mLastPosMarker.showInfoWindow();
        if ( moveCamera ) { map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15)); }
    }

    /**
     * The order matters: the listener and path task are detached first, isDestroying blocks an
     * in-flight refresh from posting again, and removeCallbacks drops a refresh already queued.
     */
    public void onDestroy() {
        super.onDestroy();

        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(spChanged);
        if ( geoRequest != null && geoRequest.get() != null ) geoRequest.get().mFragment = null;
        // Runs before disconnect because removing location updates goes through the connected
        // client.
        this.stopLocationListening();
        isDestroying = true;
        updateMapHandler.removeCallbacks(updateRunnable);
        if ( mGoogleApiClient != null) { mGoogleApiClient.disconnect(); }
    }

    /**
     * Each call starts a new path task; earlier ones are not cancelled, and only the newest is
     * tracked for onDestroy.
     */
    private void startTask() {
        GeoRequest refreshTask = new GeoRequest(this);
        refreshTask.execute(periphId);
        geoRequest = new WeakReference<>(refreshTask);
    }

    private Runnable updateRunnable = new Runnable() {
        public void run() {
            performMapAutoUpdate();
        }
    };

    /**
     * One refresh cycle: fetch the device's last value in the background, then move the marker,
     * reload the path and post the next cycle.
     */
    private void performMapAutoUpdate() {
        @SuppressLint("StaticFieldLeak") AsyncTask <Integer,Void,LinkedList<String>> autoUpdateTask = new AsyncTask <Integer,Void,LinkedList<String>> (){

            @Override
            protected LinkedList<String> doInBackground(Integer... params) {
                // Arguments arrive in the order passed to execute: periph id first, controller id
                // second.
                Integer periphId = params[0];
                Integer controllerId = params[1];
                LinkedList<LinkedList<String>> values;
                if ( serviceFragment == null ) { return null; }
                BaseServiceFragment fragment = serviceFragment.get();
                String urlSuffix = "/json_last_values.php?cm_list=" + String.valueOf(periphId);
                Log.d("Tick", "Last values GF " + System.currentTimeMillis());
                // Built through BaseServiceFragment with the ALLOW_LAN_WHEN_WAN_LOST option for
                // this controller.
                String url = BaseServiceFragment.getURL(urlSuffix, BaseServiceFragment.UrlOption.ALLOW_LAN_WHEN_WAN_LOST, controllerId);

                HttpGet request = new HttpGet(url);
                BasicResponseHandler handler = new BasicResponseHandler();
                String jsonResponse;
                try {
                    jsonResponse = GalvitraHttpClient.getInstance().execute(request, handler);
                    Gson gson = new Gson();
                    Type listType = new TypeToken<LinkedList<LinkedList<String>>>() {}.getType();
                    // The reply is a list of string lists whose first element is a periph id. An
                    // empty body yields null, the loop below throws, and the catch returns null.
                    values = gson.fromJson(jsonResponse, listType);
                    for (LinkedList<String> periph : values) {
                        // Ids compare as strings, so periph 42 matches an entry like ["42",
                        // "48.85,2.35", timestamp].
                        if ( String.valueOf(periphId).equals(periph.get(0)) ) {
                            return periph;
                        }
                    }
                } catch (Exception e) {
                    Log.e("[GeoLocActivity]", "SendGPS - Exception - " + e.getLocalizedMessage(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(LinkedList<String> periphValue) {
                // Element 1 is "lat,lng" and element 2 a timestamp in yyyy-MM-dd HH:mm:ss. For
                // "48.85,2.35" the marker moves to latitude 48.85, longitude 2.35.
                if ( !isDestroying && periphValue != null ) {
                    try {
                        double newLat = Double.parseDouble(periphValue.get(1).split(",")[0]);
                        double newLng = Double.parseDouble(periphValue.get(1).split(",")[1]);
                        Date lastDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(periphValue.get(2));
                        LatLng position = new LatLng(newLat, newLng);
                        showMapMarker(position, periphName,
                                Periph.getBeautifulDateDelay(getActivity(), lastDate.getTime(), "string", 0), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The path reloads whenever a value was found, even if parsing it failed
                    // above.
                    startTask(); // refresh polyline (path)
                }
                // Rescheduled after failures too, so the loop continues until onDestroy.
                if (!isDestroying) { updateMapHandler.postDelayed(updateRunnable, MAP_REFRESH_DELAY); }
            }
        };
        if ( !isDestroying ) { autoUpdateTask.execute(periphId, controllerId); }
    }

    /**
     * The listener is built once and reused until stopLocationListening clears it; updates are
     * requested every second at high accuracy.
     */
    private void startLocationListening(){
        // start listening for location updates
        if ( mLocationListener == null ) {
            mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.e("[GeoLocActivity]", "LocationListener : got location update");
                    mLastLocation = location;
                    // Stop updates once the location is accurate enough and at most 2 minutes old
                    if ( mLastLocation != null && mLastLocation.getAccuracy() <= 500 &&
                            mLastLocation.getTime() >= new Date().getTime() - 2*60*1000 ) {
                        // The flag is cleared and a non-forced send is used, so a fix that later
                        // fails the checks only shows a toast instead of restarting listening.
                        if ( sendGpsRequested ) {
                            sendGpsRequested = false;
                            sendGPSPosition(false);
                        }
                        stopLocationListening();
                    }
                }
            };
        }

        // Add listener
        if ( mGoogleApiClient != null && mGoogleApiClient.isConnected() ) {
            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(1000);
            mLocationRequest.setFastestInterval(1000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED ) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[] {
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        }, 1
                );
                return ;
            }
            else {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationListener);
            }
        }
    }

    private void stopLocationListening() {
        // removes LocationListener
        if (mLocationListener != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
            // Cleared so the next start builds and registers a new listener.
            mLocationListener = null;
        }
    }

    /**
     * Returns the device id being recorded, or 0. If "gps_rec" is 7 but "gps_rec_end" (ms since
     * epoch) is already past, it writes 0 and returns 0.
     */
    private int getGPSRecordingDeviceId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Long gpsRecEndTime = prefs.getLong("gps_rec_end", 0);
        int retVal = prefs.getInt("gps_rec", 0);
        if ( ( retVal > 0 ) && (gpsRecEndTime < new Date().getTime()) ) {
            // GPS Rec end date has expired, reset device id
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("gps_rec", 0);
            // commit writes synchronously, so callers that read again right after see the reset.
            editor.commit();
            retVal = 0;
        }
        return retVal;
    }

    /**
     * The preference is reset before updateGpsRecButton so the button reads the stopped state.
     */
    private void stopGpsRec() {
        GpsRecReceiver.resetGpsRecPref(getActivity());
        GpsRecReceiver.stopGpsRecAlarm(getActivity());
        updateGpsRecButton();
        GpsRecReceiver.removeGPSRecNotification(getActivity());
    }

    private void updateGpsRecButton() {
        // The stop icon is shown only when the recorded device is the one this map shows.
        if ( getGPSRecordingDeviceId() == periphId ) {
            // recording is on, so set button to stop
            gpsRecButton.setImageResource(R.drawable.ic_action_stop);
        }
        else {
            gpsRecButton.setImageResource(R.drawable.ic_action_record);
        }
    }

    /**
     * Three cases: this device is recording (offer to stop), another device is recording (offer to
     * switch), or none is (open the record dialog).
     */
    private void toggleGPSRecording() {
        int recId = getGPSRecordingDeviceId();
        if ( recId == periphId ) {
            // already recording Gps position for this device, stop it ?
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.dialog_gpsrec_stop_text)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            stopGpsRec();
                            Toast.makeText(getActivity(), R.string.dialog_gpsrec_stopped, Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton(R.string.no, null);
            builder.create().show();
        }
        else if ( recId > 0 ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.dialog_gpsrec_already_text)
                    .setTitle(R.string.dialog_gpsrec_already_title)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            stopGpsRec();
                            // After stopGpsRec the id reads 0, so this call takes the last branch
                            // and opens the dialog for this device.
                            toggleGPSRecording();
                        }
                    })
                    .setNegativeButton(R.string.no, null);
            builder.create().show();
        }
        else {
            // After dismissal, whether recording started is read back from the preference, not
            // from the dialog.
            RecordGPSDialog alert = new RecordGPSDialog(getActivity());
            alert.periphId = periphId;
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    updateGpsRecButton();
                    if ( getGPSRecordingDeviceId() == periphId ) {
                        // start sending GPS location
                        sendGPSPosition();
                        GpsRecReceiver.showGPSRecNotification(getActivity(), getActivity(), periphName);
                    }
                }
            });
            alert.show();
        }
    }

    /**
     * Non-forced send, used when recording starts.
     */
    private boolean sendGPSPosition(){
        return sendGPSPosition(false);
    }

    /**
     * Checks the last fix for presence, accuracy of 500 m or better, and age of at most two
     * minutes; a later failed check overwrites the earlier message.
     */
    private boolean sendGPSPosition(boolean force) {
        boolean canSend=true;
        String errorMessage="";
        // Set before the checks, so a non-forced call also cancels a forced send that was waiting
        // for a fix.
        sendGpsRequested = force;

        // Error if location is not set
        if ( mLastLocation == null) {
            canSend = false;
            errorMessage = MyApplication.getAppContext().getString(R.string.error_gpssend_noloc);
        }

        // Check for accuracy and date
        if (mLastLocation != null && mLastLocation.getAccuracy() > 500 ) {
            canSend = false;
            errorMessage = MyApplication.getAppContext().getString(R.string.error_gpssend_accuracy,
                    String.valueOf(mLastLocation.getAccuracy()));
        }
        if (mLastLocation != null && mLastLocation.getTime() < new Date().getTime() - 2*60*1000 ) {
            canSend = false;
            double diffMin = (new Date().getTime() - mLastLocation.getTime()) / 60000;
            errorMessage = MyApplication.getAppContext().getString(R.string.error_gpssend_accuracy,
                    "d" + String.valueOf(diffMin) );
        }


        // Send position !
        if ( canSend ) {
            // start AsyncTask with request
            return sendGPSPositionRaw();
        }
        else {
            // show the error, or acquire a fresh position when sending was requested
            if ( !force ) { Toast.makeText(MyApplication.getAppContext(), errorMessage, Toast.LENGTH_LONG).show(); }
            else {
                // Forced and unusable: acquire a fresh fix; the location listener sends once it
                // passes the same checks.
                Toast.makeText(MyApplication.getAppContext(), R.string.error_gpssend_acquiring, Toast.LENGTH_LONG).show();
                startLocationListening();
            }
        }
        // False means nothing was sent now, including when a send is pending on a fresh fix.
        return false;
    }

    /**
     * Gson fills these public fields by matching JSON names; success 1 marks an accepted position.
     */
    public static class SendGPSResponse {
        public Integer controller_module_id;
        public Integer success;
    }

    /**
     * Returns true as soon as the task starts; the server's answer is shown only as a toast.
     */
    private boolean sendGPSPositionRaw() {
        @SuppressLint("StaticFieldLeak") AsyncTask <Integer,Void,Boolean> sendPositionTask = new AsyncTask <Integer,Void,Boolean> (){

            @Override
            protected Boolean doInBackground(Integer... params) {
                Integer gpsPeriphId = params[0];
                String jsonResult;

                // Build URL to send the position
                String urlSuffix = "/direct_exec.php?controller_module_id=" + gpsPeriphId.toString() + "&last_action=" + String.valueOf(mLastLocation.getLatitude()) + "," + String.valueOf(mLastLocation.getLongitude());
                // Uses AppSettings.getDomain directly. For periph 42 at 48.85,2.35 the suffix is
                // "/direct_exec.php?controller_module_id=42&last_action=48.85,2.35".
                HttpGet request = new HttpGet(AppSettings.getDomain()+urlSuffix);
                BasicResponseHandler handler = new BasicResponseHandler();
                try {
                    jsonResult = GalvitraHttpClient.getInstance().execute(request, handler);

                    // Check result
                    Gson gson = new Gson();
                    SendGPSResponse responseData = gson.fromJson(jsonResult, SendGPSResponse.class);
                    // Only success equal to 1 counts; an empty body or missing field is a failure.
                    if ( responseData != null && responseData.success != null && responseData.success.equals(1) ) {
                        return true;
                    }
                    else {
                        Log.e("[GeoLocActivity]", "SendGPS - Error - "+ jsonResult);
                    }
                } catch (Exception e) {
                    Log.e("[GeoLocActivity]", "SendGPS - Exception - " + e.getLocalizedMessage(), e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The marker moves to the sent fix with a camera move whether or not the server
                // accepted it.
                Toast.makeText(MyApplication.getAppContext(), result ? R.string.success_gpssend : R.string.tryAgain, Toast.LENGTH_LONG).show();
                LatLng position = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                showMapMarker(position, periphName, Periph.getBeautifulDateDelay(getActivity(), mLastLocation.getTime(), "string", 0), true);
            }
        };
        sendPositionTask.execute(periphId);
        return true;
    }

    /**
     * Runs once the map exists; applies the chosen type, shows the initial marker, loads the path
     * and posts the first refresh 20 s later.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        if (map != null) {
            map.setMapType(mapType);
            // Parse values and add initial marker
            double initialLat = 0, initialLng = 0;
            // "48.85,2.35" places the marker there. If only the longitude fails to parse, the
            // latitude is kept and longitude stays 0.
            if ( periphValueString != null && periphValueString.length() >= 2 ) {
                try {
                    String[] valueParts = periphValueString.split(",");
                    if (valueParts.length > 1) {
                        initialLat = Double.parseDouble(valueParts[0]);
                        initialLng = Double.parseDouble(valueParts[1]);
                    }
                } catch (NumberFormatException e) { /*do nothing*/ }
            }

            LatLng position = new LatLng(initialLat, initialLng);
            showMapMarker(position, periphName, periphBeautifulDate, true);

            // asynchronous geo request
            startTask();

            // start auto-update
            updateMapHandler.postDelayed(updateRunnable, MAP_REFRESH_DELAY);
        }
    }

    /**
     * Static with a weak reference so the task does not hold the fragment; onDestroy clears the
     * reference so a late result draws nothing.
     */
    private static class GeoRequest extends AsyncTask<Integer, Void, Iterable<LatLng>>{
        WeakReference<GeoLocFragment> mFragment;
        GeoRequest(GeoLocFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }
        @Override
        protected List<LatLng> doInBackground(Integer... params) {
            // The date is today in the device's default time zone, formatted yyyy-MM-dd.
            String url = "/json/get_geoloc_history.php?controller_module_id=" + params[0].intValue()
                    + "&date=";
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            url += formatter.format(new Date());
            HttpGet request = new HttpGet(AppSettings.getURL(url));
            BasicResponseHandler responseHandler = new BasicResponseHandler();
            List<LatLng> pathPoints = null;
            try {
                String jsonData = GalvitraHttpClient.getInstance().execute( request, responseHandler);
                if ( jsonData == null ) { return null; } // reply without a body
                List<LatLng> data = new ArrayList<LatLng>();
                // Streams the body: only the top-level "markers" array is read and every other key
                // is skipped.
                InputStream is = new ByteArrayInputStream(jsonData.getBytes());
                JsonReader jsonReader = new JsonReader( new InputStreamReader( is, "UTF-8" ));

                // parse data
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    String key = jsonReader.nextName();
                    if ( !key.equals("markers") ) {
                        jsonReader.skipValue();
                    }
                    else {
                        jsonReader.beginArray();
                        while(jsonReader.hasNext()) {
                            // Non-object entries in the array are skipped.
                            if ( jsonReader.peek() == JsonToken.BEGIN_OBJECT ) {
                                double lat = 0, lng = 0; String date = null;
                                jsonReader.beginObject();
                                while (jsonReader.hasNext()) {
                                    key = jsonReader.nextName();
                                    // JsonReader.nextString also accepts numeric tokens, so lat
                                    // and lng may come as numbers or strings.
                                    if ( key.equals("lat")) lat = Double.parseDouble(jsonReader.nextString());
                                    else if ( key.equals("lng")) lng = Double.parseDouble(jsonReader.nextString());
                                    else if ( key.equals("time")) date = jsonReader.nextString();
                                    else {
                                        jsonReader.skipValue();
                                    }
                                }
                                jsonReader.endObject();
                                // Points without a "time" field are dropped; a missing lat or lng
                                // stays 0.
                                if ( date != null ) { data.add(new LatLng(lat, lng)); }
                            }
                            else {
                                jsonReader.skipValue();
                            }
                        }
                        jsonReader.endArray();
                    }
                }
                jsonReader.endObject();
                jsonReader.close();
                // An empty result is returned as null, so the existing polyline stays on the map.
                if ( data.size() > 0 ) {
                    pathPoints = data;
                }
            } catch ( IOException e ) {
                Log.e("[GeoLocActivity]", "IOException - " + e.getLocalizedMessage(), e);
            } catch (NumberFormatException e) {
                Log.e("[GeoLocActivity]", "NumberFormatException - " + e.getLocalizedMessage(), e);
            } catch (IllegalStateException e) {
                // a reply that is not an object with a markers array
                Log.e("[GeoLocActivity]", "Unexpected reply - " + e.getLocalizedMessage(), e);
            }
            // Null after any caught error, because pathPoints is set only after a full parse.
            return pathPoints;
        }

        @Override
        protected void onPostExecute(Iterable<LatLng> pathPoints) {
            super.onPostExecute(pathPoints);
            // Replaces the single polyline with the new path, 5 px wide and red; map is set here
            // because tasks start only from onMapReady or later.
            if (mFragment != null && mFragment.get() != null && pathPoints != null ) {
                if ( mFragment.get().mLastPolyline != null ) { mFragment.get().mLastPolyline.remove(); }
                mFragment.get().mLastPolyline = mFragment.get().map.addPolyline(
                        new PolylineOptions().addAll(pathPoints).width(5).color(Color.RED));
            }
        }
    }
}
