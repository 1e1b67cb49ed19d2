package com.galvitra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.galvitra.app.data.GeneralCache;
import com.galvitra.app.data.PanelModeChoice;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** Drives the app as a user would, against the stand-in server: shared by the tests and the start. */
final class Screens {

	static final long TIMEOUT_MS = 30000;

	private Screens() {}

	/**
	 * Starts the stand-in server once and gives each test a fresh household and a fresh install:
	 * the database, the caches and the panel modes outlive a test in the shared sandbox.
	 */
	static void server() {
		StandInServer.start();
		StandInServer.reset();
		GeneralCache.clearAllExceptThemePref();
		ReflectionHelpers.setStaticField(PanelModeChoice.class, "sPanelMode", null);
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}

	/** Runs the main looper for a step of app time while background work goes on. */
	static void step() {
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) HostApplication.lanService.onStartCommand(started, 0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the requests the app has queued end, and tell their end, within the test that queued them. */
	static void settle() {
		final boolean[] done = new boolean[1];
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
		waitFor("the queued requests", () -> done[0]);
		step();
	}

	/** Steps until the condition holds; fails after TIMEOUT_MS of real time. */
	static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		try {
			while (!Boolean.TRUE.equals(condition.call())) {
				if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
				step();
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static <T extends Activity> T launch(Class<T> activity) {
		return Robolectric.buildActivity(activity).setup().get();
	}

	/** Waits for the activity that `from` starts and brings it up as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(final Activity from, Class<T> expected) {
		final Intent[] started = new Intent[1];
		waitFor("an activity started by " + from.getClass().getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(from).getNextStartedActivity();
				return started[0] != null;
			}
		});
		String name = started[0].getComponent().getClassName();
		if (!name.equals(expected.getName())) throw new AssertionError("started " + name + ", not " + expected.getName());
		return Robolectric.buildActivity(expected, started[0]).setup().get();
	}

	/** Types a login into the login screen and waits for the main screen. */
	static MainActivity logIn(ConnexionActivity connexion, String login, String password) {
		((TextView) connexion.findViewById(R.id.login)).setText(login);
		((TextView) connexion.findViewById(R.id.password)).setText(password);
		connexion.findViewById(R.id.btnConnexion).performClick();
		return next(connexion, MainActivity.class);
	}

	/** From the launcher to the main screen, as a user with no stored login. */
	static MainActivity logIn(String login, String password) {
		SplashscreenActivity splash = launch(SplashscreenActivity.class);
		return logIn(next(splash, ConnexionActivity.class), login, password);
	}

	/** Waits for the main screen's home grid, laid out with its cells. */
	static GridView homeGrid(final Activity main) {
		waitFor("the home grid", () -> {
			GridView grid = (GridView) main.findViewById(R.id.gridview);
			return grid != null && grid.isShown() && grid.getChildCount() > 0;
		});
		return (GridView) main.findViewById(R.id.gridview);
	}

	/** The texts a user sees in the window, in layout order. */
	static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) out.append(out.length() == 0 ? "" : " | ").append(text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
		}
	}
}
