/*
 * Wraps PushService registration for this app. registerApp registers a receiver that turns each
 * incoming message into a notification, then stores the token, the build's version code and an
 * expiry one week ahead in the default SharedPreferences. unregisterApp first removes those three
 * keys and then asks PushService to unregister, calling the listener captured at that moment once
 * it completes. Both use commit, which writes synchronously, so the prefs are already updated when
 * each method returns.
 */
package com.galvitra.app.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.galvitra.app.BuildConfig;
import com.galvitra.app.MainActivity;
import com.galvitra.app.R;

import pushstandin.PushService;

/**
 * Registers the app for push messages and unregisters it. The registration is kept in the prefs
 * gcm_registration_id, gcm_app_version and onServerExpirationTimeMs. A message received shows a
 * notification that opens the notification history.
 */
public class GcmManager {

    public interface OnUnregistrationSuccess {
        void onUnregistrationSuccess();
    }

    private static final int PUSH_NOTIF_ID = 1;
    /**
     * 1000 × 3600 × 24 × 7 = 604,800,000 ms, the seven days added to the current time when
     * registering.
     */
    private static final long REGISTRATION_EXPIRY_TIME_MS = 1000L * 3600 * 24 * 7;

    private final Context context;
    private OnUnregistrationSuccess listener;

    public GcmManager(Context context) {
        // The application context is kept rather than the caller's, so a manager kept longer than
        // an activity does not hold on to that activity.
        this.context = context.getApplicationContext();
    }

    public void registerOnUnregistrationListener(OnUnregistrationSuccess listener) {
        this.listener = listener;
    }

    public void registerApp() {
        String token = PushService.register(new PushService.Receiver() {
            @Override
            public void onMessageReceived(Context context, String message) {
                showNotification(context, message);
            }
        });
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("gcm_registration_id", token)
                .putInt("gcm_app_version", BuildConfig.VERSION_CODE)
                .putLong("onServerExpirationTimeMs", System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS)
                .commit();
    }

    /**
     * Revokes the registration at once; the listener, if any, is called afterwards on the main
     * thread, also when the app was not registered.
     */
    public void unregisterApp(String username) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("gcm_registration_id")
                .remove("gcm_app_version")
                .remove("onServerExpirationTimeMs")
                .commit();
        // The listener is copied at call time, so a listener registered after this call is not the
        // one told about this unregistration.
        final OnUnregistrationSuccess callback = listener;
        PushService.unregister(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onUnregistrationSuccess();
                }
            }
        });
    }

    private static void showNotification(Context context, String message) {
        // MainActivity opens the notification history when it starts with this extra.
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(MainActivity.HAS_JUST_RECEIVED_NOTIF, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every message and
        // replaces its extras each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.android_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each new message replace the previous notification rather than add
        // another one.
        manager.notify(PUSH_NOTIF_ID, builder.build());
    }
}
