/*
 * Pairs a game's status with its board tiles; both constructors leave tiles null, so readers must
 * check it.
 */
package com.bramevik.territorywars.models;

import com.bramevik.territorywars.api.models.Response;

import java.util.ArrayList;

public class Game extends Response {
	public ArrayList<GameTile> tiles;
	public GameStatus gameStatus;
	
	public Game() {
	}
	
	public Game(GameStatus gameStatus) {
		this.gameStatus = gameStatus;
	}

}
