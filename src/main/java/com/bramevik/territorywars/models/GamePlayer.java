/*
 * A user's seat in one game: its turn index and elimination flag.
 */
package com.bramevik.territorywars.models;

public class GamePlayer extends User {

	public int index;
	public boolean isOut;
}
