/*
 * Report naming a game and a player, with a flag to also mute them.
 */
package com.bramevik.territorywars.api.models;

import com.bramevik.territorywars.api.AbstractModel;

public class ReportAbuseRequest extends AbstractModel {
	public long gameId;
	public int playerId;
	public boolean mutePlayer;
}
