/*
 * Sends one of three anonymous POSTs under /api/Authenticate/ (Register, GPlus or Login) and then
 * calls exactly one Callback method on the main thread. The returned token pair is passed to the
 * callback; this task does not store it.
 */
package com.bramevik.territorywars.api;

import android.os.AsyncTask;

import com.bramevik.territorywars.api.models.AuthenticationResponse;
import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.api.models.GPlusSignInRequest;
import com.bramevik.territorywars.api.models.RegisterRequest;
import com.google.gson.JsonObject;

/**
 * Gets a token pair: execute(usernameOrEmail, pin, callback) logs in, with an empty PIN the first
 * argument is a Google ID token; execute(registerRequest, callback) registers.
 */
public class AuthenticateTask extends AsyncTask<Object, Void, Api.Reply> {
	public interface Callback {
		void onComplete(AuthenticationResponse response);
		void onFailure(ErrorResponse error);
	}

	private Callback callback;

	@Override
	protected Api.Reply doInBackground(Object... params) {
		// In both call forms the callback is the last argument.
		callback = (Callback) params[params.length - 1];
		String url = Api.getHost() + "/api/Authenticate/";
		if (params[0] instanceof RegisterRequest) {
			RegisterRequest request = (RegisterRequest) params[0];
			// The hash is written into the caller's request object before it is sent.
			request.clientHash = Api.clientHash();
			return Api.send(url + "Register", request, false);
		}
		// In the login form, params[1] must be a non-null String; an empty one selects Google
		// sign-in.
		String pin = (String) params[1];
		if (pin.isEmpty()) {
			GPlusSignInRequest request = new GPlusSignInRequest();
			request.token = (String) params[0];
			request.clientHash = Api.clientHash();
			return Api.send(url + "GPlus", request, false);
		}
		// A plain JsonObject is serialized as it is, giving {"usernameOrEmail": ..., "pin": ...}.
		JsonObject login = new JsonObject();
		login.addProperty("usernameOrEmail", (String) params[0]);
		login.addProperty("pin", pin);
		return Api.send(url + "Login", login, false);
	}

	@Override
	protected void onPostExecute(Api.Reply reply) {
		AuthenticationResponse response = null;
		// Only 2xx bodies are parsed; a malformed one leaves response null.
		if (reply.code / 100 == 2) {
			try {
				response = Api.gson.fromJson(reply.body, AuthenticationResponse.class);
			} catch (RuntimeException e) {
			}
		}
		// Success also needs an access token, so a 2xx without one goes to onFailure. onFailure
		// gets whatever Api.error parses from the body, or null for a failed connection.
		if (response != null && response.accessToken != null)
			callback.onComplete(response);
		else
			callback.onFailure(Api.error(reply));
	}
}
