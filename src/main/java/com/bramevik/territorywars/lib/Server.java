/*
 * Wraps the game's REST endpoints in static calls. Each method builds a request object where one
 * is needed and picks an AuthenticatedApiTask or an AnonymousApiTask. It starts the task with a
 * path, then turns the task's listener callbacks into the caller's Callback or ResponseCallback.
 * In-game actions check TwApp.isLoggedIn so guests reach the same paths through the anonymous
 * task. The login and register calls store the returned token pair with Api.setToken before they
 * report success. getShopToken is the one call that blocks: it waits on a SyncHandler's monitor
 * until the task's listener fires.
 */
package com.bramevik.territorywars.lib;

import android.os.AsyncTask;
import android.util.Log;

import com.bramevik.territorywars.api.AbstractApiTaskListener;
import com.bramevik.territorywars.api.AnonymousApiTask;
import com.bramevik.territorywars.api.Api;
import com.bramevik.territorywars.api.AuthenticateTask;
import com.bramevik.territorywars.api.AuthenticatedApiTask;
import com.bramevik.territorywars.api.models.AuthenticationResponse;
import com.bramevik.territorywars.api.models.BuyInPlayRequest;
import com.bramevik.territorywars.api.models.ChangeUsernameRequest;
import com.bramevik.territorywars.api.models.ClearTileRequest;
import com.bramevik.territorywars.api.models.CreateGameRequest;
import com.bramevik.territorywars.api.models.CreateGameResponse;
import com.bramevik.territorywars.api.models.EndTurnResponse;
import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.api.models.FeedbackRequest;
import com.bramevik.territorywars.api.models.FeedbackResponse;
import com.bramevik.territorywars.api.models.FriendRequest;
import com.bramevik.territorywars.api.models.FriendRequestResponse;
import com.bramevik.territorywars.api.models.PinRequest;
import com.bramevik.territorywars.api.models.RegisterEmailRequest;
import com.bramevik.territorywars.api.models.RegisterRequest;
import com.bramevik.territorywars.api.models.ReportAbuseRequest;
import com.bramevik.territorywars.api.models.Response;
import com.bramevik.territorywars.api.models.ShopTokenResponse;
import com.bramevik.territorywars.api.models.StatisticsResponse;
import com.bramevik.territorywars.api.models.UpgradeRequest;
import com.bramevik.territorywars.models.Move;
import com.bramevik.territorywars.models.User;

public class Server {
	/**
	 * Log tag for the messages written by the push and chat calls, whose outcome is only logged.
	 */
	private static final String TAG = "Server";

	/**
	 * Callback for calls whose success carries a value; failure receives the listener's code
	 * unchanged, except that all four login and register paths pass 0.
	 */
	public static interface ResponseCallback<T> {
		void success(T object);
		void failure(int code, ErrorResponse error);
	}

	/**
	 * Callback for calls where the caller only needs to know whether the request succeeded.
	 */
	public static interface Callback {
		void success();
		void failure(int code, ErrorResponse error);
	}

	/*
	 * DTO Types
	 */
	
	public class UserIdResponse extends Response {
		/**
		 * User id read by registerParse and passed, boxed to Integer, to its callback.
		 */
		public int userId;
	}
	
	/*
	 * Handlers
	 */

	private static class DefaultHandler extends AbstractApiTaskListener<Response> {
		/**
		 * May be null: acceptGame, declineGame and readFeedback pass null, so their results reach
		 * nobody but the optional toast.
		 */
		private Callback cb;
		/**
		 * True only for acceptGame and declineGame, which have no callback and show a toast on
		 * failure.
		 */
		private boolean toast;

		public DefaultHandler(Callback cb, boolean toast) {
			this.cb = cb;
			this.toast = toast;
		}

		@Override
		public void onFailure(int code, ErrorResponse error) {
			// Falls back to the localized error_server string when the task supplies no
			// ErrorResponse, so the toast always has text.
			String msg = (error != null) ? error.message
					: TwApp.instance().getString(R.string.error_server);

			// The toast is shown before the callback runs, and the callback still receives the raw
			// error, which may be null.
			if (toast) {
				TwApp.toast(msg, true);
			}
			
			if (cb != null) {
				cb.failure(code, error);
			}
		}

		@Override
		public void onSuccess(Response object) {
			// The response body is dropped, so Callback users learn only that the request
			// succeeded.
			if (cb != null) {
				cb.success();
			}
		}
	}
	
	/**
	 * Used only by getShopToken: both outcomes call notify under the handler's own monitor, which
	 * pairs with the wait there, and object stays null on failure.
	 */
	private static class SyncHandler<RT> extends AbstractApiTaskListener<RT> {
		public RT object;

		@Override
		public synchronized void onFailure(int code, ErrorResponse error) {
			// Wakes the waiting thread without setting object, so the caller reads the failure as
			// a null result.
			notify();
		}

		@Override
		public synchronized void onSuccess(RT object) {
			this.object = object;
			notify();
		}
	}

	/*
	 * Game Management
	 */

    public static AuthenticatedApiTask acceptGame(long gameId) {
		// Accepting a game gives the caller no result, only the returned task; a failure shows a
		// toast with the server message or the generic error.
		AuthenticatedApiTask task = new AuthenticatedApiTask(Response.class);
		task.execute("/Game/Accept/" + gameId, new DefaultHandler(null, true));
    	return task;
    }
    
    /**
     * Passes both outcomes to cb unchanged; cb is used inside the anonymous listener, so it must
     * be effectively final.
     */
    public static AuthenticatedApiTask createGame(CreateGameRequest request, ResponseCallback<CreateGameResponse> cb) {
		AuthenticatedApiTask task = new AuthenticatedApiTask(CreateGameResponse.class);
		task.execute("/Game/Create", request, new AbstractApiTaskListener<CreateGameResponse>() {
			@Override
			public void onFailure(int code, ErrorResponse error) {
				cb.failure(code, error);
			}

			@Override
			public void onSuccess(CreateGameResponse object) {
				cb.success(object);
			}
		});
		return task;
    }
    
    /**
     * Same flow as createGame, but it posts to the practice endpoint.
     */
    public static AuthenticatedApiTask createPracticeGame(CreateGameRequest request, ResponseCallback<CreateGameResponse> cb) {
		AuthenticatedApiTask task = new AuthenticatedApiTask(CreateGameResponse.class);
		task.execute("/Game/CreatePractice", request, new AbstractApiTaskListener<CreateGameResponse>() {
			@Override
			public void onFailure(int code, ErrorResponse error) {
				cb.failure(code, error);
			}

			@Override
			public void onSuccess(CreateGameResponse object) {
				cb.success(object);
			}
		});
		return task;
    }
    
    /**
     * Sends no request body and uses the anonymous task, so a demo game can be created without a
     * stored token.
     */
    public static AnonymousApiTask createDemoGame(ResponseCallback<CreateGameResponse> cb) {
		AnonymousApiTask task = new AnonymousApiTask(CreateGameResponse.class);
		task.execute("/Game/CreateDemo", new AbstractApiTaskListener<CreateGameResponse>() {
			@Override
			public void onFailure(int code, ErrorResponse error) {
				cb.failure(code, error);
			}

			@Override
			public void onSuccess(CreateGameResponse object) {
				cb.success(object);
			}
		});
		return task;
    }

    /**
     * Same flow as createGame, but the server chooses the opponent through the random endpoint.
     */
    public static AuthenticatedApiTask createRandomGame(CreateGameRequest request, ResponseCallback<CreateGameResponse> cb) {
		AuthenticatedApiTask task = new AuthenticatedApiTask(CreateGameResponse.class);
		task.execute("/Game/CreateRandom", request, new AbstractApiTaskListener<CreateGameResponse>() {
			@Override
			public void onFailure(int code, ErrorResponse error) {
				cb.failure(code, error);
			}

			@Override
			public void onSuccess(CreateGameResponse object) {
				cb.success(object);
			}
		});
		return task;
    }

    /**
     * Mirror of acceptGame: the game id is added to the path, and failure shows a toast.
     */
    public static AuthenticatedApiTask declineGame(long gameId) {
		AuthenticatedApiTask task = new AuthenticatedApiTask(Response.class);
		task.execute("/Game/Decline/" + gameId, new DefaultHandler(null, true));
    	return task;
    }

    /*
     * Feedback
     */

    public static AuthenticatedApiTask getFeedback(ResponseCallback<FeedbackResponse> cb) {
		// Gets pending feedback and passes the whole FeedbackResponse to cb.
		AuthenticatedApiTask task = new AuthenticatedApiTask(FeedbackResponse.class);
		task.execute("/Feedback/Get", new AbstractApiTaskListener<FeedbackResponse>() {
			@Override
			public void onFailure(int code, ErrorResponse error) {
				cb.failure(code, error);
			}

			@Override
			public void onSuccess(FeedbackResponse object) {
				cb.success(object);
			}
		});
		return task;
    }
    
    /**
     * Marks a feedback item as read; with no callback and no toast, any failure is silent.
     */
    public static AuthenticatedApiTask readFeedback(int id) {
		AuthenticatedApiTask task = new AuthenticatedApiTask(Response.class);
		task.execute("/Feedback/Read/" + id, new DefaultHandler(null, false));
    	return task;
    }

    /*
     * Friends
     */
    
    public static AuthenticatedApiTask friendAdd(String usernameOrEmail, ResponseCallback<User> cb) {
    	// Builds the same FriendRequest body that friendRemove uses, holding a username or an
    	// email.
    	FriendRequest request = new FriendRequest();
		request.usernameOrEmail = usernameOrEmail;

		AuthenticatedApiTask task = new AuthenticatedApiTask(FriendRequestResponse.class);
		task.execute("/Player/FriendRequest", request, new AbstractApiTaskListener<FriendRequestResponse>() {
			@Override
			public void onFailure(int code, ErrorResponse error) {
				cb.failure(code, error);
			}

			@Override
			public void onSuccess(FriendRequestResponse object) {
				// Only the friend field is passed on, so the caller gets a User and never the
				// wrapper response.
				cb.success(object.friend);
			}
		});
		return task;
    }
    
    /**
     * Removal reports only success or failure, with no toast.
     */
    public static AuthenticatedApiTask friendRemove(String usernameOrEmail, Callback cb) {
    	FriendRequest request = new FriendRequest();
		request.usernameOrEmail = usernameOrEmail;

		AuthenticatedApiTask task = new AuthenticatedApiTask(Response.class);
		task.execute("/Player/RemoveFriend", request, new DefaultHandler(cb, false));
		return task;
    }

    /*
     * Game
     */

    public static AsyncTask<?, ?, ?> gameClearMoves(long gameId, Callback cb) {
    	// The path is the same in both branches; only the task type, and so whether the call is
    	// authenticated, depends on login state.
    	if (TwApp.isLoggedIn()) {
    		AuthenticatedApiTask task = new AuthenticatedApiTask(EndTurnResponse.class);
    		task.execute("/Game/ClearMoves/" + gameId, new DefaultHandler(cb, false));
    		return task;
    	} else {
    		AnonymousApiTask task = new AnonymousApiTask(EndTurnResponse.class);
    		task.execute("/Game/ClearMoves/" + gameId, new DefaultHandler(cb, false));
    		return task;
    	}
    }

    public static AsyncTask<?, ?, ?> gameClearTile(long gameId, int column, int row, Callback cb) {
    	// The request is built before the login check so both branches send the same body.
    	ClearTileRequest request = new ClearTileRequest();
    	request.gameId = gameId;
    	request.column = column;
    	request.row = row;
    	if (TwApp.isLoggedIn()) {
    		AuthenticatedApiTask task = new AuthenticatedApiTask(Response.class);
    		task.execute("/Game/ClearTileMoves", request, new DefaultHandler(cb, false));
    		return task;
    	} else {
    		AnonymousApiTask task = new AnonymousApiTask(Response.class);
    		task.execute("/Game/ClearTileMoves", request, new DefaultHandler(cb, false));
    		return task;
    	}
    }

    /**
     * Both branches send the same request; the result is reduced to the isWinner flag, so
     * cb.success(true) means this player won.
     */
    public static AsyncTask<?, ?, ?> gameEndTurn(long gameId, ResponseCallback<Boolean> cb) {
    	if (TwApp.isLoggedIn()) {
    		AuthenticatedApiTask task = new AuthenticatedApiTask(EndTurnResponse.class);
    		task.execute("/Game/EndTurn/" + gameId, new AbstractApiTaskListener<EndTurnResponse>() {
    			@Override
    			public void onFailure(int code, ErrorResponse error) {
    				cb.failure(code, error);
    			}

				@Override
				public void onSuccess(EndTurnResponse response) {
					cb.success(response.isWinner);
				}
    		});
    		return task;
    	} else {
    		AnonymousApiTask task = new AnonymousApiTask(EndTurnResponse.class);
    		task.execute("/Game/EndTurn/" + gameId, new AbstractApiTaskListener<EndTurnResponse>() {
    			@Override
    			public void onFailure(int code, ErrorResponse error) {
    				cb.failure(code, error);
    			}

				@Override
				public void onSuccess(EndTurnResponse response) {
					cb.success(response.isWinner);
				}
    		});
    		return task;
    	}
    }

    /**
     * Forfeit follows the same login-dependent branching as the other in-game calls.
     */
    public static AsyncTask<?, ?, ?> gameForfeit(long gameId, Callback cb) {
    	if (TwApp.isLoggedIn()) {
    		AuthenticatedApiTask task = new AuthenticatedApiTask(EndTurnResponse.class);
    		task.execute("/Game/Forfeit/" + gameId, new DefaultHandler(cb, false));
    		return task;
    	} else {
    		AnonymousApiTask task = new AnonymousApiTask(EndTurnResponse.class);
    		task.execute("/Game/Forfeit/" + gameId, new DefaultHandler(cb, false));
    		return task;
    	}
    }

	/**
	 * The Move object itself is the request body; guests send it through the anonymous task.
	 */
	public static AsyncTask<?, ?, ?> gameMove(Move move, Callback cb) {
		if (TwApp.isLoggedIn()) {
			AuthenticatedApiTask task = new AuthenticatedApiTask(Response.class);
			task.execute("/Game/Move", move, new DefaultHandler(cb, false));
			return task;
		} else {
			AnonymousApiTask task = new AnonymousApiTask(Response.class);
			task.execute("/Game/Move", move, new DefaultHandler(cb, false));
			return task;
		}
	}
    
	/**
	 * The caller builds the UpgradeRequest; this method only chooses the task type from login
	 * state.
	 */
	public static AsyncTask<?, ?, ?> gameUpgradeTile(UpgradeRequest request, Callback cb) {
		if (TwApp.isLoggedIn()) {
			AuthenticatedApiTask task = new AuthenticatedApiTask(Response.class);
			task.execute("/Game/UpgradeTile", request, new DefaultHandler(cb, false));
			return task;
		} else {
			AnonymousApiTask task = new AnonymousApiTask(Response.class);
			task.execute("/Game/UpgradeTile", request, new DefaultHandler(cb, false));
			return task;
		}
	}

    /*
     * Login/Register
     */

    public static AuthenticateTask login(String username, String pin, Callback cb) {
    	// AuthenticateTask takes the username and pin; on success the access token and secret are
    	// saved through the application instance before cb.success runs.
    	AuthenticateTask task = new AuthenticateTask();
    	task.execute(username, pin, new AuthenticateTask.Callback() {
			@Override
			public void onComplete(AuthenticationResponse response) {
				Api.setToken(TwApp.instance(), response.accessToken, response.accessTokenSecret);
				cb.success();
			}

			@Override
			public void onFailure(ErrorResponse error) {
				// AuthenticateTask.Callback gives no status code, so failures always report 0.
				cb.failure(0, error);
			}
		});
    	return task;
    }
    
    /**
     * The identity token takes the username slot and an empty string takes the pin slot of the
     * same AuthenticateTask flow as login.
     */
    public static AuthenticateTask loginGPlus(String idToken, Callback cb) {
    	AuthenticateTask task = new AuthenticateTask();
    	task.execute(idToken, "", new AuthenticateTask.Callback() {
			@Override
			public void onComplete(AuthenticationResponse response) {
				Api.setToken(TwApp.instance(), response.accessToken, response.accessTokenSecret);
				cb.success();
			}

			@Override
			public void onFailure(ErrorResponse error) {
				cb.failure(0, error);
			}
		});
    	return task;
    }

    /**
     * Registration also returns tokens, which are stored the same way as in login, so a new
     * account is signed in when cb.success runs.
     */
    public static AuthenticateTask register(String username, String email, Callback cb) {
		RegisterRequest request = new RegisterRequest();
    	request.username = username;
    	request.email = email;

    	AuthenticateTask task = new AuthenticateTask();
    	task.execute(request, new AuthenticateTask.Callback() {
			@Override
			public void onComplete(AuthenticationResponse response) {
				Api.setToken(TwApp.instance(), response.accessToken, response.accessTokenSecret);
				cb.success();
			}

			@Override
			public void onFailure(ErrorResponse error) {
				cb.failure(0, error);
			}
		});
    	return task;
    }

    /**
     * Sends a RegisterRequest with no fields set; otherwise the same flow as the username and
     * email overload.
     */
    public static AuthenticateTask register(Callback cb) {
		RegisterRequest request = new RegisterRequest();

    	AuthenticateTask task = new AuthenticateTask();
    	task.execute(request, new AuthenticateTask.Callback() {
			@Override
			public void onComplete(AuthenticationResponse response) {
				Api.setToken(TwApp.instance(), response.accessToken, response.accessTokenSecret);
				cb.success();
			}

			@Override
			public void onFailure(ErrorResponse error) {
				cb.failure(0, error);
			}
		});
    	return task;
    }

	/**
	 * Uses the anonymous task, so a new pin can be requested without a stored token.
	 */
	public static AnonymousApiTask pinRequest(String usernameOrEmail, Callback cb) {
		PinRequest request = new PinRequest();
		request.usernameOrEmail = usernameOrEmail;
		AnonymousApiTask task = new AnonymousApiTask(Response.class);
		task.execute("/Authenticate/GetNewPin", request, new DefaultHandler(cb, false));
		return task;
	}

    /*
     * Push
     */

    public static void registerGcm(String registrationId) {
    	// The registration id is added to the path; the result is only logged, and the method
    	// returns void, so callers cannot observe or cancel it.
    	AuthenticatedApiTask task = new AuthenticatedApiTask(Response.class);
    	task.execute("/Push/RegisterAndroid/" + registrationId, new AbstractApiTaskListener<Response>() {
			@Override
			public void onFailure(int code, ErrorResponse error) {
				Log.d(TAG, "Registering ID failed: " + (error != null ? error.message : "<null>"));
			}

			@Override
			public void onSuccess(Response object) {
				Log.d(TAG, "Registering ID succeeded");
			}
    	});
    }
    
    public static void unregisterPush(String registrationId) {
    	// Unregistering uses the anonymous task, so it can be sent without a stored token.
    	AnonymousApiTask task = new AnonymousApiTask(Response.class);
    	task.execute("/Push/Unregister/" + registrationId, new AbstractApiTaskListener<Response>() {
			@Override
			public void onFailure(int code, ErrorResponse error) {
				Log.d(TAG, "Unregistering ID failed: " + (error != null ? error.message : "<null>"));
			}

			@Override
			public void onSuccess(Response object) {
				Log.d(TAG, "Unregistering ID succeeded");
			}
    	});
    }

    public static void registerParse(final ResponseCallback<Integer> callback) {
    	// Unlike the other push calls, it both logs and forwards the outcome, passing the server's
    	// userId to callback on success.
    	AuthenticatedApiTask task = new AuthenticatedApiTask(UserIdResponse.class);
    	task.execute("/Push/RegisterParse", new AbstractApiTaskListener<UserIdResponse>() {
			@Override
			public void onFailure(int code, ErrorResponse error) {
				Log.d(TAG, "Registering ID failed: " + (error != null ? error.message : "<null>"));
				callback.failure(code, error);
			}

			@Override
			public void onSuccess(UserIdResponse object) {
				Log.d(TAG, "Registering ID succeeded");
				callback.success(object.userId);
			}
    	});
    }
    
    public static void unregisterParse() {
    	// Anonymous like unregisterPush; the outcome is only logged.
    	AnonymousApiTask task = new AnonymousApiTask(Response.class);
    	task.execute("/Push/UnregisterParse", new AbstractApiTaskListener<Response>() {
			@Override
			public void onFailure(int code, ErrorResponse error) {
				Log.d(TAG, "Unregistering ID failed: " + (error != null ? error.message : "<null>"));
			}

			@Override
			public void onSuccess(Response object) {
				Log.d(TAG, "Unregistering ID succeeded");
			}
    	});
    }
    
    /*
     * Settings
     */

    public static AuthenticatedApiTask changeUsername(String username, Callback cb) {
    	// Username change reports only success or failure, with no toast.
    	ChangeUsernameRequest request = new ChangeUsernameRequest();
    	request.username = username;

    	AuthenticatedApiTask task = new AuthenticatedApiTask(Response.class);
    	task.execute("/Player/ChangeUsername", request, new DefaultHandler(cb, false));
    	return task;
    }

    public static AuthenticatedApiTask sendFeedback(String feedback, Callback cb) {
    	// Submits free-text feedback; the response body is ignored.
    	FeedbackRequest request = new FeedbackRequest();
    	request.feedback = feedback;

    	AuthenticatedApiTask task = new AuthenticatedApiTask(Response.class);
    	task.execute("/Feedback/Submit", request, new DefaultHandler(cb, false));
    	return task;
    }
    
	/**
	 * Links an email to the current account; the outcome reaches cb only.
	 */
	public static AuthenticatedApiTask registerEmail(String email, Callback cb) {
		RegisterEmailRequest request = new RegisterEmailRequest();
		request.email = email;

		AuthenticatedApiTask task = new AuthenticatedApiTask(Response.class);
		task.execute("/Player/RegisterEmail", request, new DefaultHandler(cb, false));
		return task;
	}

    /*
     * Shop/Store
     */

    public static AuthenticatedApiTask buy(BuyInPlayRequest request, Callback cb) {
    	// The caller fills in the BuyInPlayRequest; the response body is ignored.
    	AuthenticatedApiTask task = new AuthenticatedApiTask(Response.class);
    	task.execute("/Shop/BuyInPlay", request, new DefaultHandler(cb, false));
    	return task;
    }

    /**
     * Synchronous method that retrieves a shop token for a specific product.
     * @param product The product name.
     * @return The token, or null if the request failed.
     */
    public static String getShopToken(String product) {
    	// The task is started first; the calling thread then takes the handler's monitor and
    	// waits, and the listener's notify wakes it.
    	SyncHandler<ShopTokenResponse> handler = new SyncHandler<ShopTokenResponse>();
    	new AuthenticatedApiTask(ShopTokenResponse.class)
    		.execute("/Shop/Token/" + product, handler);
    	
    	// Stays null when the request fails, and also when the wait is interrupted before a result
    	// arrives.
    	String token = null;
    	synchronized (handler) {
        	try {
    			// An interruption is printed and not rethrown, so execution goes on to read
    			// whatever object holds at that moment.
    			handler.wait();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    		// object is null when onFailure woke the wait, so the method returns null.
    		if (handler.object != null) {
    			token = handler.object.token;
    		}
    	}
    	return token;
    }

    /*
     * Statistics
     */
    
    public static AuthenticatedApiTask getStatistics(int userId, ResponseCallback<StatisticsResponse> cb) {
    	// The user id is added to the path, and the whole StatisticsResponse is passed to cb.
    	AuthenticatedApiTask task = new AuthenticatedApiTask(StatisticsResponse.class);
    	task.execute("/Player/Statistics/" + userId, new AbstractApiTaskListener<StatisticsResponse>() {
			@Override
			public void onFailure(int code, ErrorResponse error) {
				cb.failure(code, error);
			}

			@Override
			public void onSuccess(StatisticsResponse object) {
				cb.success(object);
			}
		});
    	return task;
    }
    

    /*
     * Chat
     */

    public static AuthenticatedApiTask reportAbuse(ReportAbuseRequest request, Callback cb) {
    	// Reports a chat message; the caller fills in the ReportAbuseRequest.
    	AuthenticatedApiTask task = new AuthenticatedApiTask(Response.class);
    	task.execute("/Chat/Report", request, new DefaultHandler(cb, false));
    	return task;
    }

    public static void setChatSubscription(long gameId, boolean subscribe) {
    	// The flag picks the endpoint: gameId 42 with subscribe true requests
    	// "/Chat/Subscribe/42", and with false, "/Chat/Unsubscribe/42".
    	String url = subscribe ? "/Chat/Subscribe/" : "/Chat/Unsubscribe/";
    	
    	AuthenticatedApiTask task = new AuthenticatedApiTask(Response.class);
    	task.execute(url + gameId, new AbstractApiTaskListener<Response>() {
			@Override
			public void onFailure(int code, ErrorResponse error) {
				Log.d(TAG, "Changing chat subscription failed: " + (error != null ? error.message : "<null>"));
			}

			// Success needs no action; only failures are logged, and the caller is never told the
			// outcome.
			@Override
			public void onSuccess(Response object) {				
			}
    	});
    }
}
