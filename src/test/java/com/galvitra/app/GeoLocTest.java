/*
 * Robolectric tests that drive the app as a user would: log in, open the "Outside" panel, tap
 * device 108 to reach the map fragment, then check its marker, today's path, the 20-second
 * refresh, sending the phone's position and timed GPS recording. The fields main, geoLoc and map
 * are filled by openMap and waitForMap, so every helper that touches the map or its buttons needs
 * openMap first. Time moves by idling the main looper, phone fixes come from the shadow
 * LocationManager, alarms are fired by hand, and server traffic is checked by counting
 * StandInServer calls.
 */
package com.galvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.galvitra.app.data.HomePanel;
import com.galvitra.app.data.PanelModeChoice;
import com.galvitra.app.data.Periph;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** Map of a GPS device, sending the phone's position, GPS recording. */
@RunWith(AppRunner.class)
public class GeoLocTest {

	/**
	 * Device id as text, used to match the cm_list query of last-value polls; the tests also use
	 * it as the number 108.
	 */
	private static final String CAR = "108";

	/**
	 * Set by openMap or by the 2D-plan test.
	 */
	private MainActivity main;
	/**
	 * Set by waitForMap once the map fragment has a view.
	 */
	private GeoLocFragment geoLoc;
	/**
	 * Assigned only inside the getMapAsync callback, so it stays null until that callback has run.
	 */
	private GoogleMap map;

	@Before
	public void setUp() {
		Screens.server();
		// Granted before each test so sending and recording reach the location code;
		// alarmWithoutLocationPermissionSendsNothing revokes them part way through.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@After
	public void tearDown() {
		Screens.settle(); // a position still being sent
	}

	@Test
	public void mapShowsTheDeviceItsPathOfTodayAndItsNewPositions() {
		openMap();
		// marker() also requires exactly one marker on the map.
		Marker marker = marker();
		// Same position as the newest history point below, the one given as 3 minutes old, which
		// matches the "For 3 min" snippet.
		assertEquals(48.8566, marker.getPosition().latitude, 1e-9);
		assertEquals(2.3522, marker.getPosition().longitude, 1e-9);
		assertEquals("Car Garden", marker.getTitle());
		assertEquals("For 3 min", marker.getSnippet());
		assertTrue(marker.isInfoWindowShown());
		// The camera is zoomed to 15 and centred on the device.
		assertEquals(15, map.getCameraPosition().zoom, 0);
		assertEquals(48.8566, map.getCameraPosition().target.latitude, 1e-9);

		String today = day(0);
		// The history request is sent after the map opens, so wait for it before reading its
		// query.
		Screens.waitFor("today's path", () -> StandInServer.last("/json/get_geoloc_history.php") != null);
		StandInServer.Call history = StandInServer.last("/json/get_geoloc_history.php");
		// The trailing "&" requires more parameters after the date, and the query text is the
		// failure message.
		assertTrue(history.query, history.query.startsWith("controller_module_id=108&date=" + today + "&"));
		// the household's Car history of today, oldest first
		final List<LatLng> expected = new ArrayList<LatLng>();
		// Each row is minutes ago, latitude, longitude. Only rows that fall on today's date are
		// expected: at 00:10 the 18- and 13-minute-old points are dated yesterday, so expected
		// holds just the last two.
		double[][] points = {{18, 48.8700, 2.3250}, {13, 48.8640, 2.3310}, {8, 48.8600, 2.3420}, {3, 48.8566, 2.3522}};
		for (double[] p : points)
			if (day((long) p[0]).equals(today)) expected.add(new LatLng(p[1], p[2]));
		Screens.waitFor("the path", new Callable<Boolean>() {
			public Boolean call() {
				return map.getPolylines().size() == 1;
			}
		});
		// Points must come in the same order, oldest first.
		assertPoints(expected, map.getPolylines().get(0).getPoints());

		ImageButton mapType = (ImageButton) geoLoc.getView().findViewById(R.id.mapTypeButton);
		// The button toggles between normal and hybrid, and its selected state follows the hybrid
		// mode.
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		mapType.performClick();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		assertTrue(mapType.isSelected());
		mapType.performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		assertFalse(mapType.isSelected());

		// the car moves: the map shows it after its 20 s refresh
		StandInServer.setValue(108, "48.8610,2.3400");
		// Polls counted before the wait, so the check below isolates the refresh the idle
		// triggers.
		int before = lastValuesCalls();
		// Advancing the looper by the refresh delay must cause exactly one new last-values poll.
		idle(Duration.ofSeconds(20));
		waitForMarkerAt(48.8610, 2.3400);
		assertEquals(before + 1, lastValuesCalls());
		assertEquals("Car Garden", marker().getTitle());
		// The new position is appended to the same polyline, so its index is the old point count.
		Screens.waitFor("the longer path", new Callable<Boolean>() {
			public Boolean call() {
				List<LatLng> path = map.getPolylines().get(0).getPoints();
				return map.getPolylines().size() == 1 && path.size() == expected.size() + 1;
			}
		});
		LatLng last = map.getPolylines().get(0).getPoints().get(expected.size());
		assertEquals(48.8610, last.latitude, 1e-9);
		// A second 20 s gives a second poll, showing the refresh schedules itself again.
		idle(Duration.ofSeconds(20));
		Screens.waitFor("the next refresh", new Callable<Boolean>() {
			public Boolean call() {
				return lastValuesCalls() == before + 2;
			}
		});
	}

	/** A path whose markers hold an entry that is not a marker: the others are drawn. */
	@Test
	public void pathSkipsAnEntryThatIsNoMarker() {
		// Only the next history answer is replaced; its first marker entry is null and the second
		// is dated today at 08:00.
		StandInServer.answerOnce("/json/get_geoloc_history.php", "{\"markers\":[null,{\"lat\":\"48.87\",\"lng\":\"2.325\",\"time\":\"" + day(0) + " 08:00:00\"}]}");
		openMap();
		Screens.waitFor("the path", () -> map.getPolylines().size() == 1);
		assertPoints(Arrays.asList(new LatLng(48.87, 2.325)), map.getPolylines().get(0).getPoints());
	}

	@Test
	public void sendButtonSendsARecentFixOrTheFirstGoodOneToCome() {
		openMap();
		// No fix exists yet, so the app answers with the acquiring toast and sends nothing.
		send();
		assertToast(R.string.error_gpssend_acquiring);
		assertEquals(0, StandInServer.count("/direct_exec.php"));

		// A fresh fix accurate to 20 m is sent as soon as it arrives, without another press.
		fix(48.80, 2.30, 20, 0);
		waitForToast(R.string.success_gpssend);
		// The coordinates appear as Java prints the doubles, so 48.80 becomes "48.8".
		assertEquals("controller_module_id=108&last_action=48.8,2.3", StandInServer.last("/direct_exec.php").query);
		// The phone's position replaces the marker and the camera follows it.
		waitForMarkerAt(48.80, 2.30);
		assertEquals(48.80, map.getCameraPosition().target.latitude, 1e-9);

		// a fix is at hand now: sent at once
		ShadowToast.reset();
		// The earlier fix is still recent, so this press sends without waiting.
		send();
		waitForToast(R.string.success_gpssend);
		assertEquals(2, StandInServer.count("/direct_exec.php"));
	}

	@Test
	public void onlyAFixOfAtMost500mAndTwoMinutesIsSent() {
		// A last known fix accurate to 10 m but 3 minutes old is too old to be used, so the
		// acquiring toast still shows.
		lastKnownFix(48.70, 2.20, 10, 3);
		openMap();
		send();
		assertToast(R.string.error_gpssend_acquiring);
		// 501 m is rejected; the next fix is accurate enough but 3 minutes old and is rejected
		// too.
		fix(48.71, 2.21, 501, 0);
		fix(48.72, 2.22, 20, 3);
		// Ten steps give any pending send time to run before asserting that none happened.
		for (int i = 0; i < 10; i++) Screens.step();
		assertEquals(0, StandInServer.count("/direct_exec.php"));
		// Exactly 500 m is accepted, so the accuracy bound is inclusive.
		fix(48.73, 2.23, 500, 0);
		waitForToast(R.string.success_gpssend);
		assertEquals("controller_module_id=108&last_action=48.73,2.23", StandInServer.last("/direct_exec.php").query);
	}

	@Test
	public void recordingSendsThePositionAtEachAlarmUntilStopped() {
		openMap();
		fix(48.80, 2.30, 20, 0);
		RecordDialog dialog = record();
		// Default values of the dialog: every 5 minutes for 2 hours.
		assertEquals("5", dialog.frequency.getText().toString());
		assertEquals("2", dialog.duration.getText().toString());
		// One-minute interval for one hour.
		dialog.ok("1", "1");
		assertFalse(dialog.dialog.isShowing());
		// The recorded device id is kept in the default preferences under "gps_rec".
		assertEquals(108, recordingId());
		waitForToast(R.string.success_gpssend);
		assertEquals("controller_module_id=108&last_action=48.8,2.3", StandInServer.last("/direct_exec.php").query);
		Notification notification = notification();
		assertNotNull(notification);
		// The notification is ongoing, so the user cannot swipe it away while recording.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Recording the position of Car Garden", shadowOf(notification).getContentText());
		assertEquals(app().getString(R.string.notif_gpsrec_stop), notification.actions[0].title.toString());
		assertRecordButton(R.drawable.ic_action_stop);
		// Only one alarm may be scheduled, set to fire a minute from now, within one second.
		assertAlarmIn(Duration.ofMinutes(1));

		// each alarm sends the current position and sets the next
		alarm();
		// The alarm alone sends nothing yet; the position goes out when the next fix arrives.
		fix(48.81, 2.31, 20, 0);
		waitForCalls("/direct_exec.php", 2);
		assertEquals("controller_module_id=108&last_action=48.81,2.31", StandInServer.last("/direct_exec.php").query);
		assertAlarmIn(Duration.ofMinutes(1));

		// the notification's stop action ends it
		try {
			// Sends the action's PendingIntent as a tap would; a failure becomes an AssertionError
			// so the test fails.
			notification.actions[0].actionIntent.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		Screens.step();
		// Stopping writes 0, not the -1 that recordingId returns when the key is absent.
		assertEquals(0, recordingId());
		assertNull(notification());
		assertTrue(alarmManager().getScheduledAlarms().isEmpty());
		assertRecordButton(R.drawable.ic_action_record);

		// so does the map's stop button, after confirming
		record().ok("1", "1");
		assertNotNull(notification());
		recordButton().performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.dialog_gpsrec_stop_text), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.step();
		assertToast(R.string.dialog_gpsrec_stopped);
		assertNull(notification());
		assertTrue(alarmManager().getScheduledAlarms().isEmpty());
		assertRecordButton(R.drawable.ic_action_record);
	}

	@Test
	public void recordingTakesOneTo60MinutesEveryOneTo24Hours() {
		openMap();
		RecordDialog dialog = record();
		// Each pair is just outside the range: 0 or 61 minutes, 0 or 25 hours. The dialog stays
		// open and no recording starts.
		for (String[] wrong : new String[][] {{"0", "2"}, {"61", "2"}, {"5", "0"}, {"5", "25"}}) {
			ShadowToast.reset();
			dialog.ok(wrong[0], wrong[1]);
			assertToast(R.string.dialog_gpsrec_err);
			assertTrue(dialog.dialog.isShowing());
			assertNull(notification());
		}
		// Both upper bounds are accepted.
		dialog.ok("60", "24");
		assertFalse(dialog.dialog.isShowing());
		assertAlarmIn(Duration.ofMinutes(60));
		assertNotNull(notification());
	}

	@Test
	public void recordingEndsAtItsEndTime() {
		openMap();
		fix(48.80, 2.30, 20, 0);
		// Every 30 minutes for one hour.
		record().ok("30", "1");
		waitForCalls("/direct_exec.php", 1);
		// the app reads the wall clock, which the test cannot move: the end comes nearer instead
		prefs().putLong("gps_rec_end", new Date().getTime() + 20 * 60000).commit();
		alarm();
		fix(48.81, 2.31, 20, 0);
		waitForCalls("/direct_exec.php", 2);
		// 30 min more would pass the end: no next alarm, the notification goes
		assertTrue(alarmManager().getScheduledAlarms().isEmpty());
		assertNull(notification());
	}

	@Test
	public void alarmWithoutLocationPermissionSendsNothing() {
		openMap();
		fix(48.80, 2.30, 20, 0);
		record().ok("1", "1");
		waitForCalls("/direct_exec.php", 1);
		// Permission is withdrawn after recording has started, so only the alarm path meets the
		// missing permission.
		shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		alarm();
		assertToast(R.string.location_permission);
		// A fix delivered now must still not be sent.
		fix(48.81, 2.31, 20, 0);
		for (int i = 0; i < 10; i++) Screens.step();
		assertEquals(1, StandInServer.count("/direct_exec.php"));
		// The alarm is set again even though nothing was sent, so recording goes on.
		assertAlarmIn(Duration.ofMinutes(1));
	}

	@Test
	public void startingWhileAnotherDeviceRecordsAsksFirst() {
		// device 999 recorded until a minute ago: that is over
		prefs().putInt("gps_rec", 999).putLong("gps_rec_end", new Date().getTime() - 60000).commit();
		openMap();
		RecordDialog dialog = record();
		// An expired recording does not trigger the question: the dialog opens directly and
		// cancelling leaves gps_rec at 0.
		dialog.dialog.cancel();
		assertEquals(0, recordingId());

		// device 999 records for an hour more
		prefs().putInt("gps_rec", 999).putLong("gps_rec_end", new Date().getTime() + 3600000).commit();
		recordButton().performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.dialog_gpsrec_already_title), shadowOf(ask).getTitle().toString());
		assertEquals(app().getString(R.string.dialog_gpsrec_already_text), shadowOf(ask).getMessage().toString());
		// Confirming stops the other device's recording (gps_rec back to 0) and then opens the
		// record dialog for this one.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.step();
		assertEquals(0, recordingId());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof com.galvitra.app.dialogs.RecordGPSDialog);
	}

	/** From a 2D plan the map gets its controllerId and serviceFragment, so it refreshes. */
	@Test
	public void mapOpenedFromA2dPlanRefreshes() throws Exception {
		// Panel 3 gets a plan with a single widget for device 108 at (100,100), posted before
		// logging in.
		postPlan(3, "{\"panel_id\":3,\"panel_type_id\":2,\"background_color\":\"#223344\",\"background_image\":\"\",\"background_position\":\"stretch\","
				+ "\"widget_list\":[{\"user_widget_id\":32,\"periph_id\":108,\"wizard_id\":0,\"x\":100,\"y\":100,\"z\":0,\"display_title\":1,"
				+ "\"display_duration\":1,\"display_icon\":1,\"display_value\":1,\"value_format\":\"normal\",\"background_color\":\"#6d84a3\","
				+ "\"opacity\":80,\"text_color\":\"#FFFFFF\",\"size\":0,\"corner_size\":0}]}");
		main = Screens.logIn("alice", "secret");
		openPanel("Outside");
		// This menu item switches the panel to its plan view.
		shadowOf(main).clickMenuItem(R.id.actionmenu_views);
		Screens.waitFor("the plan's Car widget", new Callable<Boolean>() {
			public Boolean call() {
				return detail() instanceof Panel2dFragment && detail().getView() != null
						&& ((ViewGroup) detail().getView().findViewById(R.id.widget2d_container)).getChildCount() == 1;
			}
		});
		((ViewGroup) detail().getView().findViewById(R.id.widget2d_container)).getChildAt(0).performClick();
		waitForMap();
		int before = lastValuesCalls();
		StandInServer.setValue(108, "48.8610,2.3400");
		idle(Duration.ofSeconds(20));
		waitForMarkerAt(48.8610, 2.3400);
		// At least one new poll for device 108, showing the map opened this way also refreshes.
		assertTrue(lastValuesCalls() > before);
	}

	// --- the app as a user drives it

	private void openMap() {
		main = Screens.logIn("alice", "secret");
		openPanel("Outside");
		final ListView list = (ListView) detail().getView().findViewById(R.id.list);
		// A one-element array because the anonymous Callable can only write through a final
		// reference; -1 means not found yet, and the last matching row wins.
		final int[] car = {-1};
		Screens.waitFor("the Car row", new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < list.getCount(); i++)
					if (list.getItemAtPosition(i) instanceof Periph && ((Periph) list.getItemAtPosition(i)).id == 108) car[0] = i;
				return car[0] >= 0;
			}
		});
		// A null view is enough for the list's item click listener here.
		list.performItemClick(null, car[0], car[0]);
		waitForMap();
	}

	/**
	 * Waits for the home grid to list a panel with this name, opens it and waits for a
	 * PanelFragment with a view.
	 */
	private void openPanel(final String name) {
		final GridView grid = (GridView) main.findViewById(R.id.gridview);
		final int[] position = {-1};
		Screens.waitFor("the home grid", new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < grid.getCount(); i++)
					if (name.equals(((HomePanel.HomePanelEntity) grid.getItemAtPosition(i)).getName())) position[0] = i;
				return position[0] >= 0;
			}
		});
		// shown as a list, as the app first shows a panel
		PanelModeChoice.getInstance().put(panelId(grid, position[0]), PanelModeChoice.LIST);
		grid.performItemClick(null, position[0], position[0]);
		Screens.waitFor("the panel", new Callable<Boolean>() {
			public Boolean call() {
				return detail() instanceof PanelFragment && detail().getView() != null;
			}
		});
	}

	/**
	 * Reads the id from the grid entry at the position found by name.
	 */
	private static int panelId(GridView grid, int position) {
		return ((HomePanel.HomePanelEntity) grid.getItemAtPosition(position)).getId();
	}

	private void waitForMap() {
		Screens.waitFor("the map", new Callable<Boolean>() {
			public Boolean call() {
				return detail() instanceof GeoLocFragment && detail().getView() != null;
			}
		});
		geoLoc = (GeoLocFragment) detail();
		// The map field is filled only when this callback runs; the tests read it right after
		// waitForMap.
		geoLoc.getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap ready) {
				map = ready;
			}
		});
	}

	private Fragment detail() {
		// The fragment shown in the full-screen container, which holds the panel, the plan or the
		// map.
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_fullscreen);
	}

	private void send() {
		geoLoc.getView().findViewById(R.id.sendPositionButton).performClick();
		// One step lets the work posted by the click run before the test asserts.
		Screens.step();
	}

	private ImageButton recordButton() {
		return (ImageButton) geoLoc.getView().findViewById(R.id.recPositionButton);
	}

	/**
	 * Opens the recording dialog; the cast fails the test if the latest dialog is of another kind,
	 * such as a confirmation.
	 */
	private RecordDialog record() {
		recordButton().performClick();
		Screens.step();
		return new RecordDialog((com.galvitra.app.dialogs.RecordGPSDialog) ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Wraps the recording dialog with its two fields; the constructor asserts it is showing.
	 */
	private static final class RecordDialog {
		final AlertDialog dialog;
		final EditText frequency, duration;

		RecordDialog(AlertDialog dialog) {
			this.dialog = dialog;
			assertTrue(dialog.isShowing());
			frequency = (EditText) dialog.findViewById(R.id.gpsRecFrequency);
			duration = (EditText) dialog.findViewById(R.id.gpsRecDuration);
		}

		/**
		 * Minutes go into the frequency field and hours into the duration field; on invalid values
		 * the dialog stays open.
		 */
		void ok(String minutes, String hours) {
			frequency.setText(minutes);
			duration.setText(hours);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Screens.step();
		}
	}

	// --- the phone's position

	/** A fix from the GPS, minutesAgo old. */
	private static Location location(double lat, double lng, float accuracy, int minutesAgo) {
		// Age is carried only by the wall-clock time, e.g. minutesAgo 3 sets it 180000 ms earlier.
		// The elapsed-realtime stamp is always now.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(accuracy);
		location.setTime(new Date().getTime() - minutesAgo * 60000L);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	private static void fix(double lat, double lng, float accuracy, int minutesAgo) {
		// Delivers the fix to the registered listeners, then steps so the app reacts.
		shadowOf(locationManager()).simulateLocation(location(lat, lng, accuracy, minutesAgo));
		Screens.step();
	}

	private static void lastKnownFix(double lat, double lng, float accuracy, int minutesAgo) {
		// Only sets what getLastKnownLocation returns; no listener is called.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(lat, lng, accuracy, minutesAgo));
	}

	// --- checks

	private Marker marker() {
		// Fails unless the map has exactly one marker.
		assertEquals(1, map.getMarkers().size());
		return map.getMarkers().get(0);
	}

	private void waitForMarkerAt(final double lat, final double lng) {
		Screens.waitFor("the marker at " + lat + "," + lng, new Callable<Boolean>() {
			public Boolean call() {
				LatLng at = marker().getPosition();
				// Exact comparison, since the expected values are the same literals the server or
				// the fix was given.
				return at.latitude == lat && at.longitude == lng;
			}
		});
	}

	/** The date of minutesAgo, as the history asks for it. */
	private static String day(long minutesAgo) {
		// Minutes are turned into milliseconds and formatted in the default time zone, so 18
		// minutes ago at 00:10 gives yesterday's date.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Date().getTime() - minutesAgo * 60000));
	}

	private static void assertPoints(List<LatLng> expected, List<LatLng> actual) {
		// Sizes first, then each pair in order within 1e-9.
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++) {
			assertEquals(expected.get(i).latitude, actual.get(i).latitude, 1e-9);
			assertEquals(expected.get(i).longitude, actual.get(i).longitude, 1e-9);
		}
	}

	private void assertRecordButton(int drawable) {
		// Compares the resource the button's drawable was made from.
		assertEquals(drawable, shadowOf(recordButton().getDrawable()).getCreatedFromResId());
	}

	private static void assertAlarmIn(Duration in) {
		List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmManager().getScheduledAlarms();
		assertEquals(1, alarms.size());
		// Exactly one alarm, due at now plus the interval within a 1000 ms tolerance.
		assertEquals(System.currentTimeMillis() + in.toMillis(), alarms.get(0).getTriggerAtMs(), 1000);
	}

	private static void assertToast(int text) {
		// The expected text is also the failure message.
		assertTrue(app().getString(text), ShadowToast.showedToast(app().getString(text)));
	}

	private static void waitForToast(final int text) {
		Screens.waitFor(app().getString(text), new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(app().getString(text));
			}
		});
	}

	private static void waitForCalls(final String path, final int n) {
		Screens.waitFor(n + " calls of " + path, new Callable<Boolean>() {
			public Boolean call() {
				// Exactly n calls; more than n never satisfies the wait.
				return StandInServer.count(path) == n;
			}
		});
	}

	private static int lastValuesCalls() {
		int n = 0;
		for (StandInServer.Call c : StandInServer.calls())
			if (c.path.equals("/json_last_values.php") && c.query.startsWith("cm_list=" + CAR + "&")) n++;
		return n;
	}

	private static Notification notification() {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when no recording notification is posted.
		return shadowOf(manager).getNotification(GpsRecReceiver.GPSREC_NOTIF_ID);
	}

	// --- the host

	/** The system fires the one alarm set. */
	private static void alarm() {
		List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmManager().getScheduledAlarms();
		// Fails unless exactly one alarm is scheduled, then fires it and steps.
		assertEquals(1, alarms.size());
		alarmManager().fireAlarm(alarms.get(0));
		Screens.step();
	}

	private static void idle(Duration time) {
		// Runs main-looper tasks due within the time given, which is how the refresh delay passes.
		shadowOf(Looper.getMainLooper()).idleFor(time);
		Screens.step();
	}

	/** A 2D plan saved on the server as the app's own save would. */
	private static void postPlan(int panelId, String json) throws Exception {
		// Writes the JSON as the body of a request to the plan-saving endpoint for this panel and
		// requires status 200.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1/json/save_map_mode.php?panel_id=" + panelId).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(json.getBytes("UTF-8"));
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	private static int recordingId() {
		// -1 when the key was never written, 0 after a recording stops, otherwise the recorded
		// device id.
		return PreferenceManager.getDefaultSharedPreferences(app()).getInt("gps_rec", -1);
	}

	private static android.content.SharedPreferences.Editor prefs() {
		// Callers must commit the returned editor for the values to be stored.
		return PreferenceManager.getDefaultSharedPreferences(app()).edit();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static LocationManager locationManager() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	private static org.robolectric.shadows.ShadowAlarmManager alarmManager() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}
}
