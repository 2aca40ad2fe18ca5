/*
 * Response returning the new game's status and whether its creator starts.
 */
package com.bramevik.territorywars.api.models;

import com.bramevik.territorywars.models.GameStatus;

public class CreateGameResponse extends Response
{
	public GameStatus game;
	public boolean isCreatingPlayerStarting;
}
