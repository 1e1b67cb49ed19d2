package com.galvitra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Launch and log in, from the launcher as a user runs it. */
@RunWith(AppRunner.class)
public class LoginTest {

	@Before
	public void setUp() {
		Screens.server();
	}

	@Test
	public void launchWithoutStoredLoginOpensTheLoginScreen() {
		SplashscreenActivity splash = Screens.launch(SplashscreenActivity.class);
		ConnexionActivity connexion = Screens.next(splash, ConnexionActivity.class);
		assertEquals(View.VISIBLE, connexion.findViewById(R.id.login).getVisibility());
		assertTrue(connexion.findViewById(R.id.password).isShown());
	}
}
