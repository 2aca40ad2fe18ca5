/*
 * Plain record of one feedback item: text, reply, two timestamps, a read flag and an id.
 */
package com.bramevik.territorywars.api.models;

import org.joda.time.DateTime;

public class Feedback {
	public DateTime created;
	public DateTime responded;
	public String feedback;
	public String response;
	public boolean responseRead;
	public int id;
}
