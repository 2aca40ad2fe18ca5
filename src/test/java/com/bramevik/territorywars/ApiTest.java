/*
 * Tests the API layer and the data cache against the StandInServer that AppTest starts before each
 * test. Each test starts a request or a cache load, then waits with App.settle, which runs the
 * main looper until a condition holds or the time runs out. Cache loads hand back a Monitor, which
 * calls its watchers on a change, an error or an invalidation. A Monitor's inject sets its object
 * as if it had been loaded at the given time, which lets the tests check freshness and memory
 * trimming without waiting. The demoGame helper logs out first, so the game it returns is created
 * and loaded without a token.
 */
package com.bramevik.territorywars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;

import com.bramevik.territorywars.api.Api;
import com.bramevik.territorywars.api.models.CreateGameResponse;
import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.cache.Monitor;
import com.bramevik.territorywars.cache.Watcher;
import com.bramevik.territorywars.lib.Server;
import com.bramevik.territorywars.lib.TwApp;
import com.bramevik.territorywars.models.Game;
import com.bramevik.territorywars.models.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Date;

/** The API layer and the cache, through the real tasks and monitors against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest extends AppTest {
	@Test
	public void registeredPlayerLoadsThroughItsMonitor() {
		LaunchTest.register();
		// The monitor is taken before any watcher is added, so every watcher below is in place
		// before the load can finish on the looper.
		Monitor<Player> player = TwApp.cache().loadPlayer();
		// a one-time watcher unwatched before the load is not called back; a watcher that
		// unwatches itself when called leaves the next one called
		int[] calls = new int[2];
		Watcher<Player> gone = new Watcher<Player>() { public void changed(Player p) { calls[0]++; } };
		player.once(gone);
		gone.unwatch();
		player.watch(new Watcher<Player>() { public void changed(Player p) { unwatch(); } });
		player.watch(new Watcher<Player>() { public void changed(Player p) { calls[1]++; } });
		assertTrue(App.settle(player::resolved, 5000));
		// Trace: the first watcher was unwatched before the load, so calls[0] stays 0; the third
		// watcher runs once after the second removes itself, so calls[1] is 1.
		assertArrayEquals(new int[] { 0, 1 }, calls);
		assertTrue(player.object().player.username.startsWith("user-"));
		assertEquals(player.object().numberOfGameSlots, player.object().numberOfEmptySlots);
	}

	@Test
	public void unknownTokenReachesTheLoginRequiredListener() {
		// The server does not know this token, so the player load is refused, and both the global
		// listener and the watcher's error callback should see it.
		Api.setToken(TwApp.instance(), "unknown", "secret");
		int[] demands = new int[1];
		int[] codes = new int[1];
		Api.setAuthenticationRequiredListener(() -> demands[0]++);
		TwApp.cache().loadPlayer(true).once(new Watcher<Player>() {
			public void changed(Player player) { }
			public void error(int code, ErrorResponse error) { codes[0] = code; }
		});
		// The listener must fire exactly once for this one refused load; a second call would make
		// demands[0] 2 and the wait would fail.
		assertTrue(App.settle(() -> demands[0] == 1, 5000));
		assertEquals(401, codes[0]);
	}

	@Test
	public void errorReplyReachesOnFailureWithItsMessage() {
		LaunchTest.register();
		Object[] failure = new Object[2];
		Server.friendAdd("nobody-here", new Server.ResponseCallback<com.bramevik.territorywars.models.User>() {
			public void success(com.bramevik.territorywars.models.User user) { }
			public void failure(int code, ErrorResponse error) { failure[0] = code; failure[1] = error; }
		});
		assertTrue(App.settle(() -> failure[0] != null, 5000));
		// Integer division accepts any 4xx status; for example 404 / 100 is 4.
		assertEquals(4, (int) failure[0] / 100);
		assertNotNull(((ErrorResponse) failure[1]).message);
	}

	@Test
	public void noServerGivesCodeZero() throws Exception {
		LaunchTest.register();
		int port;
		// Port 0 has the OS pick a free port; the socket closes at the end of the block, so
		// nothing listens there when the request is sent.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("territorywars.api.host", "http://localhost:" + port);
		Object[] failure = new Object[2];
		Server.getStatistics(1, new Server.ResponseCallback<com.bramevik.territorywars.api.models.StatisticsResponse>() {
			public void success(com.bramevik.territorywars.api.models.StatisticsResponse statistics) { }
			public void failure(int code, ErrorResponse error) { failure[0] = code; failure[1] = error; }
		});
		assertTrue(App.settle(() -> failure[0] != null, 5000));
		// With nothing listening, the failure comes with code 0 and no parsed error body, unlike
		// the HTTP error in the test above.
		assertEquals(0, failure[0]);
		assertNull(failure[1]);
	}

	@Test
	public void anonymousDemoGameLoadsWithoutAToken() {
		Game game = demoGame();
		assertFalse(game.tiles.isEmpty());
		assertEquals("AI", game.gameStatus.getOpponents().get(0).username);
	}

	@Test
	public void cacheKeepsEntriesFreshForFiveMinutesAndReloadsInvalidatedOnes() {
		Game game = demoGame();
		Monitor<Game> monitor = TwApp.cache().loadGame(game.gameStatus.gameId);
		// Injecting with a timestamp 4 minutes old still counts as fresh, and 6 minutes old counts
		// as stale, so the limit lies between the two.
		monitor.inject(minutesAgo(4), game);
		assertTrue(monitor.isFresh());
		monitor.inject(minutesAgo(6), game);
		assertFalse(monitor.isFresh());

		boolean[] invalidated = new boolean[1];
		monitor.watch(new Watcher<Game>() {
			public void changed(Game object) { }
			public void invalidated() { invalidated[0] = true; }
		});
		TwApp.cache().cacheInvalidateGame(game.gameStatus.gameId);
		// Checked right after the call with no settle, so invalidation calls watchers
		// synchronously and also clears the monitor's object.
		assertTrue(invalidated[0]);
		assertNull(monitor.object());
		TwApp.cache().loadGame(game.gameStatus.gameId);
		// The wait is on the earlier monitor, so this test expects a load after invalidation to
		// refill that same monitor.
		assertTrue(App.settle(monitor::resolved, 5000));
	}

	@Test
	public void trimMemoryDropsStaleEntriesOnlyAtModerateLevel() {
		Game game = demoGame();
		long id = game.gameStatus.gameId;
		TwApp.cache().loadGame(id).inject(minutesAgo(6), game);

		// At TRIM_MEMORY_BACKGROUND the 6-minute-old game is kept; only TRIM_MEMORY_MODERATE
		// removes stale entries.
		TwApp.instance().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
		assertEquals(1, TwApp.cache().getGames().size());
		TwApp.instance().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
		assertTrue(TwApp.cache().getGames().isEmpty());
	}

	/** A demo game created and loaded without a token, as the welcome screen's demo does. */
	private static Game demoGame() {
		TwApp.setLoggedIn(false);
		CreateGameResponse[] created = new CreateGameResponse[1];
		Server.createDemoGame(new Server.ResponseCallback<CreateGameResponse>() {
			public void success(CreateGameResponse response) { created[0] = response; }
			public void failure(int code, ErrorResponse error) { throw new AssertionError("demo: " + code); }
		});
		assertTrue(App.settle(() -> created[0] != null, 5000));
		Monitor<Game> game = TwApp.cache().loadGame(created[0].game.gameId, true);
		// A resolved game may still have no tiles, so the wait also needs the tile list before the
		// game is returned.
		assertTrue(App.settle(() -> game.resolved() && game.object().tiles != null, 5000));
		return game.object();
	}

	private static Date minutesAgo(int minutes) {
		// The 1000L makes the product a long; for 6 minutes the result is 360000 ms before now.
		return new Date(System.currentTimeMillis() - minutes * 60 * 1000L);
	}
}
