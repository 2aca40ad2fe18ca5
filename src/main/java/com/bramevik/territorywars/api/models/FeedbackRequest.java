/*
 * Request model carrying the feedback text to submit to the server.
 */
package com.bramevik.territorywars.api.models;

import com.bramevik.territorywars.api.AbstractModel;

public class FeedbackRequest extends AbstractModel {
	public String feedback;
}
