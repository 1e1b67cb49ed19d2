/*
 * Robolectric tests that drive the app's main screen against StandInServer. Each test logs in,
 * waits for the home grid, then opens panels in list mode, taps rows or edits favourites, and
 * checks both what the views show and which requests the server recorded. MAINS holds every
 * MainActivity a test creates so that tearDown can close their panels, and setUp resets it
 * together with the PanelModeChoice singleton. The helpers find the detail fragment in either the
 * fullscreen slot or the right pane, so the same steps work on the tall phone and on the "large"
 * tablet configuration. Waits poll a condition through Screens.waitFor, and Screens.step moves the
 * app forward between checks.
 */
package com.galvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitra.app.data.DbHelper;
import com.galvitra.app.data.HomePanel;
import com.galvitra.app.data.HomePanelFactory;
import com.galvitra.app.data.MacroList;
import com.galvitra.app.data.MainJsonParser;
import com.galvitra.app.data.PanelModeChoice;
import com.galvitra.app.data.Periph;
import com.galvitra.app.data.ProtostuffCache;
import com.galvitra.app.dialogs.DemoWelcomeDialog;
import com.galvitra.app.network.WizardRequest;
import com.galvitra.app.network.WizardRequestProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/**
 * The home grid, panels as lists with their live values, the screens their rows open, and
 * the favourites, from a login against the stand-in server. A tall phone screen keeps every row of
 * a panel on screen.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PanelListTest {

	/** The main screens of the test, whose open panels are closed after it. */
	private static final List<MainActivity> MAINS = new ArrayList<>();

	@Before
	public void setUp() {
		// The server is prepared before anything else, since every test starts by logging in or
		// parsing into the database.
		Screens.server();
		// MAINS is static, so without clearing it tearDown would also pop screens left over from
		// earlier tests.
		MAINS.clear();
		// Every panel a list.
		for (int panel = 2; panel <= 5; panel++)
			PanelModeChoice.getInstance().put(panel, PanelModeChoice.LIST);
	}

	/** Closes the screens' panels, whose updates would otherwise go on into the next tests. */
	@After
	public void tearDown() {
		// Popping with a null name and POP_BACK_STACK_INCLUSIVE empties each screen's whole back
		// stack, closing any panel still open.
		for (MainActivity main : MAINS)
			main.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// The service is stopped after every test, so its periodic work cannot reach the next one.
		HostApplication.lanService.onDestroy();
	}

	// 1. Home grid

	@Test
	public void homeGridShowsTheHomePanelsCellsThenReadsTheDatabase() {
		// home logs in and returns only once the grid shows at least one cell.
		MainActivity main = home("alice", "secret");
		assertEquals(Arrays.asList("Living room", "Outside", "Kitchen", "Guest room"), cells(main));
		// The grid is not finished until each cell's image and the background image have been
		// requested.
		waitForCalls("/img/mdm/01/living.png", "/img/mdm/01/garden.png", "/img/mdm/01/kitchen.png", "/img/mdm/01/bedroom.png",
				"/img/btn/fond1.png");
		// Logging in loads the panel list exactly once.
		assertEquals(1, StandInServer.count("/json_panel_list.php"));
		assertNull("the welcome is for the demo account", main.getSupportFragmentManager().findFragmentByTag("DemoWelcomeDialog"));

		// The main screen started again builds its grid from the database.
		MainActivity again = Screens.launch(MainActivity.class);
		MAINS.add(again);
		waitForGrid(again);
		assertEquals(Arrays.asList("Living room", "Outside", "Kitchen", "Guest room"), cells(again));
		// The count is still 1, so the second grid was built from what the first load stored, with
		// no new request.
		assertEquals(1, StandInServer.count("/json_panel_list.php"));
	}

	@Test
	public void homeLoadWithALostSessionOrNoNetworkOpensTheLoginScreen() {
		MainActivity main = home("alice", "secret");
		// The service's own periodic check would log in again and resynchronise: stopped, so the
		// home load alone meets the lost session.
		HostApplication.lanService.onDestroy();
		// The assertion below sees a count of 1 although login already made a call, so reset also
		// clears the recorded calls.
		StandInServer.reset(); // the server ends the session
		MainActivity synced = synchronise(main);
		ConnexionActivity login = Screens.next(synced, ConnexionActivity.class);
		assertTrue(synced.isFinishing());
		// A lost session shows the login screen with an empty error line, unlike the no-network
		// case below.
		assertEquals("", text(login, R.id.error));
		assertEquals(1, StandInServer.count("/json_panel_list.php"));

		main = Screens.logIn(login, "alice", "secret");
		MAINS.add(main);
		waitForGrid(main);
		// The shadow reports the active Wi-Fi network as disconnected, which every later request
		// check in this test depends on.
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		synced = synchronise(main);
		login = Screens.next(synced, ConnexionActivity.class);
		assertEquals(View.VISIBLE, synced.findViewById(R.id.noConnection).getVisibility());
		assertTrue(synced.isFinishing());
		assertEquals(login.getString(R.string.error), text(login, R.id.error));
		// The 2 are the load after the reset and the load after logging in again; the offline
		// synchronise adds none.
		assertEquals("no request without network", 2, StandInServer.count("/json_panel_list.php"));
	}

	/**
	 * The "large" qualifier gives the two-pane layout, where the grid sits in the left pane and
	 * the detail in the right.
	 */
	@Test
	@Config(qualifiers = "large")
	public void demoAccountIsWelcomedOnceAndKeptFromTheCameraAndFavouriteEditing() {
		// On a tablet both panes load the home grid; the welcome still shows once.
		final MainActivity main = Screens.logIn("demo", "demo");
		MAINS.add(main);
		// Two panel list loads, one per pane, must happen before the welcome count means anything.
		Screens.waitFor("both panes' home loads", () -> StandInServer.count("/json_panel_list.php") == 2 && welcomes(main) > 0);
		// Twenty extra steps give a second welcome time to appear, so the count of exactly one is
		// a real check.
		for (int i = 0; i < 20; i++)
			Screens.step();
		assertEquals(1, welcomes(main));
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.demo_welcome_message), shadowOf(welcome).getMessage().toString());
		// The welcome is dismissed so that it does not cover the taps that follow.
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		PanelFragment panel = openPanel(main, "Living room");
		tapRow(panel, "Front camera Living room");
		// For the demo account the camera row only shows the forbidden toast.
		assertEquals(main.getString(R.string.demo_forbidden), ShadowToast.getTextOfLatestToast());
		// The identity check shows the tap did not replace the panel with a camera screen.
		assertTrue(detail(main) == panel);

		// The toast is cleared so the next assertion can only pass on a new one.
		ShadowToast.reset();
		FavoriteFragment favourites = openFavourites(main);
		shadowOf(main).clickMenuItem(R.id.actionmenu_edit);
		Screens.step();
		assertEquals(main.getString(R.string.demo_forbidden), ShadowToast.getTextOfLatestToast());
		// The edit menu is refused in the same way, and the favourites stay in the detail pane.
		assertTrue(detail(main) == favourites);
	}

	@Test
	public void aHomeCacheThatCannotBeReadWholeGivesWayToTheDatabase() throws IOException {
		home("alice", "secret");
		// The cache's folder, named once in the sandbox, is made again for this test.
		Path cache = Paths.get(ProtostuffCache.getInstance().getAbsFilename("home_panel.ser", true));
		Files.createDirectories(cache.getParent());
		HomePanelFactory.cacheHomePanel();
		// The whole serialized home panel is read back so it can be written again without its last
		// four bytes.
		byte[] whole = Files.readAllBytes(cache);
		// Cut inside the last cell's image name.
		Files.write(cache, Arrays.copyOf(whole, whole.length - 4));
		// Clearing the memory copy forces getHomePanel to read the cut file from disk.
		HomePanelFactory.clearMemoryCache();
		List<String> cells = new ArrayList<>();
		for (HomePanel.HomePanelEntity cell : HomePanelFactory.getHomePanel().getPanelList())
			cells.add(cell.getName() + " " + cell.getImg());
		// The last cell still has its image, which the cut file cannot supply, so the list must
		// come from the database.
		assertEquals(Arrays.asList("Living room living.png", "Outside garden.png", "Kitchen kitchen.png", "Guest room bedroom.png"), cells);
	}

	// 1b. The household as stored

	@Test
	public void macrosOfTwoDevicesWhoseIdsAddUpToTheSameNumberAreBothStored() throws Exception {
		// The first device is 1 with macro 23 and the second is 12 with macro 12; both pairs add
		// up to 24.
		assertTrue(new MainJsonParser().parse("{\"periphs\":[{\"controller_module_id\":1,\"macro_list\":[[23,\"Timer\",1,0,\"\"]]},"
				+ "{\"controller_module_id\":12,\"macro_list\":[[12,\"Timer\",1,0,\"\"]]}]}"));
		// Two rows in macrolist means the second macro did not overwrite the first.
		assertEquals(2, DatabaseUtils.queryNumEntries(DbHelper.getInstance().getReadableDatabase(), "macrolist"));
	}

	@Test
	public void panelsWhoseIdsWrittenTogetherMatchKeepBothWidgetLinks() throws Exception {
		// Panel 3 with widget 45 and panel 34 with widget 5 both read "345" when written together.
		assertTrue(new MainJsonParser().parse("{\"panels\":[{\"panel_id\":3,\"widgetList\":[45]},{\"panel_id\":34,\"widgetList\":[5]}]}"));
		assertEquals(2, DatabaseUtils.queryNumEntries(DbHelper.getInstance().getReadableDatabase(), "paneltowidget"));
	}

	@Test
	public void aDeviceWithoutAUnitDoesNotTakeThePreviousDevicesUnit() throws Exception {
		// Both devices share these fields, so the only difference between them is that the first
		// has a unit.
		String device = "\"active\":1,\"controller_id\":1,\"module_id\":1,\"action\":0,\"value_type\":\"float\",\"room_id\":0,\"utilisation_id\":0,"
				+ "\"last_value_change\":\"2024-05-01 11:00:00\",\"last_value\":\"1\",\"error\":0,\"default_image\":\"a.png\",\"battery_alert\":0,\"hide_periph_config\":0";
		assertTrue(new MainJsonParser().parse("{\"periphs\":[{\"controller_module_id\":1,\"value_unit\":\"W\"," + device + "},"
				+ "{\"controller_module_id\":2," + device + "}]}"));
		// Device 2 gave no value_unit, so its stored unit must be null and not the "W" of device
		// 1.
		assertEquals(null, DatabaseUtils.stringForQuery(DbHelper.getInstance().getReadableDatabase(), "SELECT value_unit FROM periphs WHERE controller_module_id=2", null));
	}

	// 2. Open a panel

	@Test
	public void aCellOpensItsPanelAsTheListOrThePlanItsModeHolds() {
		final MainActivity main = home("alice", "secret");
		PanelFragment list = openPanel(main, "Kitchen");
		assertEquals(PanelFragment.class, list.getClass());
		// Kitchen is panel 4, one of the panels setUp put in list mode.
		assertEquals(4, list.getPanelId());
		assertTrue(Screens.texts(main).contains(main.getString(R.string.action_views)));

		// Choosing the views action switches this panel to the 2D plan, stores the mode and tells
		// the server.
		shadowOf(main).clickMenuItem(R.id.actionmenu_views);
		Screens.waitFor("the 2D plan", () -> detail(main) instanceof Panel2dFragment);
		assertEquals(PanelModeChoice.PLAN_2D, PanelModeChoice.getInstance().get(4));
		waitForCalls("/json/select_map_mode.php");
		// The mode request names panel 4 first in its query.
		assertTrue(StandInServer.last("/json/select_map_mode.php").query.startsWith("panel_id=4&"));

		back(main);
		waitForGrid(main);
		// Living room keeps its list mode, since only the Kitchen's mode changed.
		list = openPanel(main, "Living room");
		assertEquals(PanelFragment.class, list.getClass());
		back(main);
		waitForGrid(main);
		// Kitchen now opens straight as its plan because the stored mode is remembered.
		tapCell(main, "Kitchen");
		Screens.waitFor("the Kitchen plan", () -> detail(main) instanceof Panel2dFragment);
		// Reopening the plan sends the mode request a second time.
		assertEquals(2, StandInServer.count("/json/select_map_mode.php"));
	}

	// 3. Panel list rows

	@Test
	public void panelRowsShowDevicesByNameCamerasTheWebWidgetAndWizards() {
		MainActivity main = home("alice", "secret");
		final PanelFragment panel = openPanel(main, "Living room");
		// The wizard row is the last to appear because it waits for the wizard's details request.
		Screens.waitFor("the wizard's details", () -> row(panel, "Away") != null);
		// "<web>" stands for the web-widget row, which has no title.
		assertEquals(Arrays.asList("Ceiling lamp Living room", "<web>", "Front camera Living room", "Living temperature Living room", "Away"),
				rows(panel));

		// The timer's remaining minutes may be 5 or 6, depending on how much time passes before
		// the row is read.
		assertMatches("On \\(On for 10 min\\)   For [56] min", value(panel, "Ceiling lamp Living room"));
		assertMatches("20\\.5 °C   Updated (now|\\d+ s)", value(panel, "Living temperature Living room"));
		waitForCalls("/img/mdm/01/timer.png", "/img/mdm/01/thermometer.png");

		assertMatches("For [23] min", value(panel, "Front camera Living room"));
		Screens.waitFor("the camera snapshot", () -> snapshot("106") != null);
		// The backreference \1 makes the snapshot's file name begin with the same eight digits as
		// its folder.
		assertMatches("GET camera2\\.homectl\\.example/secure/106/(\\d{8})/\\1_\\d{6}_1234\\.jpg", snapshot("106").toString());

		WebView web = (WebView) list(panel).findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://m1.homectl.example/custom_widget.php?m=1&mode=mobile&app=android&user_widget_id=25"
				+ "&controller_module_id=109&panel_id=2&dark_theme=0&city=paris&SMARTPHONE_HEIGHT='180'&lng=en&app=android&version=1471&PHPSESSID="));
		// The session id at the end of the URL is 32 hexadecimal digits.
		assertMatches(".*&PHPSESSID=[0-9a-f]{32}", url);
		// The widget's height of 180 is scaled by the screen density and halved, so a density of
		// 2.0 gives 180 pixels and 1.0 gives 90.
		assertEquals((int) (180 * main.getResources().getDisplayMetrics().density / 2f), web.getLayoutParams().height);

		assertEquals("Lights off, alarm on", value(panel, "Away"));
		waitForCalls("/img/mdm/01/away.png", "/img/mdm/01/check_no.png");

		back(main);
		waitForGrid(main);
		final PanelFragment kitchen = openPanel(main, "Kitchen");
		Screens.waitFor("the wizard's details", () -> row(kitchen, "Night") != null);
		assertEquals(Arrays.asList("Fridge message", "Kitchen light", "Night"), rows(kitchen));
		// The minutes since the light changed may be 30 or 31, depending on timing.
		assertMatches("Off   For 3[01] min", value(kitchen, "Kitchen light"));
		waitForCalls("/img/mdm/01/night.png", "/img/mdm/01/check_yes.png", "/img/mdm/01/bulb_off.png");
	}

	@Test
	public void aDeviceWhoseValueIsNotKnownYetShowsNR() {
		// A device with no last value shows "N/R" for each of the three value types, whatever its
		// unit.
		for (String type : new String[] {"list", "string", "float"}) {
			Periph device = new Periph();
			device.valueType = type;
			device.valueUnit = "W";
			assertEquals(type, "N/R", device.getSmartValueString());
		}
	}

	@Test
	public void aWizardReplyThatIsNotAnObjectIsSkippedAndTheNextWizardStillShows() {
		home("alice", "secret");
		final List<WizardRequestProgress> wizards = new ArrayList<>();
		// Only the first reply is an array; the second call to the same address gets the normal
		// wizard object.
		StandInServer.answerOnce("/json/controller_wizard_detail.php", "[]"); // an array for the first reply
		new WizardRequest(new WizardRequest.WizardRequestCallbacks() {
			public void onWizardRequestPreExecute() {}
			public void onWizardRequestProgress(WizardRequestProgress wizard) {
				wizards.add(wizard);
			}
		}).execute(Arrays.asList(AppSettings.getURL("/json/controller_wizard_detail.php?user_widget_id=24"),
				AppSettings.getURL("/json/controller_wizard_detail.php?user_widget_id=24")));
		// The first progress reported is "Away", so the bad reply was skipped and the second
		// request was still made.
		Screens.waitFor("the wizard's details", () -> !wizards.isEmpty());
		assertEquals("Away", wizards.get(0).name);
	}

	// 4. Live values

	@Test
	public void liveValuesUpdateTheRowsWhileThePanelShows() throws IOException {
		MainActivity main = home("alice", "secret");
		// The lamp's timer is set to 20 min elsewhere: the database still holds the 10 of the login.
		request("/macro_exec.php?controller_module_id=101&macro_id=5&dynamic_value=20");
		final PanelFragment panel = openPanel(main, "Living room");
		// Updates are grouped per controller: 101, 106 and 103 are asked for in one call and 109
		// in another.
		Screens.waitFor("one update per controller", () -> updates("cm_list=101,106,103&") > 0 && updates("cm_list=109&") > 0);

		Screens.waitFor("the timer's value", () -> value(panel, "Ceiling lamp Living room").startsWith("On (On for 20 min)"));
		// The dynamic macro is fetched with editing allowed, and the new value 20 is stored in the
		// macro list.
		assertTrue(StandInServer.last("/json/dynamic_macro.php").query.startsWith("allow_edit=true&macro_id=5&"));
		assertEquals(20, MacroList.getWithPeriphId(101).get(0).getIsDynamic());
		// Each update round also asks again for the wizard's details.
		assertTrue(StandInServer.last("/json/controller_wizard_detail.php").query.startsWith("user_widget_id=24&"));

		// A new value for device 103 on the server must reach its row through the next update.
		StandInServer.setValue(103, "22.5");
		Screens.waitFor("the new temperature", () -> value(panel, "Living temperature Living room").startsWith("22.5 °C"));

		// Closing the panel stops the updates.
		back(main);
		waitForGrid(main);
		// A few steps let any request already under way finish before the count is taken.
		for (int i = 0; i < 5; i++)
			Screens.step();
		int closed = updates("cm_list=");
		// Four seconds of stepping with no new update calls shows the updates stopped when the
		// panel closed.
		long end = System.currentTimeMillis() + 4000;
		while (System.currentTimeMillis() < end)
			Screens.step();
		assertEquals(closed, updates("cm_list="));
	}

	// 5. Row taps

	@Test
	public void tappingARowOpensTheScreenOfItsKind() {
		MainActivity main = home("alice", "secret");
		PanelFragment panel = openPanel(main, "Living room");
		// Each row kind opens its own screen with the device's periphId in the arguments.
		assertEquals(101, opened(main, panel, "Ceiling lamp Living room", ActionFragment.class).getInt("periphId"));
		assertEquals(103, opened(main, panel, "Living temperature Living room", GraphTabFragment.class).getInt("periphId"));
		assertEquals(106, opened(main, panel, "Front camera Living room", CameraLiveFragment.class).getInt("periphId"));
		// A wizard row passes its widget id and name in place of a device id.
		Bundle wizard = opened(main, panel, "Away", ActionWizardFragment.class);
		assertEquals(24, wizard.getInt("widgetId"));
		assertEquals("Away", wizard.getString("wizardName"));

		back(main);
		waitForGrid(main);
		panel = openPanel(main, "Outside");
		// The Outside panel holds the two remaining row kinds, history and location.
		assertEquals(104, opened(main, panel, "Sky Garden", HistoryFragment.class).getInt("periphId"));
		assertEquals(108, opened(main, panel, "Car Garden", GeoLocFragment.class).getInt("periphId"));
	}

	// 6. Favourites

	@Test
	public void theFavouritesItemShowsTheFavouriteDevicesAsAPanel() {
		MainActivity main = home("alice", "secret");
		FavoriteFragment favourites = openFavourites(main);
		// The favourite devices show as panel rows, titled by device and room.
		assertEquals(Arrays.asList("Car Garden", "Ceiling lamp Living room", "Living temperature Living room"), rows(favourites));
		// The favourites' updates are grouped per controller in the same way as a panel's.
		Screens.waitFor("their updates", () -> updates("cm_list=101,103&") > 0 && updates("cm_list=108&") > 0);
		// No empty-favourites dialog appears while there are favourites.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("favorite_emty"));

		// The dismiss action goes back to the home grid.
		shadowOf(main).clickMenuItem(R.id.actionmenu_favorite_dismiss);
		waitForGrid(main);
	}

	@Test
	public void emptyFavouritesOfferToEditThem() {
		MainActivity main = home("alice", "secret");
		openFavourites(main);
		FavoriteEditFragment editor = openEditor(main);
		// Tapping the three ticked devices unticks every favourite.
		for (String device : new String[] {"Ceiling lamp", "Living temperature", "Car"})
			checkBox(editor, device).performClick();
		back(main);
		waitForCalls("/json/favorite_save.php");
		// Saving with nothing ticked sends an empty device list.
		assertTrue(StandInServer.last("/json/favorite_save.php").query.startsWith("cm_list=&"));

		Screens.waitFor("the empty favourites dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.favorite_empty_message), shadowOf(empty).getMessage().toString());
		assertTrue(detail(main) instanceof FavoriteFragment);
		// The favourites screen stays in the detail pane with no rows behind the dialog.
		assertTrue(rows((FavoriteFragment) detail(main)).isEmpty());
		// The dialog's positive button leads to the editor, and openEditor only taps the edit menu
		// if the editor is not already shown.
		empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		editor = openEditor(main);
		// None of the three is ticked again, so the empty list was kept.
		for (String device : new String[] {"Ceiling lamp", "Living temperature", "Car"})
			assertFalse(device, checkBox(editor, device).isChecked());
	}

	// 7. Edit favourites

	@Test
	public void editedFavouritesAreSavedAndShown() {
		MainActivity main = home("alice", "secret");
		openFavourites(main);
		FavoriteEditFragment editor = openEditor(main);
		// The editor lists every device by name, not only the favourites.
		assertEquals(Arrays.asList("Ceiling lamp", "Garage door", "Living temperature", "Sky", "Fridge message", "Front camera", "Back camera",
				"Car", "Forecast", "Kitchen light"), editRows(editor));
		List<String> ticked = new ArrayList<>();
		for (String device : editRows(editor))
			if (checkBox(editor, device).isChecked())
				ticked.add(device);
		assertEquals(Arrays.asList("Ceiling lamp", "Living temperature", "Car"), ticked);
		waitForCalls("/img/mdm/01/lamp.png", "/img/mdm/periph/bulb.png");

		// Car (108) is unticked and Kitchen light (110) is ticked, giving 101, 103 and 110.
		checkBox(editor, "Car").performClick();
		checkBox(editor, "Kitchen light").performClick();
		back(main);
		waitForCalls("/json/favorite_save.php");
		assertTrue(StandInServer.last("/json/favorite_save.php").query.startsWith("cm_list=101,103,110&"));
		final FavoriteFragment favourites = (FavoriteFragment) detail(main);
		// The favourites screen refreshes to the three devices after the save.
		Screens.waitFor("the new favourites", () -> rows(favourites).size() == 3);
		assertEquals(Arrays.asList("Ceiling lamp Living room", "Kitchen light Kitchen", "Living temperature Living room"), rows(favourites));
		// The steps give an error toast time to appear, so the null check means the save
		// succeeded.
		for (int i = 0; i < 10; i++)
			Screens.step();
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedFavouriteSaveIsRetriedThenToldToTheUser() {
		MainActivity main = home("alice", "secret");
		openFavourites(main);
		FavoriteEditFragment editor = openEditor(main);
		checkBox(editor, "Car").performClick();
		// Resetting the server ends the session before the save that leaving the editor sends.
		StandInServer.reset(); // the server ends the session
		back(main);
		Screens.waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.favorite_error), ShadowToast.getTextOfLatestToast());
		// Two saves are one first attempt and one retry before the error toast.
		assertEquals(2, StandInServer.count("/json/favorite_save.php"));
	}

	// Screens

	private static MainActivity home(String login, String password) {
		// Every main screen is registered in MAINS so that tearDown can close its panels.
		MainActivity main = Screens.logIn(login, password);
		MAINS.add(main);
		waitForGrid(main);
		return main;
	}

	private static GridView grid(MainActivity main) {
		// The phone puts the home screen in the fullscreen slot and the tablet puts it in the left
		// pane.
		Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.fragment_fullscreen);
		if (home == null)
			home = main.getSupportFragmentManager().findFragmentById(R.id.fragment_left);
		// Null until a HomeFragment has a view, so callers must wait before using the grid.
		return home instanceof HomeFragment && home.getView() != null ? (GridView) home.getView().findViewById(R.id.gridview) : null;
	}

	private static void waitForGrid(final MainActivity main) {
		// The grid must exist, be shown and have at least one cell before the test goes on.
		Screens.waitFor("the home grid", () -> grid(main) != null && grid(main).isShown() && grid(main).getChildCount() > 0);
	}

	private static List<String> cells(MainActivity main) {
		List<String> labels = new ArrayList<>();
		GridView grid = grid(main);
		// Only child views that are on screen are read; the tall screen configuration keeps every
		// cell on screen.
		for (int i = 0; i < grid.getChildCount(); i++)
			labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.label)).getText().toString());
		return labels;
	}

	private static void tapCell(MainActivity main, String name) {
		GridView grid = grid(main);
		// The name must be among the visible cells, and its child index becomes the adapter
		// position below.
		int i = cells(main).indexOf(name);
		assertTrue(name, i >= 0);
		// The adapter position adds the first visible position to the child index, which is 0
		// while the grid is not scrolled.
		grid.performItemClick(grid.getChildAt(i), grid.getFirstVisiblePosition() + i, i);
	}

	/** The fragment of the detail pane: the whole screen on a phone, the right pane on a tablet. */
	private static Fragment detail(MainActivity main) {
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragment_fullscreen);
		// The fullscreen slot is checked first, so the right pane is only used when that slot is
		// empty.
		return f != null ? f : main.getSupportFragmentManager().findFragmentById(R.id.fragment_right);
	}

	private static PanelFragment openPanel(final MainActivity main, String name) {
		tapCell(main, name);
		// The panel counts as open once it is in the detail pane and its list shows rows.
		Screens.waitFor("the panel " + name, () -> detail(main) instanceof PanelFragment && shown((PanelFragment) detail(main)));
		return (PanelFragment) detail(main);
	}

	private static FavoriteFragment openFavourites(final MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.actionmenu_favorite);
		Screens.waitFor("the favourites", () -> detail(main) instanceof FavoriteFragment && list((FavoriteFragment) detail(main)) != null);
		// One extra step lets the favourites' rows be filled after the list appears.
		Screens.step();
		return (FavoriteFragment) detail(main);
	}

	private static FavoriteEditFragment openEditor(final MainActivity main) {
		if (!(detail(main) instanceof FavoriteEditFragment))
			shadowOf(main).clickMenuItem(R.id.actionmenu_edit);
		// The editor is ready once its list has at least one row.
		Screens.waitFor("the favourites editor", () -> detail(main) instanceof FavoriteEditFragment && editList(detail(main)).getChildCount() > 0);
		return (FavoriteEditFragment) detail(main);
	}

	private static boolean shown(PanelFragment panel) {
		ListView list = list(panel);
		// A list that exists but has no rows yet still counts as not shown.
		return list != null && list.isShown() && list.getChildCount() > 0;
	}

	private static ListView list(PanelFragment panel) {
		// Null until the panel's view has been created.
		return panel.getView() == null ? null : (ListView) panel.getView().findViewById(R.id.list);
	}

	/** The rows' titles in screen order; a web-widget row, which has none, as "<web>". */
	private static List<String> rows(PanelFragment panel) {
		List<String> titles = new ArrayList<>();
		ListView list = list(panel);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView title = (TextView) row.findViewById(R.id.titre);
			// A row with neither a title nor a web view is reported as "?".
			titles.add(title == null ? (row.findViewById(R.id.webview) != null ? "<web>" : "?") : title.getText().toString());
		}
		return titles;
	}

	private static View row(PanelFragment panel, String title) {
		ListView list = list(panel);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.titre);
			if (t != null && t.getText().toString().equals(title))
				return list.getChildAt(i);
		}
		// Null when no visible row has that title, which callers use as a wait condition.
		return null;
	}

	/** The row's value line as shown (its non-breaking spaces as spaces). */
	private static String value(PanelFragment panel, String title) {
		View row = row(panel, title);
		assertTrue(title, row != null);
		// The value line's non-breaking spaces become plain spaces so the tests' patterns can use
		// ordinary spaces.
		return ((TextView) row.findViewById(R.id.valeur)).getText().toString().replace('\u00a0', ' ');
	}

	private static void tapRow(final PanelFragment panel, final String title) {
		// The row may appear after the panel does, so the tap waits for it.
		Screens.waitFor("the row " + title, () -> row(panel, title) != null);
		View row = row(panel, title);
		ListView list = list(panel);
		// The adapter position comes from the row's view, and the item id from that position.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// One step lets the tap take effect before the caller checks the screen.
		Screens.step();
	}

	/** Taps the row, checks the screen it opens and comes back to the panel; gives its arguments. */
	private static Bundle opened(final MainActivity main, PanelFragment panel, String title, final Class<? extends Fragment> screen) {
		tapRow(panel, title);
		// The arguments are read while the opened screen is in the detail pane, before going back.
		Screens.waitFor(screen.getSimpleName(), () -> screen.isInstance(detail(main)));
		Bundle args = detail(main).getArguments();
		back(main);
		// Going back must return the same panel instance with the tapped row showing again.
		Screens.waitFor("the panel again", () -> detail(main) == panel && shown(panel) && row(panel, title) != null);
		return args;
	}

	private static ListView editList(Fragment editor) {
		// Assumes the editor's view exists; openEditor waits for it before this is called.
		return (ListView) editor.getView().findViewById(R.id.list);
	}

	private static List<String> editRows(FavoriteEditFragment editor) {
		List<String> names = new ArrayList<>();
		ListView list = editList(editor);
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.titre)).getText().toString());
		return names;
	}

	private static CheckBox checkBox(FavoriteEditFragment editor, String device) {
		ListView list = editList(editor);
		// The index found among the editor's rows is used as the child index, since editRows reads
		// the same children in the same order.
		int i = editRows(editor).indexOf(device);
		assertTrue(device, i >= 0);
		return (CheckBox) list.getChildAt(i).findViewById(R.id.checkbox);
	}

	private static MainActivity synchronise(MainActivity main) {
		ListView drawer = (ListView) main.findViewById(R.id.list_drawer);
		// The drawer's items are compared as strings, and the "Synchronise" entry is clicked by
		// its position.
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			if ("Synchronise".equals(drawer.getAdapter().getItem(i)))
				drawer.performItemClick(null, i, i);
		// Synchronising starts a new MainActivity, which is registered so that tearDown closes it.
		MainActivity synced = Screens.next(main, MainActivity.class);
		MAINS.add(synced);
		return synced;
	}

	private static int welcomes(MainActivity main) {
		int n = 0;
		// Every DemoWelcomeDialog among the fragments counts, so a duplicate welcome makes the
		// count 2.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof DemoWelcomeDialog)
				n++;
		return n;
	}

	private static void back(MainActivity main) {
		main.onBackPressed();
		// One step lets the back press take effect before the caller checks the screen.
		Screens.step();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// Server

	private static int updates(String query) {
		// Counts the last-values requests whose query starts with the prefix; a trailing "&" in
		// the prefix keeps "cm_list=101,103&" from matching "cm_list=101,103,110&".
		int n = 0;
		for (StandInServer.Call c : StandInServer.calls())
			if (c.path.equals("/json_last_values.php") && c.query != null && c.query.startsWith(query))
				n++;
		return n;
	}

	private static StandInServer.Call snapshot(String periph) {
		// Returns the first recorded call under the device's secure folder, or null before any.
		for (StandInServer.Call c : StandInServer.calls())
			if (c.path.startsWith("/secure/" + periph + "/"))
				return c;
		return null;
	}

	private static void waitForCalls(final String... paths) {
		// The wait ends only once every path listed has been requested at least once.
		Screens.waitFor("requests of " + Arrays.toString(paths), () -> {
			for (String path : paths)
				if (StandInServer.last(path) == null)
					return false;
			return true;
		});
	}

	/** A request of another client of the server (its plain http side). */
	private static void request(String pathAndQuery) throws IOException {
		// A URL with no port uses 80, the default for http.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1" + pathAndQuery).openConnection();
		assertEquals(200, c.getResponseCode());
		// Closing the stream ends the request once its 200 status has been checked.
		c.getInputStream().close();
	}

	private static void assertMatches(String pattern, String actual) {
		// String.matches needs the whole string to match, and the actual text becomes the failure
		// message.
		assertTrue(actual, actual.matches(pattern));
	}
}
