package com.bramevik.territorywars.api;

import com.bramevik.territorywars.api.models.Response;

/**
 * A request signed with the stored token; with no token stored it asks for authentication.
 */
public class AuthenticatedApiTask extends ApiTask {
	public AuthenticatedApiTask(Class<? extends Response> responseClass) {
		super(responseClass, true);
	}
}
