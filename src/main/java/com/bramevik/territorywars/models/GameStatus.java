/*
 * Holds one game's status as seen by the current player, whose seat is playerIndex. The int state
 * is an ordinal into GameState and drives the turn and finish checks. The helpers look players up
 * by their index field, not by list position, to find the current player, opponents and whose turn
 * it is.
 */
package com.bramevik.territorywars.models;

import com.bramevik.territorywars.api.models.Response;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class GameStatus extends Response {

	public enum GameState
	{
		WaitingForOpponent,
		Ongoing_YourTurn,
		Ongoing_Waiting,
		Ongoing_YouAreOut,
		Finished_YouWon,
		Finished_YouLost,
		Finished_Forfeit_YouWon,
		Finished_Forfeit_YouLost,
		Finished_NotInUse,
		Finished_Declined,
		Finished_Timeout
	}

	public long gameId;
	public int playerIndex;
	public int nextPlayerIndex;
	public int numberOfPlayers;
	public boolean hasAccepted;
	public int state;
	public DateTime created;
	public DateTime updated;
	public boolean fogOfWar;
	public boolean capitalMode;
	public boolean boostedTiles;
	public int round;
	public ArrayList<GamePlayer> players;
	
	/**
	 * Compares scalar fields and timestamps, but players only by count, so two statuses with
	 * different player lists of equal size are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o.getClass() == GameStatus.class) {
		GameStatus g = (GameStatus) o;
			return g.gameId == gameId &&
				   g.state == state &&
				   g.playerIndex == playerIndex &&
				   g.nextPlayerIndex == nextPlayerIndex &&
				   g.numberOfPlayers == numberOfPlayers &&
				   g.hasAccepted == hasAccepted &&
				   g.created.equals(created) &&
				   g.updated.equals(updated) &&
				   g.fogOfWar == fogOfWar &&
				   g.capitalMode == capitalMode &&
				   g.boostedTiles == boostedTiles &&
				   g.round == round &&
				   g.players.size() == players.size();
		}
		else return false;
	}
	
	public List<User> getOpponents() {
		List<User> opponents = new ArrayList<User>();
		for (GamePlayer player : players) {
			if (player.index != playerIndex) {
				opponents.add(player);
			}
		}
		
		return opponents;
	}
	
	public String getOpponentString() {
		String result = "<none>";
		if (players.size() > 1) {
			if (players.size() == 2) {
				if (players.get(0).index != playerIndex) result = players.get(0).username;
				else result = players.get(1).username;
			}
			else {
				result = "";
				int x = 0;
				for (GamePlayer player : players) {
					if (player.index != playerIndex) {
						x++;
						result += player.username;
						if (x == players.size()-2) {
							result += " and ";
						}
						else if (x < players.size()-2) {
							result += ", ";
						}
					}
				}
			}
		}
		
		return result;
	}
	
	public GamePlayer getPlayer() {
		for (GamePlayer p : players) {
			if (p.index == playerIndex) return p;
		}
		
		return null;
	}
	
	public GamePlayer getPlayer(int playerIndex) {
		for (GamePlayer p : players) {
			if (p.index == playerIndex) return p;
		}
		
		return null;
	}
	
	/**
	 * state must be a valid ordinal from 0 to 10; 0 maps to WaitingForOpponent.
	 */
	public GameState getState() {
		return GameState.values()[state];
	}
	
	public GamePlayer getWhichPlayersTurn() {
		for (GamePlayer p : players) {
			if (p.index == nextPlayerIndex) return p;
		}
		
		return null;
	}
	
	/**
	 * True for the seven Finished_ states only.
	 */
	public boolean isFinished() {
		switch (GameState.values()[state])
		{
			case Finished_YouWon:
			case Finished_YouLost:
			case Finished_Forfeit_YouWon:
			case Finished_Forfeit_YouLost:
			case Finished_NotInUse:
			case Finished_Declined:
			case Finished_Timeout:
				return true;
		}
		
		return false;
	}
	
	/**
	 * The player lookup is only reached once the game has left WaitingForOpponent and is not
	 * finished.
	 */
	public boolean isOut() {
		return isFinished() || (getState() != GameState.WaitingForOpponent &&
				getPlayer().isOut);
	}
	
	public boolean isPlayersTurn() {
		return nextPlayerIndex == playerIndex && isStarted() && !isFinished();
	}
	
	/**
	 * State 0 is WaitingForOpponent; any other value counts as started.
	 */
	public boolean isStarted() {
		return state != 0;
	}
	
	public GameStatus() {
		
	}
	
}
