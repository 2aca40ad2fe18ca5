package com.bramevik.territorywars.api;

import com.bramevik.territorywars.api.models.ErrorResponse;

/**
 * Outcome of an API task, delivered on the main thread.
 */
public interface ApiTaskListener {
	/**
	 * A 401 reply, or no stored token for an authenticated task. Returning false hands the demand
	 * on to the Api's ApiAuthenticationRequiredListener.
	 */
	boolean onAuthenticationRequired();
	void onConnectionTimeout();
	void onRequestFailed(int responseCode, ErrorResponse response);
	void onSuccess(AbstractModel result);
	void onUnknownError();
}
