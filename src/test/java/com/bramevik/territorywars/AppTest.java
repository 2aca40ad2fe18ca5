package com.bramevik.territorywars;

import com.bramevik.territorywars.lib.TwApp;
import com.bramevik.territorywars.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts as a new process of the app would, with the stand-in game server running.
 * The app's static state outlives a test in this JVM, so it is set back here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected StandInServer server;

	@Before
	public void startServer() {
		TwApp.setLoggedIn(true);
		TwApp.clearFatalError();
		server = App.startServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
