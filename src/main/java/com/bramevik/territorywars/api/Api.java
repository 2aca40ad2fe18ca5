/*
 * Holds the API client's shared static state and performs single HTTP exchanges. The state is the
 * host chosen from system properties, the token pair kept both in memory and in the "api" shared
 * preferences, and one Gson that handles DateTime. send makes one exchange. For authenticated
 * requests it adds the token, a millisecond timestamp, a fresh nonce and an HMAC signature built
 * with the secret as headers. The task classes call send on a background thread and turn its Reply
 * into listener calls. setToken or loadTokenFromPreferences must run before an authenticated send,
 * which otherwise returns a 401 without connecting.
 */
package com.bramevik.territorywars.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.api.models.Response;
import com.bramevik.territorywars.models.Chat;
import com.bramevik.territorywars.models.Game;
import com.bramevik.territorywars.models.GameStatus;
import com.bramevik.territorywars.models.Moves;
import com.bramevik.territorywars.models.Player;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.joda.time.DateTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client side of the server API: host, client id, the stored token pair, and one HTTP
 * exchange. Authenticated requests are signed with the token secret, which never travels.
 */
public class Api {
	/**
	 * One app-wide receiver of authentication demands; setAuthenticationRequiredListener keeps
	 * only the latest listener it is given.
	 */
	public interface ApiAuthenticationRequiredListener {
		void onAuthenticationRequired();
	}

	/**
	 * Picks the test host (setting territorywars.api.testHost) over the live one
	 * (territorywars.api.host).
	 */
	public static boolean isTesting = false;

	/**
	 * hashed by clientHash and returned by clientId.
	 */
	private static final String CLIENT_ID = "territorywars-android-googleplay";
	/**
	 * Milliseconds, used for both connecting and reading. A server that stays silent for 15
	 * seconds ends in a SocketTimeoutException, which Reply.isTimeout reports.
	 */
	private static final int TIMEOUT = 15000;
	/**
	 * Static state shared by every task; both fields are null until setToken or
	 * loadTokenFromPreferences fills them.
	 */
	private static String accessToken = null;
	private static String accessTokenSecret = null;
	private static ApiAuthenticationRequiredListener authenticationRequiredListener;
	/**
	 * One generator, shared by every call to generateNonce.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * DateTime is written with toString and read back with the DateTime(String) constructor; a
	 * JSON null maps to a Java null both ways. send uses this Gson for request bodies, and the
	 * tasks use it to parse replies.
	 */
	static final Gson gson = new GsonBuilder().registerTypeAdapter(DateTime.class, new TypeAdapter<DateTime>() {
		@Override
		public void write(JsonWriter out, DateTime value) throws IOException {
			out.value(value == null ? null : value.toString());
		}

		@Override
		public DateTime read(JsonReader in) throws IOException {
			// The null token has to be consumed explicitly, because nextString would throw on it.
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			return new DateTime(in.nextString());
		}
	}).create();

	/**
	 * The properties are read again on every call, so a change to them takes effect from the next
	 * request.
	 */
	public static String getHost() {
		return isTesting ? System.getProperty("territorywars.api.testHost", "http://localhost:8081")
				: System.getProperty("territorywars.api.host", "http://localhost:8080");
	}

	/**
	 * When its own property is unset, the mobile-services host is the same as the API host.
	 */
	static String getMobileServicesHost() {
		return System.getProperty("territorywars.mobileservices.host", getHost());
	}

	public static String clientId() {
		return CLIENT_ID;
	}

	/**
	 * Hex SHA-256 of the client id, sent when registering or signing in with Google.
	 */
	static String clientHash() {
		try {
			// hex turns each of the 32 digest bytes into two lowercase digits, so the result has
			// 64 characters. Any checked failure is rethrown unchecked.
			return hex(MessageDigest.getInstance("SHA-256").digest(CLIENT_ID.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The GET path, below "/api", of each class a Monitor loads.
	 */
	public static String path(long id, Class<? extends Response> c) {
		// Classes are compared by identity, so a subclass of one of these classes gets no path.
		// The Player path ignores the id.
		if (c == Player.class) return "/Player";
		if (c == Game.class) return "/Game/Get/" + id;
		if (c == GameStatus.class) return "/Game/Status/" + id;
		if (c == Moves.class) return "/Game/Moves/" + id;
		if (c == Chat.class) return "/Chat/Get/" + id;
		throw new IllegalArgumentException("No API path for " + c.getSimpleName());
	}

	public static String generateNonce() {
		// 16 random bytes become 32 hex characters. Two requests made in the same millisecond
		// still get different nonces.
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return hex(bytes);
	}

	public static void setToken(Context context, String accessToken, String accessTokenSecret) {
		Api.accessToken = accessToken;
		Api.accessTokenSecret = accessTokenSecret;
		// Both the memory fields and the preferences are written, so the pair outlives the process
		// and loadTokenFromPreferences finds it again. commit writes synchronously.
		context.getSharedPreferences("api", Context.MODE_PRIVATE).edit()
				.putString("accessToken", accessToken)
				.putString("accessTokenSecret", accessTokenSecret)
				.commit();
	}

	/**
	 * @return whether a token pair is stored
	 */
	public static boolean loadTokenFromPreferences(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("api", Context.MODE_PRIVATE);
		// The memory fields are overwritten even with null, so when nothing is stored, any pair
		// set earlier in the process is cleared.
		accessToken = preferences.getString("accessToken", null);
		accessTokenSecret = preferences.getString("accessTokenSecret", null);
		// Both halves are needed; with only one of them send would refuse authenticated requests
		// anyway.
		return accessToken != null && accessTokenSecret != null;
	}

	public static void setAuthenticationRequiredListener(ApiAuthenticationRequiredListener listener) {
		authenticationRequiredListener = listener;
	}

	static void authenticationRequired() {
		// With no listener registered, the demand is dropped.
		if (authenticationRequiredListener != null)
			authenticationRequiredListener.onAuthenticationRequired();
	}

	/**
	 * One exchange: GET without a body, else POST of its JSON. An authenticated request with no
	 * stored token is answered 401 without being sent; a failure to connect gives code 0 and the
	 * exception.
	 */
	static Reply send(String url, Object body, boolean authenticated) {
		// The result matches a real server 401 (null body, no error), so the tasks handle both
		// cases the same way.
		if (authenticated && (accessToken == null || accessTokenSecret == null))
			return new Reply(401, null, null);

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// The method depends on whether there is a body, and it is also part of the signature,
			// so a GET and a POST to the same path sign differently.
			String method = body == null ? "GET" : "POST";
			connection.setRequestMethod(method);
			if (authenticated) {
				String timestamp = Long.toString(System.currentTimeMillis());
				String nonce = generateNonce();
				connection.setRequestProperty("X-Tw-Token", accessToken);
				connection.setRequestProperty("X-Tw-Timestamp", timestamp);
				connection.setRequestProperty("X-Tw-Nonce", nonce);
				// The path is taken from the connection's URL. Only the method, this path, the
				// timestamp and the nonce are signed; the host, query and body are not.
				connection.setRequestProperty("X-Tw-Signature",
						sign(accessTokenSecret, method, connection.getURL().getPath(), timestamp, nonce));
			}
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				// The body goes through the shared Gson, so DateTime fields use the adapter. It is
				// encoded as UTF-8 to match the declared charset.
				out.write(gson.toJson(body).getBytes("UTF-8"));
				out.close();
			}
			// This call sends the request and waits for the status. For a GET, this is where
			// connecting happens.
			int code = connection.getResponseCode();
			// For codes of 400 and up, getInputStream throws, so the error stream is read instead.
			// That stream can be null, and read turns null into "".
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			return new Reply(code, read(in), null);
		} catch (Exception e) {
			// Connect failures, timeouts, I/O errors and signing errors all become code 0. The
			// exception is kept so isTimeout can tell them apart.
			return new Reply(0, null, e);
		} finally {
			// Runs on success and on failure alike.
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Base64 HMAC-SHA256 of method, path, timestamp and nonce, one a line.
	 */
	static String sign(String secret, String method, String path, String timestamp, String nonce) throws Exception {
		// The secret's UTF-8 bytes are the HMAC key. For a GET of /api/Player the message is
		// "GET\n/api/Player\n" followed by the timestamp, "\n" and the nonce.
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
		String message = method + "\n" + path + "\n" + timestamp + "\n" + nonce;
		// NO_WRAP keeps the Base64 on one line, so it fits in a single header value.
		return Base64.encodeToString(mac.doFinal(message.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	/**
	 * The ErrorResponse in a reply's body, or null when it has none.
	 */
	static ErrorResponse error(Reply reply) {
		try {
			// An empty or null body makes Gson return null, and malformed JSON is caught below.
			// Either way the callers get null.
			return gson.fromJson(reply.body, ErrorResponse.class);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		// A missing stream becomes an empty body instead of an error.
		if (in == null) return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		in.close();
		// The bytes are decoded only once all of them are in, so a multi-byte character split
		// across 4096-byte chunks is decoded correctly.
		return out.toString("UTF-8");
	}

	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(String.format("%02x", b));
		return s.toString();
	}

	/**
	 * The outcome of one exchange. Code 0 means no HTTP reply came and error is set; otherwise
	 * error is null and body holds the text, which may be "".
	 */
	static final class Reply {
		final int code;
		final String body;
		final Exception error;

		Reply(int code, String body, Exception error) {
			this.code = code;
			this.body = body;
			this.error = error;
		}

		boolean isTimeout() {
			// A ConnectException also counts as a timeout, so an unreachable server reaches
			// onConnectionTimeout rather than onUnknownError.
			return error instanceof SocketTimeoutException || error instanceof ConnectException;
		}
	}
}
