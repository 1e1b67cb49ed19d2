package com.galvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galvitra.app.data.HistoryElement;
import com.galvitra.app.data.HomePanel;
import com.galvitra.app.data.Periph;

import androidx.test.platform.app.InstrumentationRegistry;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import standin.StandInServer;

/** Histories, the notifications list, the sensor tabs and the graph, from a logged-in main screen. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class HistoryTest {

	private MainActivity main;

	@Before
	public void setUp() {
		Screens.server();
		// A phone is used by touch: lists select no row (a keyboard's selection would follow the loading footer).
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		main = Screens.logIn("alice", "secret");
		Screens.homeGrid(main);
	}

	/** A list sensor's row opens its history, 30 rows a page with the values' icons, more at the list's end, reloaded from the search bar's date. */
	@Test
	public void listSensorHistoryPagesAndSearchesFromADate() throws Exception {
		for (int i = 0; i < 30; i++) StandInServer.setValue(104, "1");
		final HistoryFragment history = openPeriph("Outside", 104, HistoryFragment.class);
		ListView list = rowsOf(history, 30);
		assertEquals("Sky Garden", ((TextView) history.getView().findViewById(R.id.titre)).getText().toString());
		assertTrue(query("/json/periph_histo.php").startsWith("controller_module_id=104&start=0&limit=30&sort=value_time&dir=DESC&filter_mvt=0&start_date="));
		assertEquals("Cloudy", text(list.getChildAt(0), R.id.valeur));
		assertTrue(text(list.getChildAt(0), R.id.date).matches("\\d\\d:\\d\\d:\\d\\d"));
		waitForCall("/img/mdm/01/cloud.png");

		list.setSelection(list.getCount() - 1);
		rowsOf(history, 34);
		assertTrue(query("/json/periph_histo.php").startsWith("controller_module_id=104&start=30&limit=30&"));
		assertEquals("Rain", row(list, 32));
		for (int i = 0; i < 10; i++) Screens.step();
		assertEquals(2, StandInServer.count("/json/periph_histo.php"));

		shadowOf(main).clickMenuItem(R.id.actionmenu_search);
		Calendar from = Calendar.getInstance();
		from.add(Calendar.HOUR_OF_DAY, -10);
		chooseDate((View) main.findViewById(R.id.search_text_1).getParent(), from);
		rowsOf(history, 2);
		assertEquals("controller_module_id=104&start=0&limit=30&sort=value_time&dir=DESC&filter_mvt=0&start_date="
				+ URLEncoder.encode(HistoryUtils.SEARCH_DATE_FORMAT.format(from.getTime()), "UTF-8"), query("/json/periph_histo.php"));
		assertEquals("Rain", row(list, 0));
		assertEquals("Sunny", row(list, 1));
		assertNull("the bar is hidden", main.findViewById(R.id.search_text_1));
		shadowOf(main).clickMenuItem(R.id.actionmenu_search);
		assertEquals(HistoryUtils.convertDateForSearchBar(main, from), text(main.getWindow().getDecorView(), R.id.search_text_1));
	}

	/** A date picked while the next page still waits shows the new date's rows alone. */
	@Test
	public void newDateWhileAPageWaitsShowsOnlyTheNewDate() {
		for (int i = 0; i < 30; i++) StandInServer.setValue(104, "1");
		HistoryFragment history = openPeriph("Outside", 104, HistoryFragment.class);
		ListView list = rowsOf(history, 30);
		Calendar from = Calendar.getInstance();
		from.add(Calendar.HOUR_OF_DAY, -10);
		chooseDateWhileAPageWaits(history, list, from);
		rowsOf(history, 2);
		for (int i = 0; i < 10; i++) Screens.step();
		assertEquals(2, list.getCount() - list.getFooterViewsCount());
		assertEquals("Rain", row(list, 0));
	}

	/** A page asked for with no connection is asked for again once the connection is back. */
	@Test
	public void pageMissedWithoutConnectionIsAskedAgain() {
		for (int i = 0; i < 30; i++) StandInServer.setValue(104, "1");
		HistoryFragment history = openPeriph("Outside", 104, HistoryFragment.class);
		scrollWithoutConnection(history, rowsOf(history, 30));
		rowsOf(history, 34);
		assertTrue(query("/json/periph_histo.php").startsWith("controller_module_id=104&start=30&limit=30&"));
	}

	/** The history from an actuator's "details" shows the unit its callers put under "valueUnit". */
	@Test
	public void actuatorDetailsHistoryShowsTheUnit() {
		final ActionFragment action = openPeriph("Outside", 102, ActionFragment.class);
		Screens.waitFor("the details row", new Callable<Boolean>() {
			public Boolean call() {
				if (detail() instanceof HistoryFragment) return true;
				View row = rowWithText((ViewGroup) action.getView().findViewById(R.id.list), main.getString(R.string.details));
				if (row != null) row.performClick();
				return false;
			}
		});
		ListView list = rowsOf(shown(HistoryFragment.class), 3);
		assertEquals("0 %", row(list, 0));
		assertEquals("100 %", row(list, 1));
	}

	/** A history row put into a bundle comes back from its parcel. */
	@Test
	public void aHistoryRowComesBackFromABundlesParcel() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("row", new HistoryElement("2024-05-01 11:00:00", "On", true));
		Parcel parcel = Parcel.obtain();
		bundle.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		HistoryElement row = parcel.readBundle(HistoryElement.class.getClassLoader()).getParcelable("row");
		parcel.recycle();
		assertEquals(Arrays.asList("2024-05-01 11:00:00", "On", true), Arrays.asList(row.getValueTime(), row.getValue(), row.getVideo()));
	}

	/**
	 * A GPS device's history, as the panel's list opens it where the maps are missing (here the maps stand-in is
	 * always found, so the test opens it the same way): coordinates rounded to four decimals.
	 */
	@Test
	public void gpsHistoryShowsRoundedCoordinates() {
		PanelFragment panel = openPanel("Outside");
		HistoryFragment history = new HistoryFragment();
		history.setArguments(argsOf(periph(panel, 108)));
		main.replaceDetailFrag(panel, history);
		ListView list = rowsOf(shown(HistoryFragment.class), 5);
		assertTrue(row(list, 1), row(list, 1).startsWith("Latitude : 48.86\u00ef\u00bf\u00bd  /  Longitude : 2.342\u00ef\u00bf\u00bd"));
	}

	/** Coordinates in a locale whose decimal separator is a comma, in the history and in the sensor tabs' history. */
	@Test
	public void gpsHistoriesInACommaLocale() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.FRANCE);
		try {
			PanelFragment panel = openPanel("Outside");
			Periph gps = periph(panel, 108);
			HistoryFragment history = new HistoryFragment();
			history.setArguments(argsOf(gps));
			main.replaceDetailFrag(panel, history);
			ListView list = rowsOf(shown(HistoryFragment.class), 5);
			assertTrue(row(list, 1), row(list, 1).startsWith("Latitude : 48.86\u00ef\u00bf\u00bd  /  Longitude : 2.342\u00ef\u00bf\u00bd"));
			HistoryTabFragment tab = new HistoryTabFragment();
			tab.setArguments(argsOf(gps));
			tab.getArguments().putInt(SensorTabFragment.FRAGMENT_POSITION_ARG, 5);
			main.replaceDetailFrag(history, tab);
			list = rowsOf(shown(HistoryTabFragment.class), 5);
			assertTrue(row(list, 1), row(list, 1).startsWith("Latitude : 48.86\u00ef\u00bf\u00bd  /  Longitude : 2.342\u00ef\u00bf\u00bd"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** The drawer's Notifications lists the notifications, 20 a page, with body, date and channel icons; the search bar filters by type, then by start date; the banner opens the list too. */
	@Test
	public void notificationsListFiltersByTypeAndDate() throws Exception {
		((ListView) main.findViewById(R.id.list_drawer)).performItemClick(null, 2, 2);
		HistoryNotifFragment notifications = shown(HistoryNotifFragment.class);
		ListView list = rowsOf(notifications, 6);
		assertTrue(query("/json/notification_list.php").startsWith("start=0&limit=20&filter=-1&start_date="));
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Front door opened", text(first, R.id.body));
		assertTrue(text(first, R.id.date).matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(Arrays.asList(R.drawable.ic_notif_push), icons(first));
		assertEquals(Arrays.asList(R.drawable.ic_notif_push, R.drawable.ic_notif_mail), icons(list.getAdapter().getView(1, null, list)));
		assertEquals(Arrays.asList(R.drawable.ic_notif_web, R.drawable.ic_notif_sms, R.drawable.ic_notif_twit, R.drawable.ic_notif_mail,
				R.drawable.ic_notif_push), icons(list.getAdapter().getView(5, null, list)));
		for (int i = 0; i < 10; i++) Screens.step();
		assertEquals("a short page is the last", 1, StandInServer.count("/json/notification_list.php"));

		shadowOf(main).clickMenuItem(R.id.actionmenu_search);
		chooseType(main.findViewById(R.id.search_field_1), 1);
		rowsOf(notifications, 2);
		assertTrue(query("/json/notification_list.php").startsWith("start=0&limit=20&filter=1&start_date="));
		assertEquals("Front door opened", text(list.getAdapter().getView(0, null, list), R.id.body));
		assertEquals("Front door closed", text(list.getAdapter().getView(1, null, list), R.id.body));

		shadowOf(main).clickMenuItem(R.id.actionmenu_search);
		assertEquals("Category 1", text(main.getWindow().getDecorView(), R.id.search_text_1));
		Calendar from = Calendar.getInstance();
		from.add(Calendar.HOUR_OF_DAY, -1);
		chooseDate(main.findViewById(R.id.search_field_2), from);
		rowsOf(notifications, 1);
		assertEquals("start=0&limit=20&filter=1&start_date=" + URLEncoder.encode(HistoryUtils.SEARCH_DATE_FORMAT.format(from.getTime()), "UTF-8"),
				query("/json/notification_list.php"));
		assertEquals("Front door closed", text(list.getAdapter().getView(0, null, list), R.id.body));

		final View banner = main.findViewById(R.id.notif_layout);
		Screens.waitFor("the banner", new Callable<Boolean>() {
			public Boolean call() {
				return banner.isShown();
			}
		});
		banner.performClick();
		Screens.waitFor("a new list", new Callable<Boolean>() {
			public Boolean call() {
				return StandInServer.count("/json/notification_list.php") == 4;
			}
		});
		assertTrue(query("/json/notification_list.php").startsWith("start=0&limit=20&filter=-1&start_date="));
		rowsOf(shown(HistoryNotifFragment.class), 6);
	}

	/** The type list's last entry asks for category 0 (the first, "all", for -1). */
	@Test
	public void lastNotificationTypeFiltersCategoryZero() {
		((ListView) main.findViewById(R.id.list_drawer)).performItemClick(null, 2, 2);
		HistoryNotifFragment notifications = shown(HistoryNotifFragment.class);
		rowsOf(notifications, 6);
		shadowOf(main).clickMenuItem(R.id.actionmenu_search);
		chooseType(main.findViewById(R.id.search_field_1), 9);
		ListView list = rowsOf(notifications, 1);
		assertTrue(query("/json/notification_list.php").startsWith("start=0&limit=20&filter=0&start_date="));
		assertEquals("Welcome to your home", text(list.getAdapter().getView(0, null, list), R.id.body));
	}

	/** A float sensor's row opens the sensor tabs: graphs for the server's period, 4, 28, 122 and 365 days, the history with its search, the device's page. */
	@Test
	public void floatSensorTabsShowGraphsHistoryAndPage() throws Exception {
		openPeriph("Living room", 103, GraphTabFragment.class);
		ActionBar bar = main.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		String[] titles = main.getResources().getStringArray(R.array.graph_tab);
		assertEquals(7, bar.getTabCount());
		for (int i = 0; i < 7; i++) assertEquals(titles[i], bar.getTabAt(i).getText());
		assertEquals(0, bar.getSelectedNavigationIndex());
		waitForCall("/chart/chart_data.php");
		assertEquals("controller_module_id=103", query("/chart/chart_data.php"));

		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		int[] days = {0, 4, 28, 122, 365};
		for (int i = 1; i < 5; i++) {
			Fragment before = detail();
			selectTab(i);
			GraphTabFragment graph = shown(GraphTabFragment.class);
			assertTrue(graph != before);
			waitForCalls("/chart/chart_data.php", i + 1);
			Calendar start = Calendar.getInstance();
			start.add(Calendar.DATE, -days[i]);
			assertEquals("controller_module_id=103&start_date=" + day.format(start.getTime()) + "&end_date=" + day.format(new Date()), query("/chart/chart_data.php"));
			assertEquals(7, bar.getTabCount());
			assertEquals(i, bar.getSelectedNavigationIndex());
		}

		selectTab(5);
		HistoryTabFragment history = shown(HistoryTabFragment.class);
		ListView list = rowsOf(history, 30);
		assertTrue(query("/json/periph_histo.php").startsWith("controller_module_id=103&start=0&limit=30&sort=value_time&dir=DESC&filter_mvt=0&start_date="));
		assertEquals("20.5 \u00b0C", row(list, 0));
		shadowOf(main).clickMenuItem(R.id.actionmenu_search);
		Calendar from = Calendar.getInstance();
		from.add(Calendar.HOUR_OF_DAY, -11);
		chooseDate((View) main.findViewById(R.id.search_text_1).getParent(), from);
		waitForCalls("/json/periph_histo.php", 2);
		assertEquals("controller_module_id=103&start=0&limit=30&sort=value_time&dir=DESC&filter_mvt=0&start_date="
				+ URLEncoder.encode(HistoryUtils.SEARCH_DATE_FORMAT.format(from.getTime()), "UTF-8"), query("/json/periph_histo.php"));
		rowsOf(history, 30);
		assertEquals("20.2 \u00b0C", row(list, 0));

		selectTab(6);
		DevicesMenuFragment page = shown(DevicesMenuFragment.class);
		String url = shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals(AppSettings.getPeriphWebviewURL(main, 103), url);
		assertTrue(url, url.contains("/devices.php?") && url.endsWith("&controller_module_id=103"));
	}

	/** The sensor tabs' history: a date picked while the next page still waits shows the new date's rows alone. */
	@Test
	public void tabHistoryNewDateWhileAPageWaitsShowsOnlyTheNewDate() {
		openPeriph("Living room", 103, GraphTabFragment.class);
		selectTab(5);
		HistoryTabFragment history = shown(HistoryTabFragment.class);
		ListView list = rowsOf(history, 30);
		Calendar from = Calendar.getInstance();
		from.add(Calendar.HOUR_OF_DAY, -11);
		chooseDateWhileAPageWaits(history, list, from);
		rowsOf(history, 30);
		for (int i = 0; i < 10; i++) Screens.step();
		assertEquals(30, list.getCount() - list.getFooterViewsCount());
		assertEquals("20.2 \u00b0C", row(list, 0));
	}

	/** The sensor tabs' history: a page asked for with no connection is asked for again once the connection is back. */
	@Test
	public void tabHistoryPageMissedWithoutConnectionIsAskedAgain() {
		openPeriph("Living room", 103, GraphTabFragment.class);
		selectTab(5);
		HistoryTabFragment history = shown(HistoryTabFragment.class);
		scrollWithoutConnection(history, rowsOf(history, 30));
		rowsOf(history, 60);
		assertTrue(query("/json/periph_histo.php").startsWith("controller_module_id=103&start=30&limit=30&"));
	}

	/** The graph draws the server's series over its period with the night shaded, a tapped point shows its date, value and unit, and a pinch zooms in. */
	@Test
	public void graphDrawsTheSeriesShowsATappedPointAndZooms() {
		GraphTabFragment graph = openPeriph("Living room", 103, GraphTabFragment.class);
		View chart = chartOf(graph);
		ShadowCanvas drawn = draw(chart);
		assertEquals("a point every 2 hours of the day", 12, drawn.getCirclePaintHistoryCount());
		assertEquals("light theme background", Color.WHITE, drawn.getDrawnRect(1).paint.getColor());
		assertTrue("the night is shaded", colours(drawn).contains(Color.argb(80, 255, 255, 255)));
		List<String> texts = texts(drawn);
		assertTrue(texts.toString(), texts.contains("\u00b0C") && texts.contains("0:00") && texts.contains("21"));

		float[] newest = point(drawn, true);
		touch(chart, MotionEvent.ACTION_DOWN, newest[0], newest[1]);
		touch(chart, MotionEvent.ACTION_UP, newest[0], newest[1]);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("(?s).*\\d:\\d\\d:\\d\\d.*\n20\\.5 \u00b0C"));

		// a pinch that spreads the fingers zooms in: the graph's zoom listener doubles the zoom rate
		XYMultipleSeriesRenderer renderer = ReflectionHelpers.getField(graph, "mRenderer");
		float rate = renderer.getZoomRate();
		touch(chart, MotionEvent.ACTION_DOWN, 100, 100);
		touch(chart, MotionEvent.ACTION_POINTER_DOWN, 100, 100, 220, 260);
		touch(chart, MotionEvent.ACTION_MOVE, 88, 84, 232, 276);
		touch(chart, MotionEvent.ACTION_MOVE, 16, -12, 304, 372);
		touch(chart, MotionEvent.ACTION_POINTER_UP, 16, -12, 304, 372);
		touch(chart, MotionEvent.ACTION_UP, 16, -12);
		assertEquals(2 * rate, renderer.getZoomRate(), 0);
	}

	/** The dark theme's chart colours, and no night shading over a long period (the 365 days tab). */
	@Test
	public void darkThemeChartOfAYearHasNoNightShading() {
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("tem", true).commit();
		openPeriph("Living room", 103, GraphTabFragment.class);
		selectTab(4);
		waitForCalls("/chart/chart_data.php", 2);
		ShadowCanvas drawn = draw(chartOf(shown(GraphTabFragment.class)));
		assertEquals(Color.BLACK, drawn.getDrawnRect(0).paint.getColor());
		assertEquals(Color.BLACK, drawn.getDrawnRect(1).paint.getColor());
		assertTrue("white labels", colours(drawn).contains(Color.WHITE));
		assertFalse(colours(drawn).contains(Color.argb(80, 255, 255, 255)));
		assertTrue(drawn.getCirclePaintHistoryCount() > 12);
	}

	/**
	 * A list device's graph labels the y axis with the names of its values (no list or widget routes a list device
	 * to the graph, so the test opens it as the panel's list opens a sensor's graph).
	 */
	@Test
	public void listDeviceGraphLabelsValuesByName() {
		PanelFragment panel = openPanel("Outside");
		GraphTabFragment graph = new GraphTabFragment();
		graph.setArguments(argsOf(periph(panel, 104)));
		main.replaceDetailFrag(panel, graph);
		List<String> texts = texts(draw(chartOf(shown(GraphTabFragment.class))));
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Sunny", "Cloudy", "Rain")));
		assertFalse(texts.toString(), texts.contains("1"));
	}

	// ----- helpers -----

	/** Opens the panel from the home grid. */
	private PanelFragment openPanel(String name) {
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getCount(); i++)
			if (((HomePanel.HomePanelEntity) grid.getAdapter().getItem(i)).getName().equals(name)) grid.performItemClick(null, i, i);
		final PanelFragment panel = shown(PanelFragment.class);
		Screens.waitFor("the panel's rows", new Callable<Boolean>() {
			public Boolean call() {
				View list = panel.getView().findViewById(R.id.list);
				return list.isShown() && ((ListView) list).getCount() > 0;
			}
		});
		return panel;
	}

	/** Opens the panel and taps the device's row; gives the screen that opens. */
	private <T extends Fragment> T openPeriph(String panel, int periphId, Class<T> opens) {
		PanelFragment panelFragment = openPanel(panel);
		ListView list = (ListView) panelFragment.getView().findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getAdapter().getItem(i) == periph(panelFragment, periphId)) list.performItemClick(null, i, i);
		return shown(opens);
	}

	private static Periph periph(PanelFragment panel, int periphId) {
		ListView list = (ListView) panel.getView().findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Periph && ((Periph) item).id == periphId) return (Periph) item;
		}
		throw new AssertionError("no device " + periphId);
	}

	/** The arguments the panel's list gives a device's screen. */
	private static Bundle argsOf(Periph periph) {
		Bundle args = new Bundle();
		args.putInt("periphId", periph.id);
		args.putInt("widgetId", periph.userWidgetId);
		args.putString("valueUnit", periph.valueUnit);
		args.putString("periphName", periph.fullName);
		args.putSerializable("periphType", periph.periphType);
		args.putString("periphImg", periph.img);
		args.putString("periphValueType", periph.valueType);
		return args;
	}

	/** Waits for a fragment of that class in the detail container and gives it. */
	private <T extends Fragment> T shown(final Class<T> type) {
		Screens.waitFor(type.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				return type.isInstance(detail()) && detail().getView() != null;
			}
		});
		return type.cast(detail());
	}

	private Fragment detail() {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_fullscreen);
	}

	/** Waits until the screen's list holds that many rows (its loading footer left out) and gives the list. */
	private static ListView rowsOf(Fragment screen, final int rows) {
		final ListView list = (ListView) screen.getView().findViewById(R.id.list);
		Screens.waitFor(rows + " rows", new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() - list.getFooterViewsCount() == rows;
			}
		});
		return list;
	}

	/** The value a history row shows. */
	private static String row(ListView list, int position) {
		return text(list.getAdapter().getView(position, null, list), R.id.valeur);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static View rowWithText(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
		return null;
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
		return false;
	}

	private static void waitForCall(final String path) {
		Screens.waitFor("a call to " + path, new Callable<Boolean>() {
			public Boolean call() {
				return StandInServer.count(path) > 0;
			}
		});
	}

	/** The newest call's query on that path, without the app's own parameters. */
	private static String query(String path) {
		String query = StandInServer.last(path).query;
		return query.substring(0, query.indexOf("&lng="));
	}

	private static void waitForCalls(final String path, final int count) {
		Screens.waitFor(count + " calls to " + path, new Callable<Boolean>() {
			public Boolean call() {
				return StandInServer.count(path) == count;
			}
		});
	}

	/** Waits for the graph's chart, laid out, and gives it. */
	private static View chartOf(GraphTabFragment graph) {
		final ViewGroup frame = (ViewGroup) graph.getView().findViewById(R.id.chart);
		Screens.waitFor("the chart", new Callable<Boolean>() {
			public Boolean call() {
				return frame.getChildCount() > 0 && frame.getChildAt(0).getWidth() > 0;
			}
		});
		return frame.getChildAt(0);
	}

	/** Draws the view as the screen does and gives what it drew. */
	private static ShadowCanvas draw(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return shadowOf(canvas);
	}

	private static List<String> texts(ShadowCanvas drawn) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) texts.add(drawn.getDrawnTextEvent(i).text);
		return texts;
	}

	/** The colours of the rectangles and lines drawn. */
	private static List<Integer> colours(ShadowCanvas drawn) {
		List<Integer> colours = new ArrayList<>();
		for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) colours.add(drawn.getDrawnRect(i).paint.getColor());
		for (int i = 0; i < drawn.getLinePaintHistoryCount(); i++) colours.add(drawn.getDrawnLine(i).paint.getColor());
		return colours;
	}

	/** The drawn point furthest right (the newest) or left (the oldest). */
	private static float[] point(ShadowCanvas drawn, boolean newest) {
		ShadowCanvas.CirclePaintHistoryEvent found = drawn.getDrawnCircle(0);
		for (int i = 1; i < drawn.getCirclePaintHistoryCount(); i++) {
			ShadowCanvas.CirclePaintHistoryEvent circle = drawn.getDrawnCircle(i);
			if (newest == circle.centerX > found.centerX) found = circle;
		}
		return new float[] {found.centerX, found.centerY};
	}

	private long touchTime = 0;

	/** A touch event with one or two fingers at x, y pairs; each gesture a second after the last. */
	private void touch(View view, int action, float... xy) {
		if (action == MotionEvent.ACTION_DOWN) touchTime += 1000;
		int fingers = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		int masked = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP ? action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
		touchTime += 10;
		MotionEvent event = MotionEvent.obtain(touchTime - 10, touchTime, masked, fingers, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Selects the action bar's tab as a tap does. */
	private void selectTab(int position) {
		main.getSupportActionBar().getTabAt(position).select();
		Screens.step();
	}

	/** The channel icons a notification row shows, in order. */
	private static List<Integer> icons(View row) {
		List<Integer> icons = new ArrayList<>();
		for (int id : new int[] {R.id.notif1, R.id.notif2, R.id.notif3, R.id.notif4, R.id.notif5}) {
			ImageView icon = (ImageView) row.findViewById(id);
			if (icon.getVisibility() == View.VISIBLE) icons.add(shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		return icons;
	}

	/** Taps the type field and picks that entry of the type list. */
	private static void chooseType(View field, int entry) {
		field.performClick();
		final AlertDialog[] dialog = new AlertDialog[1];
		Screens.waitFor("the type list", new Callable<Boolean>() {
			public Boolean call() {
				dialog[0] = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
				return dialog[0] != null && dialog[0].isShowing() && dialog[0].getListView() != null;
			}
		});
		shadowOf(dialog[0]).clickOnItem(entry);
		Screens.step();
	}

	/** Picks the date from the search bar while the request for the page after the list's end waits in the task queue. */
	private void chooseDateWhileAPageWaits(final Fragment history, ListView list, Calendar from) {
		final CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		try {
			list.setSelection(list.getCount() - 1);
			Screens.waitFor("the next page's request", () -> ReflectionHelpers.<Boolean>getField(history, "loadingMore"));
			shadowOf(main).clickMenuItem(R.id.actionmenu_search);
			chooseDate((View) main.findViewById(R.id.search_text_1).getParent(), from);
		} finally {
			hold.countDown();
		}
	}

	/** Scrolls to the list's end with no connection, then again once it is back. */
	private void scrollWithoutConnection(final Fragment history, ListView list) {
		ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(null);
		try {
			list.setSelection(list.getCount() - 1);
			Screens.waitFor("the no-connection banner", () -> history.getView().findViewById(R.id.noConnection).isShown());
			for (int i = 0; i < 5; i++) Screens.step();
		} finally {
			shadowOf(manager).setActiveNetworkInfo(network);
		}
		list.setSelection(list.getCount() - 1);
	}

	/** Taps the search field and sets the date and time dialog to that moment. */
	private static void chooseDate(View field, Calendar date) {
		field.performClick();
		final AlertDialog[] dialog = new AlertDialog[1];
		Screens.waitFor("the date dialog", new Callable<Boolean>() {
			public Boolean call() {
				dialog[0] = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
				return dialog[0] != null && dialog[0].isShowing() && dialog[0].findViewById(R.id.date_picker) != null;
			}
		});
		((DatePicker) dialog[0].findViewById(R.id.date_picker)).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		((TimePicker) dialog[0].findViewById(R.id.time_picker)).setHour(date.get(Calendar.HOUR_OF_DAY));
		((TimePicker) dialog[0].findViewById(R.id.time_picker)).setMinute(date.get(Calendar.MINUTE));
		dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.step();
	}
}
