/*
 * Robolectric tests that drive the app's camera screens through MainActivity against
 * StandInServer, then check the requests that server logged and the views that result. Each test
 * logs in through Screens and opens a screen by tapping home-grid cells, list rows or a plan
 * widget. Requests and image loads finish asynchronously, so the tests advance by Screens.waitFor
 * on Callable conditions that poll either the server's call log or the view tree. The helpers
 * share one convention: the current screen is whatever fragment sits in R.id.fragment_fullscreen,
 * and menus are read and tapped there by row label. Orientation changes rebuild the activity
 * through its ActivityController, so a test must carry on with the returned instance.
 */
package com.galvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.galvitra.app.data.HistoryElement;
import com.galvitra.app.data.HomePanel;
import com.galvitra.app.data.Periph;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Cameras after a login: the camera menu of a plan widget, the live view of a list row, video
 * generation, the history with its photo slider and the playback of a photo's video.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
public class CameraTest {

	/**
	 * Icon paths that icon() can recognise, each by the colour of its picture; a row showing an
	 * icon not listed here makes icon() return null, so icons() keeps waiting until its wait gives
	 * up.
	 */
	private static final String[] ICONS = {"direct", "historical_mvt", "historical_pers", "historical", "play", "pilotage"};

	/**
	 * Runs before each test; the reset below puts VideoFragment's generationStarted back to false,
	 * so an earlier test's generation cannot change how this one's screen starts.
	 */
	@Before
	public void setUp() {
		Screens.server();
		// As in a fresh app process: this static outlives a test in the shared sandbox.
		ReflectionHelpers.setStaticField(VideoFragment.class, "generationStarted", false);
	}

	/** The camera menu of a plan widget, and CameraFragment's icons following its rows. */
	@Test
	public void cameraMenuOfAPlanWidgetListsItsRowsWithTheirIconsAndOpensTheirScreens() throws Exception {
		// Panel 2 and widget 23 only build the plan; periph 106 is the camera whose id every later
		// query in this test must carry.
		MainActivity main = openCameraMenu("Living room", 2, 23, 106, "Front camera");
		assertTrue(title(main).startsWith("Front camera"));
		assertEquals(Arrays.asList("Live view", "Movements history", "Modify", "Figures history", "Snapshot history", "Make a video"), labels(main));
		// Each icon sits at the same index as its row in the labels above, so "Modify", third in
		// the rows, must show "pilotage", third in the icons.
		assertEquals(Arrays.asList("direct", "historical_mvt", "pilotage", "historical_pers", "historical", "play"), icons(main));

		tap(main, "Live view");
		shown(main, CameraLiveFragment.class);
		// The trailing "&" in the expected prefix keeps another id that merely starts with 106
		// from matching.
		Screens.waitFor("the camera's addresses", sent("/json/json_camera_live.php", "controller_module_id=106&"));
		back(main, CameraFragment.class);

		// The number is the filter_mvt each row must send: 1 for movements, 2 for figures, 0 for
		// snapshots; each call returns to CameraFragment before the next.
		assertOpensHistory(main, "Movements history", 1, CameraFragment.class);
		assertOpensHistory(main, "Figures history", 2, CameraFragment.class);
		assertOpensHistory(main, "Snapshot history", 0, CameraFragment.class);
		assertOpensVideoGeneration(main, CameraFragment.class);
		assertOpensDevicePage(main);
	}

	/** The camera menu's other branch: no figures row without detection, the icons still following the rows. */
	@Test
	public void cameraMenuWithoutDetectionHasNoFiguresRow() throws Exception {
		// A second plan, widget and camera, 107, built the same way; here the camera gives no
		// figures row.
		MainActivity main = openCameraMenu("Outside", 3, 33, 107, "Back camera");
		assertEquals(Arrays.asList("Live view", "Movements history", "Modify", "Snapshot history", "Make a video"), labels(main));
		assertEquals(Arrays.asList("direct", "historical_mvt", "pilotage", "historical", "play"), icons(main));
	}

	/** A camera menu made without arguments, a case its onCreate takes, still opens its rows. */
	@Test
	public void cameraMenuWithoutArgumentsOpensItsRows() {
		MainActivity main = Screens.logIn("alice", "secret");
		// The null first argument and the missing arguments Bundle leave CameraFragment with no
		// camera data, yet "Make a video" must still open its screen.
		main.replaceDetailFrag(null, new CameraFragment());
		shown(main, CameraFragment.class);
		tap(main, "Make a video");
		shown(main, VideoFragment.class);
	}

	/**
	 * The live view of a list row, CameraLiveFragment's icons in the order of its rows, and the
	 * movements history it opens asking for movements only.
	 */
	@Test
	public void liveViewFetchesThePictureAgainWhileShownAndItsRowsOpenTheirScreens() throws Exception {
		final MainActivity main = Screens.logIn("alice", "secret");
		final CameraLiveFragment live = openLiveView(main, "Living room", 106);
		// Three or more fetches show the picture is asked for again and again, not just once; the
		// picture check makes sure one of them was also drawn.
		Screens.waitFor("the live picture, fetched again and again", new Callable<Boolean>() {
			public Boolean call() {
				return StandInServer.count("/img/snapshot.jpg") >= 3 && picture(live) != null;
			}
		});
		// An exact match, so the language, app and version parameters must follow the camera id in
		// this order and nothing else may be added.
		assertEquals("controller_module_id=106&lng=en&app=android&version=1471", StandInServer.last("/json/json_camera_live.php").query);
		// the camera's LAN address and port (the household's IP is the WAN IP); the camera only
		// answers its login, admin/campass from the params
		assertEquals("127.0.0.1:8554", StandInServer.last("/img/snapshot.jpg").host);
		assertTrue(title(main).startsWith("Front camera"));
		// 320 is the width of the image the server sends, which proves that the server's bytes
		// were decoded rather than a placeholder shown.
		assertEquals(320, picture(live).getWidth());
		assertTrue(live.getView().findViewById(R.id.image) instanceof com.ortiz.touchview.TouchImageView);

		assertEquals(Arrays.asList("Snapshot history", "Movements history", "Make a video", "Modify"), labels(main));
		assertEquals(Arrays.asList("historical", "historical_mvt", "play", "pilotage"), icons(main));

		// the screen pauses: the fetching stops; it resumes: the fetching goes on
		ActivityController<?> controller = controller(main);
		// The five steps after pausing let a fetch already in flight arrive before the baseline is
		// taken, so only requests made while paused would change the count.
		controller.pause();
		for (int i = 0; i < 5; i++) Screens.step();
		final int paused = StandInServer.count("/img/snapshot.jpg");
		for (int i = 0; i < 5; i++) Screens.step();
		assertEquals(paused, StandInServer.count("/img/snapshot.jpg"));
		// More than paused + 1 asks for at least two new fetches; with a baseline of 7, the wait
		// ends at 9.
		controller.resume();
		Screens.waitFor("the fetching to go on", new Callable<Boolean>() {
			public Boolean call() {
				return StandInServer.count("/img/snapshot.jpg") > paused + 1;
			}
		});

		// From the live view, as from the camera menu, each row must reach its screen and Back
		// must return to CameraLiveFragment.
		assertOpensHistory(main, "Movements history", 1, CameraLiveFragment.class);
		assertOpensHistory(main, "Snapshot history", 0, CameraLiveFragment.class);
		assertOpensVideoGeneration(main, CameraLiveFragment.class);
		assertOpensDevicePage(main);
	}

	/**
	 * The snapshot branch of the live view, for a camera in intimacy and for one without live
	 * parameters, fetches with the shared client the snapshot named as the panel list names it.
	 */
	@Test
	public void liveViewOfACameraInIntimacyOrWithoutLiveParametersShowsItsLastSnapshot() {
		// Sets camera 106's value on the server so its list row names a snapshot ending in
		// intimacy_start, which the pattern below expects.
		StandInServer.setValue(106, "intimacy_start");
		MainActivity main = Screens.logIn("alice", "secret");
		assertShowsLastSnapshot(main, "Living room", 106, "/secure/106/.*_intimacy_start\\.jpg");
		back(main, PanelFragment.class);
		main.onBackPressed();
		// In the regex the backreference \1 makes the file's eight-digit prefix repeat its folder
		// name, so folder and file must carry the same day.
		assertShowsLastSnapshot(main, "Outside", 107, "/secure/107/(\\d{8})/\\1_\\d{6}_88-5\\.jpg");
		// No live-parameter request at all shows that both cameras took the snapshot branch.
		assertEquals(0, StandInServer.count("/json/json_camera_live.php"));
	}

	/**
	 * Waits for the row's thumbnail first, so the count taken before the tap already includes it;
	 * the live view must then fetch the same path once more.
	 */
	private static void assertShowsLastSnapshot(MainActivity main, String panelName, int periphId, final String snapshot) {
		final PanelFragment panel = openPanel(main, panelName);
		Screens.waitFor("the row's snapshot", new Callable<Boolean>() {
			public Boolean call() {
				return snapshots(snapshot) >= 1;
			}
		});
		final int before = snapshots(snapshot);
		tapDevice(panel, periphId);
		final CameraLiveFragment live = shown(main, CameraLiveFragment.class);
		Screens.waitFor("the last snapshot", new Callable<Boolean>() {
			public Boolean call() {
				return snapshots(snapshot) > before && picture(live) != null;
			}
		});
		assertEquals(320, picture(live).getWidth());
		// The spinner must be gone once the picture is shown.
		assertEquals(View.GONE, live.getView().findViewById(R.id.progress).getVisibility());
	}

	/** Video generation: date, storage permission, generation, polls, download with progress, playback. */
	@Test
	public void videoGenerationPollsDownloadsWithProgressAndPlaysTheVideo() throws Exception {
		// Without a mounted external storage the downloads directory could not receive the video
		// file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final MainActivity main = Screens.logIn("alice", "secret");
		openLiveView(main, "Living room", 106);
		tap(main, "Make a video");
		final VideoFragment video = shown(main, VideoFragment.class);
		final View view = video.getView();

		view.findViewById(R.id.buttondate).performClick();
		// Each step lets the main looper run, so the dialog appears before it is read and the
		// subtitle updates after OK.
		Screens.step();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 4 selects the fifth month, as the subtitle below
		// shows.
		dialog.updateDate(2024, 4, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.step();
		assertEquals("Wednesday 1 May 2024", ((TextView) view.findViewById(R.id.videosubtitle)).getText().toString());

		// go asks for the storage permission: refused, nothing is sent
		view.findViewById(R.id.buttongo).performClick();
		// The refusal must end in a toast and must send no generation request.
		answerStoragePermission(main, PackageManager.PERMISSION_DENIED);
		Screens.step();
		assertEquals(main.getString(R.string.write_storage_permission), ShadowToast.getTextOfLatestToast());
		assertEquals(0, StandInServer.count("/new/camera_video_generate.php"));

		// granted
		view.findViewById(R.id.buttongo).performClick();
		// The shadow application must hold the permission before the answer arrives, since the app
		// may check it again when the result comes in.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		answerStoragePermission(main, PackageManager.PERMISSION_GRANTED);

		final List<String> messages = new ArrayList<>();
		final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
		final int[] percent = {0};
		// Status texts replace one another between polls, so every distinct non-empty text is
		// gathered while waiting; percent keeps the last progress value seen.
		Screens.waitFor("the video to play", new Callable<Boolean>() {
			public Boolean call() {
				String text = ((TextView) view.findViewById(R.id.videotext)).getText().toString();
				if (!text.isEmpty() && !messages.contains(text)) messages.add(text);
				percent[0] = progress.getProgress();
				return view.findViewById(R.id.videoView).getVisibility() == View.VISIBLE;
			}
		});
		// The chosen day reaches the server as eight digits after the camera id.
		assertEquals("controller_module_id=106&date=20240501&lng=en&app=android&version=1471", StandInServer.last("/new/camera_video_generate.php").query);
		assertTrue(StandInServer.count("/new/camera_video_poll.php") >= 3);
		assertTrue(messages.toString(), messages.containsAll(Arrays.asList("Video generation started", "Collecting the pictures...", "Encoding the video...")));
		// lastEndingWith keeps the last match, and the call log printed on failure shows what was
		// asked for instead.
		StandInServer.Call download = lastEndingWith("/106/video/cam106_20240501.mp4");
		assertNotNull(StandInServer.calls().toString(), download);
		assertEquals("camera2.homectl.example", download.host);
		assertEquals(100, percent[0]);

		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cam106_20240501.mp4");
		// The saved file must be as long as the file the server sent, so the whole download was
		// written.
		assertEquals(new File("stubs/video.mp4").length(), file.length());
		VideoView player = (VideoView) view.findViewById(R.id.videoView);
		assertEquals(Uri.fromFile(file).toString(), shadowOf(player).getVideoURIString());
		assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
		// Once the video plays, the date and go buttons are hidden.
		assertEquals(View.GONE, view.findViewById(R.id.videobuttons).getVisibility());
	}

	/** Video generation when the server cannot be reached: the spinner stops and go asks for the video again. */
	@Test
	public void aVideoGenerationThatCannotReachTheServerCanBeAskedAgain() {
		final MainActivity main = Screens.logIn("alice", "secret");
		openLiveView(main, "Living room", 106);
		tap(main, "Make a video");
		final View view = shown(main, VideoFragment.class).getView();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String domain = AppSettings.getDomain();
		// The static domain is swapped for a host that cannot be reached, and the finally block
		// restores it so later tests in the shared sandbox still reach the server even if the
		// assertion fails.
		ReflectionHelpers.setStaticField(AppSettings.class, "domain", "https://unreachable.homectl.example");
		try {
			view.findViewById(R.id.buttongo).performClick();
			Screens.settle();
			assertEquals(View.GONE, view.findViewById(R.id.progress).getVisibility());
		} finally {
			ReflectionHelpers.setStaticField(AppSettings.class, "domain", domain);
		}
		// With the domain back, go must be enabled again; the wait passes as soon as a generation
		// request reaches the server, which the failed attempt never did.
		view.findViewById(R.id.buttongo).performClick();
		Screens.waitFor("the generation asked again", newCall("/new/camera_video_generate.php", 0));
	}

	/**
	 * The history with its photo slider, and the overlay URL taken as it is: the figures history's
	 * thumbnails with their overlays, the slider at the tapped photo, the photo's video, full screen
	 * and back.
	 */
	@Test
	public void figuresHistoryOpensTheSliderWhosePhotoPlaysItsVideoInFullScreenAndBack() throws Exception {
		MainActivity main = openCameraMenu("Living room", 2, 23, 106, "Front camera");
		tap(main, "Figures history");
		final HistoryFragment history = shown(main, HistoryFragment.class);
		final ListView list = (ListView) history.getView().findViewById(R.id.list);
		Screens.waitFor("the two figures", new Callable<Boolean>() {
			public Boolean call() {
				// Three items and three children: the two figures plus the footer, all laid out.
				return list.getAdapter().getCount() == 3 && list.getChildCount() == 3; // and the footer
			}
		});
		// The history asks for twelve items, newest first, with filter_mvt=2 for figures.
		assertTrue(StandInServer.last("/json/periph_histo.php").query.contains("&limit=12&sort=value_time&dir=DESC&filter_mvt=2&"));
		final String[] ids = {"1233-5", "1230"};
		for (int i = 0; i < 2; i++) {
			assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.overlay).getVisibility());
			final String id = ids[i];
			// Thumbnail and overlay share the element's id: the jpg under secure and the png under
			// diff03, both from the camera's host.
			Screens.waitFor("the thumbnail and the overlay of " + id, new Callable<Boolean>() {
				public Boolean call() {
					return received("camera2.homectl.example", "/secure/106/\\d{8}/\\d{8}_\\d{6}_" + id + "\\.jpg")
							&& received("camera2.homectl.example", "/diff03/106/\\d{8}/\\d{8}_\\d{6}_" + id + "\\.png");
				}
			});
		}

		// The second row's image opens the slider, which must start at index 1.
		list.getChildAt(1).findViewById(R.id.image).performClick();
		ImagesSliderFragment slider = shown(main, ImagesSliderFragment.class);
		final ViewPager pager = (ViewPager) slider.getView().findViewById(R.id.pager);
		Screens.step();
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// swiped to the first photo (where a swipe ends; Robolectric does not run the pager's scroll animation)
		pager.setCurrentItem(0, false);
		Screens.waitFor("the first photo shown", new Callable<Boolean>() {
			public Boolean call() {
				ImageView page = page(pager);
				return page != null && page.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() == 320;
			}
		});
		// The photo's own camera URL, taken from the slider's arguments, must appear unchanged
		// after "convert=" in the video request.
		HistoryElement first = slider.getArguments().<HistoryElement>getParcelableArrayList("photo_list").get(0);
		page(pager).performClick();
		PlayVideoFragment play = shown(main, PlayVideoFragment.class);
		assertEquals("convert=" + first.getCameraUrl(), StandInServer.last("/camera_video.php").query);
		assertEquals("camera2.homectl.example", StandInServer.last("/camera_video.php").host);
		VideoView player = (VideoView) play.getView().findViewById(R.id.video_view);
		// The player gets the path from the server's answer, on the camera's host.
		assertEquals("https://camera2.homectl.example/secure/video/clip.mp4", shadowOf(player).getVideoPath());

		// full screen: landscape asked for; the system turns the screen and the player comes back full screen
		fullScreenButton(play, "Full screen").performClick();
		// Tapping only requests landscape; turn then applies the change, and the fragment that
		// comes back must hide the action bar.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		main = turn(main, "+land");
		play = shown(main, PlayVideoFragment.class);
		assertFalse(main.getSupportActionBar().isShowing());
		fullScreenButton(play, "Exit full screen").performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		main = turn(main, "+port");
		play = shown(main, PlayVideoFragment.class);
		assertTrue(main.getSupportActionBar().isShowing());
		assertNotNull(fullScreenButton(play, "Full screen"));
	}

	/** A photo the server has no video for (an empty answer): the slider stays, its spinner stopped. */
	@Test
	public void aPhotoWithoutVideoLeavesTheSliderAsItWas() {
		MainActivity main = Screens.logIn("alice", "secret");
		Bundle args = new Bundle();
		args.putParcelableArrayList("photo_list", new ArrayList<HistoryElement>());
		ImagesSliderFragment slider = new ImagesSliderFragment();
		slider.setArguments(args);
		main.replaceDetailFrag(null, slider);
		// The next /camera_video.php call gets an empty body, the case where no video exists.
		StandInServer.answerOnce("/camera_video.php", "");
		// photoClicked is called directly, so the slider's empty photo list does not matter here.
		shown(main, ImagesSliderFragment.class).photoClicked("https://camera2.homectl.example/secure/106/20240501/20240501_000000_0000.jpg");
		Screens.waitFor("the video asked for", newCall("/camera_video.php", 0));
		Screens.settle();
		assertEquals(View.GONE, slider.getView().findViewById(R.id.progress).getVisibility());
		shown(main, ImagesSliderFragment.class);
	}

	/** Full screen asked while already in landscape: no turn follows, so it shows at once; leaving the player restores portrait. */
	@Test
	@Config(qualifiers = "+land")
	public void fullScreenAskedInLandscapeShowsAtOnceAndLeavingThePlayerRestoresPortrait() {
		MainActivity main = Screens.logIn("alice", "secret");
		Bundle args = new Bundle();
		args.putString("video_url", "https://camera2.homectl.example/secure/video/clip.mp4");
		PlayVideoFragment play = new PlayVideoFragment();
		play.setArguments(args);
		main.replaceDetailFrag(null, play);
		// Already in landscape, the request starts no configuration change, so full screen must
		// hide the action bar at once.
		fullScreenButton(shown(main, PlayVideoFragment.class), "Full screen").performClick();
		assertFalse(main.getSupportActionBar().isShowing());
		// Back leaves the player; after a step, portrait must be requested and the action bar
		// shown again.
		main.onBackPressed();
		Screens.step();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		assertTrue(main.getSupportActionBar().isShowing());
	}

	// ---- helpers ----

	/** The row opens the Front camera's history, asking the server for that kind of pictures; Back returns. */
	private static void assertOpensHistory(MainActivity main, String row, int mvt, Class<? extends Fragment> menu) {
		// Counting before the tap lets the wait below ignore history requests from earlier rows.
		int before = StandInServer.count("/json/periph_histo.php");
		tap(main, row);
		shown(main, HistoryFragment.class);
		Screens.waitFor(row, newCall("/json/periph_histo.php", before));
		String query = StandInServer.last("/json/periph_histo.php").query;
		// The "&" on both sides of filter_mvt keeps 1 from matching a longer value such as 12.
		assertTrue(row + ": " + query, query.startsWith("controller_module_id=106&") && query.contains("&filter_mvt=" + mvt + "&"));
		back(main, menu);
	}

	private static void assertOpensVideoGeneration(MainActivity main, Class<? extends Fragment> menu) {
		tap(main, "Make a video");
		VideoFragment video = shown(main, VideoFragment.class);
		assertTrue(((TextView) video.getView().findViewById(R.id.videotitle)).getText().toString().startsWith("Front camera"));
		back(main, menu);
	}

	/** Modify opens the device's page of the web site. */
	private static void assertOpensDevicePage(MainActivity main) {
		tap(main, "Modify");
		DevicesMenuFragment page = shown(main, DevicesMenuFragment.class);
		String url = shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://m.homectl.example/devices.php?user_id=7&") && url.endsWith("&controller_module_id=106"));
	}

	/** The camera widget put on the panel's plan earlier (edit mode), then the plan opened and the widget tapped. */
	private static MainActivity openCameraMenu(String panelName, int panelId, int widgetId, int periphId, final String name) throws Exception {
		// Saves the plan on the server before logging in, so the plan view the app loads already
		// holds the camera widget; anything but 200 fails the test here.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/json/save_map_mode.php?panel_id=" + panelId).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-type", "application/json");
		String plan = "{\"panel_id\":" + panelId + ",\"background_color\":\"#223344\",\"background_image\":\"\","
				+ "\"background_position\":\"stretch\",\"widget_list\":[{\"user_widget_id\":" + widgetId + ",\"periph_id\":" + periphId
				+ ",\"wizard_id\":0,\"x\":100,\"y\":100,\"z\":0,\"display_title\":1,\"display_duration\":1,\"display_icon\":1,\"display_value\":1,"
				+ "\"value_format\":\"normal\",\"background_color\":\"#6d84a3\",\"opacity\":80,\"text_color\":\"#FFFFFF\",\"size\":0,\"corner_size\":0}]}";
		OutputStream out = c.getOutputStream();
		out.write(plan.getBytes("UTF-8"));
		out.close();
		assertEquals(200, c.getResponseCode());

		final MainActivity main = Screens.logIn("alice", "secret");
		openPanel(main, panelName);
		// This menu item switches the panel to its plan view.
		shadowOf(main).clickMenuItem(R.id.actionmenu_views);
		final View[] widget = new View[1];
		Screens.waitFor("the camera widget", new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = detail(main);
				// Until the plan fragment is the current screen and has a view, there are no
				// widgets to search.
				if (!(f instanceof Panel2dFragment) || f.getView() == null) return false;
				ViewGroup container = (ViewGroup) f.getView().findViewById(R.id.widget2d_container);
				for (int i = 0; i < container.getChildCount(); i++) {
					TextView title = (TextView) container.getChildAt(i).findViewById(R.id.title);
					// A widget is chosen by the start of its title; if several match, the last one
					// wins.
					if (title != null && title.getText().toString().startsWith(name)) widget[0] = container.getChildAt(i);
				}
				return widget[0] != null;
			}
		});
		widget[0].performClick();
		shown(main, CameraFragment.class);
		return main;
	}

	/** Taps the panel's cell on the home grid and waits for its list. */
	private static PanelFragment openPanel(final MainActivity main, String name) {
		GridView grid = Screens.homeGrid(main);
		for (int i = 0; i < grid.getCount(); i++)
			if (((HomePanel.HomePanelEntity) grid.getItemAtPosition(i)).getName().equals(name))
				grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
		final PanelFragment panel = shown(main, PanelFragment.class);
		// At least one row must be laid out before a caller taps one.
		Screens.waitFor("the panel's rows", new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) panel.getView().findViewById(R.id.list)).getChildCount() > 0;
			}
		});
		return panel;
	}

	private static CameraLiveFragment openLiveView(MainActivity main, String panelName, int periphId) {
		tapDevice(openPanel(main, panelName), periphId);
		return shown(main, CameraLiveFragment.class);
	}

	private static void tapDevice(PanelFragment panel, int periphId) {
		ListView list = (ListView) panel.getView().findViewById(R.id.list);
		// Rows that are not a Periph are skipped; the child index subtracts the first visible
		// position, so with the list scrolled to 2, item 5 is child 3. If no row has the id,
		// nothing is tapped and the caller's wait fails.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof Periph && ((Periph) list.getItemAtPosition(i)).id == periphId)
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
	}

	private static Fragment detail(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_fullscreen);
	}

	/** Waits for the screen of that kind, resumed with its view. */
	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T shown(final MainActivity main, final Class<T> screen) {
		// A fragment still being added or removed does not count: it must be the right class,
		// resumed and holding a view.
		Screens.waitFor(screen.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = detail(main);
				return screen.isInstance(f) && f.isResumed() && f.getView() != null;
			}
		});
		// The wait has just matched the class, so the cast holds for the fragment found.
		return (T) detail(main);
	}

	private static void back(MainActivity main, Class<? extends Fragment> to) {
		main.onBackPressed();
		shown(main, to);
	}

	private static ListView menu(MainActivity main) {
		return (ListView) detail(main).getView().findViewById(R.id.list);
	}

	private static String title(MainActivity main) {
		return ((TextView) detail(main).getView().findViewById(R.id.titre)).getText().toString();
	}

	private static List<String> labels(MainActivity main) {
		ListView list = menu(main);
		List<String> labels = new ArrayList<>();
		// Menu rows are expected to be plain String items.
		for (int i = 0; i < list.getCount(); i++) labels.add((String) list.getItemAtPosition(i));
		return labels;
	}

	private static void tap(MainActivity main, String label) {
		ListView list = menu(main);
		// An absent label gives -1, which then taps no real row.
		int i = labels(main).indexOf(label);
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
	}

	/** The icon each menu row shows, told by its picture (the stand-in draws each path in its own colour). */
	private static List<String> icons(MainActivity main) {
		final ListView list = menu(main);
		final List<String> icons = new ArrayList<>();
		Screens.waitFor("the rows' icons", new Callable<Boolean>() {
			public Boolean call() {
				icons.clear();
				for (int i = 0; i < list.getCount(); i++) {
					// A row scrolled out of view has no child, so the wait goes on instead of
					// failing on null.
					View row = list.getChildAt(i - list.getFirstVisiblePosition());
					String icon = row == null ? null : icon((ImageView) row.findViewById(R.id.image));
					if (icon == null) return false;
					icons.add(icon);
				}
				return true;
			}
		});
		return icons;
	}

	private static String icon(ImageView view) {
		Drawable d = view.getDrawable();
		if (!(d instanceof BitmapDrawable)) return null;
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		// The colour is read one eighth across and half way down the bitmap, and alpha is dropped.
		int border = b.getPixel(b.getWidth() / 8, b.getHeight() / 2) & 0xffffff;
		for (String name : ICONS)
			if ((("/img/mdm/01/" + name + ".png").hashCode() & 0x7f7f7f) == border) return name;
		return null;
	}

	private static Bitmap picture(CameraLiveFragment live) {
		if (live.getView() == null) return null;
		Drawable d = ((ImageView) live.getView().findViewById(R.id.image)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/** The page the pager shows. */
	private static ImageView page(ViewPager pager) {
		// The page shown is the child whose left edge equals the pager's scroll offset; with
		// 320-wide pages and scrollX 320 that is the one at left 320. Zero-width children are not
		// laid out yet and are skipped.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX() && pager.getChildAt(i).getWidth() > 0) return (ImageView) pager.getChildAt(i);
		return null;
	}

	private static Button fullScreenButton(PlayVideoFragment play, String text) {
		// Buttons in the fragment's mediaController are found by their text; a missing one throws
		// an AssertionError that names it.
		ViewGroup controller = play.mediaController;
		for (int i = 0; i < controller.getChildCount(); i++)
			if (controller.getChildAt(i) instanceof Button && ((Button) controller.getChildAt(i)).getText().toString().equals(text))
				return (Button) controller.getChildAt(i);
		throw new AssertionError("no " + text + " button");
	}

	/** The system turns the screen as asked: the activity is made again in the new orientation. */
	private static MainActivity turn(MainActivity main, String orientation) {
		ActivityController<MainActivity> controller = controller(main);
		// The qualifiers change first, then configurationChange recreates the activity; the old
		// reference is stale, so callers must use the one returned.
		RuntimeEnvironment.setQualifiers(orientation);
		controller.configurationChange();
		Screens.step();
		return controller.get();
	}

	/** The system's permission screen asked for the storage permission, and the user's answer. */
	private static void answerStoragePermission(MainActivity main, int result) {
		// The permission request goes out as a started activity with the platform's request action
		// and names extra.
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.intent.getAction());
		String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(names));
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
		// Replying with RESULT_OK, the names and one result per name hands the answer to the
		// activity as the system's permission screen would.
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, answer);
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<MainActivity> controller(MainActivity main) {
		// Reads the private "controller" field of the activity's shadow, which holds the
		// controller that built this activity.
		return (ActivityController<MainActivity>) ReflectionHelpers.getField(shadowOf(main), "controller");
	}

	private static Callable<Boolean> sent(final String path, final String queryStart) {
		return new Callable<Boolean>() {
			public Boolean call() {
				StandInServer.Call c = StandInServer.last(path);
				// Nothing logged yet for the path means the condition is not met.
				return c != null && c.query.startsWith(queryStart);
			}
		};
	}

	private static Callable<Boolean> newCall(final String path, final int before) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return StandInServer.count(path) > before;
			}
		};
	}

	private static boolean received(String host, String pathPattern) {
		for (StandInServer.Call c : StandInServer.calls())
			if (host.equals(c.host) && c.path.matches(pathPattern)) return true;
		return false;
	}

	private static StandInServer.Call lastEndingWith(String end) {
		StandInServer.Call found = null;
		for (StandInServer.Call c : StandInServer.calls())
			if (c.path.endsWith(end)) found = c;
		return found;
	}

	private static int snapshots(String pathPattern) {
		int n = 0;
		for (StandInServer.Call c : StandInServer.calls())
			if (c.path.matches(pathPattern)) n++;
		return n;
	}
}
