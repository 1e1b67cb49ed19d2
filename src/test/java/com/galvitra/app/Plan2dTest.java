/*
 * Drives the app under Robolectric against StandInServer. Each test logs in, opens a home cell as
 * a 2D plan, works its widgets and menus, then checks both the views and the requests the server
 * recorded. open logs in and hands over to reopen, which taps the grid cell and waits for the
 * Panel2dFragment and its retrieve task. tap, menu and dialog reach the dialog fragments shown
 * under the "menu2d" tag. sent, query, body and savedWidget read back what StandInServer recorded.
 * Every screen helper works through the field main, so open must run before any of them.
 */
package com.galvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvitra.app.data.Panel2d;
import com.galvitra.app.data.Panel2dFactory;
import com.galvitra.app.data.PanelModeChoice;
import com.galvitra.app.data.Widget2d;
import com.galvitra.app.dialogs.Menu2dActionDialog;
import com.galvitra.app.dialogs.Menu2dActionWizardDialog;
import com.galvitra.app.dialogs.Menu2dBackImgDialog;
import com.galvitra.app.dialogs.Menu2dBackPosDialog;
import com.galvitra.app.dialogs.Menu2dBackgroundDialog;
import com.galvitra.app.dialogs.Menu2dColorDialog;
import com.galvitra.app.dialogs.Menu2dDeviceDialog;
import com.galvitra.app.dialogs.Menu2dModifyAllDialog;
import com.galvitra.app.dialogs.Menu2dModifyCameraDialog;
import com.galvitra.app.dialogs.Menu2dModifyDialog;
import com.galvitra.app.dialogs.Menu2dWidgetColorDialog;
import com.galvitra.app.dialogs.Panel2dEmptyDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import standin.StandInServer;

/**
 * Panels as 2D plans (Panel2dFragment and the Menu2d dialogs): show, act, arrange,
 * restyle and the background, from a login against the stand-in server. A tall phone screen.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Plan2dTest {

	/**
	 * Set only by open, so it stays null in the JSON round-trip and bitmap tests, which never log
	 * in.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		Screens.server();
		// Every panel a 2D plan.
		for (int panel = 2; panel <= 5; panel++)
			PanelModeChoice.getInstance().put(panel, PanelModeChoice.PLAN_2D);
		// Clears toasts left by an earlier test, so getTextOfLatestToast in the demo test sees
		// only this test's toast.
		ShadowToast.reset();
	}

	@After
	public void tearDown() {
		// Nothing to pop when the test never logged in; otherwise the whole back stack is unwound,
		// closing the plan.
		if (main != null)
			main.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		Screens.settle(); // the save that closing the plan queues
		HostApplication.lanService.onDestroy();
	}

	// 1. Show a plan

	@Test
	public void aPlanShowsItsBackgroundAndWidgetsFromTheServerThenTheListAgain() {
		// open returns only after the plan's retrieve task has finished and a few steps have run,
		// so the widgets are already in the container.
		Panel2dFragment plan = open("alice", "secret", "Living room");
		// Only the first two titles are compared because the third widget, the wizard, has an
		// empty title until its details arrive.
		assertEquals(Arrays.asList("Ceiling lamp", "Living temperature"), titles(plan).subList(0, 2));
		assertEquals(Color.parseColor("#223344"), ((ColorDrawable) plan.getView().getBackground()).getColor());
		ImageView fond = (ImageView) plan.getView().findViewById(R.id.fond);
		// The bundled image loads asynchronously; FIT_XY here contrasts with FIT_CENTER once the
		// adjust position is chosen in the background test.
		Screens.waitFor("the bundled background", () -> fond.getDrawable() != null && fond.getScaleType() == ImageView.ScaleType.FIT_XY);

		// The wizard is taken by index, since at this point its title is empty and widget() could
		// not find it.
		View lamp = widget(plan, "Ceiling lamp"), temperature = widget(plan, "Living temperature"), away = container(plan).getChildAt(2);
		// The widget's server position is scaled against 2000 in each direction, in int
		// arithmetic: a fond 720 px wide gives 720 * 120 / 2000 = 43 (43.2 truncated), and
		// Math.round leaves it as is.
		assertEquals(Math.round(fond.getWidth() * 120 / 2000), margins(lamp)[0]);
		assertEquals(Math.round(fond.getHeight() * 200 / 2000), margins(lamp)[1]);
		// Each widget's corner radius comes from its own server data: 10 for the lamp, 20 for the
		// sensor and 0 for the wizard.
		assertEquals(10f, ((GradientDrawable) lamp.getBackground()).getCornerRadius(), 0);
		assertEquals(20f, ((GradientDrawable) temperature.getBackground()).getCornerRadius(), 0);
		assertEquals(0f, ((GradientDrawable) away.getBackground()).getCornerRadius(), 0);
		// The sensor shows no duration and the wizard no value, while the lamp's duration text
		// must be non-empty.
		assertEquals(View.GONE, temperature.findViewById(R.id.duration).getVisibility());
		assertEquals(View.GONE, away.findViewById(R.id.value).getVisibility());
		assertEquals(Color.BLACK, text(away, R.id.title).getCurrentTextColor());
		assertTrue(text(temperature, R.id.value).getText().toString().startsWith("20.5"));
		assertTrue(text(lamp, R.id.duration).getText().length() > 0);
		// Changing periph 103 on the server must reach the open plan on its own; waitFor is used
		// because the update arrives asynchronously.
		StandInServer.setValue(103, "23.5");
		Screens.waitFor("the live value", () -> text(temperature, R.id.value).getText().toString().startsWith("23.5"));

		// Switching to the list also stores LIST for panel 2, replacing the PLAN_2D put by setUp.
		shadowOf(main).clickMenuItem(R.id.actionmenu_views);
		Screens.waitFor("the list", () -> detail() instanceof PanelFragment);
		assertEquals(PanelModeChoice.LIST, PanelModeChoice.getInstance().get(2));
	}

	// 2. Act from a plan

	@Test
	public void actuatorsTakeValuesAndMacrosSensorsOpenTheirScreenAndWizardsTurnOnAndOff() {
		final Panel2dFragment plan = open("alice", "secret", "Living room");
		// While the action dialog is open, the activity's blur overlay is visible; it goes again
		// once a cell closes the dialog.
		Menu2dActionDialog actions = tap(plan, "Ceiling lamp", Menu2dActionDialog.class);
		assertEquals(View.VISIBLE, main.findViewById(R.id.blur).getVisibility());
		assertEquals(Arrays.asList("Off", "Dimmed", "On", "On for 10 min", "Blink"), labels(actions));
		cell(actions, "Dimmed").performClick();
		// sent strips the suffix every call carries, so only the action's own parameters are
		// compared; 50 is the level the "Dimmed" cell sends.
		sent("/output_exec.php", "mobile=1&controller_module_id=101&type=dimmer&last_action=50");
		assertEquals(View.GONE, main.findViewById(R.id.blur).getVisibility());
		Screens.waitFor("the new value", () -> text(widget(plan, "Ceiling lamp"), R.id.value).getText().toString().startsWith("Dimmed"));

		actions = tap(plan, "Ceiling lamp", Menu2dActionDialog.class);
		// pick long-presses the dynamic macro and types 42; confirming renames the cell from "On
		// for 10 min" to "On for 42 min", and the number travels as dynamic_value.
		AlertDialog picker = pick(cell(actions, "On for 10 min"), "42");
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// One step lets the grid rebind the relabelled cell before cell() looks it up by its new
		// label.
		Screens.step();
		assertEquals("On for 42 min", text(cell(actions, "On for 42 min"), R.id.label).getText().toString());
		cell(actions, "On for 42 min").performClick();
		sent("/macro_exec.php", "controller_module_id=101&macro_id=5&dynamic_value=42");

		// A sensor opens no dialog, hence null; it replaces the plan in the fullscreen container
		// with GraphTabFragment for periph 103.
		tap(plan, "Living temperature", null);
		Screens.waitFor("the graph", () -> detail() instanceof GraphTabFragment);
		assertEquals(103, detail().getArguments().getInt("periphId"));
		main.onBackPressed();
		// After going back, the plan is a new fragment, so the widgets are read from again rather
		// than from plan.
		final Panel2dFragment again = waitForPlan();

		container(again).getChildAt(2).performClick(); // the wizard, untitled until its details come
		// The wizard has its own dialog class, which offers just the two cells.
		Menu2dActionWizardDialog wizard = dialog(Menu2dActionWizardDialog.class);
		assertEquals(Arrays.asList("Activate", "Deactivate"), labels(wizard));
		cell(wizard, "Activate").performClick();
		// user_widget_id 24 identifies the wizard, and active=1 is sent for Activate.
		sent("/json/set_wizard_status.php", "user_widget_id=24&active=1");
		// The wizard's details come again, with its name.
		assertTitles(again, "Ceiling lamp", "Living temperature", "Away");
	}

	// 3. Arrange

	@Test
	public void aDraggedWidgetAndTheAddedAndRemovedDevicesAreSavedAndComeBackFromTheServer() {
		Panel2dFragment plan = open("alice", "secret", "Living room");
		View lamp = widget(plan, "Ceiling lamp");
		// The long press must be consumed (return true) for the drag that follows to move the
		// widget.
		assertTrue(lamp.performLongClick());
		View container = plan.getView().findViewById(R.id.widget2d_container);
		int[] at = new int[2];
		container.getLocationOnScreen(at);
		// Drops the widget at the container's centre in screen coordinates; dropped keeps the
		// resulting margins for comparison after the reload.
		drag(lamp, at[0] + container.getWidth() / 2, at[1] + container.getHeight() / 2);
		int[] dropped = margins(lamp);

		// A checkbox toggles a device: Front camera is added, and Living temperature, already on
		// the plan, is removed.
		Menu2dDeviceDialog devices = menu(R.id.actionmenu_addperiph, Menu2dDeviceDialog.class);
		box(devices, "Front camera").performClick();
		box(devices, "Living temperature").performClick();
		devices.dismiss();
		Screens.step();
		// With the sensor gone, the untitled wizard moves to index 1, hence the "" between the
		// lamp and the new camera.
		assertEquals(Arrays.asList("Ceiling lamp", "", "Front camera"), titles(plan));

		// Saves are counted before leaving, so the wait below needs a new save and is not met by
		// an earlier one.
		int saves = StandInServer.count("/json/save_map_mode.php");
		main.onBackPressed();
		Screens.waitFor("the save", () -> StandInServer.count("/json/save_map_mode.php") > saves);
		// panel_id=2 is the Living room panel; the JSON body lists the three remaining widgets.
		assertTrue(StandInServer.last("/json/save_map_mode.php").query.startsWith("panel_id=2&"));
		assertEquals(3, new JsonParser().parse(body()).getAsJsonObject().getAsJsonArray("widget_list").size());

		// reopen taps the home cell again without logging in; the plan is fetched from the server
		// again, so matching titles and margins show the save round-tripped.
		plan = reopen("Living room");
		assertEquals(Arrays.asList("Ceiling lamp", "", "Front camera"), titles(plan));
		int[] back = margins(widget(plan, "Ceiling lamp"));
		// The 2-pixel delta allows for rounding when margins are turned into server coordinates
		// and back.
		assertEquals(dropped[0], back[0], 2);
		assertEquals(dropped[1], back[1], 2);
	}

	/** A checked row bound again (as a scroll does) stays checked; its second tap takes the widget away. */
	@Test
	public void aCheckedDeviceRowBoundAgainStaysCheckedAndASecondTapRemovesIt() {
		Panel2dFragment plan = open("alice", "secret", "Living room");
		List<String> before = titles(plan);
		Menu2dDeviceDialog devices = menu(R.id.actionmenu_addperiph, Menu2dDeviceDialog.class);
		CheckBox camera = box(devices, "Front camera");
		camera.performClick();
		// Rebinds the row as a scroll would: getView gets the row's current view as convertView,
		// and position minus the first visible position gives its child index.
		ListView list = (ListView) devices.getView().findViewById(R.id.list);
		int position = list.getPositionForView(camera);
		list.getAdapter().getView(position, list.getChildAt(position - list.getFirstVisiblePosition()), list);
		assertTrue(camera.isChecked());
		// The second click unchecks the camera and takes away the widget it had just added, so the
		// titles match the starting list.
		camera.performClick();
		devices.dismiss();
		Screens.step();
		assertEquals(before, titles(plan));
	}

	// 4. Restyle widgets

	@Test
	public void editModeRestylesAWidgetAndEditAllEveryWidgetAndEachChangeIsSaved() {
		final Panel2dFragment plan = open("alice", "secret", "Living room");
		// Edit mode starts an animation on the widgets; from now on a tap opens Menu2dModifyDialog
		// instead of the actions.
		shadowOf(main).clickMenuItem(R.id.actionmenu_edit);
		assertNotNull(widget(plan, "Ceiling lamp").getAnimation());

		Menu2dModifyDialog modify = tap(plan, "Ceiling lamp", Menu2dModifyDialog.class);
		((CheckBox) modify.getView().findViewById(R.id.checkbox_title)).performClick();
		// Spinner positions map to stored values: size position 1 is saved as size 2, and corner
		// position 3 gives a 40 px radius.
		select(modify, R.id.spinner_size, 1);
		select(modify, R.id.spinner_size_corner, 3);
		modify.dismiss();
		Screens.step();
		// With its title hidden, the lamp can no longer be found by title, so the first child
		// (null) is taken.
		View lamp = widget(plan, null);
		assertEquals(View.GONE, lamp.findViewById(R.id.title).getVisibility());
		assertEquals(40f, ((GradientDrawable) lamp.getBackground()).getCornerRadius(), 0);
		// Waits for the first save and reads user_widget_id 21, the lamp; display_title is 0 after
		// the title box was unchecked.
		JsonObject saved = savedWidget(21, 1);
		assertEquals(0, saved.get("display_title").getAsInt());
		assertEquals(2, saved.get("size").getAsInt());

		// The background colour with its opacity, through the colour dialog.
		modify = tap(plan, "Living temperature", Menu2dModifyDialog.class);
		// backcolor opens Menu2dWidgetColorDialog, which takes the "menu2d" tag in place of the
		// modify dialog.
		modify.getView().findViewById(R.id.backcolor).performClick();
		Menu2dWidgetColorDialog colour = dialog(Menu2dWidgetColorDialog.class);
		((ColorPicker) colour.getView().findViewById(R.id.colorpicker)).setColor(0x80FF0000);
		colour.getView().findViewById(R.id.positivebutton).performClick();
		Screens.step();
		saved = savedWidget(22, 2);
		// The colour 0x80FF0000 is split in two: the RGB part is saved as "#FF0000", and alpha
		// 0x80 = 128 of 255 (about 0.50) becomes opacity 50.
		assertEquals("#FF0000", saved.get("background_color").getAsString());
		assertEquals(50, saved.get("opacity").getAsInt());

		// "Edit all": every widget loses its icon.
		Menu2dModifyAllDialog all = menu(R.id.actionmenu_edit_all, Menu2dModifyAllDialog.class);
		((CheckBox) all.getView().findViewById(R.id.checkbox_icon)).performClick();
		// Closing "edit all" applies its choices to every widget and triggers the third save.
		all.dismiss();
		Screens.step();
		for (int i = 0; i < container(plan).getChildCount(); i++)
			assertEquals(View.GONE, container(plan).getChildAt(i).findViewById(R.id.icon).getVisibility());
		// Exactly three saves, one for each dialog closed in this test.
		Screens.waitFor("the third save", () -> StandInServer.count("/json/save_map_mode.php") == 3);
		shadowOf(main).clickMenuItem(R.id.actionmenu_save);
		// Saving leaves edit mode, which clears the widgets' animation.
		assertNull(widget(plan, null).getAnimation());
	}

	/** "Edit all" opened and closed untouched leaves each widget's own display flags and sizes. */
	@Test
	public void editAllClosedUntouchedKeepsEachWidgetsOwnStyle() {
		open("alice", "secret", "Living room");
		shadowOf(main).clickMenuItem(R.id.actionmenu_edit);
		// Closed without touching any control.
		menu(R.id.actionmenu_edit_all, Menu2dModifyAllDialog.class).dismiss();
		Screens.step();
		// In the first save, the sensor (widget 22) keeps display_duration 0, size 2 and
		// corner_size 2.
		JsonObject saved = savedWidget(22, 1);
		assertEquals(0, saved.get("display_duration").getAsInt());
		assertEquals(2, saved.get("size").getAsInt());
		assertEquals(2, saved.get("corner_size").getAsInt());
	}

	// 5. Background

	@Test
	public void theBackgroundTakesABundledImageItsPositionAColourNoImageOrAnUploadedPicture() throws IOException {
		final Panel2dFragment plan = open("alice", "secret", "Living room");
		final ImageView fond = (ImageView) plan.getView().findViewById(R.id.fond);
		background(R.id.choose_image);
		Menu2dBackImgDialog images = dialog(Menu2dBackImgDialog.class);
		GridView grid = (GridView) images.getView().findViewById(R.id.gridview);
		// The grid offers 12 bundled images; the sixth (position and id 5) is picked.
		assertEquals(12, grid.getAdapter().getCount());
		grid.performItemClick(grid.getChildAt(5), 5, 5);
		Screens.step();

		background(R.id.choose_position);
		Menu2dBackPosDialog position = dialog(Menu2dBackPosDialog.class);
		// radio_adjust selects the adjust position, shown as FIT_CENTER and saved later as
		// "adjust".
		position.getView().findViewById(R.id.radio_adjust).performClick();
		position.dismiss();
		Screens.waitFor("the adjusted image", () -> fond.getScaleType() == ImageView.ScaleType.FIT_CENTER);

		background(R.id.choose_color);
		Menu2dColorDialog colour = dialog(Menu2dColorDialog.class);
		((ColorPicker) colour.getView().findViewById(R.id.colorpicker)).setColor(0xFF3366CC);
		colour.getView().findViewById(R.id.positivebutton).performClick();
		Screens.step();
		// The plan's root background takes the opaque colour picked.
		assertEquals(0xFF3366CC, ((ColorDrawable) plan.getView().getBackground()).getColor());

		background(R.id.no_back_image);
		// no_back_image removes the background drawable.
		assertNull(fond.getDrawable());

		// A picture from the gallery goes up to the server, which then serves it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// With the read permission granted, the choice starts an ACTION_PICK for a result.
		background(R.id.choose_existing_image);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The temp name contains a space; the server name below replaces it with '-' and appends
		// ".jpg", so "garden photo123.png" is expected as "garden-photo123.png.jpg".
		File photo = File.createTempFile("garden photo", ".png");
		// A 40 by 30 PNG is written, so the picked Uri points at a real image file.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Screens.waitFor("the upload", () -> StandInServer.last("/json/img_upload.php") != null);
		// Drops lng and everything after it, so only the upload type is compared.
		assertEquals("type=bg_full", StandInServer.last("/json/img_upload.php").query.replaceAll("&lng=.*", ""));
		String name = photo.getName().replace(' ', '-') + ".jpg";
		// The plan must then fetch the uploaded image from user 3's bg path and show it.
		Screens.waitFor("the uploaded background", () -> StandInServer.last("/img/mdm/user/3/bg/" + name) != null && fond.getDrawable() != null);

		int saves = StandInServer.count("/json/save_map_mode.php");
		main.onBackPressed();
		Screens.waitFor("the save", () -> StandInServer.count("/json/save_map_mode.php") > saves);
		JsonObject saved = new JsonParser().parse(body()).getAsJsonObject();
		// The one save made on leaving carries all three choices from this test; the image path
		// has no leading slash.
		assertEquals("img/mdm/user/3/bg/" + name, saved.get("background_image").getAsString());
		assertEquals("adjust", saved.get("background_position").getAsString());
		assertEquals("#3366CC", saved.get("background_color").getAsString());
	}

	@Test
	public void aPlanWithoutABackgroundImageReadsBackFromItsOwnJson() {
		// Panel 2 with a colour, no image, the adjust position and no widgets.
		Panel2d plan = new Panel2d(2, "#223344", null, Panel2d.BACK_POSITION_ADJUST, new ArrayList<Widget2d>());
		// toJson and then fromJson must bring a missing image back as null, with the position
		// intact.
		Panel2d back = Panel2dFactory.fromJson(Panel2dFactory.toJson(plan), null);
		assertNull(back.backgroundImage);
		assertEquals(Panel2d.BACK_POSITION_ADJUST, back.backgroundPosition);
	}

	/** A bundled background loaded into a view not laid out yet (0 by 0) keeps the picture's own size. */
	@Test
	public void aBackgroundLoadedBeforeLayoutKeepsThePicturesSize() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		// The ImageView is never measured, so its width and height are 0 while the image loads.
		BitmapLoader.loadImage(res, R.drawable.background_01, view);
		Screens.waitFor("the picture", () -> ((BitmapDrawable) view.getDrawable()).getBitmap() != null);
		// Compared with a plain decode of the same resource, the loaded bitmap must have the same
		// width.
		assertEquals(BitmapFactory.decodeResource(res, R.drawable.background_01).getWidth(), ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
	}

	// Rules and error paths

	@Test
	public void anEmptyPlanShowsTheEmptyDialog() {
		// The Guest room plan is empty, and its dialog uses the "panel2d_empty" tag rather than
		// "menu2d".
		open("alice", "secret", "Guest room");
		Screens.waitFor("the empty plan dialog", () -> main.getSupportFragmentManager().findFragmentByTag("panel2d_empty") instanceof Panel2dEmptyDialog);
		AlertDialog empty = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("panel2d_empty")).getDialog();
		assertEquals(main.getString(R.string.panel2d_empty_message), shadowOf(empty).getMessage().toString());
	}

	/** A device with macros alone runs its macros; each other kind opens its screen. */
	@Test
	public void aMacrosOnlyDeviceRunsItsMacrosAndTheDynamicOneTakesANumberFrom1To999() {
		Panel2dFragment plan = open("alice", "secret", "Outside");
		Menu2dDeviceDialog devices = menu(R.id.actionmenu_addperiph, Menu2dDeviceDialog.class);
		// Checking the four devices adds them to the Outside plan.
		for (String device : new String[] {"Garage door", "Sky", "Back camera", "Car"})
			box(devices, device).performClick();
		devices.dismiss();
		Screens.step();

		Menu2dActionDialog actions = tap(plan, "Garage door", Menu2dActionDialog.class);
		// A macros-only device lists just its macros in the action grid.
		assertEquals(Arrays.asList("Open", "Close", "Half open", "Open to 50 %"), labels(actions));
		cell(actions, "Close").performClick();
		sent("/macro_exec.php", "controller_module_id=102&macro_id=9");

		actions = tap(plan, "Garage door", Menu2dActionDialog.class);
		// 0 is below the 1 to 999 range, so the positive button stays disabled; 999, the top of
		// the range, enables it.
		AlertDialog picker = pick(cell(actions, "Open to 50 %"), "0");
		assertFalse(picker.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		enter(picker, "999");
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.step();
		cell(actions, "Open to 999 %").performClick();
		sent("/macro_exec.php", "controller_module_id=102&macro_id=11&dynamic_value=999");

		// opened returns the periphId of each screen; each later call starts from the plan
		// restored after the back press.
		assertEquals(104, opened(plan, "Sky", HistoryFragment.class));
		assertEquals(108, opened(waitForPlan(), "Car", GeoLocFragment.class));
		assertEquals(107, opened(waitForPlan(), "Back camera", CameraFragment.class));
	}

	/** After "edit all" and its colour dialogs the widgets stay in edit mode, with the edit listeners. */
	@Test
	public void afterEditAllAndItsColoursTheWidgetsStayInEditModeAndACameraGetsItsOwnDialog() {
		Panel2dFragment plan = open("alice", "secret", "Living room");
		Menu2dDeviceDialog devices = menu(R.id.actionmenu_addperiph, Menu2dDeviceDialog.class);
		box(devices, "Front camera").performClick();
		devices.dismiss();
		Screens.step();
		shadowOf(main).clickMenuItem(R.id.actionmenu_edit);
		Menu2dModifyAllDialog all = menu(R.id.actionmenu_edit_all, Menu2dModifyAllDialog.class);
		// textcolor opens a colour dialog under "menu2d"; it is read as a plain Fragment, with no
		// type check.
		all.getView().findViewById(R.id.textcolor).performClick();
		Screens.step();
		Fragment colour = main.getSupportFragmentManager().findFragmentByTag("menu2d");
		((ColorPicker) colour.getView().findViewById(R.id.colorpicker)).setColor(Color.YELLOW);
		colour.getView().findViewById(R.id.positivebutton).performClick();
		Screens.step();
		// The yellow picked in "edit all" reaches the widget titles.
		assertEquals(Color.YELLOW, text(widget(plan, "Ceiling lamp"), R.id.title).getCurrentTextColor());

		// Still in edit mode, so a tap opens the modify dialog; closing it must leave edit mode
		// on.
		tap(plan, "Ceiling lamp", Menu2dModifyDialog.class).dismiss();
		Screens.step();
		// A camera widget opens its own modify dialog, which tap waits for by type.
		tap(plan, "Front camera", Menu2dModifyCameraDialog.class);
	}

	@Test
	public void theDemoAccountIsRefusedTheUploadAndItsPlanIsNotSaved() {
		open("demo", "demo", "Living room");
		background(R.id.choose_existing_image);
		// The demo account is refused the upload with a toast.
		assertEquals(main.getString(R.string.demo_forbidden), ShadowToast.getTextOfLatestToast());
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// No gallery pick may have been started; any other started activity is allowed.
		assertTrue(started == null || !Intent.ACTION_PICK.equals(started.intent.getAction()));
		main.onBackPressed();
		// Ten steps give any queued save time to go out, yet none may arrive.
		for (int i = 0; i < 10; i++)
			Screens.step();
		assertEquals(0, StandInServer.count("/json/save_map_mode.php"));
		assertEquals(0, StandInServer.count("/json/img_upload.php"));
	}

	// Screens

	/** Logs in and opens the panel of that home cell as its plan. */
	private Panel2dFragment open(String login, String password, String cell) {
		main = Screens.logIn(login, password);
		// The demo account first gets a welcome alert, which must be confirmed before the home
		// grid can be used.
		if (login.equals("demo")) {
			Screens.waitFor("the welcome", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		return reopen(cell);
	}

	@SuppressWarnings("unchecked")
	private Panel2dFragment reopen(String cell) {
		GridView grid = Screens.homeGrid(main);
		// Clicks every visible cell whose label matches; cells not laid out as children are not
		// searched.
		for (int i = 0; i < grid.getChildCount(); i++)
			if (((TextView) grid.getChildAt(i).findViewById(R.id.label)).getText().toString().equals(cell))
				grid.performItemClick(grid.getChildAt(i), i, i);
		final Panel2dFragment plan = waitForPlan();
		Screens.waitFor("the server's plan", () -> {
			// Reads the private mRetrievePanel2dRequest by reflection; the plan counts as loaded
			// once the reference is empty or the task is FINISHED.
			AsyncTask<?, ?, ?> retrieve = ((WeakReference<AsyncTask<?, ?, ?>>) ReflectionHelpers.getField(plan, "mRetrievePanel2dRequest")).get();
			return retrieve == null || retrieve.getStatus() == AsyncTask.Status.FINISHED;
		});
		// Five steps let work posted after the response run, such as building the widget views.
		for (int i = 0; i < 5; i++)
			Screens.step();
		return plan;
	}

	private Fragment detail() {
		// The fullscreen container holds either the plan or a screen opened from it.
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_fullscreen);
	}

	private Panel2dFragment waitForPlan() {
		// Also waits for the view, since every helper calls findViewById on it.
		Screens.waitFor("the plan", () -> detail() instanceof Panel2dFragment && detail().getView() != null);
		Screens.step();
		return (Panel2dFragment) detail();
	}

	private static ViewGroup container(Panel2dFragment plan) {
		return (ViewGroup) plan.getView().findViewById(R.id.widget2d_container);
	}

	private static List<String> titles(Panel2dFragment plan) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < container(plan).getChildCount(); i++)
			titles.add(text(container(plan).getChildAt(i), R.id.title).getText().toString());
		return titles;
	}

	/** Waits for the widgets' titles (a wizard's comes with its details), then checks them. */
	private static void assertTitles(final Panel2dFragment plan, String... titles) {
		final List<String> expected = Arrays.asList(titles);
		try {
			// If the wait ends in an AssertionError, assertEquals fails again with both lists in
			// its message.
			Screens.waitFor("the titles", () -> titles(plan).equals(expected));
		} catch (AssertionError e) {
			assertEquals(expected, titles(plan));
		}
	}

	/** The widget whose title starts with that text (null: the first widget). */
	private static View widget(Panel2dFragment plan, String title) {
		// Matches title prefixes, and the first match wins.
		for (int i = 0; i < container(plan).getChildCount(); i++)
			if (title == null || text(container(plan).getChildAt(i), R.id.title).getText().toString().startsWith(title))
				return container(plan).getChildAt(i);
		// The message lists every title, to show what was there.
		throw new AssertionError("no widget " + title + " in " + titles(plan));
	}

	private static TextView text(View view, int id) {
		return (TextView) view.findViewById(id);
	}

	private static int[] margins(View widget) {
		// Widgets sit in a RelativeLayout, where their position is held in their left and top
		// margins.
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) widget.getLayoutParams();
		return new int[] {p.leftMargin, p.topMargin};
	}

	/** Taps the widget; gives the dialog it opens (null: none expected). */
	private <T extends DialogFragment> T tap(Panel2dFragment plan, String title, Class<T> dialog) {
		widget(plan, title).performClick();
		// One step lets the click's dialog be shown before dialog() waits for it.
		Screens.step();
		return dialog == null ? null : dialog(dialog);
	}

	private <T extends DialogFragment> T dialog(final Class<T> type) {
		// Every Menu2d dialog uses the "menu2d" tag; the wait needs both the right type and a
		// created view.
		Screens.waitFor(type.getSimpleName(), () -> type.isInstance(main.getSupportFragmentManager().findFragmentByTag("menu2d"))
				&& main.getSupportFragmentManager().findFragmentByTag("menu2d").getView() != null);
		Screens.step();
		return type.cast(main.getSupportFragmentManager().findFragmentByTag("menu2d"));
	}

	private <T extends DialogFragment> T menu(int item, Class<T> type) {
		shadowOf(main).clickMenuItem(item);
		return dialog(type);
	}

	/** Opens the background menu and taps one of its choices. */
	private void background(int choice) {
		// The background menu is itself a Menu2d dialog, so menu() finds it under "menu2d".
		menu(R.id.actionmenu_background, Menu2dBackgroundDialog.class).getView().findViewById(choice).performClick();
		Screens.step();
	}

	private static List<String> labels(DialogFragment dialog) {
		// Only cells created as grid children are read, in child order.
		GridView grid = (GridView) dialog.getView().findViewById(R.id.gridview);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++)
			labels.add(text(grid.getChildAt(i), R.id.label).getText().toString());
		return labels;
	}

	private static View cell(DialogFragment dialog, String label) {
		// A label's index in labels() is its child index in the grid.
		int i = labels(dialog).indexOf(label);
		assertTrue(label + " in " + labels(dialog), i >= 0);
		return ((GridView) dialog.getView().findViewById(R.id.gridview)).getChildAt(i);
	}

	private static CheckBox box(Menu2dDeviceDialog dialog, String name) {
		ListView list = (ListView) dialog.getView().findViewById(R.id.list);
		// Rows carry their name in R.id.titre, matched by prefix.
		for (int i = 0; i < list.getChildCount(); i++)
			if (text(list.getChildAt(i), R.id.titre).getText().toString().startsWith(name))
				return (CheckBox) list.getChildAt(i).findViewById(R.id.checkbox);
		throw new AssertionError("no device " + name);
	}

	private static void select(DialogFragment dialog, int spinner, int position) {
		Spinner s = (Spinner) dialog.getView().findViewById(spinner);
		// The step lets the spinner's selection listener run.
		s.setSelection(position);
		Screens.step();
	}

	/** A long press on a dynamic macro opens the number picker; the number is typed in. */
	private AlertDialog pick(View macro, String number) {
		// The long press must be consumed for the picker to open.
		assertTrue(macro.performLongClick());
		Screens.waitFor("the number picker", () -> main.getSupportFragmentManager().findFragmentByTag("number_picker_dialog") != null);
		AlertDialog picker = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("number_picker_dialog")).getDialog();
		enter(picker, number);
		return picker;
	}

	private static void enter(AlertDialog picker, String number) {
		EditText input = find(picker.getWindow().getDecorView());
		// The preset value is cleared first, so "42" replaces "10" instead of joining it.
		input.setText("");
		input.append(number);
	}

	private static EditText find(View view) {
		// Searches depth first and returns the first EditText found, or null.
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	/** Moves the long-pressed widget under a finger to that screen point. */
	private static void drag(View widget, int x, int y) {
		// All three events share one down time, as a single gesture.
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			// A step after each event lets the widget handle it before the next one.
			widget.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
			Screens.step();
		}
	}

	/** Taps the widget, gives the periphId of the screen it opens, and comes back. */
	private int opened(Panel2dFragment plan, String title, final Class<? extends Fragment> screen) {
		tap(plan, title, null);
		Screens.waitFor(screen.getSimpleName(), () -> screen.isInstance(detail()));
		// The screen's arguments carry the periphId of the widget tapped.
		int id = detail().getArguments().getInt("periphId");
		main.onBackPressed();
		Screens.step();
		return id;
	}

	// Server

	/** Waits for that request (without the parameters every call carries). */
	private static void sent(final String path, String query) {
		try {
			// Retries until the latest request to that path has the expected query.
			Screens.waitFor(path, () -> StandInServer.last(path) != null && query(path).equals(query));
		} catch (AssertionError e) {
			// Fails with the expected and actual queries, or null if no request was made.
			assertEquals(query, StandInServer.last(path) == null ? null : query(path));
		}
	}

	private static String query(String path) {
		// Removes only a trailing "&lng=…&app=android&version=1471", the suffix every call
		// carries.
		return StandInServer.last(path).query.replaceAll("&lng=[^&]*&app=android&version=1471$", "");
	}

	private static String body() {
		// The body of the latest plan save.
		return StandInServer.last("/json/save_map_mode.php").body;
	}

	/** The widget of that user_widget_id in the save_map_mode body of the n-th save. */
	private static JsonObject savedWidget(int userWidgetId, final int saves) {
		// Waits for at least n saves, then reads the body of the latest: savedWidget(22, 2) passes
		// once two or more saves exist.
		Screens.waitFor("save " + saves, () -> StandInServer.count("/json/save_map_mode.php") >= saves);
		for (com.google.gson.JsonElement w : new JsonParser().parse(body()).getAsJsonObject().getAsJsonArray("widget_list"))
			if (w.getAsJsonObject().get("user_widget_id").getAsInt() == userWidgetId)
				return w.getAsJsonObject();
		throw new AssertionError("widget " + userWidgetId + " not saved");
	}
}
