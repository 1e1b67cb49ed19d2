package com.galvitra.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galvitra.app.data.GeneralCache;
import com.galvitra.app.dialogs.RescueModeDialog;
import com.galvitra.app.network.GalvitraHttpClient;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnexionActivity extends BaseActivity {

	private String						domaineChoisi;

	private EditText					login, password, ipBox;
	private TextView					error;
	private CheckBox					save;
	ProgressDialog						dialog;

	private String						prefLogin;
	private String						prefPassword;
	private int							prefPasswordLength;
	private String						prefSave;
	private SharedPreferences			preferences;

	private static Intent				intentHome;

	boolean								rescueModeActivated	= false;

	/** Appelé à la création de l'activité, contient les initialisations */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connexion);

		getSupportActionBar().setDisplayShowHomeEnabled(false);

		// Récupère les références vers les champs de saisie (texte et pwd), le
		// texte d'erreur, la checkbox "save", le champ de l'IP et les
		// preferences
		login = (EditText) findViewById(R.id.login);
		password = (EditText) findViewById(R.id.password);
		error = (TextView) findViewById(R.id.error);
		save = (CheckBox) findViewById(R.id.cbSave);
		ipBox = (EditText) findViewById(R.id.ipBox);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// récupération des préférences : login et pwd MD5
		prefLogin = preferences.getString("username", null);
		prefPassword = preferences.getString("password", null);
		// longueur réelle du mot de passe, pour l'afficher en étoiles
		prefPasswordLength = preferences.getInt("password length", 0);
		// valeur du checkBox pour le remember me
		prefSave = preferences.getString("save", null);

		// récupère la valeur du domaine enregistré en préférences
		domaineChoisi = preferences.getString("server_domain", "prd");

		if (!save.isChecked())
			save.setChecked(true);

		if (prefSave != null) {
			if (prefLogin != null && prefPassword != null) {
				login.setText(prefLogin);
				char[] password = new char[prefPasswordLength];
				Arrays.fill(password, '*');
				this.password.setText(new String(password));

				// Si les identifiants sont remplis et que la case est cochée,
				// on connecte l'utilisateur automatiquement
				connexion();
			}
		}

		// Si l'activité a été lancée suite à une erreur, on affiche un
		// message d'erreur
		if (getIntent().getBooleanExtra("error", false)) {
			error.setText(R.string.error);
		}

		// EditText à l'écoute du déclenchement de l'action du clavier virtuel
		((EditText) findViewById(R.id.password)).setOnEditorActionListener(editorActionListener);

		// Ajout à la cible l'écoute du focus
		findViewById(R.id.password).setOnFocusChangeListener(onPasswordFocus);

		findViewById(R.id.cxLayout).setOnClickListener(clickListener);

		findViewById(R.id.cbSave).setOnClickListener(clickListener);

		findViewById(R.id.btnConnexion).setOnClickListener(clickListener);
		findViewById(R.id.btnRescue).setOnClickListener(clickListener);
	}

	// La connexion est déclenchée par l'action "Terminé" du clavier virtuel.
	TextView.OnEditorActionListener	editorActionListener	= new TextView.OnEditorActionListener() {
																public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
																	// Si l'utilisateur valide la saisie depuis le
																	// clavier virtuel
																	if (actionId == EditorInfo.IME_ACTION_DONE) {
																		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
																		inputManager.hideSoftInputFromWindow(findViewById(R.id.password).getWindowToken(), 0);
																		connexion();
																		return true;
																	}
																	return false;
																}
															};

	// Dès que le focus du champ mot de passe change, le vecteur
	// MD5 mémorisé est annulé, et les étoiles qui le représentaient
	// avec lui.
	View.OnFocusChangeListener		onPasswordFocus			= new View.OnFocusChangeListener() {

																@Override
																public void onFocusChange(View v, boolean hasFocus) {
																	if (prefPassword != null)
																		password.setText("");
																	prefPassword = null;
																}
															};

	View.OnClickListener			clickListener			= new View.OnClickListener() {

																@Override
																public void onClick(View v) {
																	if (v.getId() == R.id.btnConnexion) {
																		connexion();
																	} else if (v.getId() == R.id.btnRescue) {
																		// rescue mode ::::::::::
																		// active ou désactive la saisie de l'IP

																		if (!rescueModeActivated) {
																			RescueModeDialog rescueDialog = new RescueModeDialog();
																			rescueDialog.setClickListener(rescueModeDialogListener);
																			rescueDialog.show(getSupportFragmentManager(), "rescue_mode");
																		} else {

																			((Button) v).setText(R.string.cxRescue);

																			// masque le champs de saisie de l'IP
																			View rescueLabel = findViewById(R.id.tvIpBox);
																			View rescueMod = findViewById(R.id.rescueMod);

																			rescueModeActivated = false;

																			rescueLabel.setVisibility(View.GONE);
																			ipBox.setVisibility(View.GONE);
																			rescueMod.setVisibility(View.GONE);

																		}
																	} else {
																		// cache le clavier virtuel
																		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
																		inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
																	}
																}
															};

	private RescueModeDialog.RescueModeDialogListener	rescueModeDialogListener	= new RescueModeDialog.RescueModeDialogListener() {
																		@Override
																		public void onRescueDialogClickPositive() {
																			// affiche le champs de saisie de l'IP
																			View rescueLabel = findViewById(R.id.tvIpBox);
																			View rescueMod = findViewById(R.id.rescueMod);
																			Button rescueButton = (Button) findViewById(R.id.btnRescue);

																			rescueModeActivated = true;

																			rescueButton.setText(R.string.cxNormal);

																			rescueLabel.setVisibility(View.VISIBLE);
																			ipBox.setVisibility(View.VISIBLE);
																			rescueMod.setVisibility(View.VISIBLE);
																		}

																	};

	/**
	 * Fonction lancée lors de la validation du champ du mot de passe ou du clic
	 * sur le bouton de connexion. Vérifie la valeur des champ, si elle sont
	 * corrects, lance la connexion dans une Asynctask et stocke les
	 * preferences
	 */

	private void connexion() {
		if (!AppSettings.hasNetwork(this)) {
			error.setText(R.string.checkInternetConnection);
			return;
		} else {
			// On efface le texte d'erreur actuel
			error.setText("");

			if (login.getText().length() == 0) {
				// erreur de username vide
				error.setText(getString(R.string.cxErrorUsernameEmpty));
				login.requestFocus();
			} else if (login.getText().toString().indexOf(' ') != -1) {
				error.setText(getString(R.string.cxErrorSpacesInUsername));
				login.requestFocus();
			} else if (password.getText().length() == 0) {
				// Erreur de pwd vide
				error.setText(getString(R.string.cxErrorPasswordEmpty));
				password.requestFocus();
			} else if (rescueModeActivated && (ipBox.getText().length() == 0 || !AppSettings.setDirectIp(ipBox.getText().toString()))) {
				// Erreur d'adresse IP ::::::::::
				// Si mode rescue, vérifie que l'adresse IP est correcte
				error.setText(getString(R.string.cxRescueWrongIp));
				ipBox.requestFocus();
			} else {
				if (!rescueModeActivated)
					AppSettings.setDirectIp(null);
				try {
					String remoteLogin;
					String md5 = new String();
					String login = this.login.getText().toString();

					// détection du préfixe
					// si préfixe, extraire le domaine et supprimer le préfixe
					// du login
					if ((login.length() > 2) && (login.charAt(1) == ':') && (login.charAt(0) == 'd')) {
						// domaine dev
						domaineChoisi = "dev";
					} else if ((login.length() > 2) && (login.charAt(1) == ':') && (login.charAt(0) == 'r')) {
						// domaine rec
						domaineChoisi = "rec";
					} else {
						// domaine prd
						domaineChoisi = "prd";
					}

					// si login/pwd mémorisés, pwd = vecteur MD5 enregistré
					// en préférence
					// sinon, calcul du MD5
					if (prefPassword != null) {
						md5 = prefPassword;
					} else {
						byte[] bytesOfMessage;
						bytesOfMessage = (this.password.getText().toString()).getBytes("UTF-8");
						MessageDigest md = MessageDigest.getInstance("MD5");
						byte[] thedigest = md.digest(bytesOfMessage);
						md5 = new BigInteger(1, thedigest).toString(16);
						if (md5.length() == 30)
							md5 = "00" + md5;
						if (md5.length() == 31)
							md5 = "0" + md5;
					}

					// Le réseau semble disponible, on tente de se connecter
					// au serveur via l'AsyncTask
					ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>(2);
					postParameters.add(new BasicNameValuePair("connexion", "mobile"));
					postParameters.add(new BasicNameValuePair("of", md5));

					if (save.isChecked()) {
						postParameters.add(new BasicNameValuePair("save", "1"));
					} else {
						postParameters.add(new BasicNameValuePair("save", "0"));
					}

					if (!domaineChoisi.equals("prd")) {
						remoteLogin = login.substring(2);
						postParameters.add(new BasicNameValuePair("user_login", remoteLogin));
					} else {
						postParameters.add(new BasicNameValuePair("user_login", login));
					}

					new connexionServeur().execute(postParameters);

					if (save.isChecked()) {
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
						// Stockage des préférences avec les informations de
						// connexion et le domaine
						editor.putString("username", this.login.getText().toString()).putString("password", md5).putString("server_domain", domaineChoisi).putInt(
								"password length", this.password.getText().toString().length()).putString("save", "1").commit();
					} else {
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
						editor.putString("username", this.login.getText().toString()).putString("password", md5).putString("server_domain", domaineChoisi).putInt(
								"password length", this.password.getText().toString().length()).remove("save").commit();
					}

				} catch (IOException e) {
					Log.e("[Connexion-IOException]", e.getLocalizedMessage(), e);
				} catch (NoSuchAlgorithmException e) {
					Log.e("[Cnx-NoSuchAlgoExcep]", e.getLocalizedMessage(), e);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgressDialog();
	}

	// Fonction dismissProgressDialog vide le Dialog
	private void dismissProgressDialog() {
		try {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		} catch (IllegalStateException e) {
			System.out.println("IllegalStateException");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * classe privée de requête à l'API. Effectue la demande de création de
	 * session avec en paramètres l'utilisateur et le vecteur MD5. Si la
	 * connexion s'est bien passée, l'écran principal est lancé. Sinon le
	 * message d'erreur envoyé par le serveur est affiché
	 */

	private class connexionServeur extends AsyncTask<ArrayList<NameValuePair>, Void, JSONObject> {
		TextView	error	= (TextView) findViewById(R.id.error);

		// On commence par afficher un ProgressDialog durant les communications
		// vers le serveur ; on définit le domaine de connexion
		protected void onPreExecute() {
			// Affiche le ProgressDialog
			dialog = ProgressDialog.show(ConnexionActivity.this, "", getString(R.string.progress), true, true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Si le ProgressDialog est annulé on stop l'AsyncTask.
					cancel(true);
				}
			});

			AppSettings.setDomain(domaineChoisi);
		}

		/**
		 * Task en tâche de fond
		 * @return Le code de réponse à la demande de session
		 */
		protected JSONObject doInBackground(ArrayList<NameValuePair>... postParameters) {
			JSONObject result = null;

			try {
				HttpPost httpPost = new HttpPost(AppSettings.getURL("/log_post.php"));

				httpPost.setEntity(new UrlEncodedFormEntity(postParameters[0]));

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response = GalvitraHttpClient.getInstance().execute(httpPost, responseHandler);

				result = new JSONObject(response);

				String phpSessionWAN = "";
				if (result.has("session"))
					phpSessionWAN = result.getString("session");

				// Les anciennes préférences de session sont écrasées par le
				// token reçu (vide s'il est absent)
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit();

				editor.putString("php_session_WAN", phpSessionWAN).commit();

			} catch (IOException e) {
				Log.e("[Connexion-IOException]", e.getLocalizedMessage(), e);
			} catch (JSONException e) {
				Log.e("[Connexion-JSONExcep]", e.getLocalizedMessage(), e);
			}

			return result;
		}

		/** Fonction d'update de l'UI */
		@Override
		protected void onPostExecute(final JSONObject result) {
			super.onPostExecute(result);

			try {
				dismissProgressDialog();
				dialog = null;

				// si result existe, c'est qu'une connexion a pu être établie
				if (result == null) {
					// Pas de connexion
					error.setText(getString(R.string.dcxUnreachable));

				} else {
					// connexion réussie
					if (result.has("success") && result.getBoolean("success")) {
						if (intentHome == null) {
							intentHome = new Intent(ConnexionActivity.this, MainActivity.class);
							intentHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// true indique qu'il faut charger les données à
							// partir du serveur, false indique qu'elles ont déjà
							// été chargées
							intentHome.putExtra("com.galvitra.needsSynchro", false);

							GeneralCache.isVersionUpToDate();
						}

						startActivity(intentHome);
						finish();
						// kill l'activité de connexion

					} else {
						// erreur de connexion, on récupère le message et on
						// l'affiche
						String errorReason = Html.fromHtml(result.getJSONObject("errors").getString("reason")).toString();
						errorReason = errorReason.replace(".", ".\n");
						if (errorReason != null) {
							this.error.setText(errorReason);

						}
					}
				}
			} catch (JSONException e) {
				Log.e("[Connexion-JSONExcep]", e.getLocalizedMessage(), e);
				dismissProgressDialog();
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().clear().commit();
			}
		}
	}
}
