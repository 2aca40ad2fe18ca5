/*
 * Response holding four integer counters of a player's game results.
 */
package com.bramevik.territorywars.api.models;

public class StatisticsResponse extends Response {

	public int gamesWon;
	public int gamesTimedOut;
	public int gamesLost;
	public int gamesPlayed;
}
