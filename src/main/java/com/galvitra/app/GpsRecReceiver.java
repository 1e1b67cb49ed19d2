/*
 * Runs one round of recurring position reporting each time an alarm broadcast arrives, and ends
 * the reporting when a STOP broadcast comes from the notification's action button. A normal
 * broadcast reads the device id, interval and end time from default shared preferences. It re-arms
 * a one-shot wakeup alarm for the next round while the end is more than one interval away. It then
 * connects to Play services location, takes one high-accuracy fix and sends its coordinates to the
 * server on a background task. The static helpers cancel that alarm, clear the id preference and
 * show or remove the ongoing notification, reusing the same alarm intent and notification id so
 * they act on what the others created.
 */
package com.galvitra.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import com.galvitra.app.network.GalvitraHttpClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import java.util.Date;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

/**
 * Fields carry state from onReceive into the asynchronous connection and location callbacks of the
 * same instance.
 */
public class GpsRecReceiver extends BroadcastReceiver {
	
	/**
	 * Action set on the notification's stop button intent; onReceive compares against it to tell a
	 * stop request from an alarm.
	 */
	private static final String ACTION_STOP = "STOP";
	
	/**
	 * Same id is used to post and to cancel the ongoing notification, so removeGPSRecNotification
	 * removes the one posted by showGPSRecNotification.
	 */
	public static final int GPSREC_NOTIF_ID = 1876452;
	
	/**
	 * Device id read from the "gps_rec" preference; zero or less means reporting is off. It is
	 * also sent as controller_module_id.
	 */
	private int periphId;
	/**
	 * First seeded with the cached fix, then replaced by the first listener update before sending.
	 */
	private Location mLastLocation;
	private GoogleApiClient mGoogleApiClient;
	private LocationListener mLocationListener;
	/**
	 * Kept so callbacks that run after onReceive returns can check permissions and show toasts.
	 */
	private Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("[GpsRecReceiver]", "Timer for GPS Rec received");
		this.context = context;
		
		if (ACTION_STOP.equals(intent.getAction())) {
			// Action stop
			GpsRecReceiver.resetGpsRecPref(context);
			// With gps_rec zeroed, any later broadcast neither re-arms nor sends, and cancelling
			// the alarm drops the pending round.
			GpsRecReceiver.stopGpsRecAlarm(context);
			GpsRecReceiver.removeGPSRecNotification(context);
		} else {
			// Check preferences for gps rec
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			long now = System.currentTimeMillis();
			// Interval between rounds in milliseconds, since it is added to currentTimeMillis; 0
			// when never set, which stops re-arming.
			int freq = prefs.getInt("gps_rec_lastfreq", 0);
			periphId = prefs.getInt("gps_rec", 0);
			// End of reporting in epoch milliseconds; sending happens only while it is still in
			// the future.
			long end = prefs.getLong("gps_rec_end", 0);
			// Check if it must be restarted
			if (periphId <= 0 || freq <= 0 || end <= 0 || (now + freq) >= end) {
				// Stop remove notification
				GpsRecReceiver.removeGPSRecNotification(context);
				Log.d("[GpsRecReceiver]", "Stopping recurring gps send");
			} else {
				// Set up the next alarm
				AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// Example: freq 60000 with end 30000 ms from now gives now + freq >= end, so no
				// alarm is set, yet end > now still lets this last round send below.
				manager.set(AlarmManager.RTC_WAKEUP, now + freq, PendingIntent.getBroadcast(context, 0, new Intent(GeoLocFragment.GPS_REC_ALARM_INTENT), 0));
			}
			
			// Send gps position
			if (periphId > 0 && end > now) {
				
				// GoogleApiClient
				mGoogleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(new ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle connectionHint) {
						
						// Runs only after connect() succeeds; without either location permission
						// it tells the user and sends nothing this round, while any alarm set
						// above still fires.
						if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							Toast.makeText(context, context.getString(R.string.location_permission), Toast.LENGTH_LONG).show();
							return;
						}
						// Cached fix is only a seed; startLocationListening replaces it with a
						// fresh update before anything is sent.
						mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
						startLocationListening();
					}

					@Override
					public void onConnectionSuspended(int cause) {
						// Suspension and failure are only logged, so this round sends nothing; the
						// next alarm builds a new client.
						Log.e("[GpsRecReceiver]", "getGoogleApiClient Connection suspended - "+String.valueOf(cause));
					}
				}).addOnConnectionFailedListener(new OnConnectionFailedListener(){
					@Override
					public void onConnectionFailed(ConnectionResult result) {
						Log.e("[GpsRecReceiver]", "getGoogleApiClient Connection failed] - " + result.toString());
					}
				})
				.addApi(LocationServices.API)
				.build();
			
				if(mGoogleApiClient != null){
					// connect() returns at once; the rest of the round continues in onConnected.
					mGoogleApiClient.connect();
				}
			}
		}
	}
	
	/**
	 * Creates the listener once, then asks for updates every second at high accuracy. The first
	 * update stops the updates and sends that location, so each round reports one fresh fix and
	 * then stops listening.
	 */
	private void startLocationListening() {
		// Locating
		if (mLocationListener == null) {
			mLocationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					Log.d("[GpsRecReceiver]", "Got an updated location !");
					mLastLocation = location;
					stopLocationListening();
					sendGPSPosition();
				}
			};
		}
		
		// When the client is not connected, nothing is requested and no position is sent.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			LocationRequest locationRequest = new LocationRequest();
			locationRequest.setInterval(1000);
			locationRequest.setFastestInterval(1000);
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(context, context.getString(R.string.location_permission), Toast.LENGTH_LONG).show();
				return;
			}
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, mLocationListener);
		}
		
	}
	
	/**
	 * Nulling the listener lets a later startLocationListening build a new one; mGoogleApiClient
	 * must still be the client that registered it.
	 */
	private void stopLocationListening() {
		if (mLocationListener != null) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
			mLocationListener = null;
		}
	}
	
	
	// Methods for remove, hide all notification gps rec (static)
	public static void stopGpsRecAlarm(Context thisContext) {
		AlarmManager manager = (AlarmManager) thisContext.getSystemService(Context.ALARM_SERVICE);
		// Builds a PendingIntent equal to the one set in onReceive (same action, request code 0,
		// flags 0), so cancel matches and removes that alarm.
		manager.cancel(PendingIntent.getBroadcast(thisContext, 0, new Intent(GeoLocFragment.GPS_REC_ALARM_INTENT), 0));
	}
	
	public static void resetGpsRecPref(Context thisContext) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(thisContext);
		Editor editor = prefs.edit();
		// Only the id is cleared; the interval and end stay, and the zero id alone makes onReceive
		// stop.
		editor.putInt("gps_rec", 0);
		editor.commit();
	}
	
	public static void removeGPSRecNotification(Context thisContext) {
		NotificationManager mNotifyMgr = (NotificationManager) thisContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.cancel(GPSREC_NOTIF_ID);
	}

	// Method for creation of the gps notification
	public static void showGPSRecNotification(Context thisContext, Activity thisActivity, String periphName) {
			
		// Explicit intent to this receiver with the STOP action, so the button reaches the stop
		// branch of onReceive.
		Intent intent = new Intent(thisContext, GpsRecReceiver.class);
		intent.setAction(ACTION_STOP);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(thisContext, 0, intent, 0);

		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(thisContext)
		        .setSmallIcon(R.drawable.android_icon)
		        .setOngoing(true)
		        .setAutoCancel(false)
		        .setContentTitle(thisContext.getString(R.string.notif_gpsrec_title))
		        .setContentText(thisContext.getString(R.string.notif_gpsrec_message, periphName))
		        .addAction(android.R.drawable.ic_menu_close_clear_cancel, thisContext.getString(R.string.notif_gpsrec_stop), pendingIntent);
		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(thisContext, thisActivity.getClass());
		// The stack builder object will contain an artificial back stack for the started Activity.
		// This ensures that navigating backward from the Activity leads out of app application to the Home screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(thisActivity);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(thisActivity.getClass());
		// Adds the Intent that starts the Activity to the top of application stack.
		stackBuilder.addNextIntent(resultIntent);
		// FLAG_UPDATE_CURRENT updates the extras of an existing matching PendingIntent instead of
		// creating a second one.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotifyMgr = (NotificationManager) thisContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotifyMgr.notify(GPSREC_NOTIF_ID, mBuilder.build());
	}

	/**
	 * Sends only a fix with accuracy within 500 m that is at most two minutes old (1000 * 60 * 2 =
	 * 120000 ms); otherwise it logs the reason and sends nothing.
	 */
	private void sendGPSPosition() {
		if (mLastLocation == null) {
			Log.e("[GpsRecReceiver]", "Error : no known location");
		} else if (mLastLocation.getAccuracy() > 500) {
			Log.e("[GpsRecReceiver]", "Error : insufficent accuracy");
		} else if (mLastLocation.getTime() < new Date().getTime() - 1000 * 60 * 2) {
			Log.e("[GpsRecReceiver]", "Error : too old position");
		} else {
			new AsyncTask<Integer, Void, Boolean>(){
				@Override
				protected Boolean doInBackground(Integer... params) {

					Boolean success = false;
					Integer id = params[0];
					
					// The URL carries the device id and "lat,lon" as last_action, e.g.
					// controller_module_id=7&last_action=12.5,-3.25.
					String urlString = AppSettings.getDomain() + "/direct_exec.php?controller_module_id=" + id.toString();
					urlString += "&last_action=" + mLastLocation.getLatitude() +"," + mLastLocation.getLongitude();
					Log.d("[GpsRecReceiver]", "SendingGPS - " + urlString);

					HttpGet request = new HttpGet(urlString);
					
					BasicResponseHandler handler = new BasicResponseHandler();
					try {
						String responseString = GalvitraHttpClient.getInstance().execute(request, handler);
						GeoLocFragment.SendGPSResponse resp = new Gson().fromJson(responseString,
								GeoLocFragment.SendGPSResponse.class);
						
						// Counts as success only if the body parses as JSON and its success field
						// equals 1; anything else logs the raw response.
						if(resp == null || resp.success == null || !resp.success.equals(1)) {
							Log.e("[GpsRecReceiver]", "SendGPS - Error - "+responseString);
						} else {
							success = true;
						}
					} catch (final Exception e) {
						// Any network or parse exception is logged and the result stays false.
						Log.e("[GpsRecReceiver]", "SendGPS - Exception - "+e.getLocalizedMessage(), e);
					}
					return success;
				}
			}.execute(periphId);
		}
	}
}
