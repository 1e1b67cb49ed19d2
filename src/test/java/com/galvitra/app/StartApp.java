package com.galvitra.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README): runs the launcher in Robolectric against the stand-in server, prints each
 * screen it reaches with its visible texts and writes target/start.png of the last one. Given
 * -Dlogin and -Dpassword it logs in and goes on to the home screen.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Screens.server();
		SplashscreenActivity splash = Screens.launch(SplashscreenActivity.class);
		show(splash);
		Activity last = Screens.next(splash, ConnexionActivity.class);
		show(last);
		String login = System.getProperty("login");
		if (login != null && !login.isEmpty()) {
			last = Screens.logIn((ConnexionActivity) last, login, System.getProperty("password", ""));
			Screens.homeGrid(last);
			for (int i = 0; i < 20; i++) Screens.step();
			show(last);
		}
		View root = last.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		OutputStream png = new FileOutputStream("target/start.png");
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		} finally {
			png.close();
		}
		System.out.println("Wrote target/start.png");
	}

	private static void show(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + ": " + Screens.texts(screen));
	}
}
