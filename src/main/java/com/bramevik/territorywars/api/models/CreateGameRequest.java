/*
 * Game creation options: up to three opponent names, a player count, a join-any flag and three
 * rule flags.
 */
package com.bramevik.territorywars.api.models;

import com.bramevik.territorywars.api.AbstractModel;

public class CreateGameRequest extends AbstractModel
{
	public String opponent1;
	public String opponent2;
	public String opponent3;
    public int numberOfPlayers;
	public boolean joinAny;
	public boolean boostedTiles;
	public boolean capitalMode;
	public boolean fogOfWar;
}
