package com.bramevik.territorywars.api;

import com.bramevik.territorywars.api.models.ErrorResponse;

/**
 * Folds the ApiTaskListener outcomes into onSuccess(T) and onFailure(code, error): 401 for
 * authentication, 0 for a timeout or an unknown error.
 */
public abstract class AbstractApiTaskListener<T> implements ApiTaskListener {
	public abstract void onFailure(int code, ErrorResponse error);

	public abstract void onSuccess(T object);

	@Override
	public boolean onAuthenticationRequired() {
		onFailure(401, null);
		return false;
	}

	@Override
	public void onConnectionTimeout() {
		onFailure(0, null);
	}

	@Override
	public void onRequestFailed(int responseCode, ErrorResponse response) {
		onFailure(responseCode, response);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(AbstractModel result) {
		onSuccess((T) result);
	}

	@Override
	public void onUnknownError() {
		onFailure(0, null);
	}
}
