/*
 * A troop transfer from a source tile to a destination tile in one game, optionally repeating each
 * turn.
 */
package com.bramevik.territorywars.models;

import com.bramevik.territorywars.api.AbstractModel;

public class Move extends AbstractModel {

	public long gameId;
	public int srcColumn;
	public int srcRow;
	public int dstColumn;
	public int dstRow;
	public int troops;
	public boolean isRepeating;
	
	public Move() {
		
	}
	
	public Move(long gameId, int srcColumn, int srcRow, int dstColumn, int dstRow,
			int troops, boolean isRepeating) {
		this.gameId = gameId;
		this.srcColumn = srcColumn;
		this.srcRow = srcRow;
		this.dstColumn = dstColumn;
		this.dstRow = dstRow;
		this.troops = troops;
		this.isRepeating = isRepeating;
	}

	/**
	 * Matches on source and destination coordinates only, ignoring gameId, troops and isRepeating,
	 * so a changed troop count still matches.
	 */
	public boolean sameMove(Move m) {
		return m.srcColumn == srcColumn
				&& m.srcRow == srcRow
				&& m.dstColumn == dstColumn
				&& m.dstRow == dstRow;
	}
}
