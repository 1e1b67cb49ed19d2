/*
 * Runs the login flow as a user would, through the launcher. Each test opens SplashscreenActivity
 * or ConnexionActivity, fills the form through its views, then checks the requests StandInServer
 * recorded and the default SharedPreferences the app wrote. Screens does the launching, stepping
 * and polling. The private helpers below wrap the form, the rescue dialog, the drawer's log-out
 * list and the parsing of a posted body. setUp and tearDown put AppSettings' statics back to the
 * "prd" domain with no direct IP, and tearDown destroys the LanModService that HostApplication
 * holds, so no test's mode or timer reaches the next one.
 */
package com.galvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitra.app.data.DbHelper;
import com.galvitra.app.data.LinkedAccounts;
import com.galvitra.app.network.GalvitraHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** Launch, log in, rescue mode, log out and switch account, from the launcher as a user runs it. */
@RunWith(AppRunner.class)
public class LoginTest {

	/** MD5 of alice's password "secret", as household.json holds it. */
	private static final String ALICE_MD5 = "5ebe2294ecd0e0f08eab7690d2a6ee69";
	/**
	 * The host the recorded calls show for requests on the "prd" domain; with the d: and r:
	 * prefixes the posts go to devmobile and recmobile hosts instead.
	 */
	private static final String HOST = "m.homectl.example";
	/** Drawer rows (headers counted) of the devices layout. */
	private static final int DRAWER_LOG_OUT = 12;

	/**
	 * Runs before every test: the Screens server setup comes first, then the statics are reset,
	 * because an earlier test in the same process may have left rescue mode or another domain set.
	 */
	@Before
	public void setUp() {
		Screens.server();
		normalMode();
	}

	/**
	 * Ends what outlives a test: the LanModService's 30 s network timer (destroyed, the service
	 * refuses its work), which would go on polling into the next test's preferences, and
	 * AppSettings' statics.
	 */
	@After
	public void tearDown() {
		// HostApplication.onCreate also destroys the previous service, but only when the next
		// test's application starts; destroying it here stops its timer between tests.
		HostApplication.lanService.onDestroy();
		normalMode();
	}

	/** AppSettings keeps the domain and the direct IP in statics. */
	private static void normalMode() {
		// A null direct IP means rescue mode is off, so every request goes to the domain's host.
		AppSettings.setDirectIp(null);
		AppSettings.setDomain("prd");
	}

	@Test
	public void launchOpensTheLoginScreenOrWithASavedLoginTheMainScreen() {
		// With no saved login, the splash screen goes straight to the login form.
		SplashscreenActivity splash = Screens.launch(SplashscreenActivity.class);
		ConnexionActivity connexion = Screens.next(splash, ConnexionActivity.class);
		assertEquals(View.VISIBLE, connexion.findViewById(R.id.login).getVisibility());
		assertTrue(connexion.findViewById(R.id.password).isShown());
		// No post means the splash screen did not try to log in with empty credentials.
		assertEquals(0, StandInServer.count("/log_post.php"));

		// A saved login with "save" set to "1" makes the splash screen log in on its own, posting
		// the stored MD5 rather than a typed password.
		prefs().edit().putString("username", "alice").putString("password", ALICE_MD5).putInt("password length", 6)
				.putString("save", "1").putString("server_domain", "prd").commit();
		splash = Screens.launch(SplashscreenActivity.class);
		// The background login runs off the main thread, and the WAN session preference is the
		// first sign that it finished.
		Screens.waitFor("the background login", new Callable<Boolean>() {
			public Boolean call() {
				return prefs().getString("php_session_WAN", null) != null;
			}
		});
		Map<String, String> form = form(StandInServer.last("/log_post.php"));
		assertEquals("alice", form.get("user_login"));
		assertEquals(ALICE_MD5, form.get("of"));
		assertEquals("1", form.get("save"));
		assertFalse(prefs().getString("php_session_WAN", "").isEmpty());
		// home() fails unless the main screen reached its home grid, so this checks the whole path
		// from launch to the home screen.
		home(Screens.next(splash, MainActivity.class));
	}

	@Test
	public void logInPostsTheMd5OfThePasswordAndOpensTheMainScreen() {
		// The save box is left as the screen opens it, which gives "1" in the form;
		// aSignOutPendingAtLaunch unchecks it and gets "0".
		MainActivity main = Screens.logIn(loginScreen(), "alice", "secret");
		StandInServer.Call post = StandInServer.last("/log_post.php");
		assertEquals("POST", post.method);
		assertEquals(HOST, post.host);
		Map<String, String> form = form(post);
		assertEquals("alice", form.get("user_login"));
		assertEquals(ALICE_MD5, form.get("of"));
		assertEquals("mobile", form.get("connexion"));
		assertEquals("1", form.get("save"));
		assertEquals("alice", prefs().getString("username", null));
		assertEquals(ALICE_MD5, prefs().getString("password", null));
		assertEquals("prd", prefs().getString("server_domain", null));
		// The session saved here is what the home screen's later requests send, which home(main)
		// checks by finding the rooms.
		assertFalse(prefs().getString("php_session_WAN", "").isEmpty());
		// the session cookie of the login carries the home screen's requests
		String home = home(main);
		assertTrue(home, home.contains("Living room") && home.contains("Guest room"));
	}

	@Test
	public void anEmptyLoginASpaceOrAnEmptyPasswordShowsItsErrorAndSendsNothing() {
		ConnexionActivity connexion = loginScreen();
		submit(connexion, "", "secret");
		assertEquals(connexion.getString(R.string.cxErrorUsernameEmpty), error(connexion));
		submit(connexion, "ali ce", "secret");
		assertEquals(connexion.getString(R.string.cxErrorSpacesInUsername), error(connexion));
		submit(connexion, "alice", "");
		assertEquals(connexion.getString(R.string.cxErrorPasswordEmpty), error(connexion));
		// Flushes any queued work, so a request sent late would still be counted before the zero
		// is asserted.
		Screens.step();
		assertEquals(0, StandInServer.count("/log_post.php"));
		assertNull(shadowOf(connexion).getNextStartedActivity());
	}

	@Test
	public void aWrongPasswordShowsTheServersReasonAndAnUnreachableServerDcxUnreachable() {
		final ConnexionActivity connexion = loginScreen();
		submit(connexion, "alice", "wrong4");
		waitForError(connexion, "Wrong login or password.\n");
		// Exactly one post shows the wrong password was sent once, with no retry.
		assertEquals(1, StandInServer.count("/log_post.php"));
		// its MD5 starts with a 0, which the hex digits keep
		assertEquals("037728f133bcc68c1072141450e38e94", form(StandInServer.last("/log_post.php")).get("of"));

		// nothing listens on 127.0.0.2: the box of rescue mode is out of reach
		rescueMode(connexion);
		((TextView) connexion.findViewById(R.id.ipBox)).setText("127.0.0.2");
		submit(connexion, "alice", "secret");
		waitForError(connexion, connexion.getString(R.string.dcxUnreachable));
		// The count stays at 1 because the rescue-mode post was aimed at an address where nothing
		// listens, so the server never recorded it.
		assertEquals(1, StandInServer.count("/log_post.php"));
		assertNull(shadowOf(connexion).getNextStartedActivity());
	}

	@Test
	public void theDAndRPrefixesChooseTheDevAndRecDomains() {
		// The "d:" prefix is stripped before posting: the server gets "alice", and "dev" is saved
		// as the domain for later requests.
		MainActivity main = Screens.logIn(loginScreen(), "d:alice", "secret");
		StandInServer.Call post = StandInServer.last("/log_post.php");
		assertEquals("devmobile.homectl.example", post.host);
		assertEquals("alice", form(post).get("user_login"));
		assertEquals("dev", prefs().getString("server_domain", null));
		home(main);
		assertEquals("devmobile.homectl.example", StandInServer.last("/json_panel_list.php").host);

		// Clearing the preferences drops the saved login and domain, so the second login starts
		// from an empty state.
		prefs().edit().clear().commit();
		final ConnexionActivity connexion = Screens.launch(ConnexionActivity.class);
		submit(connexion, "r:alice", "secret");
		// peekNextStartedActivity looks at the started intent without using it up, so the main
		// screen is detected without being built.
		Screens.waitFor("the main screen", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(connexion).peekNextStartedActivity() != null;
			}
		});
		post = StandInServer.last("/log_post.php");
		assertEquals("recmobile.homectl.example", post.host);
		assertEquals("alice", form(post).get("user_login"));
		assertEquals("rec", prefs().getString("server_domain", null));
	}

	@Test
	public void rescueModeLogsInToTheBoxIpUntilANormalLogin() {
		ConnexionActivity connexion = loginScreen();
		rescueMode(connexion);
		assertTrue(connexion.findViewById(R.id.ipBox).isShown());
		assertTrue(connexion.findViewById(R.id.tvIpBox).isShown());
		assertTrue(connexion.findViewById(R.id.rescueMod).isShown());
		assertEquals(connexion.getString(R.string.cxNormal), ((TextView) connexion.findViewById(R.id.btnRescue)).getText().toString());

		((TextView) connexion.findViewById(R.id.ipBox)).setText("192.168.1.300");
		submit(connexion, "alice", "secret");
		assertEquals(connexion.getString(R.string.cxRescueWrongIp), error(connexion));
		assertEquals(0, StandInServer.count("/log_post.php"));

		((TextView) connexion.findViewById(R.id.ipBox)).setText("127.0.0.1");
		// With a valid box IP, the login and every request after it go to that address, and the
		// address is saved as "box_ip".
		MainActivity main = Screens.logIn(connexion, "alice", "secret");
		assertEquals("127.0.0.1", prefs().getString("box_ip", null));
		assertTrue(main.findViewById(R.id.rescueMod).isShown());
		home(main);
		for (StandInServer.Call call : StandInServer.calls())
			assertEquals(call.toString(), "127.0.0.1", call.host);

		// log out (direct mode skips the push unregistration), then log in in normal mode
		ListView list = logOutScreen(main);
		// Clicks the last row of the log-out list, which leads back to the login screen.
		list.performItemClick(null, list.getCount() - 1, 0);
		home(Screens.logIn(Screens.next(main, ConnexionActivity.class), "alice", "secret"));
		// The next normal login goes back to the domain's host and turns direct mode off.
		assertEquals(HOST, StandInServer.last("/log_post.php").host);
		assertFalse(AppSettings.isDirectActivated());
	}

	@Test
	public void rescueModeWithTheNoDirectAddressEndsDirectModeAlsoAfterARestart() {
		AppSettings.setDirectIp("127.0.0.1"); // kept from an earlier rescue login
		ConnexionActivity connexion = loginScreen();
		rescueMode(connexion);
		((TextView) connexion.findViewById(R.id.ipBox)).setText("0.0.0.0");
		home(Screens.logIn(connexion, "alice", "secret"));
		assertEquals(HOST, StandInServer.last("/log_post.php").host);
		// Clearing the static field stands in for a process restart, so isDirectActivated has to
		// rely on what the app stored, not on memory.
		ReflectionHelpers.setStaticField(AppSettings.class, "localDirectIp", null); // the app restarts
		assertFalse(AppSettings.isDirectActivated());
	}

	@Test
	public void logOutFromTheDrawerEndsTheSessionAndOpensTheLoginScreen() {
		// This overload opens its own login screen before logging in.
		MainActivity main = Screens.logIn("alice", "secret");
		home(main);
		assertNotNull(prefs().getString("gcm_registration_id", null));
		assertTrue(storedPanels() > 0);
		ListView list = logOutScreen(main);
		// Row 0 is the switch-account entry (see the switching test), so log out is row 1.
		assertEquals("Log out", label(list, 1));

		// Logging out posts to /logout.php, then clears local state: the push id becomes "", the
		// username and session are removed, the panels table is emptied and the HTTP client's
		// cookies are cleared.
		list.performItemClick(null, 1, 1);
		ConnexionActivity connexion = Screens.next(main, ConnexionActivity.class);
		StandInServer.Call logout = StandInServer.last("/logout.php");
		assertEquals("POST", logout.method);
		assertEquals(HOST, logout.host);
		assertEquals("", prefs().getString("gcm_registration_id", null));
		assertNull(prefs().getString("username", null));
		assertNull(prefs().getString("php_session_WAN", null));
		assertEquals(0, storedPanels());
		assertTrue(GalvitraHttpClient.getInstance().getCookieStore().getCookies().isEmpty());
		assertEquals("", ((TextView) connexion.findViewById(R.id.login)).getText().toString());
	}

	@Test
	public void aSignOutPendingAtLaunchFinishesBeforeTheLoginScreen() {
		// With the save box unchecked, the post says "0" and no "save" preference is kept, so the
		// next launch treats the remaining login as a sign-out still to be done.
		ConnexionActivity connexion = loginScreen();
		((CheckBox) connexion.findViewById(R.id.cbSave)).setChecked(false);
		home(Screens.logIn(connexion, "alice", "secret"));
		assertEquals("0", form(StandInServer.last("/log_post.php")).get("save"));
		assertNull(prefs().getString("save", null));

		SplashscreenActivity splash = Screens.launch(SplashscreenActivity.class);
		connexion = Screens.next(splash, ConnexionActivity.class);
		// The pending sign-out is posted exactly once before the login form shows.
		assertEquals(1, StandInServer.count("/logout.php"));
		assertEquals(HOST, StandInServer.last("/logout.php").host);
		assertNull(prefs().getString("username", null));
		assertTrue(GalvitraHttpClient.getInstance().getCookieStore().getCookies().isEmpty());
		assertEquals("", ((TextView) connexion.findViewById(R.id.login)).getText().toString());
	}

	@Test
	public void aSignOutThatCannotReachTheServerStillOpensTheLoginScreenAndStaysPending() {
		// Same pending sign-out as above, but the direct IP points where nothing answers, so the
		// logout request cannot succeed.
		prefs().edit().putString("username", "alice").putString("password", ALICE_MD5).putInt("password length", 6)
				.putString("server_domain", "prd").commit();
		AppSettings.setDirectIp("127.0.0.2"); // nothing listens there
		Screens.next(Screens.launch(SplashscreenActivity.class), ConnexionActivity.class);
		// The username stays, so the sign-out is still pending at the next launch; the login
		// screen opens anyway.
		assertEquals("alice", prefs().getString("username", null));
		assertNull(prefs().getString("save", null));
	}

	@Test
	public void switchingToALinkedAccountReloadsTheHomeScreenAsThatUser() {
		MainActivity main = Screens.logIn("alice", "secret");
		home(main);
		// Alice's linked accounts, loaded by the home screen, start with bob, and the log-out list
		// shows one switch row plus log out.
		assertEquals("bob", LinkedAccounts.get().get(0).getName());
		ListView list = logOutScreen(main);
		assertEquals(2, list.getChildCount());
		assertEquals("Switch to bob", label(list, 0));
		list.performItemClick(null, 0, 0);
		MainActivity bobs = Screens.next(main, MainActivity.class);
		StandInServer.Call sw = StandInServer.last("/switch_user.php");
		assertEquals(HOST, sw.host);
		// The switch request carries bob's shared user id as its first parameter; after it, the
		// saved username and the home screen both belong to bob.
		assertTrue(sw.query, sw.query.startsWith("shared_user_id=8&"));
		assertEquals("bob", prefs().getString("username", null));
		String home = home(bobs);
		assertTrue(home, home.contains("Studio") && !home.contains("Living room"));
	}

	/**
	 * These are the same default preferences the app reads and writes, so the tests can see and
	 * seed its saved state.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static long storedPanels() {
		// Counts the rows of the "panels" table through the app's DbHelper singleton, which holds
		// what the home screen stored.
		return DatabaseUtils.queryNumEntries(DbHelper.getInstance().getReadableDatabase(), "panels");
	}

	/**
	 * Goes through the splash screen as a launch does; this reaches the login form only when no
	 * login is saved.
	 */
	private static ConnexionActivity loginScreen() {
		return Screens.next(Screens.launch(SplashscreenActivity.class), ConnexionActivity.class);
	}

	private static void submit(ConnexionActivity connexion, String login, String password) {
		((TextView) connexion.findViewById(R.id.login)).setText(login);
		((TextView) connexion.findViewById(R.id.password)).setText(password);
		// The click runs the checks at once; a request that passes them finishes later, hence
		// waitForError.
		connexion.findViewById(R.id.btnConnexion).performClick();
	}

	private static String error(ConnexionActivity connexion) {
		return ((TextView) connexion.findViewById(R.id.error)).getText().toString();
	}

	/**
	 * Errors from the server arrive after network work, so this polls until the error view shows
	 * exactly that text.
	 */
	private static void waitForError(final ConnexionActivity connexion, final String text) {
		Screens.waitFor("the error " + text, new Callable<Boolean>() {
			public Boolean call() {
				return error(connexion).equals(text);
			}
		});
	}

	/** The rescue button, then OK in RescueModeDialog. */
	private static void rescueMode(ConnexionActivity connexion) {
		// Stepping after the click lets the dialog show; stepping after OK lets the screen switch
		// to rescue mode before the test types into it.
		connexion.findViewById(R.id.btnRescue).performClick();
		Screens.step();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(connexion.getString(R.string.cxRescue), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.step();
	}

	/** Waits for the home grid and gives the screen's texts. */
	private static String home(MainActivity main) {
		// The step after the grid appears lets queued view updates land before the texts are
		// collected.
		Screens.homeGrid(main);
		Screens.step();
		return Screens.texts(main);
	}

	/** The drawer's log-out entry: DeconnexionFragment's list. */
	private static ListView logOutScreen(final MainActivity main) {
		// Position 12 counts the drawer's header rows. The fragment's list fills in later, so this
		// waits until it is shown with at least one row.
		ListView drawer = (ListView) main.findViewById(R.id.list_drawer);
		drawer.performItemClick(null, DRAWER_LOG_OUT, DRAWER_LOG_OUT);
		Screens.waitFor("the log-out list", new Callable<Boolean>() {
			public Boolean call() {
				View list = main.findViewById(R.id.list);
				return list != null && list.isShown() && ((ListView) list).getChildCount() > 0;
			}
		});
		return (ListView) main.findViewById(R.id.list);
	}

	private static String label(ListView list, int row) {
		// Reads a laid-out child row, so the row must be on screen; getChildAt gives null
		// otherwise.
		return ((TextView) list.getChildAt(row).findViewById(R.id.label)).getText().toString();
	}

	/**
	 * Parses a form-encoded body into a map. Each pair is split at its first '=', and key and
	 * value are URL-decoded, so "user_login=alice&save=1" gives {user_login=alice, save=1}. A
	 * repeated key keeps its last value.
	 */
	private static Map<String, String> form(StandInServer.Call call) {
		Map<String, String> form = new HashMap<>();
		try {
			for (String kv : call.body.split("&"))
				form.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "UTF-8"), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every JVM must support; the catch only turns the checked
			// exception into a test failure.
			throw new AssertionError(e);
		}
		return form;
	}
}
