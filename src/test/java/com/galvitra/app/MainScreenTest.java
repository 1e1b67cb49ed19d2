/*
 * Tests the main screen after a login against StandInServer: the drawer, the unread-notification
 * banner, synchronising, settings, the web pages, LanModService's LAN and WAN checks, and
 * connectivity changes. home() logs in and records each MainActivity in MAINS. tearDown pops their
 * fragments, runs pause, stop and destroy on them, then destroys the service and resets
 * AppSettings, so no poll or timer reaches the next test. Network state is set through the
 * ConnectivityManager shadow and announced with broadcastChange. Background checks are started
 * with launchTimer and observed, mostly by polling with Screens.waitFor, through preferences, the
 * action bar's LAN indicator or the recorded calls.
 */
package com.galvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galvitra.app.data.DbHelper;
import com.galvitra.app.dialogs.DomainChangeDialog;
import com.galvitra.app.network.GalvitraHttpClient;
import com.galvitra.app.network.NetworkChangeReceiver;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.util.EntityUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import pushstandin.PushService;
import standin.StandInServer;

/**
 * The main screen's drawer, notification banner, synchronisation, settings, web pages,
 * background LAN and WAN checks and connectivity banner, from a login against the stand-in server.
 */
@RunWith(AppRunner.class)
public class MainScreenTest {

	/** The main screens of the test, closed after it. */
	private static final List<MainActivity> MAINS = new ArrayList<>();

	@Before
	public void setUp() {
		// MAINS is static and outlives each test, and tearDown has already closed the screens it
		// held.
		Screens.server();
		MAINS.clear();
	}

	/** Closes the screens (their polls and panels stop) and ends the LanModService's timer. */
	@After
	public void tearDown() {
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		for (MainActivity main : MAINS) {
			// The fragments are removed first, so none is still attached while its activity is
			// destroyed; then the lifecycle calls run in the system's order.
			main.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			system.callActivityOnPause(main);
			system.callActivityOnStop(main);
			system.callActivityOnDestroy(main);
		}
		// The service's timer would otherwise keep polling with this test's session.
		HostApplication.lanService.onDestroy();
		AppSettings.setDirectIp(null);
		AppSettings.setDomain("prd");
	}

	// Drawer

	@Test
	@Config(qualifiers = "large")
	public void theDrawerOpensFromTheActionBarAndEachEntryOpensItsScreen() {
		// The "large" qualifier gives the two-pane layout, which has the fragment_left pane that
		// the size action hides and shows.
		final MainActivity main = home("alice", "secret");
		final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		shadowOf(main).clickMenuItem(android.R.id.home);
		waitForDrawer(drawer, true);

		// Each drawer label paired with the fragment it must put in the detail pane; Devices,
		// Agenda and Programming all use DevicesMenuFragment.
		Object[][] entries = {{"Notifications", HistoryNotifFragment.class}, {"Devices", DevicesMenuFragment.class},
				{"Agenda", DevicesMenuFragment.class}, {"Programming", DevicesMenuFragment.class},
				{"Preferences", PrefSettingsListFragment.class}, {"Z-Wave", ZwaveMenuFragment.class},
				{"Diagnostic", DiagnosticFragment.class}, {"Log out", DeconnexionFragment.class}};
		for (Object[] entry : entries)
			open(main, (String) entry[0], (Class<?>) entry[1]);
		// After the entries are opened the drawer must end up closed.
		waitForDrawer(drawer, false);

		// The favourites action bypasses the drawer; the size action then toggles the left pane,
		// first to GONE and back to VISIBLE.
		shadowOf(main).clickMenuItem(R.id.actionmenu_favorite);
		waitForDetail(main, FavoriteFragment.class);
		View left = main.findViewById(R.id.fragment_left);
		shadowOf(main).clickMenuItem(R.id.actionmenu_size);
		assertEquals(View.GONE, left.getVisibility());
		shadowOf(main).clickMenuItem(R.id.actionmenu_size);
		assertEquals(View.VISIBLE, left.getVisibility());

		// Home does not swap a fragment: it starts a new MainActivity and finishes this one.
		clickDrawer(main, "Home");
		Screens.homeGrid(next(main));
		assertTrue(main.isFinishing());
	}

	// Notification banner

	@Test
	public void theBannerShowsTheUnreadNotificationsItsCloseButtonReadsOneAndATapOpensTheList() {
		MainActivity main = home("alice", "secret");
		// "(3)" is the unread count the server reports, shown with the newest notification's age
		// and text; the banner fetched it with action=get.
		waitForBanner(main, "(3)");
		assertEquals("2 min", text(main, R.id.notif_time));
		assertEquals("Front door opened", text(main, R.id.notif_content));
		assertTrue(StandInServer.last("/json/notification_content_app.php").query.startsWith("action=get&salve="));

		// The close button marks one notification read (action=read), the count drops to "(2)" and
		// the next notification is shown.
		main.findViewById(R.id.notif_close).performClick();
		waitForBanner(main, "(2)");
		assertEquals("Motion detected by Front camera", text(main, R.id.notif_content));
		assertTrue(StandInServer.last("/json/notification_content_app.php").query.startsWith("action=read&"));

		// Tapping the banner itself opens the notification history in the detail pane.
		main.findViewById(R.id.notif_layout).performClick();
		waitForDetail(main, HistoryNotifFragment.class);
	}

	// Synchronize

	@Test
	public void synchronizeClearsTheStoredPanelsAndReloadsTheHomeScreen() {
		MainActivity main = home("alice", "secret");
		assertTrue(storedPanels() > 0);
		clickDrawer(main, "Synchronise");
		// The stored panels are gone as soon as the click is handled, before the new screen loads.
		assertEquals(0, storedPanels());
		MainActivity synced = next(main);
		Screens.homeGrid(synced);
		// Two panel-list requests: the first login's and the reloaded screen's. The new panels are
		// stored asynchronously, hence the wait.
		assertEquals(2, StandInServer.count("/json_panel_list.php"));
		Screens.waitFor("the stored panels", () -> storedPanels() > 0);
	}

	// Settings

	@Test
	public void settingsSwitchTheLanChecksAndPushShowTheVersionAndUserAndRestartOnTheTheme() {
		// Wi-Fi must be up for the app to look for boxes on the LAN and show the LAN indicator.
		onWifi();
		MainActivity main = home("alice", "secret");
		waitForLan(main, true);
		PrefSettingsListFragment settings = open(main, "Preferences", PrefSettingsListFragment.class);
		// Summaries come from the app's version and the logged-in user.
		assertEquals("1.3.19 (1471)", preference(settings, "version").getSummary());
		assertEquals("alice", preference(settings, "username").getSummary());

		click(settings, "lanmode");
		waitForLan(main, false);
		assertFalse(prefs().getBoolean("lanmode", true));
		long on = System.currentTimeMillis();
		// The time is taken before the LAN check is switched back on.
		click(settings, "lanmode");
		waitForLan(main, true);
		// Under 15 s shows that switching the LAN check back on starts a check at once instead of
		// waiting for the service's 30 s timer.
		assertTrue("the LAN check waited for the next 30 s check", System.currentTimeMillis() - on < 15000);

		assertNotNull(prefs().getString("gcm_registration_id", null));
		// Unchecking notifications removes the push registration id; checking it again registers a
		// new one.
		click(settings, "notifications");
		assertNull(prefs().getString("gcm_registration_id", null));
		click(settings, "notifications");
		assertNotNull(prefs().getString("gcm_registration_id", null));

		// Tapping the version opens a chooser around a mail intent whose subject carries the
		// version code.
		click(settings, "version");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("galvitra Android app log version_code=[1471]", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// Changing the theme saves "tem" and restarts from the splash screen in a fresh task;
		// FLAG_ACTIVITY_CLEAR_TASK only has an effect together with FLAG_ACTIVITY_NEW_TASK.
		click(settings, "tem");
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(SplashscreenActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue("clearing the task needs a new task", (restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(prefs().getBoolean("tem", false));
	}

	// Web pages

	@Test
	public void devicesAgendaAndProgrammingLoadTheirPagesWithTheSessionAndBackGoesBackInThePage() {
		MainActivity main = home("alice", "secret");
		// The grid can show before the home load has stored the user id that the pages carry.
		Screens.waitFor("the user id", () -> prefs().getString("user_id", null) != null);
		// The WAN session is read once; every page URL must carry this same value.
		String session = prefs().getString("php_session_WAN", null);
		// Each entry is "drawer label:page name"; Devices comes last so its fragment is the one
		// left in the detail pane.
		for (String page : new String[] {"Agenda:agenda", "Programming:programming", "Devices:devices"}) {
			String[] p = page.split(":");
			DevicesMenuFragment web = open(main, p[0], DevicesMenuFragment.class);
			// Each URL is built from the domain's host, the page name, the stored user id, fixed
			// mobile parameters, the theme flag and the session, so the page opens already logged
			// in.
			assertEquals("https://m.homectl.example/" + p[1] + ".php?user_id=7&mode=mobile&app=android&dark_theme=0&PHPSESSID=" + session,
					shadowOf(webView(web)).getLastLoadedUrl());
		}
		DevicesMenuFragment devices = (DevicesMenuFragment) detail(main);
		WebView web = webView(devices);
		// The engine's history: the page, then a link followed in it.
		shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory("https://m.homectl.example/devices.php?controller_module_id=101");
		// With two history entries, back goes back inside the web view (one goBack) and the
		// Devices fragment stays.
		main.onBackPressed();
		Screens.step();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(detail(main) == devices);
		// The second back leaves the web page's fragment.
		main.onBackPressed();
		Screens.step();
		assertFalse(detail(main) instanceof DevicesMenuFragment);
	}

	// Background checks

	@Test
	public void onWifiTheChecksFindTheReachableControllerOnTheLanAndTheWanSession() {
		onWifi();
		MainActivity main = home("alice", "secret");
		waitForLan(main, true);
		// Paths are indexed by box: box 1 answers on the local address, and box 2's address gets
		// no answer, so it has no path.
		assertEquals("http://127.0.0.1", HostApplication.lanService.getPath(1));
		assertNull("nothing answers on the garage box's address", HostApplication.lanService.getPath(2));
		assertEquals("127.0.0.1", StandInServer.last("/lan.html").host);
		StandInServer.Call login = StandInServer.last("/log_post.php");
		// The LAN login is posted to the box with lan=1 in the query, and its session is stored as
		// php_session_1.
		assertEquals("lan=1&app=android", login.query);
		assertFalse(prefs().getString("php_session_1", "").isEmpty());
		// The WAN check stores the server's modification date, which marks it as done.
		Screens.waitFor("the WAN check", () -> prefs().getString("server_last_modif", null) != null);
		boolean checked = false;
		// The check must have asked the "prd" host with check_update=1 as its first parameter.
		for (StandInServer.Call c : StandInServer.calls())
			checked |= c.path.equals("/json_last_values.php") && c.query.startsWith("check_update=1&") && c.host.equals("m.homectl.example");
		assertTrue(checked);
	}

	/** A lost session logs in again, a new modification date synchronises, a new domain offers to log in there. */
	@Test
	public void theWanCheckLogsInAgainSynchronisesOnANewDateAndOffersANewDomain() {
		MainActivity main = home("alice", "secret");
		Screens.waitFor("the first WAN check", () -> prefs().getString("server_last_modif", null) != null);
		// A check still running could meet the reset halfway and record a result that belongs to
		// neither state.
		checksEnded(); // none of the home screen's checks may overlap the server's reset below
		String session = prefs().getString("php_session_WAN", null);
		prefs().edit().putString("server_last_modif", "2024-05-01 12:00:00").commit(); // the panels changed since
		StandInServer.reset(); // the server ends the session
		// Starts a check now instead of after the timer's delay; it finds the session gone, logs
		// in again (the one post since the reset) and, seeing a new date, opens a synchronised
		// main screen.
		HostApplication.lanService.launchTimer();
		MainActivity synced = next(main);
		assertEquals(1, StandInServer.count("/log_post.php"));
		assertFalse(session.equals(prefs().getString("php_session_WAN", null)));

		// The account was moved to another domain on the web site: the server names its own.
		prefs().edit().putString("username", "r:alice").putString("server_domain", "rec").commit();
		HostApplication.lanService.launchTimer();
		Screens.waitFor("the domain dialog", () -> synced.getSupportFragmentManager().findFragmentByTag("domain_change") != null);
		AlertDialog dialog = (AlertDialog) ((DomainChangeDialog) synced.getSupportFragmentManager().findFragmentByTag("domain_change")).getDialog();
		assertEquals("Your server address has changed to \"prd\"\nThe app will use it from now on.", shadowOf(dialog).getMessage().toString());
		// Accepting strips the prefix, saves the server's domain and sends the user back to the
		// login screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.step();
		assertEquals("alice", prefs().getString("username", null));
		assertEquals("prd", prefs().getString("server_domain", null));
		assertEquals(ConnexionActivity.class.getName(), shadowOf(synced).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aMalformedWanAnswerCountsAsTheWanLost() {
		home("alice", "secret");
		Screens.waitFor("the first WAN check", () -> prefs().getString("server_last_modif", null) != null);
		// The first check succeeded, so the change below is what makes the WAN count as lost.
		assertTrue(HostApplication.lanService.isWanReachable());
		// the server's answer as a proxy in maintenance would give it
		HttpResponseInterceptor malformed = (response, context) -> {
			if (((HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST)).getRequestLine().getUri().contains("check_update=1")) {
				EntityUtils.consume(response.getEntity()); // the connection goes back to the pool
				response.setEntity(new StringEntity("[{\"error\":\"maintenance\"}]"));
			}
		};
		// The HTTP client is a shared singleton, so the interceptor is removed in finally, or
		// later requests in this and other tests would get the same body.
		GalvitraHttpClient.getInstance().addResponseInterceptor(malformed);
		try {
			HostApplication.lanService.launchTimer();
			Screens.waitFor("the WAN lost", () -> !HostApplication.lanService.isWanReachable());
		} finally {
			// Each lambda has its own class, so removing by class removes only this interceptor.
			GalvitraHttpClient.getInstance().removeResponseInterceptorByClass(malformed.getClass());
		}
	}

	// Connectivity

	@Test
	public void losingTheNetworkShowsTheBannerAndTheWifiChangeStopsOrStartsTheLanChecks() {
		onWifi();
		MainActivity main = home("alice", "secret");
		waitForLan(main, true);
		View banner = main.findViewById(R.id.noConnection);
		assertEquals(View.GONE, banner.getVisibility());

		ConnectivityManager cm = connectivity();
		// No active network and Wi-Fi disconnected, so the receiver sees the device offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		broadcastChange(false);
		// The banner is updated while the broadcast is handled, so it is checked without waiting;
		// the LAN checks stop asynchronously.
		assertEquals(View.VISIBLE, banner.getVisibility());
		waitForLan(main, false);

		// Wi-Fi comes back, the banner hides and the LAN checks start again.
		onWifi();
		broadcastChange(true);
		assertEquals(View.GONE, banner.getVisibility());
		waitForLan(main, true);
	}

	@Test
	public void theMainScreenKeepsOneNetworkReceiverThroughPausesAndResumes() {
		MainActivity main = home("alice", "secret");
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		// Two pause/resume rounds: a resume that registered again without the pause unregistering
		// would leave more than one receiver.
		for (int i = 0; i < 2; i++) {
			system.callActivityOnPause(main);
			system.callActivityOnResume(main);
		}
		// A set, so the same receiver listed twice still counts once; only NetworkChangeReceiver
		// instances are counted.
		Set<BroadcastReceiver> receivers = new HashSet<>();
		for (BroadcastReceiver r : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)))
			if (r instanceof NetworkChangeReceiver)
				receivers.add(r);
		assertEquals(1, receivers.size());
	}

	// Rules of the banner

	@Test
	public void oneUnreadShowsNoCountReadAllIsConfirmedAndAPushOpensTheNotifications() {
		// With one unread notification the count view is empty instead of "(1)".
		StandInServer.setUnread(1);
		MainActivity main = home("alice", "secret");
		waitForBanner(main, "");
		assertEquals("Front door opened", text(main, R.id.notif_content));

		View close = main.findViewById(R.id.notif_close);
		// A long press on close asks for confirmation before marking all as read.
		close.performLongClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.confirm_read_all), shadowOf(confirm).getMessage().toString());
		// Cancelling sends nothing; confirming sends one readall request and hides the banner.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screens.step();
		assertEquals(0, banner("action=readall"));
		close.performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final View banner = main.findViewById(R.id.notif_layout);
		Screens.waitFor("the banner to hide", () -> banner.getVisibility() == View.GONE);
		assertEquals(1, banner("action=readall"));

		// A push message shows a notification that opens the main screen on the notifications.
		assertTrue(PushService.deliver(main, "Front door opened"));
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		// Built from the notification's saved intent as the system would start it, and recorded so
		// tearDown closes it too.
		MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		MAINS.add(opened);
		waitForDetail(opened, HistoryNotifFragment.class);
		// The extra is removed once it has been handled, so a later recreation of the screen does
		// not open the list again.
		assertFalse(opened.getIntent().hasExtra(MainActivity.HAS_JUST_RECEIVED_NOTIF));
	}

	// Screens

	private static MainActivity home(String login, String password) {
		// Recorded before the wait, so tearDown closes this screen even if the grid never appears.
		MainActivity main = Screens.logIn(login, password);
		MAINS.add(main);
		Screens.homeGrid(main);
		return main;
	}

	/** Waits until the checks the service has started (the home screen starts them twice) have ended. */
	private static void checksEnded() {
		// Lets a queued start reach the service before its worker is looked up.
		Screens.step(); // a start still queued reaches the service
		// The service's worker and timer are read by reflection; the field names must match
		// LanModService's.
		final ExecutorService worker = ReflectionHelpers.getField(HostApplication.lanService, "mExecutor");
		final AtomicReference<Future<?>> ended = new AtomicReference<>();
		// after the timer's pending check, which queues its work on the service's worker
		((Timer) ReflectionHelpers.getField(HostApplication.lanService, "mTimer")).schedule(new TimerTask() {
			public void run() {
				ended.set(worker.submit(() -> {}));
			}
		}, 0);
		// The empty task being done is taken to mean the work queued before it has ended, which
		// holds as long as the worker runs its tasks in order.
		Screens.waitFor("the checks under way", () -> ended.get() != null && ended.get().isDone());
	}

	/** The main screen that `from` starts, up with its home grid. */
	private static MainActivity next(MainActivity from) {
		// Recorded so tearDown closes it.
		MainActivity main = Screens.next(from, MainActivity.class);
		MAINS.add(main);
		return main;
	}

	/** The fragment of the detail pane: the whole screen on a phone, the right pane on a tablet. */
	private static Fragment detail(MainActivity main) {
		// The phone layout has a full-screen container; the tablet layout has none, so the right
		// pane is used.
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragment_fullscreen);
		return f != null ? f : main.getSupportFragmentManager().findFragmentById(R.id.fragment_right);
	}

	private static <T> T waitForDetail(final MainActivity main, final Class<T> screen) {
		// The fragment can be attached before its view exists, so both the type and the view are
		// checked.
		Screens.waitFor(screen.getSimpleName(), () -> screen.isInstance(detail(main)) && detail(main).getView() != null);
		return screen.cast(detail(main));
	}

	private static void waitForDrawer(final DrawerLayout drawer, final boolean open) {
		Screens.waitFor("the drawer " + (open ? "open" : "closed"), () -> {
			drawer.computeScroll(); // as drawing would, to move the drawer
			return drawer.isDrawerOpen(GravityCompat.START) == open;
		});
	}

	private static void clickDrawer(MainActivity main, String label) {
		ListView drawer = (ListView) main.findViewById(R.id.list_drawer);
		// Drawer adapter items are compared with the label string; an unknown label fails the test
		// rather than doing nothing.
		for (int i = 0; i < drawer.getCount(); i++)
			if (label.equals(drawer.getAdapter().getItem(i))) {
				drawer.performItemClick(null, i, i);
				Screens.step();
				return;
			}
		throw new AssertionError("no drawer entry " + label);
	}

	private static <T> T open(MainActivity main, String label, Class<T> screen) {
		clickDrawer(main, label);
		return waitForDetail(main, screen);
	}

	private static void waitForBanner(final MainActivity main, final String count) {
		Screens.waitFor("the banner with " + count, () -> main.findViewById(R.id.notif_layout).getVisibility() == View.VISIBLE
				&& text(main, R.id.notif_count).equals(count));
	}

	private static void waitForLan(final MainActivity main, final boolean shown) {
		// The LAN indicator sits in the action bar's custom view, not in the activity's content.
		final View lan = main.getSupportActionBar().getCustomView().findViewById(R.id.lanMod);
		Screens.waitFor("the LAN indicator " + (shown ? "shown" : "hidden"), () -> (lan.getVisibility() == View.VISIBLE) == shown);
	}

	private static Preference preference(PrefSettingsListFragment settings, String key) {
		// The settings fragment's root view is its list, and each adapter item is a Preference.
		ListView list = (ListView) settings.getView();
		for (int i = 0; i < list.getCount(); i++) {
			Preference p = (Preference) list.getAdapter().getItem(i);
			if (key.equals(p.getKey()))
				return p;
		}
		throw new AssertionError("no preference " + key);
	}

	/** Taps the preference's row as a user does. */
	private static void click(PrefSettingsListFragment settings, String key) {
		ListView list = (ListView) settings.getView();
		Preference p = preference(settings, key);
		// The row is found by identity with the preference object, then clicked as a tap would be.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getAdapter().getItem(i) == p)
				list.performItemClick(null, i, i);
		Screens.step();
		// After the tap the stored boolean must match the box. The default passed is the opposite
		// of the box, so a key that was never stored fails too.
		if (p instanceof CheckBoxPreference)
			assertEquals(key, ((CheckBoxPreference) p).isChecked(), prefs().getBoolean(key, !((CheckBoxPreference) p).isChecked()));
	}

	private static WebView webView(DevicesMenuFragment web) {
		return (WebView) web.getView().findViewById(R.id.webview);
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	// Device and server

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** The device is on Wi-Fi, so the app looks for its boxes on the local network. */
	private static void onWifi() {
		// A connected Wi-Fi NetworkInfo set as both the Wi-Fi entry and the active network, so
		// either lookup finds Wi-Fi.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity()).setActiveNetworkInfo(wifi);
	}

	/** What the system broadcasts when the network and the Wi-Fi connection change. */
	private static void broadcastChange(boolean connected) {
		Context app = RuntimeEnvironment.getApplication();
		// Both the general connectivity broadcast and the Wi-Fi connection-change broadcast, with
		// its "connected" extra, are sent, and stepping lets their receivers run.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.sendBroadcast(new Intent("android.net.wifi.supplicant.CONNECTION_CHANGE").putExtra("connected", connected));
		Screens.step();
	}

	/** The banner's requests with that action. */
	private static int banner(String action) {
		// Counts banner requests whose query starts with the action followed by "&". The "&" keeps
		// "action=read" from also counting "action=readall&…" calls.
		int n = 0;
		for (StandInServer.Call c : StandInServer.calls())
			if (c.path.equals("/json/notification_content_app.php") && c.query.startsWith(action + "&"))
				n++;
		return n;
	}

	private static int storedPanels() {
		// COUNT(*) always returns one row; the cursor is closed in finally even when the read
		// fails.
		Cursor c = DbHelper.getInstance().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM panels", null);
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}
}
