/*
 * Tests the create game screen, the friend screen, the premium lock and in-app billing, driving
 * the activities against the StandInServer. Most tests register an account, which becomes the
 * stored login, and then open CreateGameActivity with the player loaded and the opponent panel
 * open. The click helper asserts that a view handled the click and then settles for 300 ms. After
 * a game is created, opened follows the chain from the screen that finishes to MainActivity and
 * then to GameActivity. It returns that game's status from the cache.
 */
package com.bramevik.territorywars;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.cache.Monitor;
import com.bramevik.territorywars.lib.*;
import com.bramevik.territorywars.models.GameStatus;
import com.bramevik.territorywars.models.Player;
import com.bramevik.territorywars.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Create game, friends, the premium lock and in-app purchase, through the screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreateGameTest extends AppTest {
	/** Registers an account through the stand-in; its token becomes the stored one. */
	private void register(String name, String email) {
		// When the name is null, the account is registered with no name or email; otherwise the
		// given name and email are used.
		boolean[] done = { false };
		Server.Callback cb = new Server.Callback() {
			public void success() { done[0] = true; }
			public void failure(int code, ErrorResponse error) { fail("register " + code); }
		};
		if (name == null) Server.register(cb); else Server.register(name, email, cb);
		assertTrue(App.settle(() -> done[0], 5000));
	}

	/** The create game screen with the player loaded and the opponent panel open. */
	private Activity createScreen() {
		Activity a = App.launch(CreateGameActivity.class, null);
		// The screen needs the cached player, and the extra 200 ms lets it show that player before
		// the panel arrow is clicked.
		assertTrue(App.settle(() -> TwApp.cache().getPlayer() != null, 5000));
		App.settle(200);
		click(a, R.id.nextStep);
		return a;
	}

	private static void click(Activity a, int id) {
		// performClick returns true only when a click listener ran, so this also asserts the view
		// is wired.
		assertTrue(a.findViewById(id).performClick());
		App.settle(300);
	}

	private static void type(Activity a, int field, String text, int button) {
		((EditText) a.findViewById(field)).setText(text);
		click(a, button);
	}

	/** Waits for the screen to finish and the created game to open; returns its status. */
	private GameStatus opened(Activity a) {
		// Creating a game finishes the screen and starts MainActivity with the game id.
		// MainActivity then starts GameActivity with that same id.
		Activity main = App.follow(a, 5000);
		assertTrue(a.isFinishing());
		assertTrue(main instanceof MainActivity);
		long gameId = main.getIntent().getLongExtra("gameId", 0);
		Activity game = App.follow(main, 3000);
		assertTrue(game instanceof GameActivity);
		assertEquals(gameId, game.getIntent().getLongExtra("gameId", 0));
		for (GameStatus g : TwApp.cache().getGames())
			if (g.gameId == gameId) return g;
		throw new AssertionError("game " + gameId + " not cached");
	}

	private static String error(Activity a, int field) {
		// String.valueOf turns a missing error into the text "null", which never matches an
		// expected message.
		return String.valueOf(((EditText) a.findViewById(field)).getError());
	}

	private static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void menuOpensCreateGameAndArrowTogglesOpponents() {
		register(null, null);
		Activity main = App.launch(MainActivity.class, null);
		// The create button is enabled only once the player has loaded.
		assertTrue(App.settle(() -> main.findViewById(R.id.createGame).isEnabled(), 5000));
		click(main, R.id.createGame);
		Activity a = App.follow(main, 2000);
		assertTrue(a instanceof CreateGameActivity);
		// The opponent panel starts hidden, and each click on the arrow toggles it.
		assertEquals(View.GONE, visibility(a, R.id.pickOpponentLayout));
		click(a, R.id.nextStep);
		assertEquals(View.VISIBLE, visibility(a, R.id.pickOpponentLayout));
		click(a, R.id.nextStep);
		assertEquals(View.GONE, visibility(a, R.id.pickOpponentLayout));
	}

	@Test
	public void practiceCreatesAiGameAndTakesASlot() {
		register(null, null);
		Activity a = createScreen();
		int slots = TwApp.cache().getPlayer().numberOfEmptySlots;
		click(a, R.id.practice);
		GameStatus g = opened(a);
		assertEquals(GameStatus.GameState.Ongoing_YourTurn, g.getState());
		assertEquals("AI", g.getOpponentString());
		// A practice game against the AI takes one of the player's empty slots.
		assertEquals(slots - 1, TwApp.cache().getPlayer().numberOfEmptySlots);
	}

	@Test
	public void randomOptionsCycleCountAndLockJoinAny() {
		register(null, null);
		Activity a = createScreen();
		click(a, R.id.createRandom);
		ToggleButton joinAny = a.findViewById(R.id.joinAny);
		assertTrue(joinAny.isChecked());
		// In random mode, join-any is forced on and disabled, with the free description.
		assertFalse(joinAny.isEnabled());
		assertEquals(a.getString(R.string.join_any_description_free),
				((TextView) a.findViewById(R.id.joinAnyDescription)).getText().toString());
		List<String> counts = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			counts.add(((Button) a.findViewById(R.id.numberOfPlayers)).getText().toString());
			click(a, R.id.numberOfPlayers);
		}
		// The player-count button cycles from 2 to 3 to 4 and back to 2.
		assertEquals(List.of("2", "3", "4", "2"), counts);
	}

	@Test
	public void randomWaitsForOpponentsAndASecondAccountJoins() {
		register(null, null);
		Activity a = createScreen();
		click(a, R.id.createRandom);
		click(a, R.id.numberOfPlayers);
		// Starting at 2, two clicks set 4 players.
		click(a, R.id.numberOfPlayers); // 4 players
		click(a, R.id.createRandomExecute);
		GameStatus first = opened(a);
		assertEquals(GameStatus.GameState.WaitingForOpponent, first.getState());
		assertEquals(4, first.numberOfPlayers);

		// A second anonymous account becomes the stored login. It asks for the same 4-player
		// random game and is joined into the first one.
		register(null, null);
		Activity b = createScreen();
		click(b, R.id.createRandom);
		click(b, R.id.numberOfPlayers);
		click(b, R.id.numberOfPlayers);
		click(b, R.id.createRandomExecute);
		GameStatus joined = opened(b);
		assertEquals(first.gameId, joined.gameId);
		// The joined game has two of its four players.
		assertEquals(2, joined.players.size());
	}

	@Test
	public void inviteByEmail() {
		register("bob", "bob@example.org");
		register(null, null);
		Activity a = createScreen();
		click(a, R.id.invite);
		// Both "@" and an address without "@" are rejected on the field, before any request is
		// made.
		for (String bad : new String[] { "@", "bob.example.org" }) {
			type(a, R.id.inviteEmail, bad, R.id.inviteExecute);
			assertEquals(a.getString(R.string.error_invalid_email), error(a, R.id.inviteEmail));
		}
		TwApp.cache().cacheInvalidatePlayer(); // as a game push does
		type(a, R.id.inviteEmail, "bob@example.org", R.id.inviteExecute);
		GameStatus g = opened(a);
		assertEquals("bob", g.getOpponentString());
		assertEquals(2, g.numberOfPlayers);
	}

	@Test
	public void inviteOfEmailWithNoAccountClosesTheScreen() {
		register(null, null);
		Activity a = createScreen();
		click(a, R.id.invite);
		type(a, R.id.inviteEmail, "nobody@example.org", R.id.inviteExecute);
		// The email has no account, so the screen finishes without opening a game, and the
		// server's last outbox message is addressed to that email.
		assertTrue(App.settle(a::isFinishing, 5000));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(server.getOutbox().get(server.getOutbox().size() - 1).startsWith("to nobody@example.org"));
	}

	/** Opens the friend screen from the create game screen and waits for the friend list. */
	private Activity friendScreen() {
		Activity a = createScreen();
		click(a, R.id.selectFriends);
		Activity f = App.follow(a, 2000);
		assertTrue(f instanceof FriendSelectActivity);
		// The friend screen is started with the capitalMode and fogOfWar options from the create
		// game screen.
		assertTrue(f.getIntent().hasExtra("capitalMode") && f.getIntent().hasExtra("fogOfWar"));
		assertTrue(App.settle(() -> f.findViewById(R.id.addFriend).isEnabled(), 5000));
		return f;
	}

	private static List<String> friends(Activity f) {
		ListView list = f.findViewById(R.id.friendList);
		List<String> names = new ArrayList<String>();
		// Reads the visible rows only, which is enough for these short lists.
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i)).getText().toString());
		return names;
	}

	private static void pick(Activity f, int position) {
		ListView list = f.findViewById(R.id.friendList);
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	@Test
	public void friendsPickOneToThreeAndCreate() {
		// The four named accounts come first, so the anonymous account registered last is the
		// logged-in one that adds them as friends.
		for (String name : new String[] { "ann", "ben", "cat", "dan" })
			register(name, null);
		register(null, null);
		for (String name : new String[] { "ann", "ben", "cat", "dan" })
			Server.friendAdd(name, new Server.ResponseCallback<User>() {
				public void success(User u) { }
				public void failure(int code, ErrorResponse e) { fail(); }
			});
		// The friendAdd callbacks are not waited on one by one, so one long settle lets all four
		// finish.
		App.settle(1000);
		Activity f = friendScreen();
		assertEquals(List.of("ann", "ben", "cat", "dan"), friends(f));
		View create = f.findViewById(R.id.createGame), remove = f.findViewById(R.id.removeFriend);
		assertFalse(create.isEnabled());
		// Create is enabled from the first pick on, but remove is enabled only while exactly one
		// friend is picked.
		boolean[][] expected = { { true, true }, { true, false }, { true, false }, { true, false } };
		for (int i = 0; i < 4; i++) {
			pick(f, i);
			assertArrayEquals(expected[i], new boolean[] { create.isEnabled(), remove.isEnabled() });
		}
		pick(f, 2);
		// The fourth pick did not add dan, since the game below has only ben. Trace: ann, ben and
		// cat are picked; unpicking cat and then ann leaves ben alone, which gives a 2-player
		// game.
		pick(f, 0); // ben picked alone
		click(f, R.id.createGame);
		GameStatus g = opened(f);
		assertEquals(2, g.numberOfPlayers);
		assertEquals("ben", g.getOpponentString());
	}

	@Test
	public void addAndRemoveFriend() {
		register("ann", null);
		register(null, null);
		Activity f = friendScreen();
		assertEquals(List.of(), friends(f));
		click(f, R.id.addFriend);
		type(f, R.id.friendName, "a", R.id.addFriendExecute);
		// "a" is rejected on the field itself, "nobody" gets a toast from the server's reply, and
		// "ann" is added to the list.
		assertEquals(f.getString(R.string.error_invalid_friend), error(f, R.id.friendName));
		type(f, R.id.friendName, "nobody", R.id.addFriendExecute);
		assertTrue(App.settle(() -> "No player nobody".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
		type(f, R.id.friendName, "ann", R.id.addFriendExecute);
		assertTrue(App.settle(() -> friends(f).equals(List.of("ann")), 5000));

		pick(f, 0);
		click(f, R.id.removeFriend);
		assertTrue(App.settle(() -> friends(f).isEmpty(), 5000));
	}

	@Test
	public void premiumOptionsLockedInFreeBuildAndAskForTheStorePage() {
		register(null, null);
		Activity a = createScreen();
		for (int[] pair : new int[][] { { R.id.capitalMode, R.id.capitalModeUnlock },
				{ R.id.boostedTiles, R.id.boostedTilesUnlock }, { R.id.fogOfWar, R.id.fogOfWarUnlock } }) {
			// In this build the premium controls are invisible and their unlock buttons are shown;
			// each unlock button opens the premium store page.
			assertEquals(View.INVISIBLE, visibility(a, pair[0]));
			assertEquals(View.VISIBLE, visibility(a, pair[1]));
			click(a, pair[1]);
			Intent store = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=com.bramevik.territorywars.premium", store.getDataString());
		}
	}

	@Test
	public void premiumOptionsShownForAccountWithCapitalMode() {
		register(null, null);
		Monitor<Player> player = TwApp.cache().loadPlayer();
		assertTrue(App.settle(player::resolved, 5000));
		Player p = player.object();
		p.hasCapitalMode = true;
		// The account's capital mode flag is injected into the cached player before the screen
		// opens.
		player.inject(new Date(), p);
		Activity a = createScreen();
		for (int[] pair : new int[][] { { R.id.capitalMode, R.id.capitalModeUnlock },
				{ R.id.boostedTiles, R.id.boostedTilesUnlock }, { R.id.fogOfWar, R.id.fogOfWarUnlock } }) {
			assertEquals(View.VISIBLE, visibility(a, pair[0]));
			assertEquals(View.GONE, visibility(a, pair[1]));
		}
		// The premium options show for this account, yet the app itself still does not report
		// premium.
		assertFalse(TwApp.instance().isPremium());
	}

	@Test
	public void iapAgainstBillingStandInReportsNotSupported() throws Exception {
		ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		// The billing service is registered with its BIND intent filter, so IAP can bind to it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(billing);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(billing,
				new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		IAP iap = new IAP(RuntimeEnvironment.getApplication());
		Object[] ready = new Object[3];
		iap.onReady((success, items, pending) -> { ready[0] = success; ready[1] = items; ready[2] = pending; });
		// onReady does not call back at once; it waits for the bound service.
		assertNull(ready[0]); // waits for the bound billing service
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		assertTrue(App.settle(() -> ready[0] != null, 5000));
		// The billing service reports no support, so ready gets false and two empty lists.
		assertEquals(false, ready[0]);
		assertEquals(List.of(), ready[1]);
		assertEquals(List.of(), ready[2]);
	}
}
