package com.bramevik.territorywars;

import android.app.Activity;

import com.bramevik.territorywars.lib.SplashActivity;
import com.bramevik.territorywars.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: Robolectric hosts the app against the stand-in game server. It launches the
 * splash, follows the screens it opens, prints the screen reached and its texts, and writes a
 * screenshot to target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		StandInServer server = App.startServer();
		try {
			Activity screen = App.launch(SplashActivity.class, null);
			for (Activity next; (next = App.follow(screen, 3000)) != null; )
				screen = next;
			App.settle(1000);
			System.out.println("Screen: " + screen.getClass().getSimpleName());
			for (String text : App.texts(screen))
				System.out.println("  " + text);
			File file = new File("target/screen.png");
			App.screenshot(screen, file);
			System.out.println("Screenshot: " + file.getAbsolutePath());
		} finally {
			server.stop();
		}
	}
}
