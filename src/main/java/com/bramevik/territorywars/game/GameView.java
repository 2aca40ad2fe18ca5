/*
 * Draws a hex-tile board on a SurfaceView and turns touches into tile selections reported through
 * EventListener. setGame builds TwTile wrappers and the board bounds from the Game, then
 * regenerateMoves replays the pending Moves onto tile troop counts and builds TwMove arrows. Every
 * state change ends in onRenderGame, which draws only while the surface exists. Drags pan via
 * renderMoveX/Y and pinches change zoomFactor; taps are mapped back to board coordinates by
 * toGameCoord, which inverts the transforms in doDraw. A listener must be set before setGame or
 * any tap, because regenerateTiles and the click paths call it directly.
 */
package com.bramevik.territorywars.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bramevik.territorywars.lib.R;
import com.bramevik.territorywars.lib.Tutorial;
import com.bramevik.territorywars.models.Game;
import com.bramevik.territorywars.models.GamePlayer;
import com.bramevik.territorywars.models.GameStatus;
import com.bramevik.territorywars.models.GameTile;
import com.bramevik.territorywars.models.Move;
import com.bramevik.territorywars.models.Moves;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	// ---- Public types ----

	public static interface EventListener {
		void onTileSelected(boolean showAttackButton, boolean canBoost);
		void onMovePossible(int movingTroops, int totalTroops, boolean isRepeating, boolean showAttackButton);
		void onAttackPossible(int attackingTroops, int totalTroops);
		void onCancel();
	}

	// ---- Private variables ----

	private Game game = null;
	/**
	 * Pending moves replayed over tile troops by regenerateMoves; null means no moves.
	 */
	private Moves moves = null;

	private SurfaceHolder holder;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed. While false, onRenderGame draws
	 * nothing, and surfaceCreated repaints once the surface exists.
	 */
	private boolean isSurfaceReady = false;

	private TwResources resources;

	/**
	 * Board extent in board units, padded, and the shift (minus the minimum corner) that puts the
	 * board's top-left at the origin.
	 */
	private float renderWidth = 0;
	private float renderHeight = 0;
	private float renderOffsetX = 0;
	private float renderOffsetY = 0;

	/**
	 * Pan offset in board units, clamped to plus or minus half the board size while dragging.
	 * regenerateTiles treats 0,0 as "not yet positioned" and centres on the player's own tiles.
	 */
	private float renderMoveX = 0;
	private float renderMoveY = 0;

	private List<TwTile> twTiles = new ArrayList<TwTile>();
	/**
	 * Indexed directly by TwTile.player; the legend reads entries 1 to numberOfPlayers.
	 */
	private int[] tileCount = new int[5];
	private boolean tileCountsVisible = true;

	private List<TwMove> twMoves = new ArrayList<TwMove>();

	/**
	 * activeTile is the selected own tile; targetTile is a neighbour chosen as the destination and
	 * is only set while activeTile is set.
	 */
	private TwTile activeTile = null;
	private TwTile targetTile = null;

	/**
	 * Last processed pointer position, used for incremental drag deltas.
	 */
	private float xTouch;
	private float yTouch;

	/**
	 * Position at ACTION_DOWN, used for the 30-pixel drag threshold.
	 */
	private float xClickOffset;
	private float yClickOffset;

	private EventListener listener;

	private ScaleGestureDetector scaleGestureDetector;
	/**
	 * Kept within 0.5 to 3.0 by ScaleListener and saved under "zoomFactor".
	 */
	private float zoomFactor = 1.0f;

	/**
	 * isZooming blocks panning and taps until the next ACTION_UP. isMoving marks a gesture as a
	 * drag so its UP is not treated as a tap.
	 */
	private boolean isZooming = false;
	private boolean isMoving = false;

	/**
	 * Decorative tiles, seeded from the game id so the same game always shows the same layout.
	 */
	private List<TwTile> bgTiles = new ArrayList<TwTile>();

	// ---- Constructors ----

	public GameView(Context context) {
		super(context);
		init(context);
	}

	public GameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	// ---- Public methods ----

	public void clearSelection() {
		targetTile = null;
		activeTile = null;
		// Tells the listener to hide its panel, then repaints without highlights.
		listener.onCancel();
		onRenderGame();
	}

	public TwTile getActiveTile() {
		return this.activeTile;
	}

	public TwTile getTargetTile() {
		return this.targetTile;
	}

	public boolean isTileCountsVisible() {
		return tileCountsVisible;
	}

	public void onRenderGame() {
		if(isSurfaceReady) {
			Canvas c = null;
			try {
				// lockCanvas can return null; unlocking in finally posts the canvas even if doDraw
				// throws, but only when a canvas was obtained.
				c = holder.lockCanvas();
				synchronized (holder) {
					if(c != null) {
						doDraw(c);
					}
				}
			}
			finally {
				if(c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The scale detector sees every event first, so onScale can set isZooming before the rest
		// of this gesture is handled.
		scaleGestureDetector.onTouchEvent(ev);

		if(isZooming) {
			if(ev.getAction() == MotionEvent.ACTION_UP) {
				isZooming = false;
				isMoving = false;
			}
		}
		else {
			if(ev.getAction() == MotionEvent.ACTION_DOWN) {
				xTouch = ev.getX();
				yTouch = ev.getY();

				xClickOffset = xTouch;
				yClickOffset = yTouch;
			}
			else if(ev.getAction() == MotionEvent.ACTION_MOVE) {
				if(!isMoving) {
					// A finger that wanders 20px and lifts is still a tap. Passing 30px on either
					// axis turns the gesture into a pan, and it stays a pan until UP.
					if(Math.abs(ev.getX() - xClickOffset) > 30 || Math.abs(ev.getY() - yClickOffset) > 30) {
						isMoving = true;
					}
				}

				if(isMoving) {
					// Screen pixels are converted to board units. Example: a 40px drag at zoom 2
					// with densityScale 2 pans 10 units.
					renderMoveX += (ev.getX() - xTouch) / (zoomFactor * resources.densityScale);
					renderMoveY += (ev.getY() - yTouch) / (zoomFactor * resources.densityScale);

					// Keeps the board centre within half a board of the screen centre.
					if(renderMoveX > renderWidth / 2) {
						renderMoveX = renderWidth / 2;
					}
					else if(renderMoveX < -renderWidth / 2) {
						renderMoveX = -renderWidth / 2;
					}

					if(renderMoveY > renderHeight / 2) {
						renderMoveY = renderHeight / 2;
					}
					else if(renderMoveY < -renderHeight / 2) {
						renderMoveY = -renderHeight / 2;
					}

					onRenderGame();
					xTouch = ev.getX();
					yTouch = ev.getY();
				}
			}
			else if(ev.getAction() == MotionEvent.ACTION_UP) {
				// Taps select only in a started, unfinished game in which this player is not out.
				if(!isMoving && game != null && !game.gameStatus.isOut() && game.gameStatus.isStarted() &&
						!game.gameStatus.isFinished()) {
					doClick(new Vector2(ev.getX(), ev.getY()));
				}
				isMoving = false;
			}
		}

		// Always consumes the event so MOVE and UP keep arriving.
		return true;
	}

	public void refreshMoves() {
		regenerateMoves();
		onRenderGame();
	}

	public void setEventListener(EventListener listener) {
		this.listener = listener;
	}

	public void setGame(Game game) {
		Log.d("GameView", "Game changed");

		// The background is rebuilt only when the game id changes, so refreshing the same game
		// keeps its decoration. Only the old game is null-checked.
		if(this.game == null || this.game.gameStatus == null || this.game.gameStatus.gameId !=
				game.gameStatus.gameId) {
			regenerateBg(game.gameStatus.gameId);
		}

		this.game = game;
		// Must precede regenerateTiles and regenerateMoves, which use playerIndex for own-tile
		// bounds and attack detection.
		resources.playerIndex = game.gameStatus.playerIndex;

		regenerateTiles();
		regenerateMoves();
		onRenderGame();
	}

	public void setMoves(Moves moves) {
		this.moves = moves;

		regenerateMoves();
		onRenderGame();
	}

	public void setTileCountsVisible(boolean tileCountsVisible) {
		this.tileCountsVisible = tileCountsVisible;
		onRenderGame();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		onRenderGame();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		isSurfaceReady = true;
		onRenderGame();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		isSurfaceReady = false;
	}

	// ---- Inner classes ----

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector sgd) {
			// Example: a step of 1.2 at zoom 2.8 gives 3.36, which is clamped to 3.0. Each step is
			// written to preferences with a synchronous commit.
			zoomFactor *= sgd.getScaleFactor();
			zoomFactor = Math.max(0.5f, Math.min(zoomFactor, 3.0f));
			isZooming = true;
			getContext().getSharedPreferences("settings", 0).edit().putFloat("zoomFactor",
					zoomFactor).commit();
			onRenderGame();
			return true;
		}
	}

	// ---- Private methods ----

	private void doClick(TwTile item) {
		Tutorial.hide("gameIntro", getContext());

		boolean showPanel = true;
		// With a selection, a tap on a neighbour targets it, whether owned or not. A tap on an own
		// non-neighbour or on the current target reselects. Anything else clears the selection,
		// including empty space. Without a selection, only own tiles can be selected.
		if(item != null) {
			if(activeTile != null) {
				if(item.isNeighbour(activeTile)) {
					showPanel = false;
					setTargetTile(item);
				}
				else if(item != activeTile) {
					if(item.player == resources.playerIndex || item == targetTile) {
						showPanel = false;
						setActiveTile(item);
					}
				}
			}
			else {
				if(item.player == resources.playerIndex) {
					showPanel = false;
					setActiveTile(item);
				}
			}
		}

		if(showPanel) {
			activeTile = null;
			targetTile = null;
			listener.onCancel();
		}
		onRenderGame();
	}

	private void doClick(Vector2 c) {
		c = toGameCoord(c);

		TwTile item = null;
		// Picks the nearest tile centre within a squared distance of 900 (30 units). Example: a
		// tap 20 units from a centre (400) hits it; 31 units (961) hits nothing, which clears the
		// selection.
		float dist = 1000000;

		for(TwTile i : twTiles) {
			Vector2 p = c.subtract(i.center);
			float dp = p.getLength2();

			if(dp < dist && dp < 900) {
				dist = dp;
				item = i;
			}
		}

		doClick(item);
	}

	private void doDraw(Canvas c) {
		if(resources == null) {
			return;
		}

		c.drawPaint(resources.backgroundPaint);
		if(game == null) {
			return;
		}

		GameStatus status = game.gameStatus;

		c.save();

		// Order: screen centre, zoom, density, pan plus offset, then minus half the board, so with
		// no pan the board centre sits at the screen centre. toGameCoord applies the inverse.
		c.translate(c.getWidth() / 2, c.getHeight() / 2);
		c.scale(zoomFactor, zoomFactor);
		c.scale(resources.densityScale, resources.densityScale);

		c.translate(renderOffsetX + renderMoveX, renderOffsetY + renderMoveY);
		c.translate(-renderWidth / 2, -renderHeight / 2);

		// Under fog, the whole view is filled with fog and each own tile then renders its fog
		// cut-out. Otherwise the parallax background is drawn.
		if(status.fogOfWar) {
			c.drawPaint(resources.fogPaint);

			for(TwTile i : twTiles) {
				if(i.player == status.playerIndex) {
					i.renderFog(c, resources);
				}
			}
		}
		else {
			// The background shrinks as the board zooms in. Example: zoom 1 gives 1.4, zoom 2
			// gives about 0.86, zoom 0.5 gives about 2.27. Translating by half the pan backwards
			// leaves it moving at half speed.
			float backgroundZoom = 1.4f * (float)Math.pow(zoomFactor, -0.7);

			c.save();

			c.translate(-renderMoveX / 2, -renderMoveY / 2);
			c.scale(backgroundZoom, backgroundZoom);

			for(TwTile i : bgTiles) {
				i.renderBg(c, resources);
			}

			c.restore();
		}

		for(TwTile i : twTiles) {
			i.render(c, resources, activeTile);
		}

		// Strokes are drawn after all tiles so neighbouring tiles do not cover the outlines.
		if(activeTile != null) {
			activeTile.renderStroke(c, resources, resources.selectedTileStroke);
		}

		if(targetTile != null) {
			targetTile.renderStroke(c, resources, resources.attackTileStroke);
		}

		for(TwMove i : twMoves) {
			i.render(c, resources);
		}

		// Back in screen space, the legend is scaled by density but not zoom, so it stays fixed
		// while the board moves. Each 82.5-unit row at 0.4 scale spans 33 density-independent
		// pixels.
		c.restore();

		int numberOfPlayers = status.numberOfPlayers;

		c.save();

		c.scale(resources.densityScale, resources.densityScale);

		c.scale(0.4f, 0.4f);
		c.translate(60, 60);

		c.save();
		c.translate(0, 120);

		for(int i = 0; i < numberOfPlayers; i++) {
			// nextPlayerIndex is 1-based and the loop index is 0-based.
			boolean showGlow = status.nextPlayerIndex == i + 1;

			if(showGlow) {
				Path glowPath = new Path();
				glowPath.moveTo(45, 22);
				glowPath.lineTo(300, 22);

				c.drawPath(glowPath, resources.currentPlayerStroke);
			}

			c.drawPath(resources.tilePath, resources.backgroundStroke);
			GamePlayer player = status.getPlayer(i + 1);

			if(player != null && !player.isOut) {
				c.drawPath(resources.tilePath, resources.pFill[resources.toColor(player.index) -
						1]);
			}
			else {
				// Players that are out, or not yet joined, get outFill.
				c.drawPath(resources.tilePath, resources.outFill);
			}

			c.save();

			if(showGlow) {
				c.scale(1.5f, 1.5f);
			}
			else {
				c.scale(1.25f, 1.25f);
			}

			if(showGlow) {
				c.drawPath(resources.tilePath, resources.currentPlayerFill);
			}

			c.drawText(Integer.toString(i + 1), 0.0f, resources.textPaint.getTextSize() / 3,
					resources.textPaint);
			c.restore();

			c.translate(0, 82.5f);
		}

		c.restore();

		String you = getContext().getString(R.string.you);

		c.save();

		float yOffset = resources.textPaint.getTextSize() / 3;
		// toPlayerIndex(1) always yields resources.playerIndex, so this is the own 0-based row.
		// Example: player 3 labels row 2 as "you".
		int myPlayerIndex = toPlayerIndex(1) - 1;
		c.translate(45, 120);

		for(int i = 0; i < numberOfPlayers; i++) {
			c.save();
			c.scale(2.0f, 2.0f);

			GamePlayer player = status.getPlayer(i + 1);

			String playerText = null;
			if(i == myPlayerIndex) {
				playerText = you;
			}
			else if(player == null) {
				playerText = getContext().getString(R.string.waiting_for_opponent);
			}
			else {
				playerText = player.username;
			}

			// Drawing with the stroke paint first, then the fill, outlines the text against the
			// board.
			c.drawText(playerText, 0.0f, yOffset, resources.backgroundStroke);
			c.drawText(playerText, 0.0f, yOffset, resources.lightTextPaint);

			// Under fog, opponents' counts are hidden so the legend does not reveal their
			// territory size.
			if(tileCountsVisible && (!game.gameStatus.fogOfWar || i == myPlayerIndex)) {
				float xOffset = resources.textPaint.measureText(playerText + " ");

				c.save();
				c.translate(xOffset, yOffset);
				c.scale(0.8f, 0.8f);

				String titleCountText = "/ " + tileCount[i + 1];

				c.drawText(titleCountText, 0.0f, 0.0f, resources.backgroundStroke);
				c.drawText(titleCountText, 0.0f, 0.0f, resources.lightTextPaint);

				c.restore();
			}

			c.restore();
			c.translate(0, 82.5f);
		}

		c.restore();
	}

	/**
	 * Linear search; null when no tile has that column and row, which regenerateMoves uses to skip
	 * the move.
	 */
	private TwTile findTile(int column, int row) {
		for(TwTile i : twTiles) {
			if(i.column == column && i.row == row) {
				return i;
			}
		}
		return null;
	}

	private void init(Context context) {
		setBackgroundColor(Color.TRANSPARENT);

		holder = getHolder();
		holder.addCallback(this);

		scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

		float density = context.getResources().getDisplayMetrics().density;

		SharedPreferences settings = getContext().getSharedPreferences("settings", 0);
		// Only the upper bound is applied to the saved value here; the lower bound is applied on
		// the first pinch.
		zoomFactor = settings.getFloat("zoomFactor", 1.0f);

		if(zoomFactor > 3.0f) {
			zoomFactor = 3.0f;
		}

		resources = new TwResources(density, getResources());

		Log.d("GameView", "Density is " + density + " with scale factor " +
				resources.densityScale);
	}

	private void regenerateBg(long randomSeed) {
		List<TwTile> tiles = new ArrayList<TwTile>();
		GameTile data = new GameTile();

		int range = 14;
		int offset = -7;
		int tileCount = 100;
		Random random = new Random(randomSeed);

		// 100 positions in columns and rows -7 to 6, drawn from a Random seeded with the game id;
		// positions may repeat.
		for(int i = 0; i < tileCount; i++) {
			data.column = random.nextInt(range) + offset;
			data.row = random.nextInt(range) + offset;
			tiles.add(new TwTile(data));
		}

		bgTiles = tiles;
	}

	private void regenerateMoves() {
		Log.d(getClass().getSimpleName(), "Regenerate moves");
		twMoves = new ArrayList<TwMove>();

		// Resets troops first so replaying the moves is not cumulative across calls.
		for(TwTile i : twTiles) {
			i.troops = i.originalTroops;
		}

		if(moves != null) {
			for(Move i : moves.moves) {
				TwTile item1 = findTile(i.srcColumn, i.srcRow);
				TwTile item2 = findTile(i.dstColumn, i.dstRow);

				if(item1 == null || item2 == null) {
					continue;
				}

				// A move counts as an attack when the destination is not owned by this player.
				boolean isAttack = item2.player != resources.playerIndex;
				int thisItemTroops;

				// A repeating move with -1 takes whatever the source has left after earlier moves
				// in the list. Example: source 10, a move of 4 leaves 6, then the -1 move takes 6
				// and leaves 0.
				if(i.isRepeating && i.troops == -1) {
					thisItemTroops = item1.troops;
					item1.troops = 0;
				}
				else {
					thisItemTroops = i.troops;
					item1.troops -= thisItemTroops;
				}

				// The arrow sits at the midpoint of the two tile centres.
				twMoves.add(new TwMove(item1.center.add(item2.center).scale(0.5f), i,
						thisItemTroops, isAttack));
			}
		}
	}

	private void regenerateTiles() {
		Log.d(getClass().getSimpleName(), "Regenerate tiles");
		List<TwTile> tiles = new ArrayList<TwTile>();

		if(game == null || game.tiles == null) {
			// This early return leaves twTiles and the selection unchanged and does not notify the
			// listener.
			return;
		}

		// Bounds are padded by half a hex width (TwTile.tileXDelta, 30·√3 ≈ 51.96) horizontally
		// and by a radius vertically.

		int numberOfTiles = game.tiles.size();

		// With an empty tile list, twTiles becomes empty but the bounds and counts keep their
		// previous values.
		if(numberOfTiles > 0) {
			tileCount = new int[5];
			boolean isFirst = true;
			boolean isPFirst = true;

			float minX = 0, maxX = 0, minY = 0, maxY = 0;
			float pminX = 0, pmaxX = 0, pminY = 0, pmaxY = 0;

			for(GameTile i : game.tiles) {
				TwTile item = new TwTile(i);
				tiles.add(item);
				tileCount[item.player]++;

				if(item.player == resources.playerIndex) {
					if(isPFirst) {
						pmaxY = pminY = item.center.y;
						pmaxX = pminX = item.center.x;
						isPFirst = false;
					}
					else {
						// else-if is enough because the first tile sets both min and max, and a
						// value cannot be below min and above max at once.
						if(item.center.x < pminX) {
							pminX = item.center.x;
						}
						else if(item.center.x > pmaxX) {
							pmaxX = item.center.x;
						}
						if(item.center.y < pminY) {
							pminY = item.center.y;
						}
						else if(item.center.y > pmaxY) {
							pmaxY = item.center.y;
						}
					}
				}

				if(isFirst) {
					maxX = item.center.x;
					minX = item.center.x;

					maxY = item.center.y;
					minY = item.center.y;

					isFirst = false;
				}
				else {
					if(item.center.x < minX) {
						minX = item.center.x;
					}
					else if(item.center.x > maxX) {
						maxX = item.center.x;
					}

					if(item.center.y < minY) {
						minY = item.center.y;
					}
					else if(item.center.y > maxY) {
						maxY = item.center.y;
					}
				}
			}

			minX -= TwTile.tileXDelta / 2;
			maxX += TwTile.tileXDelta / 2;
			minY -= TwResources.TILE_RADIUS;
			maxY += TwResources.TILE_RADIUS;

			pminX -= TwTile.tileXDelta / 2;
			pmaxX += TwTile.tileXDelta / 2;
			pminY -= TwResources.TILE_RADIUS;
			pmaxY += TwResources.TILE_RADIUS;

			renderWidth = maxX - minX;
			renderHeight = maxY - minY;

			renderOffsetX = -minX;
			renderOffsetY = -minY;

			// Runs only while the pan is 0,0; the result puts the centre of the own tiles'
			// bounding box at the screen centre. This value is not clamped.
			if(renderMoveX == 0 && renderMoveY == 0) {
				renderMoveX = -pminX + minX - (pmaxX - pminX - renderWidth) / 2;
				renderMoveY = -pminY + minY - (pmaxY - pminY - renderHeight) / 2;
			}
		}

		// New TwTile objects replace the old ones, so any selection pointing at old objects is
		// dropped.
		listener.onCancel();
		activeTile = null;
		targetTile = null;
		this.twTiles = tiles;
	}

	private void setActiveTile(TwTile item) {
		activeTile = item;
		targetTile = null;

		boolean showRecallButton = true;

		// The recall flag becomes false as soon as the active tile already has an outgoing move;
		// it is passed as the showAttackButton argument.
		for(TwMove i : twMoves) {
			if(i.srcColumn == activeTile.column && i.srcRow == activeTile.row) {
				showRecallButton = false;
			}
		}

		// Boosting needs at least 5 troops before moves, this player's turn, boostedTiles enabled
		// and a Regular tile.
		boolean canBoost = activeTile.originalTroops >= 5 && game.gameStatus.isPlayersTurn() &&
				game.gameStatus.boostedTiles && activeTile.type == TwTile.TileType.Regular;

		// With no move to recall and no boost, the panel is hidden through onCancel.
		if(!showRecallButton || canBoost) {
			listener.onTileSelected(showRecallButton, canBoost);
		}
		else {
			listener.onCancel();
		}
	}

	private void setTargetTile(TwTile item) {
		// Starts from the troops left after all moves. If a move to this target exists,
		// currentValue becomes its intended count and total adds back what it took. Example: 10
		// troops with a move of 4 gives current 4 and total 10. For a -1 move, originalTroops is
		// added instead.
		int currentValue = activeTile.troops;
		int totalValue = activeTile.troops;
		boolean isRepeating = false;
		boolean showMoveButton = true;

		targetTile = item;

		for(TwMove i : twMoves) {
			if(i.srcColumn == activeTile.column && i.srcRow == activeTile.row) {
				if(i.dstColumn == targetTile.column && i.dstRow == targetTile.row) {
					currentValue = i.intendedTroops;
					isRepeating = i.isRepeating;

					if(currentValue == -1) {
						totalValue += activeTile.originalTroops;
					}
					else {
						totalValue += currentValue;
					}
				}
				else {
					// The move button is hidden when the source already moves to some other tile.
					showMoveButton = false;
				}
			}
		}

		if(targetTile.player == resources.playerIndex) {
			listener.onMovePossible(currentValue, totalValue, isRepeating, showMoveButton);
		}
		else {
			listener.onAttackPossible(currentValue, totalValue);
		}
	}

	private Vector2 toGameCoord(Vector2 c) {
		// Inverts doDraw's transform. Example: a tap at the screen centre with no pan maps to minX
		// plus half the width, which is the board centre.
		c = new Vector2((c.x - getWidth() / 2) / (zoomFactor * resources.densityScale) -
				renderOffsetX - renderMoveX + renderWidth / 2, (c.y - getHeight() / 2) /
				(zoomFactor * resources.densityScale) - renderOffsetY - renderMoveY +
				renderHeight / 2);
		return c;
	}

	/**
	 * Swaps this player's index with 1; all other indices map to themselves.
	 */
	private int toPlayerIndex(int playerIndex) {
		if(playerIndex == resources.playerIndex) {
			return 1;
		}
		else if(playerIndex == 1) {
			return resources.playerIndex;
		}
		return playerIndex;
	}
}
