/*
 * Response model carrying a single isWinner flag from the server.
 */
package com.bramevik.territorywars.api.models;

public class EndTurnResponse extends Response {
	public boolean isWinner;
}
