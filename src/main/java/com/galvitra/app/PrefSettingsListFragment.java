/*
 * Shows the app settings from R.xml.settings and reacts to changes. The constructor sets the XML
 * id for the base class, onCreate obtains the LAN service from the application, and
 * onPreferenceAttached then wires the notification, LAN and theme listeners and fills the version
 * and username summaries. A click on the version entry sends this process's log by mail.
 * Notification changes register or unregister the app through GcmManager, LAN changes start or
 * stop the LAN service, and a theme change restarts the app from SplashscreenActivity.
 */
package com.galvitra.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.galvitra.app.firebase.GcmManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PrefSettingsListFragment extends PreferenceListFragment {

    public PrefSettingsListFragment(){
        xmlId = R.xml.settings;
    }

    /**
     * Taken in onCreate and may be null, in which case LAN changes are stored but nothing is
     * started or stopped.
     */
    private LanModService service;

    private Preference.OnPreferenceChangeListener notifPrefClickListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // A new manager is built from the application context on each change.
            GcmManager gcmManager = new GcmManager(getActivity().getApplicationContext());
            // the listener runs before the switch state is stored, so use the new value
            if(Boolean.TRUE.equals(newValue)) {
                gcmManager.registerApp();
            }else {
                // Unregistering reads the "username" preference and passes it on, with
                // "" when absent.
                String username = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("username", "");
                gcmManager.unregisterApp(username);
            }
            // Returning true lets the framework store the new value.
            return true;
        }

    };

    private Preference.OnPreferenceClickListener notifVersionClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            return false;
        }

    };

    private Preference.OnPreferenceChangeListener lanPrefClickListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (service != null) {
                // the listener runs before the switch state is stored, so use the new value
                if(Boolean.TRUE.equals(newValue)) {
                    // stored first: the LAN check reads it
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("lanmode", true).commit();
                    service.launchLanMod(getActivity().getApplicationContext());
                }else {
                    // When disabling, storing false is left to the framework once this returns
                    // true.
                    service.stopLanMod();
                }
            }
            return true;
        }

    };

    private Preference.OnPreferenceChangeListener themePrefClickListner = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // Restarts from the splash screen in a new task that replaces the current one, so
            // every screen is built again with the new theme.
            Intent intentRefresh = new Intent(getActivity(), SplashscreenActivity.class);
            intentRefresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intentRefresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentRefresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentRefresh);

            // The new value is stored only when the preference is enabled; the restart has already
            // been started either way.
            return preference.isEnabled();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Requires the host's application to be MyApplication.
        service = ((MyApplication)getActivity().getApplication()).acquireLanService();
    }

    @Override
    public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
        int versionCode = 0;
        String versionName = "";
        String appVersion = "";

        super.onPreferenceAttached(root, xmlId);

        // Nothing is wired when the base class attached no screen.
        if (root == null) {
            return;
        }

        // Each key looked up below is dereferenced without a check, so the settings XML must
        // define lanmode, notifications, tem, version and username.
        if(xmlId == R.xml.settings) {
            Preference lanPref = root.findPreference("lanmode");
            lanPref.setOnPreferenceChangeListener(lanPrefClickListener);
            Preference notifPref = root.findPreference("notifications");
            notifPref.setOnPreferenceChangeListener(notifPrefClickListener);
            Preference themePref = root.findPreference("tem");
            themePref.setOnPreferenceChangeListener(themePrefClickListner);
            try {
                // If the package lookup fails, the name stays empty.
                versionName = getActivity().getApplicationContext().getPackageManager().getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {}
            appVersion += versionName;

            try {
                // A second lookup reads the code, which is appended in parentheses only when it
                // succeeds, so the summary reads as the name followed by the code.
                versionCode = getActivity().getApplicationContext().getPackageManager().getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0).versionCode;
                appVersion += " (" + versionCode + ")";
            } catch (PackageManager.NameNotFoundException e) {}

            Preference version = root.findPreference("version");
            version.setSummary(appVersion);
            version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    mailLog();
                    return true;
                }
            });
            // Falls back to "unknown" when no username is stored.
            String username = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("username", "unknown");
            Preference userPref = root.findPreference("username");
            userPref.setSummary(username);
        }
    }

    public void mailLog() {

        StringBuilder builder = new StringBuilder();

        // Log lines are matched against this process id as text.
        String appPid = Integer.toString(android.os.Process.myPid());

        Process process = null;

        try {
            // -d dumps the current buffer and exits, so the read loop ends; the threadtime format
            // puts the process id in each line.
            String[] command = new String[]{"logcat", "-d", "-v", "threadtime"};
            process = Runtime.getRuntime().exec(command);
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line = "";
            while ((line = bufferedReader.readLine()) != null){
                if(line.contains(appPid)) {
                    // Kept lines are joined with CRLF.
                    builder.append(line + "\r\n");
                }
            }
        }
        catch (IOException e) {
            // On failure the mail is still offered, with whatever lines were read before the
            // error.
            Log.e("LOGCAT","getLog failed", e);
        }
        finally {
            // Ends logcat and closes its streams, the reader's included
            if (process != null) process.destroy();
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The chooser lists the apps that accept this type.
        sendIntent.setType("vnd.android.cursor.dir/email");
        // The subject carries the build's version code.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "galvitra Android app log version_code=[" + BuildConfig.VERSION_CODE + "]");
        sendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
        try {
            // Any failure to start the chooser is ignored, so the click then does nothing visible.
            startActivity(Intent.createChooser(sendIntent, "Send email..."));
        }catch (Exception ignored) {
        }
    }
}
