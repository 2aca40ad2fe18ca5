/*
 * Works like ApiTask but uses the mobile-services host, always signs the request, and takes
 * exactly three arguments. A 2xx body is not parsed, and a failure reports only its code.
 */
package com.bramevik.territorywars.api;

import android.os.AsyncTask;

/**
 * Sends a model to the mobile-services API, signed like AuthenticatedApiTask:
 * execute(apiName, model, listener).
 */
public class AuthenticatedMobileServicesTask extends AsyncTask<Object, Void, Api.Reply> {
	private MobileServicesTaskListener listener;

	@Override
	protected Api.Reply doInBackground(Object... params) {
		// The listener must be params[2]. A null model at params[1] turns the request into a GET.
		listener = (MobileServicesTaskListener) params[2];
		return Api.send(Api.getMobileServicesHost() + "/mobileservices/api/" + params[0], params[1], true);
	}

	@Override
	protected void onPostExecute(Api.Reply reply) {
		if (reply.error != null) {
			if (reply.isTimeout())
				listener.onConnectionTimeout();
			else
				listener.onUnknownError();
		} else if (reply.code == 401) {
			if (!listener.onAuthenticationRequired())
				Api.authenticationRequired();
		} else if (reply.code / 100 == 2) {
			listener.onSuccess();
		} else {
			listener.onRequestFailed(reply.code);
		}
	}
}
