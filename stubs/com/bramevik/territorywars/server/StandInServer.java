/*
 * Stand-in for the game's own server: the game's API server (every path under "/api") and the
 * mobile-services API that takes chat lines ("/mobileservices/api/chat"). That server is not available,
 * so this plain in-process HTTP server takes its place for runs and tests. It keeps in memory what the
 * client sends and answers with what the client asks for, following the wire protocol of the client's
 * api package. It knows no game rules beyond the plain ones the client needs.
 */
package com.bramevik.territorywars.server;

import com.bramevik.territorywars.api.models.AuthenticationResponse;
import com.bramevik.territorywars.api.models.ChangeUsernameRequest;
import com.bramevik.territorywars.api.models.ChatMobileServicesRequest;
import com.bramevik.territorywars.api.models.ClearTileRequest;
import com.bramevik.territorywars.api.models.CreateGameRequest;
import com.bramevik.territorywars.api.models.CreateGameResponse;
import com.bramevik.territorywars.api.models.EndTurnResponse;
import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.api.models.Feedback;
import com.bramevik.territorywars.api.models.FeedbackRequest;
import com.bramevik.territorywars.api.models.FeedbackResponse;
import com.bramevik.territorywars.api.models.FriendRequest;
import com.bramevik.territorywars.api.models.FriendRequestResponse;
import com.bramevik.territorywars.api.models.GPlusSignInRequest;
import com.bramevik.territorywars.api.models.PinRequest;
import com.bramevik.territorywars.api.models.RegisterEmailRequest;
import com.bramevik.territorywars.api.models.RegisterRequest;
import com.bramevik.territorywars.api.models.ReportAbuseRequest;
import com.bramevik.territorywars.api.models.Response;
import com.bramevik.territorywars.api.models.ShopTokenResponse;
import com.bramevik.territorywars.api.models.StatisticsResponse;
import com.bramevik.territorywars.api.models.UpgradeRequest;
import com.bramevik.territorywars.models.Chat;
import com.bramevik.territorywars.models.ChatLine;
import com.bramevik.territorywars.models.Game;
import com.bramevik.territorywars.models.GamePlayer;
import com.bramevik.territorywars.models.GameStatus;
import com.bramevik.territorywars.models.GameStatus.GameState;
import com.bramevik.territorywars.models.GameTile;
import com.bramevik.territorywars.models.Move;
import com.bramevik.territorywars.models.Moves;
import com.bramevik.territorywars.models.Player;
import com.bramevik.territorywars.models.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.joda.time.DateTime;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in server. It is built with the port to listen on (0 for any free port) and the client
 * id this build accepts, and serves on 127.0.0.1 once started. Every request is handled while holding
 * this object's lock, so the state below needs no other synchronization.
 *
 * The board has 6 rows of 6 tiles. Row r holds the columns r/2 .. r/2+5, which lines the rows up as a
 * rectangle on the client's skewed grid. Neighbours follow the client's TwTile.isNeighbour: (c, r±1),
 * (c±1, r), (c+1, r+1) and (c-1, r-1). Players are indexed from 1; a free tile is owned by 0.
 */
public class StandInServer {
	private static final String API = "/api/";
	private static final String MOBILE_SERVICES_API = "/mobileservices/api/";

	private static final int BOARD_ROWS = 6;
	private static final int BOARD_COLUMNS = 6;
	private static final int START_TROOPS = 10;
	private static final int FREE_TROOPS = 2;
	private static final int FREE_OWNER = 0;
	/** Ordinals of the client's TwTile.TileType: Regular, Capital, Growth, Defence, Attack. */
	private static final int REGULAR = 0;
	private static final int CAPITAL = 1;
	private static final int TILE_TYPES = 5;
	private static final int GAME_SLOTS = 3;
	private static final String AI_NAME = "AI";
	private static final String GUEST_NAME = "Guest";
	private static final String GOOGLE_TOKEN_PREFIX = "google-standin:";

	// ---- Records kept in memory ----

	private static class Account {
		int id;
		String username;
		String email;
		String googleAccount;
		String pin;
		/** The AI and the demo guests: never found by name, never logged in. */
		boolean hidden;
		boolean isAi;
		final Set<Integer> friends = new LinkedHashSet<Integer>();
	}

	private static class Session {
		Account account;
		String secret;
	}

	private static class Seat {
		Account account;
		int index;
		boolean accepted;
		boolean out;
		boolean forfeited;
		boolean won;
		List<Move> moves = new ArrayList<Move>();
	}

	private static class GameRecord {
		long id;
		int numberOfPlayers;
		boolean fogOfWar;
		boolean capitalMode;
		boolean boostedTiles;
		boolean isDemo;
		boolean isRandom;
		boolean started;
		boolean finished;
		boolean declined;
		boolean endedByForfeit;
		int round = 1;
		int nextPlayerIndex = 1;
		DateTime created;
		DateTime updated;
		final List<Seat> seats = new ArrayList<Seat>();
		final List<GameTile> tiles = new ArrayList<GameTile>();
		final List<ChatLine> chat = new ArrayList<ChatLine>();
		final Set<Integer> subscribers = new HashSet<Integer>();
		/** Reporter's user id to the user ids that reporter muted. */
		final Map<Integer, Set<Integer>> muted = new HashMap<Integer, Set<Integer>>();
	}

	private static class AbuseReport {
		long gameId;
		int reporterId;
		int playerId;
		boolean mute;
	}

	private static class Landing {
		GameTile tile;
		int troops;

		Landing(GameTile tile, int troops) {
			this.tile = tile;
			this.troops = troops;
		}
	}

	/** The login body of AuthenticateTask; the client has no model class for it. */
	private static class LoginRequest {
		String usernameOrEmail;
		String pin;
	}

	private static class UserIdResponse extends Response {
		int userId;
	}

	/** Ends a request with a 4xx code and an ErrorResponse carrying the message. */
	private static class HttpError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		HttpError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** What the router needs to know about one request. */
	private class Call {
		String method;
		String path;
		String route;
		String arg;
		String body;
		Headers headers;
		boolean authenticated;
		Account account;

		/** The account of the signed token, or null when the request carries no token. */
		Account account() {
			if (!authenticated) {
				account = authenticate(this);
				authenticated = true;
			}
			return account;
		}

		<T> T body(Class<T> c) {
			T object = gson.fromJson(body, c);
			if (object == null)
				throw new HttpError(400, "Missing request body");
			return object;
		}

		/** The signed account; a request without one is answered 401. */
		Account asker() {
			if (account() == null)
				throw new HttpError(401, "Authentication required");
			return account;
		}
	}

	private static class DateTimeAdapter extends TypeAdapter<DateTime> {
		@Override
		public void write(JsonWriter out, DateTime value) throws IOException {
			out.value(value.toString());
		}

		@Override
		public DateTime read(JsonReader in) throws IOException {
			return new DateTime(in.nextString());
		}
	}

	// ---- State ----

	private final int requestedPort;
	private final String validClientId;
	private final Gson gson = new GsonBuilder()
			.registerTypeAdapter(DateTime.class, new DateTimeAdapter().nullSafe())
			// The client's Chat and Moves carry private listener fields that are no part of the wire.
			.excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT, Modifier.PRIVATE)
			.create();
	private final SecureRandom random = new SecureRandom();

	private HttpServer httpServer;
	private ExecutorService executor;

	private final List<Account> accounts = new ArrayList<Account>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<Long, GameRecord> games = new LinkedHashMap<Long, GameRecord>();
	private final List<Feedback> feedback = new ArrayList<Feedback>();
	private final Map<Integer, Integer> feedbackOwners = new HashMap<Integer, Integer>();
	private final List<AbuseReport> reports = new ArrayList<AbuseReport>();
	private final Map<String, Integer> androidRegistrations = new HashMap<String, Integer>();
	private final Set<Integer> parseRegistrations = new HashSet<Integer>();
	private final Map<String, Integer> shopTokens = new HashMap<String, Integer>();
	private final List<String> outbox = new ArrayList<String>();
	private final Account ai;
	private String news;
	private int nextAccountId = 1;
	private int nextUserNumber = 1;
	private long nextGameId = 1;
	private int nextFeedbackId = 1;

	public StandInServer(int port, String validClientId) {
		this.requestedPort = port;
		this.validClientId = validClientId;
		this.ai = newAccount(AI_NAME, null);
		ai.hidden = true;
		ai.isAi = true;
	}

	// ---- Public API ----

	public synchronized void start() {
		if (httpServer != null)
			return;
		try {
			httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		} catch (IOException e) {
			throw new IllegalStateException("The stand-in server cannot listen on port " + requestedPort, e);
		}
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		httpServer.setExecutor(executor);
		httpServer.createContext("/", this::handle);
		httpServer.start();
	}

	public void stop() {
		HttpServer server;
		ExecutorService threads;
		// Stopped outside the lock, so requests waiting for it are not waited for in turn.
		synchronized (this) {
			server = httpServer;
			threads = executor;
			httpServer = null;
			executor = null;
		}
		if (server != null) {
			server.stop(0);
			threads.shutdownNow();
		}
	}

	/** The port listened on once started; before that, the port asked for. */
	public synchronized int getPort() {
		return httpServer != null ? httpServer.getAddress().getPort() : requestedPort;
	}

	public String getUrl() {
		return "http://localhost:" + getPort();
	}

	/** The operator's news, shown to every player in Player.news. */
	public synchronized void setNews(String news) {
		this.news = news;
	}

	/** The studio answers a feedback: its response is set and shown as unread. */
	public synchronized void answerFeedback(int feedbackId, String response) {
		for (Feedback f : feedback) {
			if (f.id == feedbackId) {
				f.response = response;
				f.responded = new DateTime();
				f.responseRead = false;
				return;
			}
		}
		throw new IllegalArgumentException("No feedback " + feedbackId);
	}

	/** Every "mail" sent so far, e.g. "to someone@example.com: PIN 1234". */
	public synchronized List<String> getOutbox() {
		return new ArrayList<String>(outbox);
	}

	/** The PIN last mailed to the account of that username or e-mail, or null. */
	public synchronized String getLastPin(String usernameOrEmail) {
		Account a = findAccount(usernameOrEmail);
		return a != null ? a.pin : null;
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String reply;
		try {
			Call call = new Call();
			call.method = exchange.getRequestMethod();
			call.path = exchange.getRequestURI().getRawPath();
			call.headers = exchange.getRequestHeaders();
			call.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (this) {
				reply = route(call);
			}
		} catch (HttpError e) {
			code = e.code;
			reply = error(e.getMessage());
		} catch (JsonParseException | NumberFormatException e) {
			code = 400;
			reply = error("Malformed request");
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 500;
			reply = error("Stand-in server error: " + e);
		}

		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String error(String message) {
		ErrorResponse error = new ErrorResponse();
		error.message = message;
		return gson.toJson(error);
	}

	private String route(Call call) {
		String rest;
		if (call.path.startsWith(API)) {
			rest = call.path.substring(API.length());
		} else if (call.path.startsWith(MOBILE_SERVICES_API)) {
			return mobileServices(call, call.path.substring(MOBILE_SERVICES_API.length()));
		} else {
			throw new HttpError(404, "Unknown path " + call.path);
		}

		// "Game/Get/5" is route "Game/Get" with arg "5"; "Player" is route "Player".
		String[] parts = rest.split("/", 3);
		call.route = parts.length > 1 ? parts[0] + "/" + parts[1] : parts[0];
		call.arg = parts.length > 2 ? URLDecoder.decode(parts[2], StandardCharsets.UTF_8) : null;

		switch (call.route) {
			// Accounts
			case "Authenticate/IsValid":
				return validClientId.equals(call.arg) ? "\"VALID_CLIENT\"" : "\"INVALID_CLIENT\"";
			case "Authenticate/Register": return register(call.body(RegisterRequest.class));
			case "Authenticate/Login": return login(call.body(LoginRequest.class));
			case "Authenticate/GPlus": return loginGoogle(call.body(GPlusSignInRequest.class));
			case "Authenticate/GetNewPin": return newPin(call.body(PinRequest.class));

			// Player
			case "Player": return gson.toJson(player(call.asker()));
			case "Player/FriendRequest": return addFriend(call.asker(), call.body(FriendRequest.class));
			case "Player/RemoveFriend": return removeFriend(call.asker(), call.body(FriendRequest.class));
			case "Player/ChangeUsername": return changeUsername(call.asker(), call.body(ChangeUsernameRequest.class));
			case "Player/RegisterEmail": return registerEmail(call.asker(), call.body(RegisterEmailRequest.class));
			case "Player/Statistics":
				call.asker();
				return statistics(Integer.parseInt(argument(call)));

			// Games
			case "Game/Create": return createGame(call.asker(), call.body(CreateGameRequest.class));
			case "Game/CreatePractice": return createPractice(call.asker(), call.body(CreateGameRequest.class));
			case "Game/CreateDemo": return createDemo();
			case "Game/CreateRandom": return createRandom(call.asker(), call.body(CreateGameRequest.class));
			case "Game/Accept": return accept(call);
			case "Game/Decline": return decline(call);
			case "Game/Get":
			case "Game/Status":
			case "Game/Moves": return getGame(call);
			case "Game/Move": return move(call, call.body(Move.class));
			case "Game/ClearTileMoves": return clearTileMoves(call, call.body(ClearTileRequest.class));
			case "Game/ClearMoves": return clearMoves(call);
			case "Game/EndTurn": return endTurn(call);
			case "Game/UpgradeTile": return upgradeTile(call, call.body(UpgradeRequest.class));
			case "Game/Forfeit": return forfeit(call);

			// Chat
			case "Chat/Get": return getChat(call);
			case "Chat/Subscribe":
			case "Chat/Unsubscribe": return subscribe(call);
			case "Chat/Report": return report(call, call.body(ReportAbuseRequest.class));

			// Feedback
			case "Feedback/Submit": return submitFeedback(call.asker(), call.body(FeedbackRequest.class));
			case "Feedback/Get": return getFeedback(call.asker());
			case "Feedback/Read": return readFeedback(call.asker(), Integer.parseInt(argument(call)));

			// Push
			case "Push/RegisterAndroid":
				androidRegistrations.put(argument(call), call.asker().id);
				return "{}";
			case "Push/Unregister":
				androidRegistrations.remove(argument(call));
				return "{}";
			case "Push/RegisterParse": {
				UserIdResponse response = new UserIdResponse();
				response.userId = call.asker().id;
				parseRegistrations.add(response.userId);
				return gson.toJson(response);
			}
			case "Push/UnregisterParse":
				// Sent anonymously; only a signed request says whose registration it is.
				if (call.account() != null)
					parseRegistrations.remove(call.account.id);
				return "{}";

			// Shop
			case "Shop/Token": {
				Account a = call.asker();
				argument(call);
				ShopTokenResponse response = new ShopTokenResponse();
				response.token = randomString(16);
				shopTokens.put(response.token, a.id);
				return gson.toJson(response);
			}
			case "Shop/BuyInPlay":
				call.asker();
				throw new HttpError(402, "Purchases are not taken here: the billing stand-in never takes payment");

			default:
				throw new HttpError(404, "Unknown path " + call.path);
		}
	}

	private String mobileServices(Call call, String apiName) {
		if (!apiName.equals("chat"))
			throw new HttpError(404, "Unknown mobile-services API " + apiName);
		Account a = call.asker();
		ChatMobileServicesRequest request = call.body(ChatMobileServicesRequest.class);
		GameRecord g = findGame(request.GameId);
		seatOf(g, a);
		if (request.Text == null || request.Text.trim().isEmpty())
			throw new HttpError(400, "Empty chat line");
		g.chat.add(new ChatLine(new DateTime(), a.id, request.Text));
		return "{}";
	}

	private static String argument(Call call) {
		if (call.arg == null || call.arg.isEmpty())
			throw new HttpError(404, "Missing id in " + call.path);
		return call.arg;
	}

	// ---- Authentication ----

	private Account authenticate(Call call) {
		String token = call.headers.getFirst("X-Tw-Token");
		if (token == null)
			return null;
		Session session = sessions.get(token);
		String timestamp = call.headers.getFirst("X-Tw-Timestamp");
		String nonce = call.headers.getFirst("X-Tw-Nonce");
		String signature = call.headers.getFirst("X-Tw-Signature");
		if (session == null || timestamp == null || nonce == null || signature == null)
			throw new HttpError(401, "Authentication required");
		// The raw path is what the client signed; the decoded one is also taken in case it signed that.
		String decodedPath = URLDecoder.decode(call.path, StandardCharsets.UTF_8);
		if (!signatureMatches(session.secret, call.method, call.path, timestamp, nonce, signature)
				&& !signatureMatches(session.secret, call.method, decodedPath, timestamp, nonce, signature)) {
			throw new HttpError(401, "Bad signature");
		}
		return session.account;
	}

	private static boolean signatureMatches(String secret, String method, String path, String timestamp,
			String nonce, String signature) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			String text = method + "\n" + path + "\n" + timestamp + "\n" + nonce;
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
			return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
					signature.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private String clientHash() {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(validClientId.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private void checkClientHash(String hash) {
		if (!clientHash().equals(hash))
			throw new HttpError(400, "Unknown client");
	}

	private String newSession(Account a) {
		Session session = new Session();
		session.account = a;
		session.secret = randomString(32);
		String token = randomString(32);
		sessions.put(token, session);

		AuthenticationResponse response = new AuthenticationResponse();
		response.accessToken = token;
		response.accessTokenSecret = session.secret;
		return gson.toJson(response);
	}

	private String randomString(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	// ---- Accounts ----

	private Account newAccount(String username, String email) {
		Account a = new Account();
		a.id = nextAccountId++;
		if (username == null) {
			// Numbered names skip any taken by an account that chose one.
			do {
				username = "user-" + nextUserNumber++;
			} while (isUsernameTaken(username, null));
		}
		a.username = username;
		a.email = email;
		accounts.add(a);
		return a;
	}

	/** The visible account with that username or e-mail, ignoring case, or null. */
	private Account findAccount(String usernameOrEmail) {
		if (usernameOrEmail == null)
			return null;
		String name = usernameOrEmail.trim();
		for (Account a : accounts) {
			if (!a.hidden && (name.equalsIgnoreCase(a.username) || name.equalsIgnoreCase(a.email)))
				return a;
		}
		return null;
	}

	private Account findAccount(int id) {
		for (Account a : accounts) {
			if (a.id == id)
				return a;
		}
		return null;
	}

	private boolean isUsernameTaken(String username, Account except) {
		if (username.trim().equalsIgnoreCase(GUEST_NAME))
			return true;
		for (Account a : accounts) {
			if (a != except && username.trim().equalsIgnoreCase(a.username))
				return true;
		}
		return false;
	}

	private boolean isEmailTaken(String email, Account except) {
		for (Account a : accounts) {
			if (a != except && email.trim().equalsIgnoreCase(a.email))
				return true;
		}
		return false;
	}

	private String register(RegisterRequest request) {
		checkClientHash(request.clientHash);
		String username = blankToNull(request.username);
		String email = blankToNull(request.email);
		if (username != null && isUsernameTaken(username, null))
			throw new HttpError(409, "The username " + username + " is taken");
		if (email != null && isEmailTaken(email, null))
			throw new HttpError(409, "The e-mail " + email + " already has an account");
		return newSession(newAccount(username, email));
	}

	private String login(LoginRequest request) {
		Account a = findAccount(request.usernameOrEmail);
		if (a == null)
			throw new HttpError(400, "Unknown username or e-mail");
		if (a.pin == null || !a.pin.equals(request.pin))
			throw new HttpError(400, "Wrong PIN");
		return newSession(a);
	}

	private String loginGoogle(GPlusSignInRequest request) {
		checkClientHash(request.clientHash);
		if (request.token == null || !request.token.startsWith(GOOGLE_TOKEN_PREFIX)
				|| request.token.length() == GOOGLE_TOKEN_PREFIX.length()) {
			throw new HttpError(400, "Invalid Google token");
		}
		String googleAccount = request.token.substring(GOOGLE_TOKEN_PREFIX.length());
		Account account = null;
		for (Account a : accounts) {
			if (googleAccount.equalsIgnoreCase(a.googleAccount))
				account = a;
		}
		if (account == null)
			account = findAccount(googleAccount);
		if (account == null)
			account = newAccount(null, googleAccount);
		account.googleAccount = googleAccount;
		return newSession(account);
	}

	private String newPin(PinRequest request) {
		Account a = findAccount(request.usernameOrEmail);
		if (a == null)
			throw new HttpError(404, "No account with that username or e-mail");
		a.pin = String.format("%04d", random.nextInt(10000));
		mail(a.email != null ? a.email : a.username, "PIN " + a.pin);
		return "{}";
	}

	private void mail(String to, String text) {
		String mail = "to " + to + ": " + text;
		outbox.add(mail);
		System.out.println("[stand-in server] mail " + mail);
	}

	private static String blankToNull(String s) {
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	// ---- Player ----

	private static User user(Account a) {
		User u = new User();
		u.id = a.id;
		u.username = a.username;
		return u;
	}

	private Player player(Account a) {
		Player p = new Player();
		p.player = user(a);
		p.hasEmail = a.email != null;
		p.friends = new ArrayList<User>();
		for (int id : a.friends)
			p.friends.add(user(findAccount(id)));
		p.games = new ArrayList<GameStatus>();
		for (GameRecord g : games.values()) {
			Seat s = findSeat(g, a);
			if (s != null)
				p.games.add(status(g, s));
		}
		// hasCapitalMode, hasFogOfWar and hasBoostedTiles stay false: nothing is bought here.
		p.numberOfGameSlots = GAME_SLOTS;
		p.numberOfEmptySlots = emptySlots(a);
		p.news = news;
		return p;
	}

	/** Slots less the games still running or waiting for this account. */
	private int emptySlots(Account a) {
		int unfinished = 0;
		for (GameRecord g : games.values()) {
			Seat s = findSeat(g, a);
			if (s != null) {
				GameState state = state(g, s);
				if (state == GameState.WaitingForOpponent || state == GameState.Ongoing_YourTurn
						|| state == GameState.Ongoing_Waiting) {
					unfinished++;
				}
			}
		}
		return Math.max(0, GAME_SLOTS - unfinished);
	}

	private void requireEmptySlot(Account a) {
		if (emptySlots(a) <= 0)
			throw new HttpError(403, "All your game slots are in use");
	}

	private String addFriend(Account a, FriendRequest request) {
		Account friend = findAccount(request.usernameOrEmail);
		if (friend == null)
			throw new HttpError(404, "No player " + request.usernameOrEmail);
		if (friend == a)
			throw new HttpError(400, "You cannot add yourself as a friend");
		a.friends.add(friend.id);
		FriendRequestResponse response = new FriendRequestResponse();
		response.friend = user(friend);
		return gson.toJson(response);
	}

	private String removeFriend(Account a, FriendRequest request) {
		Account friend = findAccount(request.usernameOrEmail);
		if (friend == null)
			throw new HttpError(404, "No player " + request.usernameOrEmail);
		a.friends.remove(friend.id);
		return "{}";
	}

	/** The username rules of ProfileFragment: 3 to 32 characters, no "@", not starting "user-". */
	private String changeUsername(Account a, ChangeUsernameRequest request) {
		String username = blankToNull(request.username);
		if (username == null || username.length() < 3 || username.length() > 32 || username.contains("@")
				|| username.toLowerCase().startsWith("user-")) {
			throw new HttpError(400, "Invalid username");
		}
		if (isUsernameTaken(username, a))
			throw new HttpError(409, "The username " + username + " is taken");
		a.username = username;
		return "{}";
	}

	private String registerEmail(Account a, RegisterEmailRequest request) {
		String email = blankToNull(request.email);
		if (email == null || !email.contains("@"))
			throw new HttpError(400, "Invalid e-mail");
		if (isEmailTaken(email, a))
			throw new HttpError(409, "The e-mail " + email + " already has an account");
		a.email = email;
		return "{}";
	}

	/** Counted from that user's finished games; a declined game was never played. */
	private String statistics(int userId) {
		Account a = findAccount(userId);
		if (a == null)
			throw new HttpError(404, "No player " + userId);
		StatisticsResponse response = new StatisticsResponse();
		for (GameRecord g : games.values()) {
			Seat s = findSeat(g, a);
			if (s == null)
				continue;
			GameState state = state(g, s);
			if (state == GameState.Finished_YouWon || state == GameState.Finished_Forfeit_YouWon)
				response.gamesWon++;
			else if (state == GameState.Finished_YouLost || state == GameState.Finished_Forfeit_YouLost)
				response.gamesLost++;
			else if (state == GameState.Finished_Timeout)
				response.gamesTimedOut++;
		}
		response.gamesPlayed = response.gamesWon + response.gamesLost + response.gamesTimedOut;
		return gson.toJson(response);
	}

	// ---- Feedback ----

	private String submitFeedback(Account a, FeedbackRequest request) {
		if (blankToNull(request.feedback) == null)
			throw new HttpError(400, "Empty feedback");
		Feedback f = new Feedback();
		f.id = nextFeedbackId++;
		f.created = new DateTime();
		f.feedback = request.feedback;
		feedback.add(f);
		feedbackOwners.put(f.id, a.id);
		return "{}";
	}

	private String getFeedback(Account a) {
		FeedbackResponse response = new FeedbackResponse();
		response.feedback = new ArrayList<Feedback>();
		for (Feedback f : feedback) {
			if (feedbackOwners.get(f.id) == a.id && f.response != null)
				response.feedback.add(f);
		}
		return gson.toJson(response);
	}

	private String readFeedback(Account a, int id) {
		for (Feedback f : feedback) {
			if (f.id == id && feedbackOwners.get(f.id) == a.id) {
				f.responseRead = true;
				return "{}";
			}
		}
		throw new HttpError(404, "No feedback " + id);
	}

	// ---- Games: creating, joining ----

	private GameRecord newGame(CreateGameRequest options, int numberOfPlayers) {
		GameRecord g = new GameRecord();
		g.id = nextGameId++;
		g.numberOfPlayers = numberOfPlayers;
		if (options != null) {
			g.fogOfWar = options.fogOfWar;
			g.capitalMode = options.capitalMode;
			g.boostedTiles = options.boostedTiles;
		}
		g.created = g.updated = new DateTime();
		createBoard(g);
		games.put(g.id, g);
		return g;
	}

	private static Seat addSeat(GameRecord g, Account a, boolean accepted) {
		Seat s = new Seat();
		s.account = a;
		s.index = g.seats.size() + 1;
		s.accepted = accepted;
		g.seats.add(s);
		return s;
	}

	private static void startIfReady(GameRecord g) {
		if (g.seats.size() < g.numberOfPlayers)
			return;
		for (Seat s : g.seats) {
			if (!s.accepted)
				return;
		}
		g.started = true;
		g.round = 1;
		g.nextPlayerIndex = 1;
		g.updated = new DateTime();
	}

	private String created(GameRecord g, Seat creator) {
		CreateGameResponse response = new CreateGameResponse();
		response.game = status(g, creator);
		response.isCreatingPlayerStarting = g.started && g.nextPlayerIndex == creator.index;
		return gson.toJson(response);
	}

	private String createPractice(Account a, CreateGameRequest request) {
		requireEmptySlot(a);
		GameRecord g = newGame(request, 2);
		Seat s = addSeat(g, a, true);
		addSeat(g, ai, true);
		startIfReady(g);
		return created(g, s);
	}

	private String createDemo() {
		Account guest = newAccount(GUEST_NAME, null);
		guest.hidden = true;
		GameRecord g = newGame(null, 2);
		g.isDemo = true;
		Seat s = addSeat(g, guest, true);
		addSeat(g, ai, true);
		startIfReady(g);
		return created(g, s);
	}

	private String createGame(Account a, CreateGameRequest request) {
		requireEmptySlot(a);
		List<Account> opponents = new ArrayList<Account>();
		for (String name : new String[] { request.opponent1, request.opponent2, request.opponent3 }) {
			name = blankToNull(name);
			if (name == null)
				continue;
			Account opponent = findAccount(name);
			if (opponent == null && name.contains("@")) {
				mail(name, "invitation from " + a.username + " to play");
				throw new HttpError(412, "No account with the e-mail " + name + "; an invitation was mailed");
			}
			if (opponent == null)
				throw new HttpError(404, "No player " + name);
			if (opponent == a || opponents.contains(opponent))
				throw new HttpError(400, "Each opponent must be another player, named once");
			opponents.add(opponent);
		}
		if (opponents.isEmpty())
			throw new HttpError(400, "No opponent named");

		GameRecord g = newGame(request, opponents.size() + 1);
		Seat s = addSeat(g, a, true);
		for (Account opponent : opponents)
			addSeat(g, opponent, false);
		return created(g, s);
	}

	private String createRandom(Account a, CreateGameRequest request) {
		requireEmptySlot(a);
		int numberOfPlayers = request.numberOfPlayers == 0 ? 2 : request.numberOfPlayers;
		if (numberOfPlayers < 2 || numberOfPlayers > 4)
			throw new HttpError(400, "A game has 2 to 4 players");
		for (GameRecord g : games.values()) {
			if (g.isRandom && !g.started && !g.declined && g.numberOfPlayers == numberOfPlayers
					&& findSeat(g, a) == null) {
				Seat s = addSeat(g, a, true);
				g.updated = new DateTime();
				startIfReady(g);
				return created(g, s);
			}
		}
		GameRecord g = newGame(request, numberOfPlayers);
		g.isRandom = true;
		return created(g, addSeat(g, a, true));
	}

	private String accept(Call call) {
		GameRecord g = findGame(Long.parseLong(argument(call)));
		Seat s = seatOf(g, call.asker());
		if (g.started || g.declined)
			throw new HttpError(400, "The game is no longer waiting for you");
		s.accepted = true;
		g.updated = new DateTime();
		startIfReady(g);
		return "{}";
	}

	private String decline(Call call) {
		GameRecord g = findGame(Long.parseLong(argument(call)));
		seatOf(g, call.asker());
		if (g.started || g.declined)
			throw new HttpError(400, "The game is no longer waiting for you");
		g.declined = true;
		g.updated = new DateTime();
		return "{}";
	}

	// ---- Games: the board and the views of it ----

	private void createBoard(GameRecord g) {
		for (int row = 0; row < BOARD_ROWS; row++) {
			for (int column = row / 2; column < row / 2 + BOARD_COLUMNS; column++) {
				GameTile t = new GameTile();
				t.gameId = g.id;
				t.column = column;
				t.row = row;
				t.ownedByPlayerIndex = FREE_OWNER;
				t.tileType = REGULAR;
				t.troops = FREE_TROOPS;
				g.tiles.add(t);
			}
		}

		// The four corners, the first two opposite each other.
		int lastRow = BOARD_ROWS - 1;
		int[][] starts = {
			{ 0, 0 },
			{ lastRow / 2 + BOARD_COLUMNS - 1, lastRow },
			{ BOARD_COLUMNS - 1, 0 },
			{ lastRow / 2, lastRow },
		};
		for (int i = 0; i < g.numberOfPlayers; i++) {
			GameTile t = findTile(g, starts[i][0], starts[i][1]);
			t.ownedByPlayerIndex = i + 1;
			t.troops = START_TROOPS;
			t.tileType = g.capitalMode ? CAPITAL : REGULAR;
		}
	}

	/** The client's rule (TwTile.isNeighbour) on its skewed grid. */
	private static boolean isNeighbour(int column1, int row1, int column2, int row2) {
		int dc = column2 - column1;
		int dr = row2 - row1;
		return (dc == 0 && Math.abs(dr) == 1) || (dr == 0 && Math.abs(dc) == 1) || (dc == dr && Math.abs(dr) == 1);
	}

	private static GameTile findTile(GameRecord g, int column, int row) {
		for (GameTile t : g.tiles) {
			if (t.column == column && t.row == row)
				return t;
		}
		return null;
	}

	private static GameState state(GameRecord g, Seat s) {
		if (g.declined)
			return GameState.Finished_Declined;
		if (!g.started)
			return GameState.WaitingForOpponent;
		if (g.finished) {
			if (s.won)
				return g.endedByForfeit ? GameState.Finished_Forfeit_YouWon : GameState.Finished_YouWon;
			return s.forfeited ? GameState.Finished_Forfeit_YouLost : GameState.Finished_YouLost;
		}
		if (s.forfeited)
			return GameState.Finished_Forfeit_YouLost;
		if (s.out)
			return GameState.Ongoing_YouAreOut;
		return g.nextPlayerIndex == s.index ? GameState.Ongoing_YourTurn : GameState.Ongoing_Waiting;
	}

	private static GameStatus status(GameRecord g, Seat s) {
		GameStatus status = new GameStatus();
		status.gameId = g.id;
		status.playerIndex = s.index;
		status.nextPlayerIndex = g.nextPlayerIndex;
		status.numberOfPlayers = g.numberOfPlayers;
		status.hasAccepted = s.accepted;
		status.state = state(g, s).ordinal();
		status.created = g.created;
		status.updated = g.updated;
		status.fogOfWar = g.fogOfWar;
		status.capitalMode = g.capitalMode;
		status.boostedTiles = g.boostedTiles;
		status.round = g.round;
		status.players = new ArrayList<GamePlayer>();
		for (Seat seat : g.seats) {
			GamePlayer p = new GamePlayer();
			p.id = seat.account.id;
			p.username = seat.account.username;
			p.index = seat.index;
			p.isOut = seat.out;
			status.players.add(p);
		}
		return status;
	}

	private GameRecord findGame(long id) {
		GameRecord g = games.get(id);
		if (g == null)
			throw new HttpError(404, "No game " + id);
		return g;
	}

	private static Seat findSeat(GameRecord g, Account a) {
		for (Seat s : g.seats) {
			if (s.account == a)
				return s;
		}
		return null;
	}

	private static Seat seatOf(GameRecord g, Account a) {
		Seat s = findSeat(g, a);
		if (s == null)
			throw new HttpError(404, "You are not in game " + g.id);
		return s;
	}

	/**
	 * The seat a game call acts for: in a demo game always its guest (the call may come without a
	 * token); in any other game the signed account's seat.
	 */
	private Seat actingSeat(Call call, GameRecord g) {
		if (g.isDemo) {
			call.account();
			return g.seats.get(0);
		}
		return seatOf(g, call.asker());
	}

	private static Seat seatAt(GameRecord g, int index) {
		return g.seats.get(index - 1);
	}

	private String getGame(Call call) {
		GameRecord g = findGame(Long.parseLong(argument(call)));
		Seat s = actingSeat(call, g);
		if (call.route.equals("Game/Status"))
			return gson.toJson(status(g, s));
		if (call.route.equals("Game/Moves")) {
			Moves moves = new Moves(g.id);
			moves.moves.addAll(s.moves);
			return gson.toJson(moves);
		}
		Game game = new Game(status(g, s));
		game.tiles = new ArrayList<GameTile>(g.tiles);
		if (g.fogOfWar)
			game.tiles.removeIf(t -> !inSight(g, s, t));
		return gson.toJson(game);
	}

	/** Under fog of war the client draws the tiles it is sent: a player's own and those next to them. */
	private static boolean inSight(GameRecord g, Seat s, GameTile t) {
		for (GameTile own : g.tiles) {
			if (own.ownedByPlayerIndex == s.index && (own == t || isNeighbour(own.column, own.row, t.column, t.row)))
				return true;
		}
		return false;
	}

	// ---- Games: moves and turns ----

	private static void requireTurn(GameRecord g, Seat s) {
		if (!g.started || g.finished || g.declined)
			throw new HttpError(400, "The game is not being played");
		if (s.out || g.nextPlayerIndex != s.index)
			throw new HttpError(400, "It is not your turn");
	}

	private String move(Call call, Move move) {
		GameRecord g = findGame(move.gameId);
		Seat s = actingSeat(call, g);
		requireTurn(g, s);
		GameTile source = findTile(g, move.srcColumn, move.srcRow);
		GameTile target = findTile(g, move.dstColumn, move.dstRow);
		if (source == null || source.ownedByPlayerIndex != s.index)
			throw new HttpError(400, "The source tile is not yours");
		if (target == null || !isNeighbour(move.srcColumn, move.srcRow, move.dstColumn, move.dstRow))
			throw new HttpError(400, "The target tile is not next to the source tile");
		// -1 is "all troops", which only a repeating move may ask for.
		if (move.troops < -1 || (move.troops == -1 && !move.isRepeating))
			throw new HttpError(400, "Invalid number of troops");
		if (move.troops > source.troops)
			throw new HttpError(400, "The tile does not have that many troops");

		s.moves.removeIf(m -> m.sameMove(move));
		if (move.troops != 0)
			s.moves.add(move);
		return "{}";
	}

	private String clearTileMoves(Call call, ClearTileRequest request) {
		GameRecord g = findGame(request.gameId);
		Seat s = actingSeat(call, g);
		s.moves.removeIf(m -> m.srcColumn == request.column && m.srcRow == request.row);
		return "{}";
	}

	private String clearMoves(Call call) {
		GameRecord g = findGame(Long.parseLong(argument(call)));
		actingSeat(call, g).moves.clear();
		return "{}";
	}

	private String endTurn(Call call) {
		GameRecord g = findGame(Long.parseLong(argument(call)));
		Seat s = actingSeat(call, g);
		requireTurn(g, s);

		applyMoves(g, s);
		for (Seat other : g.seats) {
			if (!other.out && ownsNoTile(g, other)) {
				other.out = true;
				other.moves.clear();
			}
		}
		List<Seat> remaining = remaining(g);
		if (remaining.size() == 1) {
			finish(g, remaining.get(0), false);
		} else {
			passTurn(g);
		}
		g.updated = new DateTime();

		EndTurnResponse response = new EndTurnResponse();
		response.isWinner = s.won;
		return gson.toJson(response);
	}

	/**
	 * The plainest way: the troops of every move leave their tiles first (a move asks for at most
	 * what is left there), then land in order. Into an own tile they add; into any other tile the
	 * larger side keeps it with the difference, and a tie leaves it to the defender. Then each tile
	 * of the player gains a troop. Repeating moves stay for the next turn, the others are dropped.
	 */
	private static void applyMoves(GameRecord g, Seat s) {
		List<Landing> landings = new ArrayList<Landing>();
		List<Move> repeating = new ArrayList<Move>();
		for (Move m : s.moves) {
			GameTile source = findTile(g, m.srcColumn, m.srcRow);
			GameTile target = findTile(g, m.dstColumn, m.dstRow);
			if (source == null || target == null || source.ownedByPlayerIndex != s.index)
				continue;
			int troops = m.troops == -1 ? source.troops : Math.min(m.troops, source.troops);
			source.troops -= troops;
			landings.add(new Landing(target, troops));
			if (m.isRepeating)
				repeating.add(m);
		}

		for (Landing l : landings) {
			GameTile t = l.tile;
			if (t.ownedByPlayerIndex == s.index) {
				t.troops += l.troops;
			} else if (l.troops > t.troops) {
				t.ownedByPlayerIndex = s.index;
				t.troops = l.troops - t.troops;
			} else {
				t.troops -= l.troops;
			}
		}

		for (GameTile t : g.tiles) {
			if (t.ownedByPlayerIndex == s.index)
				t.troops++;
		}
		s.moves = repeating;
	}

	private static boolean ownsNoTile(GameRecord g, Seat s) {
		for (GameTile t : g.tiles) {
			if (t.ownedByPlayerIndex == s.index)
				return false;
		}
		return true;
	}

	private static List<Seat> remaining(GameRecord g) {
		List<Seat> remaining = new ArrayList<Seat>();
		for (Seat s : g.seats) {
			if (!s.out)
				remaining.add(s);
		}
		return remaining;
	}

	/**
	 * Hands the turn to the next player who is not out; the AI passes at once. The round goes up
	 * whenever the turn wraps around to a lower index.
	 */
	private static void passTurn(GameRecord g) {
		int n = g.seats.size();
		for (int step = 0; step < 2 * n; step++) {
			int next = g.nextPlayerIndex % n + 1;
			if (next <= g.nextPlayerIndex)
				g.round++;
			g.nextPlayerIndex = next;
			Seat s = seatAt(g, next);
			if (!s.out && !s.account.isAi)
				return;
		}
	}

	/** The winner's index is left as the next player: the client names it in a lost game. */
	private static void finish(GameRecord g, Seat winner, boolean byForfeit) {
		g.finished = true;
		g.endedByForfeit = byForfeit;
		winner.won = true;
		g.nextPlayerIndex = winner.index;
		for (Seat s : g.seats)
			s.moves.clear();
	}

	private String upgradeTile(Call call, UpgradeRequest request) {
		GameRecord g = findGame(request.gameId);
		Seat s = actingSeat(call, g);
		requireTurn(g, s);
		if (!g.boostedTiles)
			throw new HttpError(400, "This game has no boosted tiles");
		GameTile t = findTile(g, request.column, request.row);
		if (t == null || t.ownedByPlayerIndex != s.index)
			throw new HttpError(400, "The tile is not yours");
		if (request.upgradeType < 0 || request.upgradeType >= TILE_TYPES)
			throw new HttpError(400, "Unknown tile type " + request.upgradeType);
		t.tileType = request.upgradeType;
		g.updated = new DateTime();
		return "{}";
	}

	/** A game not yet started ends as declined; otherwise the player is out, and may leave one winner. */
	private String forfeit(Call call) {
		GameRecord g = findGame(Long.parseLong(argument(call)));
		Seat s = actingSeat(call, g);
		if (g.finished || g.declined || s.out)
			throw new HttpError(400, "The game is not being played");
		g.updated = new DateTime();
		if (!g.started) {
			g.declined = true;
			return "{}";
		}

		s.out = true;
		s.forfeited = true;
		s.moves.clear();
		List<Seat> remaining = remaining(g);
		if (remaining.size() == 1) {
			finish(g, remaining.get(0), true);
		} else if (g.nextPlayerIndex == s.index) {
			passTurn(g);
		}
		return "{}";
	}

	// ---- Chat ----

	private String getChat(Call call) {
		Account a = call.asker();
		GameRecord g = findGame(Long.parseLong(argument(call)));
		seatOf(g, a);
		Set<Integer> muted = g.muted.getOrDefault(a.id, new HashSet<Integer>());

		Chat chat = new Chat();
		chat.gameId = g.id;
		chat.playerId = a.id;
		chat.isSubscribed = g.subscribers.contains(a.id);
		chat.isModerated = false;
		chat.lines = new ArrayList<ChatLine>();
		for (ChatLine line : g.chat) {
			if (!muted.contains(line.playerId))
				chat.lines.add(line);
		}
		return gson.toJson(chat);
	}

	private String subscribe(Call call) {
		Account a = call.asker();
		GameRecord g = findGame(Long.parseLong(argument(call)));
		seatOf(g, a);
		if (call.route.equals("Chat/Subscribe")) {
			g.subscribers.add(a.id);
		} else {
			g.subscribers.remove(a.id);
		}
		return "{}";
	}

	private String report(Call call, ReportAbuseRequest request) {
		Account a = call.asker();
		GameRecord g = findGame(request.gameId);
		seatOf(g, a);
		Account reported = findAccount(request.playerId);
		if (reported == null || findSeat(g, reported) == null)
			throw new HttpError(404, "No player " + request.playerId + " in game " + g.id);
		AbuseReport report = new AbuseReport();
		report.gameId = g.id;
		report.reporterId = a.id;
		report.playerId = reported.id;
		report.mute = request.mutePlayer;
		reports.add(report);
		if (request.mutePlayer)
			g.muted.computeIfAbsent(a.id, id -> new HashSet<Integer>()).add(reported.id);
		return "{}";
	}
}
