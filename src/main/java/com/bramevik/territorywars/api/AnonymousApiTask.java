package com.bramevik.territorywars.api;

import com.bramevik.territorywars.api.models.Response;

/**
 * A request sent without a token.
 */
public class AnonymousApiTask extends ApiTask {
	public AnonymousApiTask(Class<? extends Response> responseClass) {
		super(responseClass, false);
	}
}
