/*
 * Covers the main menu and the screens reached from it, as one account meets them. Tests register
 * players, create and answer games, then launch MainActivity, ProfileActivity or SettingsActivity
 * and check their texts, dialogs, started intents and stored preferences. Server calls return
 * AsyncTasks, and done waits up to 5 seconds for each to finish, so the steps run in order. Each
 * register stores its own token pair in the api preferences, so tests switch accounts with as.
 * laidOut measures and lays out a window at 720 by 2560 so list rows exist before they are read.
 */
package com.bramevik.territorywars;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.bramevik.territorywars.api.Api;
import com.bramevik.territorywars.api.models.CreateGameRequest;
import com.bramevik.territorywars.api.models.CreateGameResponse;
import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.cache.Cache;
import com.bramevik.territorywars.lib.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/** Main menu, feedback, rate prompt, share/about, profile and settings, as a new user meets them. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTest {
	private static void done(AsyncTask<?, ?, ?> task) {
		// Polls until the task reports FINISHED; a task that never finishes fails the test after 5
		// seconds.
		assertTrue(App.settle(() -> task.getStatus() == AsyncTask.Status.FINISHED, 5000));
	}

	/** Registers (a generated "user-N" when name is null); returns the token pair. */
	private static String[] register(String name) {
		Server.Callback cb = new Server.Callback() {
			public void success() {}
			public void failure(int code, ErrorResponse e) { fail("register " + code); }
		};
		done(name == null ? Server.register(cb) : Server.register(name, null, cb));
		// The tokens are read right after the task finishes, so the pair belongs to this
		// registration.
		SharedPreferences p = TwApp.instance().getSharedPreferences("api", 0);
		return new String[] { p.getString("accessToken", null), p.getString("accessTokenSecret", null) };
	}

	private static void as(String[] token) {
		// Stores the pair as the current token, so later requests act as that player.
		Api.setToken(TwApp.instance(), token[0], token[1]);
	}

	/** A practice game against the AI when opponent is null, else an invitation. */
	private static long create(String opponent) {
		CreateGameRequest r = new CreateGameRequest();
		r.opponent1 = opponent;
		long[] id = new long[1];
		Server.ResponseCallback<CreateGameResponse> cb = new Server.ResponseCallback<CreateGameResponse>() {
			public void success(CreateGameResponse o) { id[0] = o.game.gameId; }
			public void failure(int code, ErrorResponse e) { fail("create " + code); }
		};
		// A null opponent makes a practice game; any name sends an invitation. The id is set by
		// the callback before done returns.
		done(opponent == null ? Server.createPracticeGame(r, cb) : Server.createGame(r, cb));
		return id[0];
	}

	private static <T extends Activity> T laidOut(T a) {
		// Settles first so pending updates reach the views, then forces a fixed size; until a
		// layout pass runs, the ListView has no child rows for getChildAt.
		App.settle(500);
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 2560);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String badge(Activity a) {
		// The feed item's action view holds the badge, whose text is the unread count.
		return ((TextView) App.item(a, R.string.action_feed).getActionView().findViewById(R.id.badge_count)).getText().toString();
	}

	private static void select(Activity a, int title) {
		// Selects the item directly, whether or not it is visible.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, App.item(a, title));
		App.settle(300);
	}

	@Test
	public void menuGroupsGamesAndOpensOne() throws Exception {
		String[] me = register(null);
		register("bob");
		// bob registered last, so each create here invites user-1, the first player; the third
		// invitation is declined at once.
		long theirTurn = create("user-1");
		create("user-1");
		done(Server.declineGame(create("user-1")));
		as(me);
		done(Server.acceptGame(theirTurn));
		create(null);
		MainActivity a = laidOut(App.launch(MainActivity.class, null));
		// A generated name is still shown as incomplete.
		assertEquals("Playing as user-1 (incomplete)", a.getSupportActionBar().getSubtitle());
		String texts = String.join("|", App.texts(a));
		// Sections come in this order: your turn, opponent's turn, random games with their accept
		// and decline buttons, then recently finished.
		assertTrue(texts, texts.contains("Your turn|2-player game against AI|just now|It's your turn|"
				+ "Opponent's turn|2-player game against bob|just now|Opponent's turn|"
				+ "Random games|2-player game against a random opponent|just now|Waiting for opponent|Accept|Decline|"
				+ "Recently finished|2-player game against bob|just now|You declined|"));
		assertFalse(a.findViewById(R.id.createGame).isEnabled());
		ListView list = (ListView) a.findViewById(R.id.gameList);
		// Clicking row 1 must start GameActivity with that row's item id as gameId.
		list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
		Intent game = shadowOf(a).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(list.getAdapter().getItemId(1), game.getLongExtra("gameId", 0));

		// the list stops following the cache when the menu is closed
		ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
		Object adapter = ((ListView) closed.get().findViewById(R.id.gameList)).getAdapter();
		closed.pause().stop().destroy();
		assertFalse(cacheListeners().contains(adapter));
	}

	private static List<?> cacheListeners() throws Exception {
		// Reads the cache's private listener list by reflection.
		Field f = Cache.class.getDeclaredField("cacheListeners");
		f.setAccessible(true);
		return (List<?>) f.get(TwApp.cache());
	}

	@Test
	public void acceptAndDeclineReachTheServerAndUpdateTheList() {
		String[] me = register(null);
		register("bob");
		create("user-1");
		create("user-1");
		as(me);
		MainActivity a = laidOut(App.launch(MainActivity.class, null));
		ListView list = (ListView) a.findViewById(R.id.gameList);
		// Accepting the first invitation hides that row's toolbar once the list is laid out again.
		list.getChildAt(1).findViewById(R.id.acceptGame).performClick();
		laidOut(a);
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.toolbar).getVisibility());
		// Declining the second invitation removes its row, leaving two children.
		list.getChildAt(2).findViewById(R.id.declineGame).performClick();
		laidOut(a);
		assertEquals(2, list.getChildCount());
		// Reloading the player lists the declined game under recently finished.
		TwApp.cache().loadPlayer(true);
		laidOut(a);
		String texts = String.join("|", App.texts(a));
		assertTrue(texts, texts.contains("Opponent's turn|2-player game against bob|just now|Opponent's turn|"
				+ "Recently finished|2-player game against bob|just now|You declined|"));
	}

	@Test
	public void noticeShowsAtMostFiveTimesAndNewsTakesItsPlace() {
		register(null);
		for (int i = 1; i <= 6; i++) {
			ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
			App.settle(500);
			TextView news = (TextView) c.get().findViewById(R.id.news);
			// The news view shows on launches 1 to 5 and is hidden on the 6th, while the create
			// button stays enabled each time.
			assertEquals("launch " + i, i <= 5, news.isShown());
			assertTrue(c.get().findViewById(R.id.createGame).isEnabled());
			c.pause().stop().destroy();
		}
		server.setNews("Tournament on Friday");
		// The player is invalidated so the next menu loads it again with the new news text.
		TwApp.cache().cacheInvalidatePlayer();
		Activity a = App.launch(MainActivity.class, null);
		assertEquals("Tournament on Friday", text(a, R.id.news));
	}

	@Test
	public void feedbackSendsOnlyNonEmptyTextAndThanks() {
		register(null);
		MainActivity a = App.launch(MainActivity.class, null);
		select(a, R.string.action_feedback);
		((TextView) a.findViewById(R.id.feedbackText)).setText("   ");
		a.findViewById(R.id.send).performClick();
		App.settle(1000);
		// No feedback was stored, so answering item 1 throws: the blank text was never sent.
		assertThrows(IllegalArgumentException.class, () -> server.answerFeedback(1, "none"));
		select(a, R.string.action_feedback);
		((TextView) a.findViewById(R.id.feedbackText)).setText("Great game");
		a.findViewById(R.id.send).performClick();
		assertTrue(App.settle(() -> "Thanks for your feedback!".equals(ShadowToast.getTextOfLatestToast()), 3000));
		// Answering item 1 now succeeds, so the non-empty text reached the server.
		server.answerFeedback(1, "Thank you");
	}

	@Test
	public void answersCountInBadgeAndDismissingMarksThemRead() {
		register(null);
		done(Server.sendFeedback("one", null));
		done(Server.sendFeedback("two", null));
		server.answerFeedback(1, "Answer one");
		server.answerFeedback(2, "Answer two");
		Activity a = App.launch(MainActivity.class, null);
		// Two answered feedback items make the badge count 2.
		assertEquals("2", badge(a));
		App.item(a, R.string.action_feed).getActionView().findViewById(R.id.badge_count).performClick();
		ViewGroup content = (ViewGroup) laidOut(a).findViewById(android.R.id.content);
		// The drawer is the content view's last child, and the feed list is its first child.
		ViewGroup feed = (ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
		assertTrue(feed.isShown());
		assertTrue(App.texts(a).toString().contains("Answer two"));
		// Dismissing the first entry marks its answer read: the badge drops to 1, and a fresh menu
		// that loads the count from the server agrees.
		feed.getChildAt(0).findViewById(R.id.dismiss).performClick();
		App.settle(1000);
		assertEquals("1", badge(a));
		assertEquals("1", badge(App.launch(MainActivity.class, null))); // as the server now counts
		laidOut(a);
		// The second entry opens the feedback form and removes the drawer.
		feed.getChildAt(1).performClick();
		App.settle(500);
		assertNull(feed.getParent().getParent()); // the drawer is gone
		assertNotNull(a.findViewById(R.id.feedbackText));
	}

	private static AlertDialog prompt(ActivityController<MainActivity> c) {
		// Pausing and resuming runs the menu's resume checks again.
		c.pause().resume();
		App.settle(300);
		List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		// The last shown dialog, if any, is removed from the shadow list so the next call sees
		// only new dialogs.
		return shown.isEmpty() ? null : (AlertDialog) shown.remove(shown.size() - 1);
	}

	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		App.settle(100);
	}

	@Test
	public void ratePromptNeedsThirtyOneLaunchesAnd48HoursAndAsksFeedbackFirst() {
		register(null);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		SharedPreferences stats = c.get().getSharedPreferences("stats", 0);
		long now = System.currentTimeMillis() / 1000;
		// 172900 s is 100 s over 48 hours (172800 s), but 30 launches are one too few.
		stats.edit().putInt("launches", 30).putLong("firstLaunch", now - 172900).commit();
		assertNull(prompt(c));
		// 31 launches but only 172000 s, 800 s under 48 hours: still no prompt.
		stats.edit().putInt("launches", 31).putLong("firstLaunch", now - 172000).commit();
		assertNull(prompt(c));
		stats.edit().putLong("firstLaunch", now - 172900).commit();
		// With both conditions met, the first dialog asks for feedback.
		AlertDialog d = prompt(c);
		assertEquals("Feedback", shadowOf(d).getTitle());
		press(d, DialogInterface.BUTTON_NEGATIVE);
		// After the negative button nothing shows until lastRatingDialog is reset to 0; then the
		// rate dialog follows.
		assertNull(prompt(c));
		stats.edit().putLong("lastRatingDialog", 0).commit();
		d = prompt(c);
		assertEquals("Rate the game", shadowOf(d).getTitle());
		press(d, DialogInterface.BUTTON_NEUTRAL);
		// The neutral button resets the launch count to 0.
		assertEquals(0, stats.getInt("launches", -1));
		stats.edit().putInt("launches", 31).putLong("lastRatingDialog", 0).commit();
		// The positive button starts a view of the store page for the app's package.
		press(prompt(c), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.bramevik.territorywars",
				shadowOf(c.get()).getNextStartedActivity().getDataString());
	}

	@Test
	public void shareOffersTheTextAndAboutOpensTheStudioPages() {
		register(null);
		MainActivity a = App.launch(MainActivity.class, null);
		select(a, R.string.share);
		// Share starts a chooser that wraps the send intent whose text is checked.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Come and play Territories with me!",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		select(a, R.string.action_bramevik);
		a.findViewById(R.id.launchBlog).performClick();
		assertEquals("http://studio.example/blog", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void profileShowsTheStatisticsTheServerCounts() {
		String[] me = register(null);
		String[] bob = register("bob");
		// bob invites user-1; once accepted and then forfeited by bob, it counts as won, and the
		// practice game forfeited by user-1 counts as lost: 2 played, 1 won, 1 lost, ratio 50%.
		long won = create("user-1");
		as(me);
		done(Server.acceptGame(won));
		done(Server.gameForfeit(create(null), null));
		as(bob);
		done(Server.gameForfeit(won, null));
		as(me);
		ProfileActivity p = App.launch(ProfileActivity.class, null);
		App.settle(1000);
		assertTrue(String.join("|", App.texts(p)).contains("Played|2|Won|1|Lost|1|Timed out|0|Win ratio|50%"));
	}

	@Test
	public void profileChangesAGeneratedNameAndRegistersAnEmail() {
		register(null);
		Activity menu = App.launch(MainActivity.class, null);
		select(menu, R.string.action_profile);
		ProfileActivity p = (ProfileActivity) App.follow(menu, 1000);
		App.settle(1000);
		assertTrue(String.join("|", App.texts(p)).contains("user-1|Set username|No email registered|Set email|"));
		// With no finished games the ratio shows as a dash.
		assertEquals("-", text(p, R.id.winRatio));
		p.findViewById(R.id.usernameEdit).performClick();
		TextView input = (TextView) p.findViewById(R.id.inputText);
		// Each input breaks one rule: too short, contains @, starts with user- in capitals, or 33
		// characters long.
		for (String bad : new String[] { "ab", "a@bcd", "USER-abc", "abcdefghijklmnopqrstuvwxyz1234567" }) {
			input.setText(bad);
			// The error is cleared each time so the assertion sees only this attempt's message.
			input.setError(null);
			p.findViewById(R.id.inputDone).performClick();
			assertEquals(bad, "Use 3 to 32 characters, no @, not starting with user-", String.valueOf(input.getError()));
		}
		// Surrounding spaces are trimmed, so " Ali " is saved as "Ali", and the edit button is
		// hidden afterwards.
		input.setText(" Ali ");
		p.findViewById(R.id.inputDone).performClick();
		App.settle(1500);
		assertEquals("Ali", text(p, R.id.username));
		assertFalse(p.findViewById(R.id.usernameEdit).isShown());
		p.findViewById(R.id.emailEdit).performClick();
		input = (TextView) p.findViewById(R.id.inputText);
		input.setText("ali.example.com");
		p.findViewById(R.id.inputDone).performClick();
		// An address without @ is refused with this error.
		assertEquals("Enter a valid email address", String.valueOf(input.getError()));
		input.setText("ali@example.com");
		p.findViewById(R.id.inputDone).performClick();
		App.settle(1500);
		assertEquals("Email registered", text(p, R.id.accountStatus));
		// The menu that is already open updates its subtitle without a relaunch.
		assertEquals("Playing as Ali", ((MainActivity) menu).getSupportActionBar().getSubtitle());
	}

	@Test
	public void settingsAreShownAndSavedWhereNotificationsReadThem() {
		register(null);
		MainActivity menu = App.launch(MainActivity.class, null);
		select(menu, R.string.action_settings);
		SettingsActivity s = laidOut((SettingsActivity) App.follow(menu, 1000));
		assertEquals(List.of("Game notifications", "Notification sound", "Vibrate", "Separate chat settings",
				"Chat notifications", "Chat notification sound", "Vibrate for chat"), App.texts(s).subList(0, 7));
		ListView list = s.getListView();
		// Clicks rows 0, 2, 3 and 6, flipping game notifications, vibrate, separate chat settings
		// and vibrate for chat; chatNotificationsEnabled is also stored as true though its row was
		// not clicked.
		for (int i : new int[] { 0, 2, 3, 6 })
			list.performItemClick(list.getChildAt(i), i, 0);
		assertEquals("{chatNotificationVibration=true, chatNotificationsCustom=true, chatNotificationsEnabled=true, "
				+ "notificationVibration=true, notificationsEnabled=false}",
				new java.util.TreeMap<>(s.getSharedPreferences("settings", 0).getAll()).toString());
	}
}
