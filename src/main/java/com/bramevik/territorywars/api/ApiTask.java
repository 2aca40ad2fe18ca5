/*
 * Runs Api.send off the main thread, then on the main thread turns the Reply into exactly one
 * listener call. An exception goes to timeout or unknown error, a 401 to authentication, a 2xx to
 * a parsed model, and any other code to onRequestFailed.
 */
package com.bramevik.territorywars.api;

import android.os.AsyncTask;

import com.bramevik.territorywars.api.models.Response;

/**
 * One request below Api.getHost() + "/api", started with execute(path, listener) or
 * execute(path, body, listener); the reply is read into the class the task was built with.
 */
abstract class ApiTask extends AsyncTask<Object, Void, Api.Reply> {
	/**
	 * The class that a 2xx body is parsed into with Api.gson.
	 */
	private final Class<? extends Response> responseClass;
	private final boolean authenticated;
	/**
	 * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
	 * visible on the main thread.
	 */
	private ApiTaskListener listener;

	ApiTask(Class<? extends Response> responseClass, boolean authenticated) {
		this.responseClass = responseClass;
		this.authenticated = authenticated;
	}

	@Override
	protected Api.Reply doInBackground(Object... params) {
		listener = (ApiTaskListener) params[params.length - 1];
		// With two params (path, listener) there is no body and the request is a GET; with three,
		// the middle one is POSTed. For example, execute("/Player", l) is a GET of host +
		// "/api/Player".
		Object body = params.length > 2 ? params[1] : null;
		return Api.send(Api.getHost() + "/api" + params[0], body, authenticated);
	}

	@Override
	protected void onPostExecute(Api.Reply reply) {
		if (reply.error != null) {
			if (reply.isTimeout())
				listener.onConnectionTimeout();
			else
				listener.onUnknownError();
		} else if (reply.code == 401) {
			// The task's listener is asked first; a false return passes the demand to the app-wide
			// listener.
			if (!listener.onAuthenticationRequired())
				Api.authenticationRequired();
		} else if (reply.code / 100 == 2) {
			AbstractModel result;
			try {
				// A 2xx with an empty body parses to null, and that null is passed to onSuccess.
				result = Api.gson.fromJson(reply.body, responseClass);
			} catch (RuntimeException e) {
				listener.onUnknownError();
				return;
			}
			listener.onSuccess(result);
		} else {
			// Handles every code other than 2xx and 401, including 3xx.
			listener.onRequestFailed(reply.code, Api.error(reply));
		}
	}
}
