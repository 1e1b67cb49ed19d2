/*
 * Launch screen that either finishes signing out a stored account or starts a background login
 * check, then after a short delay fades out and opens the next screen. onCreate reads the stored
 * credentials and picks the path. A stored login with no save flag triggers push unregistration,
 * whose callback starts LogoutRequest. Otherwise a 400 ms SplashHandler message is posted, plus a
 * VerifyLoginRequest when a full login is stored. The isAlreadyLoggedIn flag, set before the
 * handler fires, decides whether MainActivity or ConnexionActivity follows, and LogoutRequest
 * survives configuration changes through a weak reference that is retained and re-pointed at the
 * new activity.
 */
package com.galvitra.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.galvitra.app.data.GeneralCache;
import com.galvitra.app.firebase.GcmManager;
import com.galvitra.app.network.GalvitraHttpClient;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashscreenActivity extends FragmentActivity implements GcmManager.OnUnregistrationSuccess {

	private String										prefLogin;
	private String										prefPassword;
	private String										prefSave;
	/**
	 * Stored server domain; without it no verify request is started and the user is treated as not
	 * logged in.
	 */
	private String										domaineChoisi;

	/**
	 * Weak handle on a running logout task, kept across configuration changes so its result can
	 * reach the recreated activity.
	 */
	private WeakReference<LogoutRequest>	logoutRequest;
	/**
	 * Read by SplashHandler when the fade ends: true sends the user to MainActivity, false to
	 * ConnexionActivity.
	 */
	private boolean										isAlreadyLoggedIn			= false;

	/** Durée du splashscreen en ms */
	private final static long					SPLASHTIME					= 400;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		boolean isLoginSaved = false;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SplashscreenActivity.this);
		prefLogin = preferences.getString("username", null);
		prefPassword = preferences.getString("password", null);
		prefSave = preferences.getString("save", null);
		domaineChoisi = preferences.getString("server_domain", null);
		int loginLength = preferences.getInt("password length", 0);
		String theme_id = preferences.getString("theme", null);

		logoutRequest = (WeakReference<LogoutRequest>) getLastCustomNonConfigurationInstance();
		// If the task from the previous instance is still reachable, its activity reference is
		// moved to this instance so onPostExecute acts on the live screen; a cleared weak
		// reference leaves nothing to reattach.
		if (logoutRequest != null && logoutRequest.get() != null) logoutRequest.get().mActivity = new WeakReference<SplashscreenActivity>(this);

		// A stored username and password with a positive stored length but no save flag marks a
		// sign-out to be completed. No splash message is posted here: the logout request posts it
		// when it ends, whether or not it succeeded.
		if (prefSave == null && prefLogin != null && prefPassword != null && loginLength > 0) {
			// si on a stocké un login mais que le save est à null, l'utilisateur
			// s'est déconnecté -> déconnecter totalement avant de changer de
			// compte
			String username = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("username", "");

			GcmManager gcmManager = new GcmManager(getApplicationContext());
			gcmManager.registerOnUnregistrationListener(this);
			// unregisterApp reports back through onUnregistrationSuccess, which is what starts the
			// logout request.
			gcmManager.unregisterApp(username);
		}
		else {
			// Reaching this branch with login, password and a positive length means save is
			// non-null, since the first branch caught the null case. The verify request therefore
			// always starts once a domain is stored.
			if (prefLogin != null && prefPassword != null && loginLength > 0 && domaineChoisi != null) {
				isLoginSaved = true;
				isAlreadyLoggedIn = true;

				startVerifyLoginRequest();
				SplashHandler handler = new SplashHandler(SplashscreenActivity.this);
				// The timer runs in parallel with the verify request; navigation after 400 ms does
				// not wait for it to finish.
				handler.sendMessageDelayed(Message.obtain(), SPLASHTIME);
			}

			// Any missing piece, including the domain, counts as not logged in and leads to
			// ConnexionActivity after the same delay.
			if (!isLoginSaved) {
				isAlreadyLoggedIn = false;

				SplashHandler handler = new SplashHandler(SplashscreenActivity.this);
				handler.sendMessageDelayed(Message.obtain(), SPLASHTIME);
			}
		}

		if (theme_id == null) {
			// A missing theme preference is filled with a default so later reads find a value.
			preferences.edit().putString("theme", "01").commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Clearing the task's activity reference stops onPostExecute from starting the service or
		// navigating through a destroyed activity; the next instance's onCreate sets it again.
		if (logoutRequest != null && logoutRequest.get() != null) logoutRequest.get().mActivity = null;
		super.onDestroy();
	}

	@Override
	public WeakReference<LogoutRequest> onRetainCustomNonConfigurationInstance() {
		// Returns the weak reference itself, so the task is only recovered if it is still
		// reachable elsewhere.
		return logoutRequest;
	}

	public boolean isAlreadyLoggedIn() {
		return isAlreadyLoggedIn;
	}

	@Override
	public void onUnregistrationSuccess() {
		startLogoutRequest();
	}

	private void startVerifyLoginRequest() {
		if (prefLogin != null && prefPassword != null && prefSave != null && domaineChoisi != null) {
			VerifyLoginRequest req = new VerifyLoginRequest();
			req.execute(prefLogin, prefPassword, prefSave, domaineChoisi);
		}
	}

	private void startLogoutRequest() {
		LogoutRequest req = new LogoutRequest(SplashscreenActivity.this);
		req.execute();
		// Kept so onDestroy and the next onCreate can detach and reattach the activity.
		logoutRequest = new WeakReference<LogoutRequest>(req);
	}

	private static class LogoutRequest extends AsyncTask<Void, Void, Boolean> {

		WeakReference<SplashscreenActivity>	mActivity;

		LogoutRequest(SplashscreenActivity activity) {
			mActivity = new WeakReference<SplashscreenActivity>(activity);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A network or JSON failure, a missing success key and a false value all yield false.
			Boolean success = false;
			BasicResponseHandler handler = new BasicResponseHandler();

			HttpPost post = new HttpPost(AppSettings.getURL("/logout.php"));

			try {
				String result = GalvitraHttpClient.getInstance().execute(post, handler);
				JSONObject jObj = new JSONObject(result);

				if (jObj.has("success") && jObj.getBoolean("success")) {
					success = true;
				}

			} catch (JSONException e) {
				Log.e("[Deconnexion-JSONExcep]", e.getLocalizedMessage(), e);
			} catch (IOException e) {
				Log.e("[Deconnexion-IOExcep]", e.getLocalizedMessage(), e);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// On a false result nothing is cleared, so the sign-out is still pending at the next
			// launch; the splash message is sent either way.
			if (result) {
				if (mActivity != null && mActivity.get() != null) {
					Intent intent = new Intent(mActivity.get(), LanModService.class);
					// Sends start_lan with value 2 to LanModService. An IllegalStateException from
					// startService is printed, and the cleanup still continues.
					intent.putExtra("start_lan", LanModService.LAN_STOP);
					try {
						mActivity.get().startService(intent);
					} catch (IllegalStateException e) {
						System.out.println("LanService: " + e.getMessage());
					}
				}

				// Cached data except the theme preference, both image caches and the HTTP client's
				// cookies are dropped, so the next account starts without the previous session.
				GeneralCache.clearAllExceptThemePref();
				ImageLoader.getInstance().clearMemoryCache();
				ImageLoader.getInstance().clearDiscCache();

				GalvitraHttpClient.getInstance().getCookieStore().clear();
			}

			if (mActivity != null && mActivity.get() != null) {
				// Marked as logged out before the handler is scheduled, so the fade leads to
				// ConnexionActivity.
				mActivity.get().isAlreadyLoggedIn = false;
				Message msg = new Message();
				SplashHandler handler = new SplashHandler(mActivity.get());
				handler.sendMessageDelayed(msg, SPLASHTIME);
			}
		}
	}

	private static class VerifyLoginRequest extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			// Parameters arrive in the order passed by startVerifyLoginRequest: login, password,
			// save flag, domain.
			String identifiant = params[0];
			String motdepasse = params[1];
			String sauvegarder = params[2];
			String domaine = params[3];

			// 1- si la connexion est activée, tester si elle fonctionne
			try {
				HttpGet get = new HttpGet(AppSettings.getURL("/json_last_values.php"));
				Log.d("Tick", "Last values SF " + System.currentTimeMillis());
				BasicResponseHandler responseHandler = new BasicResponseHandler();
				String resultString = GalvitraHttpClient.getInstance().execute(get, responseHandler);
				ByteArrayInputStream in = new ByteArrayInputStream(resultString.getBytes());
				JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

				// on se place dans le tableau racine
				JsonToken token = reader.peek();
				// Expects an outer array of per-device arrays; a response that does not start with
				// an array is not walked at all.
				if (token == JsonToken.BEGIN_ARRAY) {
					reader.beginArray();
					while (reader.hasNext()) {
						// tableau du device
						reader.beginArray();
						while (reader.hasNext()) {
							// Inside a device array, an entry starting with 0 has one value
							// skipped, a string read and three more skipped. Otherwise the rest of
							// that array is skipped so that endArray matches.
							if (reader.nextInt() == 0) {
								reader.skipValue();

								String connexion = reader.nextString();

								reader.skipValue();
								reader.skipValue();
								reader.skipValue();

								// résultat non exploité
								connexion.equals("disconnected");
								continue;
							}

							// on consomme jusqu'à la fin du sous tableau
							while (reader.peek() != JsonToken.END_ARRAY) {
								reader.skipValue();
							}
						}
						reader.endArray();
					}
					reader.endArray();
				}

				reader.close();

			} catch (IOException e) {
				// An IOException from the request or the parsing is only logged, and execution
				// still continues to the login.
				Log.e("[Splashscreen-IOExcep]", e.getLocalizedMessage(), e);
			}

			// 2- si connexion WAN, se logguer
			login(identifiant, motdepasse, sauvegarder, domaine);

			return null;

		}

		/**
		 * Login dans galvitra avec identifiants fournis (côté serveur)
		 */
		private void login(String identifiant, String motdepasse, String sauvegarder, String domaine) {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

			nameValuePairs.add(new BasicNameValuePair("connexion", "mobile"));
			
			// A password of length 0 or 64 skips the whole request, so no session value is
			// written.
			if (motdepasse.length() != 64 && motdepasse.length() != 0) {

				nameValuePairs.add(new BasicNameValuePair("of", motdepasse));
				// save is sent as 1 whenever a save flag string exists, whatever its content.
				if (sauvegarder != null) nameValuePairs.add(new BasicNameValuePair("save", "1"));
				else
					nameValuePairs.add(new BasicNameValuePair("save", "0"));

				String res = "";
				try {

					// For any domain other than prd, the first two characters of the login are
					// dropped; for example, a seven-character login sends its last five.
					if (domaine != null && !domaine.equals("prd")) {
						nameValuePairs.add(new BasicNameValuePair("user_login", identifiant.substring(2)));
					}
					else {
						nameValuePairs.add(new BasicNameValuePair("user_login", identifiant));
					}

					HttpPost post = new HttpPost(AppSettings.getURL("/log_post.php"));
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					BasicResponseHandler responseHandler = new BasicResponseHandler();
					res = GalvitraHttpClient.getInstance().execute(post, responseHandler);

					JSONObject jObject = new JSONObject(res);
					if (jObject.has("success") && jObject.getBoolean("success")) {
						Log.i("[SplashscreenActivity]", "Login successfull");
						if (jObject.has("session")) {
							String tmpSession = jObject.getString("session");
							// On success, the returned session string, or an empty string when the
							// key is absent, is stored as php_session_WAN.
							PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit().putString("php_session_WAN", tmpSession).commit();
						}
						else
							PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit().putString("php_session_WAN", "").commit();
					}
					else {
						Log.w("[SplashscreenActivity]", "Login failure");
					}
				} catch (IOException e) {
					Log.e("[Splashscreen-IOExcep]", e.getLocalizedMessage(), e);
				} catch (JSONException e) {
					Log.e("[Splashscreen-JSNExcep]", e.getLocalizedMessage(), e);
				}

			} // FIN CONNEXION WAN

		}
	}

	/************************************** SPLASHHANDLER *******************************************/
	private static class SplashHandler extends Handler {

		/**
		 * Weak so a delayed message does not keep a finished activity alive; the message does
		 * nothing once the activity has been collected.
		 */
		private final WeakReference<SplashscreenActivity>	activite;

		private SplashHandler(SplashscreenActivity activity) {
			// initialisation du WeakReferenceActivite
			activite = new WeakReference<SplashscreenActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The fade starts only if the activity still exists. Navigation happens in
			// onAnimationEnd, after the 400 ms delay plus the animation.
			if (activite.get() != null) {
				Animation fadeOut = AnimationUtils.loadAnimation(activite.get().getBaseContext(), android.R.anim.fade_out);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// cache le splash
						if (activite != null && activite.get() != null) {
							LinearLayout splashscreen = (LinearLayout) activite.get().findViewById(R.id.splashscreen);
							splashscreen.setVisibility(View.INVISIBLE);

							Intent intent;
							if (activite.get().isAlreadyLoggedIn()) {
								// CLEAR_TOP removes activities above an existing MainActivity in
								// the task. needsSynchro is true when GeneralCache reports the
								// stored version as not up to date.
								intent = new Intent(activite.get(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								
								if(GeneralCache.isVersionUpToDate()){
									intent.putExtra("com.galvitra.needsSynchro", false);
								} else {
									intent.putExtra("com.galvitra.needsSynchro", true);
								}
							}
							else
								intent = new Intent(activite.get(), ConnexionActivity.class);
							activite.get().startActivity(intent);

							// empêcher le retour à la splashscreen
							activite.get().finish();
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationStart(Animation animation) {}
				});

				LinearLayout splashscreen = (LinearLayout) activite.get().findViewById(R.id.splashscreen);
				splashscreen.startAnimation(fadeOut);
			}
		}
	}

}
