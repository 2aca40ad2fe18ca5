/*
 * One board cell at a column and row, with owning player index, tile type and troops.
 */
package com.bramevik.territorywars.models;

import com.bramevik.territorywars.api.AbstractModel;

public class GameTile extends AbstractModel {
	
	public long gameId;
	public int column;
	public int ownedByPlayerIndex;
	public int row;
	public int tileType;
	public int troops;
}
