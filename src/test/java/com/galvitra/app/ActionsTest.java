/*
 * Drives the app under Robolectric the way a user would: each test logs in through Screens and
 * moves through the drawer, the home grid, the panel lists and the action lists. It then checks
 * both what the screens show and which requests StandInServer recorded, read either as a count per
 * path or as the newest query on a path. Every helper below looks things up through
 * Screens.waitFor, so background requests and image loads may finish in any order before a check.
 * tearDown closes MainActivity and the LAN service after each test.
 */
package com.galvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galvitra.app.data.DbHelper;
import com.galvitra.app.data.HomePanel;
import com.galvitra.app.data.Periph;
import com.galvitra.app.data.Wizard;
import com.galvitra.app.network.GalvitraHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Device actions, wizards on and off, Z-Wave inclusion and exclusion, diagnostics, each
 * reached as a user does after a login, against the stand-in server.
 */
@RunWith(AppRunner.class)
public class ActionsTest {

	/**
	 * Set by logIn and replaced when a test logs in a second time; it is still null if the test
	 * never reached a login, which tearDown checks.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		Screens.server();
	}

	/**
	 * The app's background work would outlive the test and answer in the next one: the main screen
	 * is closed (its fragments cancel their polls) and LanModService ends, as the system would do.
	 */
	@After
	public void tearDown() {
		if (main != null) {
			// The callbacks follow the system's order of pause, stop, destroy, so the fragments'
			// pause and stop hooks run before the activity is destroyed.
			Instrumentation system = InstrumentationRegistry.getInstrumentation();
			system.callActivityOnPause(main);
			system.callActivityOnStop(main);
			system.callActivityOnDestroy(main);
		}
		// This sits outside the null check, so it runs after every test.
		HostApplication.lanService.onDestroy();
	}

	/** Logs in from the launcher and waits for the home grid, which comes with the account's data. */
	private void logIn(String login, String password) {
		main = Screens.logIn(login, password);
		homeGrid();
	}

	private GridView homeGrid() {
		return Screens.homeGrid(main);
	}

	// 1. Device actions

	@Test
	public void deviceActionsSendValuesAndMacrosAndOpenDetailsAndModify() {
		logIn("alice", "secret");
		openPanel(2);
		ListView actions = openDevice(101);
		assertEquals("Ceiling lamp Living room", title());
		// Seven rows: the value list first (Off, Dimmed, and On marked current), then the macros
		// (edit marks the dynamic one), then the fixed Details and Modify rows, which are the
		// positions 5 and 6 used below.
		assertEquals(Arrays.asList("Off", "Dimmed", "On current", "On for 10 min edit", "Blink", "Details", "Modify"), rows(actions));

		// "details" opens the device's history, "modify" its devices.php page
		row(actions, 5).performClick();
		waitForScreen(HistoryFragment.class);
		// The history request goes out in the background, so its count is awaited before the
		// newest query is checked for this device's id.
		Screens.waitFor("the history request", () -> StandInServer.count("/json/periph_histo.php") > 0);
		assertTrue(StandInServer.last("/json/periph_histo.php").query.contains("controller_module_id=101"));
		main.onBackPressed();
		actions = list(waitForScreen(ActionFragment.class));
		row(actions, 6).performClick();
		String page = shadowOf((WebView) waitForScreen(DevicesMenuFragment.class).getView().findViewById(R.id.webview)).getLastLoadedUrl();
		// Only the start and the end of the page address are checked, so the middle of its query
		// is left free.
		assertTrue(page, page.startsWith("https://m.homectl.example/devices.php?user_id=7&mode=mobile&app=android"));
		assertTrue(page, page.endsWith("&controller_module_id=101"));
		main.onBackPressed();

		// a value: the panel shows it in process, then the new value
		actions = list(waitForScreen(ActionFragment.class));
		row(actions, 1).performClick();
		final ListView panel = list(waitForScreen(PanelFragment.class));
		// The regex first requires the in-progress marker; the next wait's (?!.*in progress) then
		// requires the same value with the marker gone. waitForText records each distinct text it
		// sees for the failure message.
		waitForText("the value in process", () -> valueOf(panel, 101), "Dimmed .*in progress");
		// The Dimmed row sends type=dimmer with last_action=50; command has already cut the tail
		// of parameters that every call carries.
		assertEquals("mobile=1&controller_module_id=101&type=dimmer&last_action=50", command("/output_exec.php"));
		waitForText("the new value", () -> valueOf(panel, 101), "Dimmed (?!.*in progress).*");

		// a dynamic macro set with "edit" through the number picker, then sent with its value
		actions = openDevice(101);
		// After the command, the current marker has moved from the On row to the Dimmed row.
		assertEquals("Dimmed current", rowText(row(actions, 1)));
		// Tapping the row's edit text opens the number picker rather than running the macro.
		row(actions, 3).findViewById(R.id.maj).performClick();
		AlertDialog picker = numberPicker();
		enterNumber(picker, "0");
		// Zero is refused and OK stays disabled, matching the rule that 0 in the macrolist dynamic
		// column marks a macro that is not dynamic.
		assertFalse(picker.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		enterNumber(picker, "42");
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.step();
		// The row label now carries the picked 42 in place of the 10 it showed before.
		assertEquals("On for 42 min edit", rowText(row(actions, 3)));
		// The picked number is written to the dynamic column of macro 5, read back straight from
		// the database.
		assertEquals(42, storedDynamicValue(5));
		row(actions, 3).performClick();
		waitForScreen(PanelFragment.class);
		// The dynamic macro's call carries the picked value as dynamic_value=42.
		assertEquals("controller_module_id=101&macro_id=5&dynamic_value=42", command("/macro_exec.php"));

		// a plain macro goes without dynamic_value
		row(openDevice(101), 4).performClick();
		waitForScreen(PanelFragment.class);
		// The dynamic macro's call came first, so waiting for a count of 2 keeps command from
		// reading that earlier query.
		Screens.waitFor("the second macro", () -> StandInServer.count("/macro_exec.php") == 2);
		assertEquals("controller_module_id=101&macro_id=6", command("/macro_exec.php"));
	}

	/**
	 * Rows bound again, as a scroll does: the dynamic macro keeps its picked number, and a plain
	 * macro handed the dynamic macro's row view keeps no value.
	 */
	@Test
	public void rowsBoundAgainKeepThePickedNumberAndLeaveNoValueToAPlainMacro() {
		logIn("alice", "secret");
		openPanel(2);
		ListView actions = openDevice(101);
		row(actions, 3).findViewById(R.id.maj).performClick();
		AlertDialog picker = numberPicker();
		enterNumber(picker, "42");
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.step();
		// Passing the row's own view as convertView makes the adapter bind it again, as a scroll
		// does.
		assertEquals("On for 42 min edit", rowText(actions.getAdapter().getView(3, row(actions, 3), actions)));
		// Position 4 is handed position 3's view, so the plain macro must overwrite the dynamic
		// row's label and its long click.
		View reused = actions.getAdapter().getView(4, row(actions, 3), actions);
		assertEquals("Blink", rowText(reused));
		// A long click opens the picker on a dynamic macro, so a view reused for a plain macro
		// must drop it.
		assertFalse(reused.isLongClickable());
		reused.performClick();
		waitForScreen(PanelFragment.class);
		// No dynamic_value in the query shows that nothing was carried over from the reused view.
		assertEquals("controller_module_id=101&macro_id=6", command("/macro_exec.php"));
	}

	@Test
	public void aFailedDeviceCommandShowsTryAgainAndKeepsTheScreen() {
		logIn("alice", "secret");
		openPanel(2);
		ListView actions = openDevice(101);
		// The network fails: every request goes to a proxy that refuses it.
		GalvitraHttpClient.getInstance().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.2", 9));
		try {
			View off = row(actions, 0);
			off.performClick();
			// While the request is running, the row shows its spinner and the adapter disables
			// position 0, so a second tap cannot send another request.
			assertEquals(View.VISIBLE, off.findViewById(R.id.progress).getVisibility());
			assertFalse(actions.getAdapter().isEnabled(0));
			// Any toast ends the wait; its text is compared only after the proxy has been removed.
			Screens.waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			// In finally, so that a failed assertion does not leave the proxy on the shared client
			// singleton for the tests that follow.
			GalvitraHttpClient.getInstance().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
		// The failure toast is the try-again text, and the action screen stays in place instead of
		// going back to the panel.
		assertEquals(main.getString(R.string.tryAgain), ShadowToast.getTextOfLatestToast());
		assertTrue(shown() instanceof ActionFragment);
		assertEquals(View.GONE, row(actions, 0).findViewById(R.id.progress).getVisibility());
		assertTrue(actions.getAdapter().isEnabled(0));
		// The proxy refused the request, so the command never reached the server and its count
		// stays 0.
		assertEquals(0, StandInServer.count("/output_exec.php"));
	}

	/** The picked number is applied also when the device has no value list. */
	@Test
	public void theNumberPickerSetsTheDynamicMacroOfADeviceWithMacrosAlone() {
		logIn("alice", "secret");
		openPanel(3);
		ListView actions = openDevice(102);
		// With no value list, the rows are the macros followed by Details and Modify, so the
		// dynamic macro sits at position 3.
		assertEquals(Arrays.asList("Open", "Close", "Half open", "Open to 50 % edit", "Details", "Modify"), rows(actions));
		// A long click on the row opens the same picker as tapping its edit text.
		row(actions, 3).performLongClick();
		AlertDialog picker = numberPicker();
		enterNumber(picker, "75");
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.step();
		assertEquals("Open to 75 % edit", rowText(row(actions, 3)));
		assertEquals(75, storedDynamicValue(11));
		row(actions, 3).performClick();
		waitForScreen(PanelFragment.class);
		assertEquals("controller_module_id=102&macro_id=11&dynamic_value=75", command("/macro_exec.php"));
	}

	// 2. Wizard on/off

	@Test
	public void wizardActivateAndDeactivateSetItsStatusAndTheRowShowsIt() {
		logIn("alice", "secret");
		final ListView panel = list(openPanel(2));
		// The wizard row's title and its status icon arrive in the background, so both are
		// awaited.
		Screens.waitFor("the wizard's details", () -> "Away".equals(text(wizardRow(panel, 24).findViewById(R.id.titre))));
		// check_no.png marks an inactive wizard and check_yes.png an active one; showsImage
		// compares against the bitmaps cached for that icon.
		Screens.waitFor("the inactive wizard", () -> showsImage(wizardRow(panel, 24).findViewById(R.id.hover), "check_no.png"));

		ListView choices = openWizard(panel, 24);
		assertEquals("Away", title());
		assertEquals(Arrays.asList("Activate", "Deactivate"), rows(choices));
		// Position 0 is Activate: it sends active=1 and returns to the panel.
		choices.performItemClick(row(choices, 0), 0, 0);
		// A new panel screen comes back, so its list is looked up again rather than reusing the
		// old one.
		final ListView back = list(waitForScreen(PanelFragment.class));
		assertEquals("user_widget_id=24&active=1", command("/json/set_wizard_status.php"));
		Screens.waitFor("the active wizard", () -> showsImage(wizardRow(back, 24).findViewById(R.id.hover), "check_yes.png"));

		choices = openWizard(back, 24);
		choices.performItemClick(row(choices, 1), 1, 1);
		final ListView again = list(waitForScreen(PanelFragment.class));
		assertEquals("user_widget_id=24&active=0", command("/json/set_wizard_status.php"));
		Screens.waitFor("the inactive wizard", () -> showsImage(wizardRow(again, 24).findViewById(R.id.hover), "check_no.png"));
	}

	// 3. Z-Wave

	@Test
	public void zwaveInclusionRunsUpToTheFinalCodeThenOkCancels() {
		logIn("alice", "secret");
		ListView menu = list(openDrawerEntry("Z-Wave", ZwaveMenuFragment.class));
		// Three rows per controller, in the order inclusion, secure inclusion, exclusion, so row 4
		// is the second controller's secure inclusion.
		assertEquals(Arrays.asList("Z-Wave inclusion on Main box", "Secure Z-Wave inclusion on Main box", "Z-Wave exclusion on Main box",
				"Z-Wave inclusion on Garage box", "Secure Z-Wave inclusion on Garage box", "Z-Wave exclusion on Garage box"), rows(menu));

		menu.performItemClick(row(menu, 4), 4, 4);
		ZwaveAddFragment add = waitForScreen(ZwaveAddFragment.class);
		final TextView content = (TextView) add.getView().findViewById(R.id.zwavetext);
		final TextView button = (TextView) add.getView().findViewById(R.id.zwavebutton);
		final ProgressBar bar = (ProgressBar) add.getView().findViewById(R.id.zwaveprogress);
		assertEquals("Secure Z-Wave inclusion on Garage box", text(add.getView().findViewById(R.id.zwavetitle)));
		assertEquals(main.getString(R.string.zwave_inclusion_warning), text(content));
		assertEquals("Start inclusion", text(button));

		button.performClick();
		assertEquals("Cancel", text(button));
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Each distinct pair of text and progress is recorded, and repeats are skipped while
		// waiting.
		final List<String> seen = new ArrayList<>();
		Screens.waitFor("the final code", () -> {
			String step = text(content) + " " + bar.getProgress();
			if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(step)) seen.add(step);
			return "Ok".equals(text(button));
		});
		assertEquals("new_controller_id=2&v=2&wireless_mode=add", command("/add_wireless.php"));
		// Only the last five steps are compared, since the texts seen earlier may vary. The
		// progress rises by 20 at each step, from 20 to 100.
		assertEquals(Arrays.asList("Waiting for the controller 20", "Press the button of the device 40", "Device detected 60",
				"Configuring the device 80", "Device added 100"), seen.subList(seen.size() - 5, seen.size()));
		// One poll per step, so five polls reach the final code and no more follow.
		assertEquals(5, StandInServer.count("/add_wireless_poll.php"));

		// The button now reads Ok; tapping it sends the cancel and resets the button and the bar.
		button.performClick();
		Screens.waitFor("the cancel", () -> StandInServer.count("/new/radio_detect_cancel.php") == 1);
		assertEquals("Start inclusion", text(button));
		assertEquals(View.GONE, bar.getVisibility());
	}

	/** The rows are sized and told apart three per controller. */
	@Test
	public void zwaveExclusionRowOfTheSecondControllerExcludesOnItAndCancelStopsThePolls() {
		logIn("alice", "secret");
		ListView menu = list(openDrawerEntry("Z-Wave", ZwaveMenuFragment.class));
		// Row 5 = 3 × 1 + 2, the exclusion row of the second controller, which gives
		// wireless_mode=del with new_controller_id=2 below.
		menu.performItemClick(row(menu, 5), 5, 5);
		ZwaveAddFragment add = waitForScreen(ZwaveAddFragment.class);
		TextView button = (TextView) add.getView().findViewById(R.id.zwavebutton);
		assertEquals("Z-Wave exclusion on Garage box", text(add.getView().findViewById(R.id.zwavetitle)));
		assertEquals("Start exclusion", text(button));

		button.performClick();
		Screens.waitFor("a poll", () -> StandInServer.count("/add_wireless_poll.php") > 0);
		assertEquals("new_controller_id=2&v=2&wireless_mode=del", command("/add_wireless.php"));
		button.performClick();
		assertEquals("Start exclusion", text(button));
		Screens.waitFor("the cancel", () -> StandInServer.count("/new/radio_detect_cancel.php") == 1);
		// The poll count after the cancel must stay the same over the next two seconds.
		int polls = StandInServer.count("/add_wireless_poll.php");
		// longer than the 1.5 s between polls
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end;) Screens.step();
		assertEquals(polls, StandInServer.count("/add_wireless_poll.php"));
	}

	/** A pause and resume during a run leave one chain of polls, which ends with the run. */
	@Test
	public void zwaveInclusionPausedAndResumedPollsOnlyUpToItsFinalCode() {
		logIn("alice", "secret");
		ListView menu = list(openDrawerEntry("Z-Wave", ZwaveMenuFragment.class));
		menu.performItemClick(row(menu, 4), 4, 4);
		final TextView button = (TextView) waitForScreen(ZwaveAddFragment.class).getView().findViewById(R.id.zwavebutton);
		button.performClick();
		Screens.waitFor("a poll", () -> StandInServer.count("/add_wireless_poll.php") > 0);
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		// A pause and a resume during a run; a second chain of polls would push the count below
		// past five.
		system.callActivityOnPause(main);
		system.callActivityOnResume(main);
		Screens.waitFor("the final code", () -> "Ok".equals(text(button)));
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end;) Screens.step();
		// Five, as in the uninterrupted run: one poll per step and none after the final code.
		assertEquals(5, StandInServer.count("/add_wireless_poll.php"));
	}

	@Test
	public void zwaveNeedsTheZwaveRight() {
		// This account lacks the Z-Wave right, so the drawer entry only shows the forbidden toast
		// and the screen does not change.
		logIn("bob", "bobpass");
		clickDrawerEntry("Z-Wave");
		assertEquals(main.getString(R.string.forbidden), ShadowToast.getTextOfLatestToast());
		assertFalse(shown() instanceof ZwaveMenuFragment);

		logOut();
		// After the log-out, ConnexionActivity is next; the demo account is refused with its own
		// message.
		main = Screens.logIn(Screens.next(main, ConnexionActivity.class), "demo", "demo");
		homeGrid();
		clickDrawerEntry("Z-Wave");
		assertEquals(main.getString(R.string.demo_forbidden), ShadowToast.getTextOfLatestToast());
		assertFalse(shown() instanceof ZwaveMenuFragment);
	}

	// 4. Diagnostics

	/** Row positions map to controller ids past the fixed rows and the box rows. */
	@Test
	public void diagnosticsShowEachCheckAndOpenTheChosenControllersConfiguration() {
		// Wi-Fi is set before the login, so the app searches the local network for its boxes from
		// the start.
		onWifi();
		logIn("alice", "secret");
		// A non-null path for controller 1 means the LAN service has found the main box on the
		// local network.
		Screens.waitFor("the LAN of the main box", () -> HostApplication.lanService.getPath(1) != null);
		final ListView list = list(openDrawerEntry("Diagnostic", DiagnosticFragment.class));
		Screens.waitFor("the diagnostic", () -> list.isShown() && list.getCount() > 0);
		assertEquals(Arrays.asList("Internet access", "Galvitra server", "Box Main box", "Box Garage box", "Box Door sensor",
				"Local network access to Main box", "Local network access to Garage box"), rows(list));
		// Expected result per row, in the order listed above: the two rows of the Garage box (3
		// and 6) fail, and the others pass.
		boolean[] ok = {true, true, true, false, true, true, false};
		for (int i = 0; i < ok.length; i++) {
			final View row = row(list, i);
			final String icon = ok[i] ? "check.png" : "forbidden.png";
			Screens.waitFor(rowText(row) + " " + icon, () -> showsImage(row.findViewById(R.id.image), icon));
			View config = row.findViewById(R.id.param);
			// Only rows 5 and 6, the local network rows, show the configuration button, and it is
			// enabled only where the check passed.
			assertEquals(rowText(row), i >= 5 ? View.VISIBLE : View.GONE, config.getVisibility());
			if (i >= 5) assertEquals(rowText(row), ok[i], config.isEnabled());
		}

		final int polls = StandInServer.count("/periph_list_radio.php");
		// The diagnostic refreshes by itself; a later call to periph_list_radio.php shows that it
		// does.
		Screens.waitFor("the refresh", () -> StandInServer.count("/periph_list_radio.php") > polls);

		// Row 5, the main box's local network row, opens WebviewActivity on that box's
		// configuration page.
		row(list, 5).findViewById(R.id.param).performClick();
		WebviewActivity config = Screens.next(main, WebviewActivity.class);
		String page = shadowOf((WebView) config.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(page, page.startsWith("http://127.0.0.1/config/?login=7&from=homectl-android-webview&PHPSESSID="));
	}

	/** Stopped (e.g. under the web view), the diagnostic polls no more; started again, it polls on. */
	@Test
	public void diagnosticsPollNoMoreWhenStoppedAndAgainWhenStarted() {
		logIn("alice", "secret");
		final ListView list = list(openDrawerEntry("Diagnostic", DiagnosticFragment.class));
		Screens.waitFor("the diagnostic", () -> list.isShown() && list.getCount() > 0);
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		system.callActivityOnPause(main);
		system.callActivityOnStop(main);
		// settle lets requests already under way finish before the count is taken.
		Screens.settle();
		final int stopped = StandInServer.count("/periph_list_radio.php");
		// Sixty steps with no new request show that polling has stopped.
		for (int i = 0; i < 60; i++) Screens.step();
		assertEquals(stopped, StandInServer.count("/periph_list_radio.php"));
		system.callActivityOnStart(main);
		system.callActivityOnResume(main);
		Screens.waitFor("the polls again", () -> StandInServer.count("/periph_list_radio.php") > stopped);
	}

	// Screens

	private Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_fullscreen);
	}

	private <T extends Fragment> T waitForScreen(final Class<T> type) {
		// A screen counts as shown only once it is the fragment in R.id.fragment_fullscreen, has a
		// view, and that view is on screen.
		Screens.waitFor(type.getSimpleName(), () -> type.isInstance(shown()) && shown().getView() != null && shown().getView().isShown());
		return type.cast(shown());
	}

	private String title() {
		return text(shown().getView().findViewById(R.id.titre));
	}

	private static ListView list(Fragment fragment) {
		return (ListView) fragment.getView().findViewById(R.id.list);
	}

	/** Taps the home grid's cell of that panel and waits for its rows. */
	private PanelFragment openPanel(int panelId) {
		GridView grid = homeGrid();
		// Taps the cell whose HomePanelEntity id equals panelId; if no cell matches, the wait
		// below times out.
		for (int i = 0; i < grid.getCount(); i++)
			if (((HomePanel.HomePanelEntity) grid.getAdapter().getItem(i)).getId() == panelId) grid.performItemClick(grid.getChildAt(i), i, i);
		PanelFragment panel = waitForScreen(PanelFragment.class);
		final ListView rows = list(panel);
		Screens.waitFor("the panel's rows", () -> rows.isShown() && rows.getChildCount() > 0);
		return panel;
	}

	/** Taps the device's row of the shown panel and waits for its actions. */
	private ListView openDevice(int periphId) {
		ListView panel = list(waitForScreen(PanelFragment.class));
		// true matches rows by Periph.id, and false by Wizard.userWidgetId.
		int position = position(panel, periphId, true);
		panel.performItemClick(row(panel, position), position, position);
		final ListView actions = list(waitForScreen(ActionFragment.class));
		Screens.waitFor("the device's actions", () -> actions.getChildCount() > 0);
		return actions;
	}

	private ListView openWizard(ListView panel, int userWidgetId) {
		int position = position(panel, userWidgetId, false);
		panel.performItemClick(row(panel, position), position, position);
		final ListView choices = list(waitForScreen(ActionWizardFragment.class));
		Screens.waitFor("the wizard's choices", () -> choices.getChildCount() > 0);
		return choices;
	}

	private static int position(ListView panel, int id, boolean periph) {
		Adapter adapter = panel.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (periph && item instanceof Periph && ((Periph) item).id == id) return i;
			if (!periph && item instanceof Wizard && ((Wizard) item).userWidgetId == id) return i;
		}
		// An id that no row carries fails at once instead of waiting.
		throw new AssertionError("no row for " + id);
	}

	/** The value a device's panel row shows, its spaces made plain. */
	private static String valueOf(ListView panel, int periphId) {
		// Each run of whitespace, non-breaking spaces included, becomes one space, so the patterns
		// can be written with plain spaces.
		return text(row(panel, position(panel, periphId, true)).findViewById(R.id.valeur)).replaceAll("[\\s\\u00a0]+", " ");
	}

	private static View wizardRow(ListView panel, int userWidgetId) {
		return row(panel, position(panel, userWidgetId, false));
	}

	private <T extends Fragment> T openDrawerEntry(String label, Class<T> screen) {
		clickDrawerEntry(label);
		return waitForScreen(screen);
	}

	private void clickDrawerEntry(String label) {
		ListView drawer = (ListView) main.findViewById(R.id.list_drawer);
		for (int i = 0; i < drawer.getCount(); i++)
			if (label.equals(drawer.getAdapter().getItem(i))) {
				// Child views are counted from the first visible entry: entry 7 with entry 3 first
				// visible is child 4.
				drawer.performItemClick(drawer.getChildAt(i - drawer.getFirstVisiblePosition()), i, i);
				// One step lets the click take effect before the caller checks the screen.
				Screens.step();
				return;
			}
		throw new AssertionError("no drawer entry " + label);
	}

	private void logOut() {
		final ListView choices = list(openDrawerEntry("Log out", DeconnexionFragment.class));
		Screens.waitFor("the log out choices", () -> choices.isShown() && choices.getChildCount() > 0);
		// The last choice is the one that logs out, after which ConnexionActivity opens.
		int last = choices.getCount() - 1;
		choices.performItemClick(row(choices, last), last, last);
	}

	/** The row view at that position, scrolled into sight. */
	private static View row(final ListView list, final int position) {
		// It also scrolls while the list has no child views yet, not only when the position lies
		// outside the visible range.
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition() || list.getChildCount() == 0) {
			list.setSelection(position);
			Screens.waitFor("row " + position, () -> list.getChildCount() > 0 && position >= list.getFirstVisiblePosition()
					&& position <= list.getLastVisiblePosition());
		}
		// Position 6 with position 4 first visible is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) texts.add(rowText(row(list, i)));
		return texts;
	}

	/** A row's label, then its second text when it shows one. */
	private static String rowText(View row) {
		// A row with no maj view gives an empty string, and trim then drops the trailing space, so
		// the result is Details and not Details followed by a space.
		String maj = row.findViewById(R.id.maj) == null ? "" : text(row.findViewById(R.id.maj));
		return (text(row.findViewById(R.id.label)) + " " + maj).trim();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** True when the view shows the loaded icon of that name. */
	private static boolean showsImage(View view, String icon) {
		Drawable drawable = ((ImageView) view).getDrawable();
		// A placeholder or any drawable that is not a BitmapDrawable never counts as the icon.
		if (!(drawable instanceof BitmapDrawable)) return false;
		// Compares by identity against every bitmap cached for the icon's URL, whatever size it
		// was cached at.
		for (Bitmap bitmap : MemoryCacheUtils.findCachedBitmapsForImageUri(AppSettings.getIconImgUrl(icon), ImageLoader.getInstance().getMemoryCache()))
			if (bitmap == ((BitmapDrawable) drawable).getBitmap()) return true;
		return false;
	}

	/** The query of the newest call on that path, without the parameters every call carries. */
	private static String command(final String path) {
		Screens.waitFor(path, () -> StandInServer.last(path) != null);
		// The pattern is anchored at the end, so the tail is cut only when it closes the query
		// exactly.
		return StandInServer.last(path).query.replaceAll("&lng=[^&]*&app=android&version=1471$", "");
	}

	/** Waits until the text matches; fails with the texts seen meanwhile. */
	private static void waitForText(String what, final Callable<String> text, final String regex) {
		final List<String> seen = new ArrayList<>();
		try {
			Screens.waitFor(what, () -> {
				String now = text.call();
				if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now)) seen.add(now);
				return now.matches(regex);
			});
		} catch (AssertionError e) {
			// Rethrown with the distinct texts seen, for example seen [Dimmed in progress, On].
			throw new AssertionError(e.getMessage() + ", seen " + seen, e);
		}
	}

	private AlertDialog numberPicker() {
		Screens.waitFor("the number picker", () -> main.getSupportFragmentManager().findFragmentByTag("number_picker_dialog") != null);
		return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("number_picker_dialog")).getDialog();
	}

	private static EditText inputOf(AlertDialog dialog) {
		return find(dialog.getWindow().getDecorView(), EditText.class);
	}

	private static void enterNumber(AlertDialog dialog, String number) {
		EditText input = inputOf(dialog);
		// Cleared first, so a new entry replaces the earlier one (0, then 42) instead of being
		// added to it.
		input.setText("");
		input.append(number);
	}

	/**
	 * Depth-first search in child order; it returns the first view of that type, or null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	private static int storedDynamicValue(int macroId) {
		Cursor c = DbHelper.getInstance().getReadableDatabase().rawQuery("SELECT dynamic FROM macrolist WHERE id=?", new String[] {String.valueOf(macroId)});
		try {
			// Fails if no macrolist row has that id.
			assertTrue(c.moveToFirst());
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	/** The device is on Wi-Fi, so the app looks for its boxes on the local network. */
	private static void onWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		// Both the Wi-Fi entry and the active network are set to the same connected Wi-Fi info.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}
}
