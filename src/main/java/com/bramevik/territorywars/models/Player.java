/*
 * Player account snapshot: the user, friends, game statuses, enabled game options, slot counts and
 * news text.
 */
package com.bramevik.territorywars.models;

import com.bramevik.territorywars.api.models.Response;

import java.util.ArrayList;

public class Player extends Response {
	public User player;
	public boolean hasEmail;
	public ArrayList<User> friends;
	public ArrayList<GameStatus> games;
	public boolean hasFogOfWar;
	public boolean hasCapitalMode;
	public boolean hasBoostedTiles;
	public int numberOfEmptySlots;
	public int numberOfGameSlots;
	public String news;
}
