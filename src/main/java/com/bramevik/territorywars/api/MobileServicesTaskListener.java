package com.bramevik.territorywars.api;

/**
 * Outcome of an AuthenticatedMobileServicesTask, delivered on the main thread.
 */
public interface MobileServicesTaskListener {
	boolean onAuthenticationRequired();
	void onConnectionTimeout();
	void onRequestFailed(int responseCode);
	void onSuccess();
	void onUnknownError();
}
