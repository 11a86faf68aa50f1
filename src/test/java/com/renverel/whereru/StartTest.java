/*
 * Checks the launch path under Robolectric. The launcher activity opens the splash, which after
 * its delay leads to the help pages on a first run, or straight to Login once the application's
 * help flag is set. The first-run test pages through the help and then checks that the flag has
 * been set, so the two tests cover both values of that one flag.
 */
package com.renverel.whereru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renverel.whererulib.Help;
import com.renverel.whererulib.Login;
import com.renverel.whererulib.R;
import com.renverel.whererulib.ScreenSplash;
import com.renverel.whererulib.WhereRUApplication;

import lbsstub.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void shutdown() {
		Phone.shutdown();
	}


	@Test
	public void firstRunShowsSplashThenHelpPagesThenLogin() throws Exception {
		Phone.boot();
		Activity launcher = Phone.launch();
		assertTrue(launcher instanceof WhereruActivity);
		assertEquals(ScreenSplash.class, Phone.follow().getClass());
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		Activity help = Phone.follow();
		assertEquals(Help.class, help.getClass());
		// Six taps on the help layout page past the last help page, and the Help screen then
		// finishes.
		for (int page = 0; page < 6; page++) {
			Phone.tap(help.findViewById(R.id.help_relativelayout));
		}
		assertTrue(help.isFinishing());
		assertEquals(Login.class, Phone.follow().getClass());
		assertTrue(WhereRUApplication.getApplication().getHelpFlag());
	}

	@Test
	public void laterRunGoesFromSplashStraightToLogin() throws Exception {
		Phone.boot();
		WhereRUApplication.getApplication().setHelpFlag();
		Phone.launch();
		Phone.follow();
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		Activity login = Phone.follow();
		assertEquals(Login.class, login.getClass());
		assertTrue(Phone.show(login).contains(login.getString(R.string.title_login)));
	}
}
