/*
 * One chat message: when it was sent, the sending player's id and its text, all set by the
 * constructor.
 */
package com.bramevik.territorywars.models;

import com.bramevik.territorywars.api.AbstractModel;

import org.joda.time.DateTime;

/** Chat line object handed by Chat model object. */
public class ChatLine extends AbstractModel {

	public DateTime timestamp;
	public int playerId;
	public String text;

	public ChatLine(DateTime timestamp, int playerId, String text) {
		this.timestamp = timestamp;
		this.playerId = playerId;
		this.text = text;
	}
}
