package com.galvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galvitra.app.data.HomePanel;
import com.galvitra.app.data.Periph;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** Histories, the notifications list, the sensor tabs and the graph (issue 9), from a logged-in main screen. */
@RunWith(AppRunner.class)
public class HistoryTest {

	private MainActivity main;

	@Before
	public void setUp() {
		Screens.server();
		// A phone is used by touch: lists select no row (a keyboard's selection would follow the loading footer).
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		main = Screens.logIn("alice", "secret");
		Screens.waitFor("the home grid", new Callable<Boolean>() {
			public Boolean call() {
				GridView grid = (GridView) main.findViewById(R.id.gridview);
				return grid != null && grid.getCount() > 0;
			}
		});
	}

	/** Job 1: a list sensor's row opens its history, 30 rows a page with the values' icons, more at the list's end, reloaded from the search bar's date. */
	@Test
	public void listSensorHistoryPagesAndSearchesFromADate() throws Exception {
		for (int i = 0; i < 30; i++) StandInServer.setValue(104, "1");
		final HistoryFragment history = openPeriph("Outside", 104, HistoryFragment.class);
		ListView list = rowsOf(history, 30);
		assertEquals("Sky Garden", ((TextView) history.getView().findViewById(R.id.titre)).getText().toString());
		assertTrue(StandInServer.calls().toString(), StandInServer.last("/json/periph_histo.php").query.startsWith("controller_module_id=104&start=0&limit=30&sort=value_time&dir=DESC&filter_mvt=0&start_date="));
		assertEquals("Cloudy", text(list.getChildAt(0), R.id.valeur));
		assertTrue(text(list.getChildAt(0), R.id.date).matches("\\d\\d:\\d\\d:\\d\\d"));
		waitForCall("/img/mdm/01/cloud.png");

		list.setSelection(list.getCount() - 1);
		rowsOf(history, 34);
		assertTrue(StandInServer.last("/json/periph_histo.php").query.startsWith("controller_module_id=104&start=30&limit=30&"));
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

	/** The mended slip: the history from an actuator's "details" shows the unit its callers put under "valueUnit". */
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

	/** A GPS device's history, as the list opens it where the maps are missing: coordinates rounded to four decimals. */
	@Test
	public void gpsHistoryShowsRoundedCoordinates() {
		PanelFragment panel = openPanel("Outside");
		Periph car = periph(panel, 108);
		Bundle args = new Bundle();
		args.putInt("periphId", car.id);
		args.putInt("widgetId", car.userWidgetId);
		args.putString("valueUnit", car.valueUnit);
		args.putString("periphName", car.fullName);
		args.putSerializable("periphType", car.periphType);
		args.putString("periphImg", car.img);
		args.putString("periphValueType", car.valueType);
		HistoryFragment history = new HistoryFragment();
		history.setArguments(args);
		main.replaceDetailFrag(panel, history);
		ListView list = rowsOf(shown(HistoryFragment.class), 5);
		assertTrue(row(list, 1), row(list, 1).startsWith("Latitude : 48.86\u00ef\u00bf\u00bd  /  Longitude : 2.342\u00ef\u00bf\u00bd"));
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
