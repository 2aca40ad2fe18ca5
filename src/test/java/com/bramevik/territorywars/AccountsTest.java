/*
 * Drives the login-related activities under Robolectric against the server held in the inherited
 * server field. Tests poll with App.settle before asserting on views, toasts, started intents and
 * the "api" and "stats" preferences. Several tests replace the server or the
 * territorywars.api.host property partway through; Api.getHost reads that property on every
 * request, so the change applies at once.
 */
package com.bramevik.territorywars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bramevik.territorywars.api.Api;
import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.lib.GameActivity;
import com.bramevik.territorywars.lib.LoginActivity;
import com.bramevik.territorywars.lib.MainActivity;
import com.bramevik.territorywars.lib.R;
import com.bramevik.territorywars.lib.Server;
import com.bramevik.territorywars.lib.SplashActivity;
import com.bramevik.territorywars.lib.TwApp;
import com.bramevik.territorywars.server.StandInServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

/** Accounts and the way in: splash, version check, register, PIN login, Google sign-in, demo game, login required. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends AppTest {
	/**
	 * This is the context Api.setToken writes to, so stored tokens and counters can be read
	 * directly.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void splashWithStoredTokenOpensMainMenuAndCountsLaunch() {
		// Registering leaves a token pair in the "api" preferences, so the splash can go straight
		// to the main menu.
		registerAccount("alice", "alice@example.com");
		Activity splash = App.launch(SplashActivity.class, null);
		Activity main = App.follow(splash, 3000);
		assertTrue(main instanceof MainActivity);
		assertTrue(App.settle(() -> App.texts(main).contains("Playing as alice"), 3000));
		// Exactly one launch is counted: only the splash above got far enough to count it.
		assertEquals(1, app.getSharedPreferences("stats", Context.MODE_PRIVATE).getInt("launches", 0));

		// a splash left before its delay is up opens nothing
		Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
		App.settle(1000);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void splashWithServerUnreachableShowsErrorAndBackLeaves() {
		// A stored token makes the splash contact the server; with the server stopped, the
		// connection fails and the communication error must be shown.
		Api.setToken(app, "token", "secret");
		server.stop();
		Activity splash = App.launch(SplashActivity.class, null);
		assertTrue(App.settle(() -> splash.findViewById(R.id.errorMessage) != null, 5000));
		assertEquals(app.getString(R.string.error_communication),
				((TextView) splash.findViewById(R.id.errorMessage)).getText().toString());
		assertTrue(splash.findViewById(R.id.errorMessage).isShown());
		splash.onBackPressed();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void versionCheckShowsUpdatePanelOnlyForUnknownClient() throws Exception {
		// Against the usual server the version check passes: the update panel is not animating and
		// there is no error view.
		Activity login = App.launch(LoginActivity.class, null);
		App.settle(500);
		assertNull(login.findViewById(R.id.pleaseUpdate).getAnimation());
		assertNull(login.findViewById(R.id.errorMessage));

		server.stop();
		// A server started with "another-client" is the unknown-client case, so the update panel
		// starts animating.
		server = App.startServer("another-client");
		Activity outdated = App.launch(LoginActivity.class, null);
		assertTrue(App.settle(() -> outdated.findViewById(R.id.pleaseUpdate).getAnimation() != null, 3000));
		outdated.findViewById(R.id.update).performClick();
		Intent store = shadowOf(outdated).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

		// a refusal with no body at all is a failed check
		HttpServer empty = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Answers 503 with no body. In Api.send the error stream is then null, read gives "" and
		// Api.error gives null, and the screen must still show its error message. Port 0 picks a
		// free port.
		empty.createContext("/", exchange -> { exchange.sendResponseHeaders(503, -1); exchange.close(); });
		empty.start();
		System.setProperty("territorywars.api.host", "http://localhost:" + empty.getAddress().getPort());
		Activity failed = App.launch(LoginActivity.class, null);
		assertTrue(App.settle(() -> failed.findViewById(R.id.errorMessage) != null, 3000));
		empty.stop(0);
	}

	@Test
	public void registerCreatesAccountAndOpensMainMenu() {
		Activity login = App.launch(LoginActivity.class, null);
		// Registering needs no typed fields; a "user-" name and a stored access token must follow.
		login.findViewById(R.id.welcomeRegister).performClick();
		Activity main = App.follow(login, 3000);
		assertTrue(main instanceof MainActivity);
		assertTrue(App.settle(() -> App.texts(main).stream().anyMatch(t -> t.startsWith("Playing as user-")), 3000));
		assertNotNull(app.getSharedPreferences("api", Context.MODE_PRIVATE).getString("accessToken", null));
	}

	@Test
	public void pinLoginOpensMainMenuAndRemembersName() {
		registerAccount("bob", "bob@example.com");
		Activity login = App.launch(LoginActivity.class, null);
		login.findViewById(R.id.welcomeLogin).performClick();
		((EditText) login.findViewById(R.id.usernameOrEmail)).setText("bob");
		login.findViewById(R.id.welcomeRequestPin).performClick();
		assertTrue(App.settle(() -> login.getString(R.string.pin_mail_sent).equals(ShadowToast.getTextOfLatestToast()), 3000));
		// The PIN is read back from the server because the app never shows it. The outbox line
		// ties it to the registered email.
		String pin = server.getLastPin("bob");
		assertTrue(server.getOutbox().contains("to bob@example.com: PIN " + pin));
		assertEquals(View.VISIBLE, login.findViewById(R.id.welcomeEnterPinLayout).getVisibility());

		((EditText) login.findViewById(R.id.pin)).setText(pin);
		login.findViewById(R.id.welcomeSignIn).performClick();
		Activity main = App.follow(login, 3000);
		assertTrue(main instanceof MainActivity);
		assertTrue(App.settle(() -> App.texts(main).contains("Playing as bob"), 3000));
		Activity next = App.launch(LoginActivity.class, null);
		// A new login screen is filled in with the last name used.
		assertEquals("bob", ((EditText) next.findViewById(R.id.usernameOrEmail)).getText().toString());
	}

	@Test
	public void loginScreenRecreatedKeepsItsStep() {
		registerAccount("dave", "dave@example.com");
		ActivityController<LoginActivity> welcome = Robolectric.buildActivity(LoginActivity.class).setup();
		// Recreating the welcome step keeps it on welcome: the sign-in controls are hidden and the
		// account layout is gone.
		welcome.recreate();
		App.settle(1000);
		assertEquals(View.VISIBLE, welcome.get().findViewById(R.id.welcomeHideOnSignIn).getVisibility());
		assertEquals(View.GONE, welcome.get().findViewById(R.id.welcomeAccountLayout).getVisibility());

		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		controller.get().findViewById(R.id.welcomeLogin).performClick();
		((EditText) controller.get().findViewById(R.id.usernameOrEmail)).setText("dave");
		controller.get().findViewById(R.id.welcomeRequestPin).performClick();
		assertTrue(App.settle(() -> server.getLastPin("dave") != null, 3000));
		// After the PIN is issued, the extra wait lets the screen switch to the enter-PIN step
		// before it is recreated.
		App.settle(1000);
		controller.recreate();
		App.settle(1000);
		LoginActivity login = controller.get();
		// After recreation the screen must still be on the PIN entry step, with the request layout
		// hidden.
		assertEquals(View.VISIBLE, login.findViewById(R.id.welcomeAccountLayout).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.welcomeEnterPinLayout).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.welcomeRequestPinLayout).getVisibility());
		((EditText) login.findViewById(R.id.pin)).setText(server.getLastPin("dave"));
		login.findViewById(R.id.welcomeSignIn).performClick();
		Activity main = App.follow(login, 3000);
		assertTrue(main instanceof MainActivity);
		assertTrue(App.settle(() -> App.texts(main).contains("Playing as dave"), 3000));
	}

	@Test
	public void pinLoginMistakesAreShownOnTheirFields() {
		registerAccount("carol", "carol@example.com");
		Activity login = App.launch(LoginActivity.class, null);
		EditText name = login.findViewById(R.id.usernameOrEmail);
		EditText pin = login.findViewById(R.id.pin);
		login.findViewById(R.id.welcomeLogin).performClick();
		login.findViewById(R.id.welcomeRequestPin).performClick();
		// An empty name is rejected on its field before any request is sent.
		assertEquals(login.getString(R.string.error_field_required), String.valueOf(name.getError()));

		name.setText("carol");
		// HavePin skips requesting a PIN and goes straight to entering one.
		login.findViewById(R.id.welcomeHavePin).performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.welcomeEnterPinLayout).getVisibility());
		login.findViewById(R.id.welcomeSignIn).performClick();
		assertEquals(login.getString(R.string.error_field_required), String.valueOf(pin.getError()));
		// A two-digit PIN fails the screen's own check, with error_invalid_pin.
		pin.setText("12");
		login.findViewById(R.id.welcomeSignIn).performClick();
		assertEquals(login.getString(R.string.error_invalid_pin), String.valueOf(pin.getError()));
		// Chooses a four-digit PIN that differs from the issued one; when none was issued,
		// getLastPin gives null and "9999" is used. The server's "Wrong PIN" message must then
		// appear on the field.
		pin.setText("9999".equals(server.getLastPin("carol")) ? "8888" : "9999");
		login.findViewById(R.id.welcomeSignIn).performClick();
		assertTrue(App.settle(() -> "Wrong PIN".equals(String.valueOf(pin.getError())), 3000));
	}

	@Test
	public void backReturnsToWelcomeStepThenLeaves() {
		Activity login = App.launch(LoginActivity.class, null);
		login.findViewById(R.id.welcomeLogin).performClick();
		App.settle(1000);
		// The first Back returns from the account step to welcome without finishing; the second
		// Back finishes the screen.
		login.onBackPressed();
		App.settle(1000);
		assertFalse(login.isFinishing());
		assertEquals(View.VISIBLE, login.findViewById(R.id.welcomeHideOnSignIn).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.welcomeAccountLayout).getVisibility());
		login.onBackPressed();
		assertTrue(login.isFinishing());
		assertTrue(App.follow(login, 1000).isFinishing());
	}

	@Test
	public void googleSignInLogsInWithChosenAccount() {
		String account = "dave@gmail.com";
		// Adding a Google account to the shadow AccountManager makes the sign-in button visible.
		shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
		Activity login = App.launch(LoginActivity.class, null);
		View button = login.findViewById(R.id.welcomeGPlus);
		assertEquals(View.VISIBLE, button.getVisibility());

		button.performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.loading).getVisibility());
		Intent chooser = shadowOf(login).getNextStartedActivity();
		// A cancelled account chooser hides the spinner again without sending a request.
		shadowOf(login).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertEquals(View.GONE, login.findViewById(R.id.loading).getVisibility());

		// a sign-in the server refuses takes the spinner down again
		StandInServer ours = server;
		// With a server started for "another-client", the sign-in is refused. Afterwards the
		// original server and host property are put back so the last sign-in reaches it.
		server = App.startServer("another-client");
		button.performClick();
		chooser = shadowOf(login).getNextStartedActivity();
		shadowOf(login).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
		assertTrue(App.settle(() -> login.findViewById(R.id.loading).getVisibility() == View.GONE, 3000));
		server.stop();
		server = ours;
		System.setProperty("territorywars.api.host", server.getUrl());

		button.performClick();
		chooser = shadowOf(login).getNextStartedActivity();
		shadowOf(login).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
		Activity main = App.follow(login, 3000);
		assertTrue(main instanceof MainActivity);
		assertTrue(App.settle(() -> App.texts(main).stream().anyMatch(t -> t.startsWith("Playing as ")), 3000));
	}

	@Test
	public void demoOpensSameAnonymousGameTwice() {
		Activity login = App.launch(LoginActivity.class, null);
		login.findViewById(R.id.welcomeDemo).performClick();
		Activity game = App.follow(login, 3000);
		assertTrue(game instanceof GameActivity);
		long gameId = game.getIntent().getLongExtra("gameId", 0);
		// The demo game's id travels in the intent, and the game must show that it is the player's
		// turn.
		assertTrue(gameId > 0);
		assertTrue(App.settle(() -> App.texts(game).contains(game.getString(R.string.its_your_turn)), 3000));

		// A second demo click must open the same game id instead of creating another game.
		login.findViewById(R.id.welcomeDemo).performClick();
		Intent again = shadowOf(login).getNextStartedActivity();
		assertEquals(gameId, again.getLongExtra("gameId", 0));
	}

	@Test
	public void rejectedTokenOpensLoginAfterRepeatedDemands() {
		// The server does not know this token, so the splash's request gets a 401 and the login
		// screen opens.
		Api.setToken(app, "stale", "secret");
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		Activity login = App.follow(splash.get(), 3000);
		assertTrue(login instanceof LoginActivity);
		splash.destroy();

		TwApp.setLoggedIn(true);
		// No activity starts after the first three rejected player loads; the login screen is
		// started only after the fourth.
		for (int i = 0; i < 4; i++) {
			assertNull(shadowOf(app).getNextStartedActivity());
			TwApp.cache().loadPlayer(true);
			App.settle(300);
		}
		Intent again = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), again.getComponent().getClassName());
	}

	/** Creates an account on the stand-in through the app's own call, which stores its token. */
	private void registerAccount(String username, String email) {
		// A one-element array lets the callback set a flag the lambda can read, because captured
		// locals must be effectively final.
		boolean[] done = new boolean[1];
		Server.register(username, email, new Server.Callback() {
			public void success() { done[0] = true; }
			// A failure is ignored here; the wait below then fails the test when it times out.
			public void failure(int code, ErrorResponse error) { }
		});
		assertTrue(App.settle(() -> done[0], 3000));
	}
}
