/*
 * Plays the game screen the way a player would. Each test registers, then creates or opens a game
 * through the app's server calls, taps tiles on the GameView and clicks its buttons. It then
 * checks titles, visible views, drawn texts and what the server returns afterwards. The fields a,
 * v and id hold the open activity, its board and the game's id. open sets all three, and created
 * overwrites id whenever a game is made, so fetch and the server calls act on whichever game was
 * made or opened last. Taps are placed from GameView's private render fields, read by reflection,
 * and draw and arrows read private state the same way.
 */
package com.bramevik.territorywars;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.*;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramevik.territorywars.api.models.*;
import com.bramevik.territorywars.cache.Monitor;
import com.bramevik.territorywars.game.GameView;
import com.bramevik.territorywars.game.TwMove;
import com.bramevik.territorywars.game.TwTile;
import com.bramevik.territorywars.lib.*;
import com.bramevik.territorywars.models.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The game screen, driven by taps on the board and its buttons against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest extends AppTest {
	private GameActivity a;
	private GameView v;
	/**
	 * Set by open from the gameId extra and by created from the server's answer; fetch and the
	 * direct server calls use it.
	 */
	private long id;

	@Test
	public void opensPracticeGameJustMadeWithBoardAndSettings() throws Exception {
		register(null);
		// The practice button starts the game through the app, so openStarted follows the activity
		// the app launches instead of opening by id.
		App.launch(CreateGameActivity.class, null).findViewById(R.id.practice).performClick();
		openStarted();
		assertEquals("Round 1", a.getSupportActionBar().getTitle());
		assertEquals("It's your turn", subtitle());
		// draw keeps every filled text; the counts, both player names and the tile-count fraction
		// must all be among them.
		assertTrue(draw().containsAll(List.of("10", "2", "You", "AI", "/ 1")));
		// Toggling the item flips the stored showTileCount from its default of true, and the
		// fraction is gone from the next draw.
		menu(R.string.show_tile_counts);
		assertFalse(a.getSharedPreferences("settings", 0).getBoolean("showTileCount", true));
		assertFalse(draw().contains("/ 1"));
		// Spreading two fingers must store a zoom above 1, the value read back when none is
		// stored.
		pinch();
		assertTrue(a.getSharedPreferences("settings", 0).getFloat("zoomFactor", 1) > 1);
	}

	@Test
	public void attackMoveReplaceClearAndClearTileReachServer() throws Exception {
		twoTiles();
		select(0, 0, 0, 1); // free: an attack, from all troops
		// The count starts at all 6 troops of (0,0).
		assertEquals("6", text(R.id.moveCount));
		assertTrue(shown(R.id.attack) && !shown(R.id.move) && !shown(R.id.moveRepeat));
		// One step down sends 5, so 1 stays on (0,0) for the move that follows.
		click(R.id.moveCountDec);
		click(R.id.attack);
		select(0, 0, 1, 0); // own: a move, from what the attack left
		assertTrue(shown(R.id.move) && !shown(R.id.attack) && shown(R.id.moveRepeat));
		click(R.id.move);
		// Arrows follow the board's list order: the attack with 5, then the move with the 1 left.
		assertEquals(List.of(5, 1), arrows());
		select(0, 0, 0, 1); // the same pair again replaces its move
		assertEquals("5", text(R.id.moveCount));
		click(R.id.moveCountDec);
		click(R.id.attack);
		// Replacing removes the old arrow and adds the new one at the end, so the move's 1 now
		// comes first and the new attack's 4 (5 minus one step) second.
		assertEquals(List.of(1, 4), arrows());
		// Both moves reached the server; the replaced pair still counts once.
		assertEquals(2, fetch(Moves.class).moves.size());
		select(0, 0, 0, 1);
		// moveClear drops only the selected pair's arrow, leaving the move.
		click(R.id.moveClear);
		assertEquals(List.of(1), arrows());
		// Tapping only the source tile offers clearTile, which here removes the last arrow from
		// (0,0).
		tap(0, 0);
		click(R.id.clearTile);
		assertEquals(List.of(), arrows());
		assertEquals(0, fetch(Moves.class).moves.size());
		select(1, 0, 2, 0);
		// No settle follows this click, so the pending state can be seen before the server
		// answers.
		a.findViewById(R.id.attack).performClick();
		assertTrue(TwApp.cache().getMoves(id).hasPendingMoves()); // until the attack is answered
		assertTrue(App.settle(() -> !TwApp.cache().getMoves(id).hasPendingMoves(), 3000));
	}

	@Test
	public void countStepsWithinTroopsAndRepeatAllBecomesInfinite() throws Exception {
		twoTiles();
		select(0, 0, 1, 0);
		click(R.id.moveCountInc);
		assertEquals("6", text(R.id.moveCount));
		a.findViewById(R.id.moveCountDec).performLongClick();
		assertEquals("0", text(R.id.moveCount));
		click(R.id.moveCountDec);
		assertEquals("0", text(R.id.moveCount));
		a.findViewById(R.id.moveCountInc).performLongClick();
		assertEquals("6", text(R.id.moveCount));
		a.findViewById(R.id.moveRepeat).performClick();
		assertEquals("\u221E", text(R.id.moveCount));
		a.findViewById(R.id.moveRepeat).performClick();
		assertEquals("6", text(R.id.moveCount));
	}

	@Test
	public void refusedMoveIsRevertedAndGameReloaded() throws Exception {
		practice(false, false);
		// The open screen has not heard of the forfeit, so it still lets a move be made.
		call(cb -> Server.gameForfeit(id, cb)); // from another device
		select(0, 0, 1, 0);
		a.findViewById(R.id.attack).performClick();
		// The arrow shows at once; once the server refuses it, the arrow is removed and the
		// reloaded game shows the loss.
		assertEquals(List.of(10), arrows());
		assertTrue(App.settle(() -> "You lost".equals(subtitle()), 3000));
		assertEquals(List.of(), arrows());
	}

	@Test
	public void upgradesTileInBoostedGame() throws Exception {
		practice(true, false);
		tap(0, 0);
		click(R.id.upgradeTile);
		click(R.id.upgradeTileDefence);
		// The wait ends once endTurn is enabled, taken here as the sign that the upgrade was
		// answered.
		assertTrue(App.settle(() -> a.findViewById(R.id.endTurn).isEnabled(), 3000));
		assertEquals(TwTile.TileType.Defence.ordinal(), fetch(Game.class).tiles.get(0).tileType);
		tap(0, 0);
		// A tile already upgraded no longer offers the upgrade button.
		assertFalse(shown(R.id.upgradeTile));
	}

	@Test
	public void endTurnWaitsForMovesThenReloadsNextRound() throws Exception {
		practice(false, false);
		select(0, 0, 1, 0);
		a.findViewById(R.id.attack).performClick();
		click(R.id.endTurn); // while the attack waits for its confirmation
		// Round 2 can only show after the queued attack and the end of turn are both handled by
		// the server.
		assertTrue(App.settle(() -> "Round 2".equals(a.getSupportActionBar().getTitle()), 5000));
		assertEquals("It's your turn", subtitle());
		assertEquals(1, fetch(Game.class).tiles.get(1).ownedByPlayerIndex);
	}

	@Test
	public void winningEndTurnShowsToast() throws Exception {
		register(null);
		call(cb -> Server.createPracticeGame(new CreateGameRequest(), created(cb)));
		int[][] path = { { 0, 0 }, { 1, 1 }, { 2, 2 }, { 3, 3 }, { 4, 4 }, { 5, 5 }, { 6, 5 } };
		for (int turn = 0; turn < 16; turn++) { // grow, then march all troops to the AI's corner
			// Turns 0 to 9 only end the turn; from turn 10 each turn moves one step along path,
			// e.g. turn 10 goes (0,0) to (1,1) and turn 15 goes (5,5) to (6,5), the tile the final
			// attack starts from.
			int[] s = path[Math.max(0, turn - 10)], d = path[Math.max(0, turn - 9)];
			if (turn >= 10)
				call(cb -> Server.gameMove(new Move(id, s[0], s[1], d[0], d[1], -1, true), cb));
			call(cb -> Server.gameEndTurn(id, ok(cb)));
			// Clears the stored moves after each end of turn, before the next turn's move is sent.
			call(cb -> Server.gameClearMoves(id, cb));
		}
		open(id);
		select(6, 5, 7, 5);
		click(R.id.attack);
		// The attack from (6,5) onto (7,5) must end the game, shown in the subtitle and in a
		// toast.
		click(R.id.endTurn);
		assertTrue(App.settle(() -> "You won".equals(subtitle()), 5000));
		assertEquals("You won!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearTurnAsksWithFourMoves() throws Exception {
		twoTiles();
		for (int[] m : new int[][] { { 0, 0, 0, 1 }, { 0, 0, 1, 1 }, { 1, 0, 2, 0 }, { 1, 0, 2, 1 } }) {
			select(m[0], m[1], m[2], m[3]);
			// The long press sets the count to 0 and one step up makes it 1, so each of the four
			// attacks sends a single troop.
			a.findViewById(R.id.moveCountDec).performLongClick();
			click(R.id.moveCountInc);
			click(R.id.attack);
		}
		assertEquals(4, fetch(Moves.class).moves.size());
		// With four moves queued the clear asks first; confirm presses the dialog's positive
		// button.
		click(R.id.clearTurn);
		confirm();
		assertEquals(List.of(), arrows());
		assertEquals(0, fetch(Moves.class).moves.size());
	}

	@Test
	public void forfeitAsksThenRematchOpensNewPracticeGame() throws Exception {
		practice(false, false);
		long old = id;
		menu(R.string.forfeit);
		confirm();
		assertTrue(App.settle(() -> shown(R.id.rematch), 3000));
		assertEquals("You lost", subtitle());
		// Once the game is over the forfeit item is hidden.
		assertFalse(App.item(a, R.string.forfeit).isVisible());
		click(R.id.rematch);
		openStarted();
		// The rematch of a practice game is a new game, opened through MainActivity like a fresh
		// one.
		assertNotEquals(old, id);
		assertEquals("It's your turn", subtitle());
	}

	@Test
	public void playersDialogTogglesFriendsAndRematchInvitesSameOpponent() throws Exception {
		register("bob");
		register("alice");
		call(cb -> Server.friendAdd("bob", ok(cb)));
		// alice registered last, so she creates the game against bob while he is already her
		// friend.
		long game = create("bob");
		Activity main = App.launch(MainActivity.class, null); // opened from the menu's list
		ListView games = (ListView) main.findViewById(R.id.gameList);
		// Clicks the row whose item id is the new game's, as a user would from the list.
		for (int i = 0; i < games.getCount(); i++)
			if (games.getItemIdAtPosition(i) == game)
				shadowOf(games).performItemClick(i);
		open((GameActivity) App.follow(main, 3000));
		menu(R.string.players);
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Row 1 holds bob, and its check mark mirrors the friend list.
		CheckedTextView bob = (CheckedTextView) list.getAdapter().getView(1, null, list);
		assertEquals("bob", bob.getText().toString());
		assertTrue(bob.isChecked());
		// Each click toggles the friendship on the server: the first removes bob, the second adds
		// him back.
		shadowOf(list).performItemClick(1);
		App.settle(500);
		assertTrue(fetch(Player.class).friends.isEmpty());
		shadowOf(list).performItemClick(1);
		App.settle(500);
		assertEquals("bob", fetch(Player.class).friends.get(0).username);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		menu(R.string.forfeit);
		confirm();
		assertTrue(App.settle(() -> shown(R.id.rematch), 3000));
		click(R.id.rematch);
		openStarted();
		// A rematch against a person waits for them to join, and the new game keeps bob as the
		// second player.
		assertEquals("Waiting for the game to start", subtitle());
		assertEquals("bob", fetch(Game.class).gameStatus.players.get(1).username);
	}

	@Test
	public void demoGameHidesChatAndForgetsItsIdWhenOver() throws Exception {
		Activity login = App.launch(LoginActivity.class, null);
		// No register call precedes the demo button here.
		login.findViewById(R.id.welcomeDemo).performClick();
		open((GameActivity) App.follow(login, 5000));
		assertFalse(shown(R.id.chat));
		assertTrue(shown(R.id.demoGame));
		// The demo game's id is stored under demoGameId while it runs and reset to 0 once it is
		// lost.
		assertEquals(id, a.getSharedPreferences("demo", 0).getLong("demoGameId", 0));
		menu(R.string.forfeit);
		confirm();
		assertTrue(App.settle(() -> "You lost".equals(subtitle()), 3000));
		assertEquals(0, a.getSharedPreferences("demo", 0).getLong("demoGameId", 0));
	}

	@Test
	public void fogOfWarDrawsOnlyAroundOwnTilesAndOwnCount() throws Exception {
		practice(false, true);
		// the tile (0,0) and its three neighbours; the players column with only your count
		assertEquals(List.of("10", "2", "2", "2", "1", "2", "You", "/ 1", "AI"), draw());
	}

	// ---- helpers ----

	private interface Call {
		/**
		 * Starts one request with the callback that call supplies.
		 */
		void run(Server.Callback cb);
	}

	/**
	 * Runs one request and waits, through App.settle, until its success callback fires; a failure
	 * fails the test with the code and message, and no answer within 5 seconds fails the
	 * assertion.
	 */
	private void call(Call c) {
		// A one-element array lets the anonymous callback set a flag the polling lambda can read.
		boolean[] done = new boolean[1];
		c.run(new Server.Callback() {
			public void success() { done[0] = true; }
			public void failure(int code, ErrorResponse e) { fail(code + " " + (e != null ? e.message : "")); }
		});
		assertTrue(App.settle(() -> done[0], 5000));
	}

	/**
	 * Adapts a response callback to the plain one call expects, dropping the response object.
	 */
	private static <T> Server.ResponseCallback<T> ok(Server.Callback cb) {
		return new Server.ResponseCallback<T>() {
			public void success(T object) { cb.success(); }
			public void failure(int code, ErrorResponse e) { cb.failure(code, e); }
		};
	}

	private void register(String name) {
		call(cb -> Server.register(name, null, cb));
	}

	/**
	 * Registers, creates a practice game with the given options and opens it; created stores the
	 * id before open reads it.
	 */
	private void practice(boolean boostedTiles, boolean fogOfWar) {
		register(null);
		CreateGameRequest request = new CreateGameRequest();
		request.boostedTiles = boostedTiles;
		request.fogOfWar = fogOfWar;
		call(cb -> Server.createPracticeGame(request, created(cb)));
		open(id);
	}

	private long create(String opponent) {
		CreateGameRequest request = new CreateGameRequest();
		request.opponent1 = opponent;
		call(cb -> Server.createGame(request, created(cb)));
		return id;
	}

	/**
	 * Stores the new game's id before signalling success, so code after call already sees it.
	 */
	private Server.ResponseCallback<CreateGameResponse> created(Server.Callback cb) {
		return new Server.ResponseCallback<CreateGameResponse>() {
			public void success(CreateGameResponse r) { id = r.game.gameId; cb.success(); }
			public void failure(int code, ErrorResponse e) { cb.failure(code, e); }
		};
	}

	/** A practice game whose first turn took (1,0) with 5 troops: (0,0) and (1,0) then hold 6 and 4. */
	private void twoTiles() throws Exception {
		practice(false, false);
		select(0, 0, 1, 0);
		for (int i = 0; i < 5; i++)
			click(R.id.moveCountDec);
		click(R.id.attack);
		click(R.id.endTurn);
		// Waits for the next round and for endTurn to be enabled again, so the test resumes only
		// when moves can be made.
		assertTrue(App.settle(() -> "Round 2".equals(a.getSupportActionBar().getTitle())
				&& a.findViewById(R.id.endTurn).isEnabled(), 5000));
	}

	/** Follows the app as it opens a game through MainActivity (TwApp.startGame). */
	private void openStarted() {
		Intent[] next = new Intent[1];
		// Polls the application's queue of started activities until the app asks for one, then
		// launches MainActivity with that intent and follows it to the GameActivity it opens.
		assertTrue(App.settle(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000));
		open((GameActivity) App.follow(App.launch(MainActivity.class, next[0]), 5000));
	}

	private void open(long game) {
		open(App.launch(GameActivity.class, new Intent().putExtra("gameId", game)));
	}

	private void open(GameActivity activity) {
		a = activity;
		// Reading the id back from the intent also covers games the app opened itself, such as a
		// rematch.
		id = a.getIntent().getLongExtra("gameId", 0);
		v = (GameView) a.findViewById(R.id.gameView);
		// The game counts as loaded once its loading status view is no longer shown.
		assertTrue(App.settle(() -> !shown(R.id.loadStatus), 5000));
	}

	private <T extends Response> T fetch(Class<T> c) {
		// Player data is fetched without a game id; every other type is fetched for the current
		// game.
		Monitor<T> m = c == Player.class ? new Monitor<T>(c) : new Monitor<T>(id, c);
		m.get(true);
		// Waits until the monitor stops loading, then hands back its object.
		assertTrue(App.settle(() -> !m.isLoading(), 5000));
		return m.object();
	}

	private CharSequence subtitle() {
		return a.getSupportActionBar().getSubtitle();
	}

	private boolean shown(int view) {
		return a.findViewById(view).isShown();
	}

	private String text(int view) {
		return ((TextView) a.findViewById(view)).getText().toString();
	}

	private void click(int view) {
		// performClick returns false when the view has no click listener, so a button without a
		// handler fails the test.
		assertTrue(a.findViewById(view).performClick());
		App.settle(300);
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.settle(300);
	}

	private void menu(int title) {
		// An item that is not visible is not selected; the helper then only waits.
		if (App.item(a, title).isVisible())
			a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, App.item(a, title));
		App.settle(300);
	}

	private Object field(String name) throws Exception {
		// The name must match a private GameView field; the value is read from the current board.
		Field f = GameView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(v);
	}

	private float f(String name) throws Exception {
		return (Float) field(name);
	}

	private void select(int column, int row, int targetColumn, int targetRow) throws Exception {
		tap(column, row);
		tap(targetColumn, targetRow);
	}

	/** Taps the tile's centre, placed on the screen as toGameCoord reads it back. */
	private void tap(int column, int row) throws Exception {
		// w is the width of one tile column; scale turns board units into pixels with the saved
		// zoom and the screen density.
		float w = (float) (30 * Math.sqrt(3)), scale = f("zoomFactor") * v.getResources().getDisplayMetrics().density;
		// Each row shifts its tiles half a column left; the board is centred by half its render
		// size, moved by its offset and pan, scaled, then centred on the view. E.g. for (0,0) with
		// no offset or pan, x = (0.5w - renderWidth/2) * scale + viewWidth/2.
		float x = ((column + 0.5f) * w - row * w / 2 - f("renderWidth") / 2 + f("renderOffsetX") + f("renderMoveX"))
				* scale + v.getWidth() / 2;
		// Rows step 45 units down from a first centre at 30, then get the same centring and
		// scaling as x.
		float y = (30 + row * 45 - f("renderHeight") / 2 + f("renderOffsetY") + f("renderMoveY")) * scale + v.getHeight() / 2;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up at the same point, 50 ms apart, with no move between them.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		App.settle(100);
	}

	/** Two fingers spreading apart. */
	private void pinch() {
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// The second pointer needs its own id so the view tracks two separate fingers.
		p[1].id = 1;
		c[0].y = c[1].y = 180;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 180, 0));
		for (int step = 0; step <= 10; step++) {
			// Each step moves the fingers 10 px further apart: from 150 and 170 at step 0 to 50
			// and 270 at step 10.
			c[0].x = 150 - step * 10;
			c[1].x = 170 + step * 10;
			// 0x100 puts pointer index 1 into the action, so the first event adds the second
			// finger and the last lifts it; the steps between are moves.
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | 0x100 : step == 10 ? MotionEvent.ACTION_POINTER_UP | 0x100 : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(0, step * 20 + 20, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// The final ACTION_UP lifts the first finger and ends the gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 260, MotionEvent.ACTION_UP, 150, 180, 0));
	}

	/** The counts on the move arrows the board holds. */
	@SuppressWarnings("unchecked")
	private List<Integer> arrows() throws Exception {
		List<Integer> counts = new ArrayList<Integer>();
		// twMoves is GameView's private move list; the counts keep its order.
		for (TwMove m : (List<TwMove>) field("twMoves"))
			counts.add(m.troops);
		return counts;
	}

	/** Draws the board as its surface would be drawn; returns the texts filled in. */
	private List<String> draw() throws Exception {
		List<String> texts = new ArrayList<String>();
		// Only drawText is overridden: texts drawn with a fill paint are collected, those drawn
		// with a stroke paint are left out.
		Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				if (paint.getStyle() == Paint.Style.FILL)
					texts.add(text);
			}
		};
		// Calls GameView's private doDraw once, so the list holds only this one frame's texts.
		java.lang.reflect.Method doDraw = GameView.class.getDeclaredMethod("doDraw", Canvas.class);
		doDraw.setAccessible(true);
		doDraw.invoke(v, canvas);
		return texts;
	}
}
