/*
 * Response wrapping an ArrayList of Feedback records returned by the server.
 */
package com.bramevik.territorywars.api.models;

import java.util.ArrayList;

public class FeedbackResponse extends Response {
	public ArrayList<Feedback> feedback;
}
