/*
 * Tests the chat screen, push registration with the StandInServer, and pushes handed to the GCM
 * service. The register helper creates accounts through Server.register and stores each account's
 * token pair in tokens, so as switches the account whose token the API uses. The game and invite
 * helpers build a game that ann creates; each opponent accepts it and says one line: the first
 * says "hi" and the others say "yo". Each push is an intent built by push and started on the
 * service that the manifest resolves for the GCM RECEIVE action. The handle helper waits until
 * that service stops itself with the same start id. What a push shows is read from the shadow
 * NotificationManager, which is why the helpers cancel all notifications before counting.
 */
package com.bramevik.territorywars;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bramevik.territorywars.api.Api;
import com.bramevik.territorywars.api.AuthenticatedMobileServicesTask;
import com.bramevik.territorywars.api.MobileServicesTaskListener;
import com.bramevik.territorywars.api.models.ChatMobileServicesRequest;
import com.bramevik.territorywars.api.models.CreateGameRequest;
import com.bramevik.territorywars.api.models.CreateGameResponse;
import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.cache.Monitor;
import com.bramevik.territorywars.lib.ChatActivity;
import com.bramevik.territorywars.lib.GameActivity;
import com.bramevik.territorywars.lib.LoginActivity;
import com.bramevik.territorywars.lib.R;
import com.bramevik.territorywars.lib.Server;
import com.bramevik.territorywars.lib.TwApp;
import com.bramevik.territorywars.models.Chat;
import com.bramevik.territorywars.server.StandInServer;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The chat screen, push registration with the server, and pushes delivered to the GCM service. */
@RunWith(RobolectricTestRunner.class)
public class ChatPushTest extends AppTest {
	/**
	 * The Robolectric application, used for preferences, resources and started activities or
	 * services.
	 */
	private Application app;
	/**
	 * Read through shadowOf to count and inspect the posted notifications.
	 */
	private NotificationManager nm;
	/**
	 * Each account name maps to its access token and secret, read from the "api" preferences right
	 * after that account registered.
	 */
	private final Map<String, String[]> tokens = new HashMap<String, String[]>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void chatShowsSendsSubscribesAndReports() {
		// Bob says "hi" and cat says "yo", in that order, and ann is the logged-in account.
		long id = game("bob", "cat");
		Activity game = App.launch(GameActivity.class, new Intent().putExtra("gameId", id));
		game.findViewById(R.id.chat).performClick();
		// The chat button starts ChatActivity; follow waits for that intent and launches it.
		Activity chat = App.follow(game, 3000);
		// Cat's "yo" is the last line to arrive, so waiting for it means the whole chat has
		// loaded.
		assertTrue(App.settle(() -> App.texts(chat).contains("yo"), 5000));
		assertTrue(App.texts(chat).containsAll(List.of("bob", "hi", "cat", "just now")));
		// Opponent names are coloured by player; bob is shown in the player2 colour.
		assertEquals(color(R.color.player2), label(chat, "bob").getCurrentTextColor());
		assertEquals("Chatting with bob and cat", ((ChatActivity) chat).getSupportActionBar().getSubtitle());
		String moderated = chat.getString(R.string.label_moderated);
		assertFalse(App.texts(chat).contains(moderated));
		Monitor<Chat> m = TwApp.cache().loadChat(id);
		m.object().isModerated = true;
		m.inject(new Date(), m.object());
		// The moderated label is checked right after inject with no settle, so the screen updates
		// from its watcher during the inject call.
		assertTrue(App.texts(chat).contains(moderated));

		// blank input sends nothing; a line is sent and shown as yours
		EditText input = chat.findViewById(R.id.chatInput);
		input.setText("   ");
		chat.findViewById(R.id.chatSend).performClick();
		App.settle(300);
		// Whitespace-only input shows no toast and no load status, and the chat still has only the
		// two lines from bob and cat.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, chat.findViewById(R.id.loadStatus).getVisibility());
		assertEquals(2, TwApp.cache().getChat(id).lines.size());
		input.setText("hello");
		chat.findViewById(R.id.chatSend).performClick();
		assertTrue(App.settle(() -> App.texts(chat).contains("hello"), 5000));
		// The user's own line is labelled "You" and shown in the player1 colour.
		assertEquals(color(R.color.player1), label(chat, "You").getCurrentTextColor());

		// the server's subscription, read back by reloading the chat
		click(chat, "Subscribe");
		// The reload helper always returns true, so each check first drops the cached chat, then
		// reads the menu's checked state from the reloaded chat.
		assertTrue(App.settle(() -> reload(id) && menu(chat, "Subscribe").isChecked(), 5000));
		click(chat, "Subscribe");
		assertTrue(App.settle(() -> reload(id) && !menu(chat, "Subscribe").isChecked(), 5000));

		// the two opponents listed; picking bob then cat leaves cat alone picked; muted, cat's line is gone
		click(chat, "Report abuse");
		ListView players = chat.findViewById(R.id.playerList);
		View execute = chat.findViewById(R.id.reportAbuseExecute);
		// Only the two opponents are listed, not ann.
		assertEquals(2, players.getAdapter().getCount());
		players.performItemClick(null, 0, players.getAdapter().getItemId(0));
		players.performItemClick(null, 1, players.getAdapter().getItemId(1));
		assertTrue(execute.isEnabled());
		((CheckBox) chat.findViewById(R.id.mutePlayer)).setChecked(true);
		execute.performClick();
		assertTrue(App.settle(() -> "Report sent".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// After reporting cat with mute on, a reload loses cat's "yo" and keeps bob's "hi".
		assertTrue(App.settle(() -> reload(id) && !App.texts(chat).contains("yo") && App.texts(chat).contains("hi"), 5000));
	}

	@Test
	public void loggingInRegistersThePushId() {
		// The GCM registration id is read before login; the test then waits for the server to list
		// this same id.
		String regId = GCMRegistrar.getRegistrationId(app);
		Activity login = App.launch(LoginActivity.class, null);
		login.findViewById(R.id.welcomeRegister).performClick();
		assertTrue(App.settle(() -> registered(regId), 5000));
	}

	@Test
	public void startingTheAppRegistersWithAStoredLoginAndUnregistersWithout() throws Exception {
		register("ann");
		// This clears the GCMRegistrar-standin preferences, and the empty loop drains every
		// service started so far. After that, the next started service comes from the onCreate
		// call below.
		app.getSharedPreferences("GCMRegistrar-standin", 0).edit().clear().commit();
		while (shadowOf(app).getNextStartedService() != null) ;
		((TwApp) app).onCreate();
		String regId = GCMRegistrar.getRegistrationId(app);
		// The service started by onCreate is delivered, and that is what sends the registration to
		// the server.
		deliver(shadowOf(app).getNextStartedService());
		assertTrue(App.settle(() -> registered(regId), 5000));

		// Clearing the "api" preferences removes the stored login, so the next onCreate is
		// expected to remove the registration from the server.
		app.getSharedPreferences("api", 0).edit().clear().commit();
		((TwApp) app).onCreate();
		assertTrue(App.settle(() -> !registered(regId), 5000));
	}

	@Test
	public void gamePushReloadsTheGameAndItsNotificationOpensIt() throws Exception {
		long id = game("bob");
		// Both the game and its moves are cached first, so the test can see whether the push drops
		// them.
		cached(id);
		ServiceController<Service> gcm = service();
		// A push of type 0 drops the cached moves and posts the turn notification naming the
		// single opponent.
		handle(gcm, push("11", id, "0"), 1);
		assertNull(TwApp.cache().getMoves(id));
		assertEquals("It's your turn", shown(EXTRA_TITLE));
		assertEquals("2-player game against bob", shown(EXTRA_TEXT));

		// Tapping the notification must start GameActivity for this game id; the returned intent
		// is launched as the screen.
		Activity game = App.launch(GameActivity.class, tap(GameActivity.class, id));
		assertTrue(App.settle(() -> "Round 1".equals("" + ((GameActivity) game).getSupportActionBar().getTitle()), 5000));

		// the same service's next push lists the games as they are at that push
		handle(gcm, push("12", invite("cat"), "0"), 2);
		// A second start on the same service, with start id 2, counts both games waiting,
		// including the new one with cat.
		assertEquals("Games waiting for you: 2", shown(EXTRA_TEXT));
		gcm.destroy();
	}

	@Test
	public void chatPushAddsTheLineAndNotifiesOnlyWhenSubscribed() throws Exception {
		long id = game("bob");
		Activity chat = App.launch(ChatActivity.class, new Intent().putExtra("gameId", id));
		assertTrue(App.settle(() -> App.texts(chat).contains("hi"), 5000));
		// Type 99 carries a chat line. When not subscribed, the line still reaches the open
		// screen, but no notification is posted.
		deliver(push("21", id, "99", "subscribed", "false", "username", "bob", "text", "quiet"));
		assertTrue(App.settle(() -> App.texts(chat).contains("quiet"), 3000));
		assertEquals(0, shadowOf(nm).size());
		deliver(push("22", id, "99", "subscribed", "true", "username", "bob", "text", "loud"));
		assertTrue(App.settle(() -> App.texts(chat).contains("loud"), 3000));
		assertEquals("bob said", shown(EXTRA_TITLE));
		assertEquals("loud", shown(EXTRA_TEXT));
		// tap asserts that the chat notification opens ChatActivity for this game.
		tap(ChatActivity.class, id);
	}

	@Test
	public void remindersKeepTheCacheAndTimeoutsShowNothing() throws Exception {
		long id = game("bob");
		cached(id);
		// Types 5 and 6 each post their own reminder title. The cached moves survive both.
		deliver(push("31", id, "5"));
		assertEquals("Reminder: it's your turn", shown(EXTRA_TITLE));
		deliver(push("32", id, "6"));
		assertEquals("Last chance: your turn is about to time out", shown(EXTRA_TITLE));
		assertNotNull(TwApp.cache().getMoves(id));
		nm.cancelAll();
		deliver(push("33", id, "3"));
		deliver(push("34", id, "4"));
		// Types 3 and 4 post nothing at all.
		assertEquals(0, shadowOf(nm).size());
		// game and moves dropped; the game's status alone loaded again
		assertNull(TwApp.cache().getMoves(id));
		assertTrue(App.settle(() -> TwApp.cache().getGames().size() == 1, 5000));
		// The game is loaded again as a status only, so its tiles are null.
		assertNull(TwApp.cache().loadGame(id).object().tiles);
	}

	@Test
	public void sameUniqAndSettingsDecideWhatIsShown() throws Exception {
		// Extras for a subscribed chat line, given as key and value pairs.
		String[] chat = { "subscribed", "true", "username", "bob", "text", "x" };
		assertEquals(1, shownFor("41", "2"));
		assertEquals("You won the game!", shown(EXTRA_TITLE));
		// A second push with the same uniq posts nothing; a new uniq posts again.
		assertEquals(0, shownFor("41", "2"));
		assertEquals(1, shownFor("42", "2"));

		settings().putBoolean("notificationsEnabled", false).commit();
		// With notificationsEnabled false, both game and chat pushes are silent until
		// chatNotificationsCustom is set to true.
		assertEquals(0, shownFor("43", "2"));
		assertEquals(0, shownFor("44", "99", chat));
		settings().putBoolean("chatNotificationsCustom", true).commit();
		// With the custom chat setting on, chat notifications show even though
		// notificationsEnabled is false.
		assertEquals(1, shownFor("45", "99", chat));
		settings().putBoolean("notificationsEnabled", true)
				.putBoolean("chatNotificationsEnabled", false).commit();
		// Here chat notifications alone are off, and the game push of type 2 still shows.
		assertEquals(0, shownFor("46", "99", chat));
		assertEquals(1, shownFor("47", "2"));
	}

	// ---- helpers ----

	private android.content.SharedPreferences.Editor settings() {
		return app.getSharedPreferences("settings", 0).edit();
	}

	/**
	 * Notifications are cancelled first, so the returned count is only what this push posted,
	 * always for game id 1.
	 */
	private int shownFor(String uniq, String type, String... extras) throws Exception {
		nm.cancelAll();
		deliver(push(uniq, 1, type, extras));
		return shadowOf(nm).size();
	}

	/** A push as GCM delivers it: an intent with string extras. */
	private Intent push(String uniq, long gameId, String type, String... extras) {
		// Every push carries uniq, gameId as a string, pushType and playerId "2". The extras go in
		// as key and value pairs, so an odd count would throw at extras[i + 1].
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("uniq", uniq)
				.putExtra("gameId", "" + gameId).putExtra("pushType", type).putExtra("playerId", "2");
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		return intent;
	}

	/** Hands the intent to a new service; like Android, it is destroyed once it stops itself. */
	private void deliver(Intent intent) throws Exception {
		// Each delivery uses a new service with start id 1, and it is destroyed after it stops
		// itself.
		ServiceController<Service> gcm = service();
		handle(gcm, intent, 1);
		gcm.destroy();
	}

	/** The service the manifest gives GCM's intents to. */
	@SuppressWarnings("unchecked")
	private ServiceController<Service> service() throws Exception {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// The service class is found through the package manager for the RECEIVE action, so the
		// test follows the manifest rather than naming the class.
		return Robolectric.buildService((Class<Service>) Class.forName(
				app.getPackageManager().resolveService(intent, 0).serviceInfo.name), intent).create();
	}

	private void handle(ServiceController<Service> gcm, Intent intent, int startId) {
		gcm.withIntent(intent).startCommand(0, startId);
		// The service is done only when stopSelf was called with this start id, so the wait is up
		// to 10 seconds.
		assertTrue(App.settle(() -> shadowOf(gcm.get()).getStopSelfId() == startId, 10000));
	}

	private String shown(String extra) {
		// Exactly one notification must be posted before its extra is read.
		assertEquals(1, shadowOf(nm).size());
		return "" + shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(extra);
	}

	/** Taps the notification; the activity on top (Robolectric hands out the last started first). */
	private Intent tap(Class<?> opens, long gameId) throws Exception {
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		// The intent the notification's PendingIntent started is the activity that tap returns.
		Intent top = shadowOf(app).getNextStartedActivity();
		assertEquals(opens.getName(), top.getComponent().getClassName());
		assertEquals(gameId, top.getLongExtra("gameId", 0));
		return top;
	}

	private void cached(long id) {
		TwApp.cache().loadGame(id);
		TwApp.cache().loadMoves(id);
		// Waits until both loads are in the cache: the moves are present and the game is the only
		// one listed.
		assertTrue(App.settle(() -> TwApp.cache().getMoves(id) != null && TwApp.cache().getGames().size() == 1, 5000));
	}

	/** The stand-in server's push registrations: registration id to account id. */
	private boolean registered(String regId) {
		try {
			// androidRegistrations is a private field of the server, so it is read by reflection
			// while the server's monitor is held.
			Field f = StandInServer.class.getDeclaredField("androidRegistrations");
			f.setAccessible(true);
			synchronized (server) {
				return ((Map<?, ?>) f.get(server)).containsKey(regId);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private int color(int id) {
		return app.getResources().getColor(id);
	}

	private TextView label(Activity chat, String name) {
		ListView list = chat.findViewById(R.id.chat);
		// Only the list rows laid out now are searched, so a name scrolled off the screen would
		// not be found.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView label = list.getChildAt(i).findViewById(R.id.chatUsername);
			if (name.contentEquals(label.getText())) return label;
		}
		throw new AssertionError("no " + name);
	}

	private MenuItem menu(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// onPreparePanel sets the checked state of the items, so without it isChecked would not
		// reflect the current subscription.
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++)
			if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
		throw new AssertionError("no " + title);
	}

	private void click(Activity activity, String title) {
		// Selects the item just as the menu would, then gives the resulting request 300 ms on the
		// looper.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(activity, title));
		App.settle(300);
	}

	private boolean reload(long gameId) {
		// Invalidating makes the screen's chat monitor load again, and returning true lets this
		// run inside && conditions.
		TwApp.cache().cacheInvalidateChat(gameId);
		App.settle(300);
		return true;
	}

	private void register(String name) {
		// Server.register returns its AsyncTask, and done waits until it finishes. Each account's
		// email is its name at example.com.
		done(Server.register(name, name + "@example.com", new Server.Callback() {
			public void success() {}
			public void failure(int code, ErrorResponse error) { fail(name); }
		}));
		// Registering stores the new account's token as the current one, so it is copied here
		// before the next registration replaces it.
		tokens.put(name, new String[] { app.getSharedPreferences("api", 0).getString("accessToken", null),
				app.getSharedPreferences("api", 0).getString("accessTokenSecret", null) });
	}

	private void as(String name) {
		Api.setToken(app, tokens.get(name)[0], tokens.get(name)[1]);
	}

	private void done(AsyncTask<?, ?, ?> task) {
		assertTrue(App.settle(() -> task.getStatus() == AsyncTask.Status.FINISHED, 5000));
	}

	/** A game ann (id 1) created and the opponents accepted, each saying a line; ann is logged in. */
	private long game(String... opponents) {
		register("ann");
		// Ann registers first, but invite then registers the opponents and finally switches back
		// to ann's token.
		return invite(opponents);
	}

	/** A game ann creates with new players, who accept it and each say a line. */
	private long invite(String... opponents) {
		for (String o : opponents) register(o);
		as("ann");
		CreateGameRequest request = new CreateGameRequest();
		request.opponent1 = opponents[0];
		request.opponent2 = opponents.length > 1 ? opponents[1] : null;
		// For the opponents bob and cat, this gives 3 players, and opponent2 is cat.
		request.numberOfPlayers = opponents.length + 1;
		long[] id = new long[1];
		done(Server.createGame(request, new Server.ResponseCallback<CreateGameResponse>() {
			public void success(CreateGameResponse r) { id[0] = r.game.gameId; }
			public void failure(int code, ErrorResponse error) { fail(); }
		}));
		for (int i = 0; i < opponents.length; i++) {
			as(opponents[i]);
			done(Server.acceptGame(id[0]));
			// The first opponent says "hi" and every later one says "yo", which the chat test uses
			// to tell the senders apart.
			say(id[0], i == 0 ? "hi" : "yo");
		}
		// The opponents' accept and chat calls switched tokens, so ann is made the logged-in
		// account again.
		as("ann");
		return id[0];
	}

	private void say(long gameId, String text) {
		ChatMobileServicesRequest request = new ChatMobileServicesRequest();
		request.GameId = gameId;
		request.Text = text;
		// The request is sent through the "chat" mobile services call as the current account, and
		// any failure fails the test.
		done(new AuthenticatedMobileServicesTask().execute("chat", request, new MobileServicesTaskListener() {
			public boolean onAuthenticationRequired() { return true; }
			public void onConnectionTimeout() {}
			public void onRequestFailed(int code) { fail(text); }
			public void onSuccess() {}
			public void onUnknownError() {}
		}));
	}
}
