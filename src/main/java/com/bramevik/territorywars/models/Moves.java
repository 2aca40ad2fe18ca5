package com.bramevik.territorywars.models;

import android.util.Log;

import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.api.models.Response;
import com.bramevik.territorywars.lib.Server;

import java.util.ArrayList;
import java.util.List;

/**
 * Current local moves object that manages everything related to moves. Handles
 * updating and firing change events, and validating moves with the server
 * asynchronously.
 * 
 */
public class Moves extends Response {
	public long gameId;
	public ArrayList<Move> moves;

	private MovesListener listener = null;
	/**
	 * The number of server requests from move() and clearTile() not yet answered.
	 */
	private int pendingMoves = 0;

	public interface MovesListener {
		void onAllMovesVerified();

		void onMoveFailed(Move move);
	}

	private class MoveVerifier implements Server.Callback {
		Move move = null;
		Move existingMove = null;
		List<Move> removeMoves = null;

		public MoveVerifier(Move move, Move existingMove) {
			this.move = move;
			this.existingMove = existingMove;
		}

		/**
		 * Used by clearTile; on failure every removed move is restored.
		 */
		public MoveVerifier(List<Move> removeMoves) {
			this.removeMoves = removeMoves;
		}

		@Override
		public void failure(int responseCode, ErrorResponse response) {
			// If we have a failure, revert the local change made for this
			// request
			Log.e("Moves", "Server error: " + (response != null ? response.message : "Code " + responseCode));

			// We've finished processing this move
			pendingMoves--;

			// This reverts an add or replace made by move(): the new move is dropped and the one
			// it replaced is put back.
			if (move != null)
				moves.remove(move);
			if (existingMove != null)
				moves.add(existingMove);
			if (removeMoves != null) {
				// Restore all moves we removed
				for (Move m : removeMoves)
					moves.add(m);
			}

			if (listener != null)
				listener.onMoveFailed(move);
			// The listener is told all moves are verified only once the count reaches 0, even when
			// this request failed.
			if (pendingMoves == 0 && listener != null)
				listener.onAllMovesVerified();
		}

		@Override
		public void success() {
			// Inform listener if no more pending moves are left
			pendingMoves--;
			if (pendingMoves == 0 && listener != null)
				listener.onAllMovesVerified();
		}
	}

	/**
	 * Leaves moves null; instances built this way rely on their fields being filled in afterwards.
	 */
	public Moves() {
	}

	public Moves(long gameId) {
		this.gameId = gameId;
		moves = new ArrayList<Move>();
	}

	/**
	 * Clear all moves from a given tile
	 * 
	 * @param column
	 *            Column for tile
	 * @param row
	 *            Row for tile
	 */
	public void clearTile(int column, int row) {
		List<Move> removeMoves = new ArrayList<Move>();

		// Find all moves for this tile
		for (Move m : moves) {
			if (m.srcColumn == column && m.srcRow == row) {
				removeMoves.add(m);
			}
		}

		// The request is sent before the moves are removed locally. If the callback runs
		// synchronously, a failure would restore moves that are still present and create
		// duplicates.
		pendingMoves++;
		Server.gameClearTile(gameId, column, row, new MoveVerifier(removeMoves));

		// Remove the cleared moves locally
		for (Move m : removeMoves)
			moves.remove(m);
	}

	public boolean hasPendingMoves() {
		return pendingMoves > 0;
	}

	/**
	 * Add or remove a potential move for this turn. Will perform verification
	 * and update the moves listener with the result. Will also only execute
	 * the move if there will be any affect on the move object. If trying to
	 * remove a move that did not exist to begin with, nothing will happen.
	 * 
	 * @param move
	 *            Move to perform
	 * @return true if the move should have performed an action (added a move or
	 *         removed an existing move), false otherwise.
	 */
	public boolean move(Move move) {
		if (move.gameId != gameId)
			return false;

		// Find if this move already exists
		Move existingMove = null;
		for (Move m : moves) {
			if (m.sameMove(move)) {
				existingMove = m;
				break;
			}
		}

		// Nothing would change, so just ignore it
		if ((existingMove == null && move.troops == 0)
				|| (existingMove != null && existingMove.troops == move.troops
						&& existingMove.isRepeating == move.isRepeating)) {
			return false;
		}

		// Clear out old moves to process new one
		if (existingMove != null)
			moves.remove(existingMove);
		// A zero-troop move just deletes the existing entry; the server is still told about it.
		if (move.troops != 0)
			moves.add(move);

		pendingMoves++;

		// Create callback to verify this with server
		Server.gameMove(move, new MoveVerifier(move, existingMove));

		return true;
	}

	public void setMovesListener(MovesListener listener) {
		this.listener = listener;
	}
}
