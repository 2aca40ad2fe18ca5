package com.bramevik.territorywars.lib;

import android.os.AsyncTask;

import com.actionbarsherlock.app.SherlockFragment;
import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.cache.IWatcher;
import com.bramevik.territorywars.cache.Monitor;
import com.bramevik.territorywars.cache.Watcher;
import com.bramevik.territorywars.models.Chat;
import com.bramevik.territorywars.models.Game;
import com.bramevik.territorywars.models.Moves;
import com.bramevik.territorywars.models.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment which handles many of the actions games need to do when
 * watching some aspect of the game for changes.
 * 
 */
public class WatcherFragment extends SherlockFragment {
	/**
	 * Holds every watch registered by this fragment; onPause unwatches each one, but the list
	 * itself is never cleared.
	 */
	private List<IWatcher<?>> watchers = new ArrayList<IWatcher<?>>();
	private Monitor<Chat> chatMonitor = null;
	private Monitor<Game> gameMonitor = null;
	private Monitor<Moves> movesMonitor = null;
	private Monitor<Player> playerMonitor = null;
	/**
	 * Tasks registered through addTask, cancelled on detach; only clearFinishedTasks prunes it
	 * before then.
	 */
	private List<AsyncTask<?, ?, ?>> tasks = new ArrayList<AsyncTask<?, ?, ?>>();
	private boolean isActive = false; // true while the fragment is resumed

	@Override
	public void onDetach() {
		// Cancel all running asynctasks
		for (AsyncTask<?, ?, ?> t : tasks) {
			// cancel(false) lets a task that is already running finish its background work; only
			// onCancelled runs afterwards instead of onPostExecute.
			if (!t.isCancelled() && t.getStatus() != AsyncTask.Status.FINISHED)
				t.cancel(false);
		}
		tasks.clear();

		super.onDetach();
	}

	@Override
	public void onPause() {
		// The flag is cleared after the superclass pause, so callbacks arriving from then on are
		// dropped.
		super.onPause();

		isActive = false;

		// Unregister the watchers we created
		for (IWatcher<?> watcher : watchers) {
			watcher.unwatch();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set before the watch calls so callbacks fired during re-registration are delivered.
		isActive = true;

		// Passing 0 only re-registers monitors that already exist and refreshes them; it never
		// creates a new monitor.
		watchChat(0);
		watchGame(0);
		watchMoves(0);
		// The player monitor is created only by an explicit watchPlayer call, so a fragment that
		// never asked for the player doesn't start watching it here.
		if (playerMonitor != null)
			watchPlayer();
	}

	/**
	 * Add an AsyncTask to the list of tasks that are cancelled when the
	 * fragment is detached.
	 */
	protected void addTask(AsyncTask<?, ?, ?> task) {
		tasks.add(task);
	}

	/**
	 * Clear the tasks list of all tasks that have finished. The list should be
	 * cleared every time you add a new async task.
	 */
	protected void clearFinishedTasks() {
		// Finished tasks are collected first and removed afterwards, because removing while
		// iterating would throw ConcurrentModificationException.
		List<AsyncTask<?, ?, ?>> removeTasks = new ArrayList<AsyncTask<?, ?, ?>>();
		for (AsyncTask<?, ?, ?> task : tasks) {
			if (task.getStatus() == AsyncTask.Status.FINISHED)
				removeTasks.add(task);
		}

		tasks.removeAll(removeTasks);
	}

	/**
	 * Return true between onResume and onPause. Once onPause starts returns
	 * false.
	 */
	protected boolean isActive() {
		return isActive;
	}

	protected boolean isLoadingChat() {
		return (chatMonitor != null ? chatMonitor.isLoading() : false);
	}

	protected boolean isLoadingGame() {
		return (gameMonitor != null ? gameMonitor.isLoading() : false);
	}

	protected boolean isLoadingMoves() {
		return (movesMonitor != null ? movesMonitor.isLoading() : false);
	}

	protected boolean isLoadingPlayer() {
		return (playerMonitor != null ? playerMonitor.isLoading() : false);
	}
	
	/** Force updating the player object exactly once. */
	protected void oncePlayer() {
		// The callback is dropped if the fragment is paused by the time the player loads.
		TwApp.cache().loadPlayer().once(new Watcher<Player>() {
			@Override
			public void changed(Player p) {
				if (isActive() && p != null)
					onPlayerChanged(p);
			}			
		});
	}

	/**
	 * Empty callback handler when chat is updated.
	 * 
	 * @param chat
	 */
	protected void onChatChanged(Chat chat) {
	}

	/**
	 * Callback handler when chat is invalidated. Default behavior is to
	 * reload the chat through using the watchers.
	 */
	protected void onChatInvalidated() {
		if (chatMonitor != null)
			chatMonitor.get();
	}

	/**
	 * Empty callback handler when game is updated.
	 * 
	 * @param game
	 */
	protected void onGameChanged(Game game) {
	}

	/**
	 * Callback handler when game is invalidated. Default behavior is to
	 * reload the game through using the watchers.
	 */
	protected void onGameInvalidated() {
		if (gameMonitor != null)
			gameMonitor.get();
	}

	/**
	 * Empty callback handler when moves are updated.
	 * 
	 * @param moves
	 */
	protected void onMovesChanged(Moves moves) {
	}

	/**
	 * Callback handler when moves are invalidated. Default behavior is to
	 * reload the moves through using the watchers.
	 */
	protected void onMovesInvalidated() {
		if (movesMonitor != null)
			movesMonitor.get();
	}

	/**
	 * Empty callback handler when player is updated.
	 * 
	 * @param player
	 */
	protected void onPlayerChanged(Player player) {
	}

	/**
	 * Callback handler when player is invalidated. Default behavior is to
	 * reload the player through using the watchers.
	 */
	protected void onPlayerInvalidated() {
		if (playerMonitor != null)
			playerMonitor.get();
	}

	/**
	 * Register a chat watcher
	 */
	protected void watchChat(long gameId) {
		// An existing monitor is re-watched only when gameId is 0, i.e. on resume after onPause
		// unwatched it. Any other id only triggers a refresh, which avoids a duplicate watcher. A
		// null monitor with gameId 0 or less does nothing.
		boolean doWatch = false;
		if (chatMonitor != null) {
			doWatch = gameId == 0;
			
			if (!chatMonitor.isLoading())
				chatMonitor.get();
		} else if (gameId > 0) {
			chatMonitor = TwApp.cache().loadChat(gameId);
			doWatch = true; // do the watch if we weren't already watching
		}
		
		if (doWatch) {
			watchers.add(chatMonitor.watch(new Watcher<Chat>() {
				@Override
				public void changed(Chat chat) {
					// Only process if we are still active, and the chat is
					// not null
					if (isActive() && chat != null) {
						onChatChanged(chat);
					}
				}

				@Override
				public void error(int responseCode, ErrorResponse error) {
					// The error callback is not gated on isActive, so it can fire while paused or
					// after detach, when getActivity() may return null.
					TwApp.showFatalError(getActivity(), responseCode, error);
				}

				@Override
				public void invalidated() {
					// Only process if we are still active
					if (isActive()) {
						onChatInvalidated();
					}
				}
			}));
		}
	}
	
	/**
	 * Register a game watcher
	 */
	protected void watchGame(long gameId) {
		boolean doWatch = false;
		if (gameMonitor != null) {
			doWatch = gameId == 0;
			
			if (!gameMonitor.isLoading()) {
				// When the cached game has no tiles, the boolean passed to get is true; if nothing
				// is resolved yet it is false.
				gameMonitor.get(gameMonitor.resolved() ? gameMonitor.object().tiles == null : false);
			}
		} else if (gameId > 0) {
			gameMonitor = TwApp.cache().loadGame(gameId);
			doWatch = true; // do the watch if we weren't already watching
		}
		
		if (doWatch) {
			watchers.add(gameMonitor.watch(new Watcher<Game>() {
				@Override
				public void changed(Game game) {
					// Only process if we are still active, and the game is
					// not null
					if (isActive() && game != null) {
						onGameChanged(game);
					}
				}

				@Override
				public void error(int responseCode, ErrorResponse error) {
					TwApp.showFatalError(getActivity(), responseCode, error);
				}

				@Override
				public void invalidated() {
					// Only process if we are still active
					if (isActive()) {
						onGameInvalidated();
					}
				}
			}));
		}
	}
	
	/**
	 * Same create, refresh and re-watch rules as watchChat, applied to the moves monitor.
	 */
	protected void watchMoves(long gameId) {
		boolean doWatch = false;
		if (movesMonitor != null) {
			doWatch = gameId == 0;
			if (!movesMonitor.isLoading())
				movesMonitor.get();
		} else if (gameId > 0) {
			movesMonitor = TwApp.cache().loadMoves(gameId);
			doWatch = true; // do the watch if we weren't already watching
		}

		if (doWatch) {
			watchers.add(movesMonitor.watch(new Watcher<Moves>() {
				@Override
				public void changed(Moves moves) {
					if (isActive() && moves != null) {
						onMovesChanged(moves);
					}
				}

				@Override
				public void error(int responseCode, ErrorResponse error) {
					TwApp.showFatalError(getActivity(), responseCode, error);
				}

				@Override
				public void invalidated() {
					// Only process if we are still active
					if (isActive()) {
						onMovesInvalidated();
					}
				}
			}));
		}
	}

	/**
	 * Register a player watcher
	 */
	protected void watchPlayer() {
		// Unlike the others, this always adds a new watcher, so each call registers again.
		if (playerMonitor == null)
			playerMonitor = TwApp.cache().loadPlayer();

		if (!playerMonitor.isLoading())
			playerMonitor.get();

		watchers.add(playerMonitor.watch(new Watcher<Player>() {
			@Override
			public void changed(Player player) {
				// Only process if we are still active, and the player is
				// not null
				if (isActive() && player != null) {
					onPlayerChanged(player);
				}
			}

			@Override
			public void error(int responseCode, ErrorResponse error) {
				TwApp.showFatalError(getActivity(), responseCode, error);
			}

			@Override
			public void invalidated() {
				// Only process if we are still active
				if (isActive()) {
					onPlayerInvalidated();
				}
			}
		}));
	}
}
