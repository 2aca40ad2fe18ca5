/*
 * Checks the first screens that an app start leads to. With no stored token the splash screen
 * forwards to the login screen. On the main menu a tutorial overlay shows once, a tap dismisses
 * it, and the tutorial preferences remember it so a later launch skips it. register waits up to 5
 * seconds for a registration with a generated account, and showcase finds the overlay among the
 * content view's children.
 */
package com.bramevik.territorywars;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.lib.R;
import com.bramevik.territorywars.lib.LoginActivity;
import com.bramevik.territorywars.lib.MainActivity;
import com.bramevik.territorywars.lib.Server;
import com.bramevik.territorywars.lib.ShowcaseView;
import com.bramevik.territorywars.lib.SplashActivity;
import com.bramevik.territorywars.lib.Tutorial;
import com.bramevik.territorywars.lib.TwApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the splash with no login, and a tutorial step on the first screen after it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {
	@Test
	public void splashWithNoStoredTokenOpensTheWelcomeScreen() {
		Activity splash = App.launch(SplashActivity.class, null);
		Activity next = App.follow(splash, 3000);
		assertTrue(next instanceof LoginActivity);
		// The register button's text among the screen's texts marks the welcome screen.
		assertTrue(App.texts(next).contains(next.getString(R.string.register)));
	}

	@Test
	public void tutorialStepShowsOnceHidesOnATapAndStaysSeen() {
		// An overlay left on an earlier test's activity still holds its step in this JVM.
		Tutorial.hide("newGameLocation", TwApp.instance());
		// Clearing the tutorial preferences makes every step unseen again for this test.
		TwApp.instance().getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit().clear().commit();
		register();
		Activity menu = App.launch(MainActivity.class, null);
		ShowcaseView overlay = showcase(menu);
		assertNotNull(overlay);

		overlay.performClick();
		// Gives the tap time to remove the overlay from the content view.
		App.settle(1000);
		assertNull(showcase(menu));
		// The tap stores the step as seen under its own name.
		assertTrue(menu.getSharedPreferences("tutorial", Context.MODE_PRIVATE).getBoolean("newGameLocation", false));

		// A fresh menu reads the stored flag and adds no overlay.
		assertNull(showcase(App.launch(MainActivity.class, null)));
	}

	/**
	 * Package-private so other tests can register a generated account; a failure throws at once,
	 * and no answer in 5 seconds fails the assertion.
	 */
	static void register() {
		boolean[] done = new boolean[1];
		Server.register(new Server.Callback() {
			public void success() { done[0] = true; }
			public void failure(int code, ErrorResponse error) { throw new AssertionError("register: " + code); }
		});
		assertTrue(App.settle(() -> done[0], 5000));
	}

	private static ShowcaseView showcase(Activity activity) {
		// Only direct children of the content view are searched, so an overlay nested deeper
		// yields null.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			View child = content.getChildAt(i);
			if (child instanceof ShowcaseView) return (ShowcaseView) child;
		}
		return null;
	}
}
