/*
 * Shows one game of territory and lets the player act on it: it watches the cached game and its
 * moves for one game id, hands both to a GameView, and switches controls and a progress overlay as
 * data arrives. User actions such as ending or clearing a turn, forfeiting, rematching, upgrading
 * a tile or changing friends become Server calls, most registered with addTask. On success these
 * mostly invalidate or inject cache entries, and the refreshed data comes back through
 * onGameChanged and onMovesChanged to redraw the screen. Ending a turn with moves still pending
 * sets a flag that onAllMovesVerified later acts on. The inner GameViewListener turns tile
 * selections into move and attack toolbars, tracks a troop count in which -1 means an endless
 * repeat, and adds Move objects to the cached Moves.
 */
package com.bramevik.territorywars.lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bramevik.territorywars.api.models.CreateGameRequest;
import com.bramevik.territorywars.api.models.CreateGameResponse;
import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.api.models.UpgradeRequest;
import com.bramevik.territorywars.cache.Watcher;
import com.bramevik.territorywars.game.GameView;
import com.bramevik.territorywars.game.TwTile;
import com.bramevik.territorywars.models.Game;
import com.bramevik.territorywars.models.GamePlayer;
import com.bramevik.territorywars.models.GameStatus;
import com.bramevik.territorywars.models.Move;
import com.bramevik.territorywars.models.Moves;
import com.bramevik.territorywars.models.Player;
import com.bramevik.territorywars.models.User;

/**
 * Handles clicks on the chat, clear turn, end turn and rematch buttons, long-click hints on chat
 * and clear turn, and verification callbacks from whichever Moves object is currently attached in
 * onMovesChanged.
 */
public class GameFragment extends WatcherFragment implements View.OnClickListener, Moves.MovesListener, View.OnLongClickListener {
    /**
     * Menu items are null until onCreateOptionsMenu runs, so disableInput and enableInput check
     * for null before touching them.
     */
    private MenuItem actionForfeit;
    private MenuItem actionFriends;
    private MenuItem actionTileCounts;
    private Animation fadeIn;
    private Animation fadeOut;
    private View fadeView;
    /**
     * Zero stands for no game: newInstance stores no argument, the game layout is hidden, and the
     * "no game loaded" view stays visible.
     */
    private long gameId = 0;
    private GameView gameView;
    private Game game;
    /**
     * Read when the options menu is rebuilt after invalidateOptionsMenu, so the forfeit and
     * players items follow the state last set by enableInput or disableInput.
     */
    private boolean inputEnabled = false;
    /**
     * The Moves object this fragment is registered on as listener; onMovesChanged replaces it and
     * moves the listener registration from the old object to the new one.
     */
    private Moves moves;

    /**
     * Set by endTurn when moves are still unverified. onAllMovesVerified clears it and ends the
     * turn, while onMoveFailed clears it and drops the request.
     */
    private boolean isEndingTurn = false;

    /**
     * With a zero id no arguments bundle is attached, so onCreate leaves gameId at 0.
     */
    public static GameFragment newInstance(long gameId) {
        GameFragment f = new GameFragment();

        // Supply gameId input as an argument.
        if (gameId != 0) {
            Bundle args = new Bundle();
            args.putLong("gameId", gameId);
            f.setArguments(args);
        }

        return f;
    }

    /**
     * Return the current gameId being displayed
     */
    public long getGameId() {
        return gameId;
    }

    /**
     * Implementation of the MovesListener. Called when all moves are verified.
     */
    @Override
    public void onAllMovesVerified() {
        // Only acts when endTurn deferred the request. The flag is cleared before performEndTurn
        // so that a later verification pass cannot send a second end-turn request.
        if (isEndingTurn) {
            isEndingTurn = false;
            performEndTurn();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.chat) {
            // The "turnEnded" tutorial that performEndTurn shows points at the chat button, so
            // opening chat dismisses it.
            Tutorial.hide("turnEnded", getActivity());
            startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("gameId", gameId));
        } else if (v.getId() == R.id.clearTurn) {
            clearTurn();
        } else if (v.getId() == R.id.endTurn) {
            endTurn();
        } else if (v.getId() == R.id.rematch) {
            // Disables input before the request; both rematch failure paths hide the progress
            // again.
            showProgress(true);

            // Practice games, whose second player is named "AI", are recreated through a separate
            // server call that takes no opponent names.
            if (isPracticeGame()) {
                rematchPractice();
            } else {
                rematchNormal();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            gameId = getArguments().getLong("gameId");
        }

        // A saved state overrides the arguments. Both use the same "gameId" key, so a recreated
        // fragment keeps the id of the last game it showed.
        if (savedInstanceState != null) {
            gameId = savedInstanceState.getLong("gameId");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isPracticeGame()) {
            actionFriends = menu.add(R.string.players).setIcon(R.drawable.ic_group).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            // Because && short-circuits, game is only read once inputEnabled is true. A
            // single-player game gets no friends action.
            actionFriends.setVisible(inputEnabled && TwApp.isLoggedIn() && game.gameStatus.players.size() > 1);
        }

        actionForfeit = menu.add(R.string.forfeit).setIcon(R.drawable.ic_flag).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Forfeit is offered only while input is enabled and the player is neither out nor in a
        // finished game.
        actionForfeit.setVisible(inputEnabled && !game.gameStatus.isOut() && !game.gameStatus.isFinished());
        actionTileCounts = menu.add(R.string.show_tile_counts).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        actionTileCounts.setCheckable(true);

        // Without a view yet, the item starts checked, which matches the default of true for the
        // "showTileCount" preference read in onViewCreated.
        if (gameView == null || gameView.isTileCountsVisible()) {
            actionTileCounts.setChecked(true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_game, container, false);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true only for chat and clear turn, so any other view falls back to its default
        // long-click handling.
        boolean handled = true;

        if (v.getId() == R.id.chat) {
            TwApp.toast(R.string.chat, false);
        } else if (v.getId() == R.id.clearTurn) {
            TwApp.toast(R.string.clear_turn, false);
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Implementation of the MovesListener. Called when a move fails; reloads the game and moves.
     */
    @Override
    public void onMoveFailed(Move move) {
        // Drops any pending end-turn request and asks the cache to load the game and its moves
        // again, because the local list no longer matches the server.
        isEndingTurn = false;
        TwApp.cache().loadGame(gameId, true);
        TwApp.cache().loadMoves(gameId, true);

        // The view is only touched while isActive() holds; the cache reloads are requested either
        // way.
        if (isActive()) {
            showMovesReload();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == actionForfeit) {
            forfeit();
        } else if (item == actionFriends) {
            showFriends();
        } else if (item == actionTileCounts && gameView != null) {
            // The check state is flipped here by hand, applied to the view, and stored under
            // "showTileCount" in "settings", where onViewCreated reads it back next time.
            actionTileCounts.setChecked(!actionTileCounts.isChecked());
            gameView.setTileCountsVisible(actionTileCounts.isChecked());
            getActivity().getSharedPreferences("settings", 0).edit().putBoolean("showTileCount", actionTileCounts.isChecked()).commit();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("gameId", gameId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (gameId != 0) {
            // With a real id the placeholder goes away; the game layout itself is shown further
            // down.
            view.findViewById(R.id.noGameLoaded).setVisibility(View.GONE);
        }

        view.findViewById(R.id.endTurn).setOnClickListener(this);
        view.findViewById(R.id.clearTurn).setOnClickListener(this);
        view.findViewById(R.id.clearTurn).setOnLongClickListener(this);
        view.findViewById(R.id.chat).setOnClickListener(this);
        view.findViewById(R.id.chat).setOnLongClickListener(this);
        view.findViewById(R.id.rematch).setOnClickListener(this);

        if (!TwApp.isLoggedIn()) {
            view.findViewById(R.id.chat).setVisibility(View.GONE);
            view.findViewById(R.id.demoGame).setVisibility(View.VISIBLE);
        }

        // fadeView is the overlay that showGame fades in to hide the board and fades out to reveal
        // it.
        fadeView = getView().findViewById(R.id.fadeView);
        gameView = (GameView) getView().findViewById(R.id.gameView);
        // GameViewListener looks up its toolbar views in its field initializers and constructor,
        // so it can only be built once the fragment view exists.
        gameView.setEventListener(new GameViewListener());
        gameView.setTileCountsVisible(getActivity().getSharedPreferences("settings", 0).getBoolean("showTileCount", true));
        fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        // Trace: show=true and hideGame=true give showGame(!true || !true) = showGame(false), so
        // the board starts hidden behind the overlay while loading.
        showProgress(true, true);
        getView().findViewById(R.id.gameLayout).setVisibility(gameId == 0 ? View.GONE : View.VISIBLE);
        // Called directly as well, because showProgress does nothing unless isActive() holds.
        disableInput();

        // Posted to the main thread's queue so that the tutorial runs after onViewCreated has
        // returned rather than during it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Tutorial.show("gameIntro", getActivity(), gameView, R.string.game_showcase_title, R.string.game_showcase_details);
            }
        });

        // Load the game first, this will in turn load the moves
        watchGame(gameId);
    }

    /**
     * Clear all moves
     */
    private void clearTurn() {
        // Example: three queued moves are cleared at once, while four or more first ask for
        // confirmation.
        if (moves.moves.size() < 4) {
            // Don't bother confirming, there aren't many moves
            performClearTurn();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_warning_sign)
                    .setTitle(R.string.clear_turn)
                    .setMessage(R.string.clear_turn_confirm)
                    .setPositiveButton(R.string.clear_turn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            performClearTurn();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DismissListener())
                    .show();
        }
    }

    /**
     * Disable input widgets
     */
    @SuppressLint("NewApi")
    private void disableInput() {
        // Both buttons are made unclickable as well as disabled. The menu is invalidated so
        // onCreateOptionsMenu rebuilds it with inputEnabled false.
        inputEnabled = false;
        getView().findViewById(R.id.endTurn).setEnabled(false);
        getView().findViewById(R.id.endTurn).setClickable(false);
        getView().findViewById(R.id.clearTurn).setEnabled(false);
        getView().findViewById(R.id.clearTurn).setClickable(false);

        if (actionForfeit != null) {
            actionForfeit.setVisible(false);
        }

        if (actionFriends != null) {
            actionFriends.setVisible(false);
        }

        getSherlockActivity().invalidateOptionsMenu();
    }

    /**
     * Enable input widgets
     */
    @SuppressLint("NewApi")
    private void enableInput() {
        inputEnabled = true;

        if (actionFriends != null && !isPracticeGame()) {
            actionFriends.setVisible(game.gameStatus.players.size() > 1);
        }

        // A player who is out, or who is in a finished game, gets no turn controls and no forfeit
        // item.
        boolean isActivePlayer = !game.gameStatus.isOut() && !game.gameStatus.isFinished();
        // End turn is only enabled on the player's own turn, yet it stays clickable for any active
        // player.
        getView().findViewById(R.id.endTurn).setEnabled(isActivePlayer && game.gameStatus.isPlayersTurn());
        getView().findViewById(R.id.endTurn).setClickable(isActivePlayer);
        // Clearing the turn also requires the game to have started.
        getView().findViewById(R.id.clearTurn).setEnabled(isActivePlayer && game.gameStatus.isStarted());
        getView().findViewById(R.id.clearTurn).setClickable(isActivePlayer && game.gameStatus.isStarted());

        if (actionForfeit != null) {
            actionForfeit.setVisible(isActivePlayer);
        }

        getSherlockActivity().invalidateOptionsMenu();
    }

    /**
     * End the current users turn
     */
    private void endTurn() {
        Tutorial.hide("endTurn", getActivity());
        // The progress shown here stays up through a deferred end turn; each failure callback in
        // performEndTurn hides it again.
        showProgress(true);

        // If moves are still pending, end the turn once they are verified, otherwise end it now
        if (moves.hasPendingMoves()) {
            isEndingTurn = true;
        } else {
            performEndTurn();
        }
    }

    /**
     * Immediately give up the game
     */
    private void forfeit() {
        new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_warning_sign)
                .setTitle(R.string.forfeit)
                .setMessage(R.string.forfeit_confirm)
                .setPositiveButton(R.string.forfeit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgress(true);
                        // A successful forfeit does not hide the progress here. The invalidated
                        // game, once reloaded, reaches onGameChanged, whose out-or-finished branch
                        // calls showProgress(false).
                        addTask(Server.gameForfeit(gameId, new Server.Callback() {
                            @Override
                            public void failure(int responseCode, ErrorResponse response) {
                                showProgress(false);
                                TwApp.handleError(getActivity(), responseCode, response);
                            }

                            @Override
                            public void success() {
                                TwApp.cache().cacheInvalidatePlayer();
                                TwApp.cache().cacheInvalidateGame(gameId);
                                // Injecting an empty Moves for this game replaces any moves still
                                // queued in the cache.
                                TwApp.cache().cacheInject(new Moves(gameId));
                            }
                        }));
                    }
                })
                .setNegativeButton(R.string.cancel, new DismissListener())
                .show();
    }

    /**
     * Determine if this is a practice game or not
     */
    private boolean isPracticeGame() {
        // Returns false when the game, its status or a second player is missing. Otherwise the
        // result depends only on whether player 1 is named "AI".
        return game != null && game.gameStatus != null && game.gameStatus.players.size() > 1
                ? game.gameStatus.players.get(1).username.equals("AI") : false;
    }

    /**
     * Clear the turn.
     */
    private void performClearTurn() {
        showProgress(true);
        // On success only the cached moves are cleared; the resulting cache change reaches
        // onMovesChanged, which hides the progress once no moves are pending.
        addTask(Server.gameClearMoves(gameId, new Server.Callback() {
            @Override
            public void failure(int responseCode, ErrorResponse response) {
                showProgress(false);
                TwApp.handleError(getActivity(), responseCode, response);
            }

            @Override
            public void success() {
                TwApp.cache().cacheClearMoves(gameId);
            }
        }));
    }

    /**
     * End the turn.
     */
    private void performEndTurn() {
        // Expects endTurn to have shown the progress already; this method does not show it itself,
        // and only its failure path hides it.
        addTask(Server.gameEndTurn(gameId, new Server.ResponseCallback<Boolean>() {
            @Override
            public void failure(int responseCode, ErrorResponse response) {
                showProgress(false);
                TwApp.handleError(getActivity(), responseCode, response);
            }

            @Override
            public void success(Boolean isWinner) {
                TwApp.instance().endTurnNotify();
                TwApp.cache().cacheInvalidateGame(gameId);

                // A win replaces the cached moves with an empty set. Otherwise the moves are
                // invalidated so that the next round's moves load again.
                if (isWinner) {
                    // player won, clear all moves
                    TwApp.cache().cacheInject(new Moves(gameId));

                    if (isActive()) {
                        TwApp.toast(R.string.player_won, true);
                    }
                } else {
                    TwApp.cache().cacheInvalidateMoves(gameId);
                }

                if (isActive()) {
                    // Logged-in players outside practice games get the tutorial pointing at chat;
                    // demo and practice players get the single-player text.
                    if (TwApp.isLoggedIn() && !isPracticeGame()) {
                        Tutorial.show("turnEnded", getActivity(), getView().findViewById(R.id.chat),
                                R.string.turn_ended_showcase_title, R.string.turn_ended_showcase_multiplayer_details);
                    } else {
                        Tutorial.show("turnEndedSingle", getActivity(),
                                R.string.turn_ended_showcase_title, R.string.turn_ended_showcase_singleplayer_details);
                    }
                }
            }
        }));
    }

    /**
     * Rematch normal game against the same opponents
     */
    private void rematchNormal() {
        CreateGameRequest request = new CreateGameRequest();
        request.boostedTiles = game.gameStatus.boostedTiles;
        request.capitalMode = game.gameStatus.capitalMode;
        request.fogOfWar = game.gameStatus.fogOfWar;

        // Numbers opponents from 1 in list order, skipping the player's own index. Example:
        // indices 0, 1, 2 with playerIndex 1 give opponent1 = index 0 and opponent2 = index 2. A
        // count past 3 matches no case and is not assigned.
        int player = 1;
        for (GamePlayer gamePlayer : game.gameStatus.players) {
            if (gamePlayer.index != game.gameStatus.playerIndex) {
                switch (player) {
                    case 1: {
                        request.opponent1 = gamePlayer.username;
                        break;
                    }
                    case 2: {
                        request.opponent2 = gamePlayer.username;
                        break;
                    }
                    case 3: {
                        request.opponent3 = gamePlayer.username;
                        break;
                    }
                }

                player++;
            }
        }

        addTask(Server.createGame(request, new Server.ResponseCallback<CreateGameResponse>() {
            @Override
            public void failure(int responseCode, ErrorResponse response) {
                showProgress(false);
                TwApp.handleError(getActivity(), responseCode, response);
            }

            @Override
            public void success(CreateGameResponse response) {
                Player player = TwApp.cache().getPlayer();

                if (player != null) {
                    // The cached player's free game slots are reduced locally so the count
                    // reflects the new game without waiting for a reload.
                    player.numberOfEmptySlots--;
                }

                // The current activity is closed before the new game is put in the cache and
                // opened.
                getActivity().finish();
                TwApp.cache().cacheInject(response.game, true);
                TwApp.startGame(response.game.gameId);
            }
        }));
    }

    /**
     * Rematch practice game against the AI
     */
    private void rematchPractice() {
        CreateGameRequest request = new CreateGameRequest();
        request.boostedTiles = game.gameStatus.boostedTiles;
        request.capitalMode = game.gameStatus.capitalMode;
        request.fogOfWar = game.gameStatus.fogOfWar;

        // Same game options as the finished game, but no opponent names are sent.
        addTask(Server.createPracticeGame(request, new Server.ResponseCallback<CreateGameResponse>() {
            @Override
            public void failure(int responseCode, ErrorResponse response) {
                showProgress(false);
                TwApp.handleError(getActivity(), responseCode, response);
            }

            @Override
            public void success(CreateGameResponse response) {
                Player player = TwApp.cache().getPlayer();

                if (player != null) {
                    player.numberOfEmptySlots--;
                }

                getActivity().finish();
                TwApp.cache().cacheInject(response.game, true);
                TwApp.startGame(response.game.gameId);
            }
        }));
    }

    /**
     * Something went wrong, show a message to the user.
     *
     * @param responseCode
     * @param response
     */
    private void serverError(int responseCode, ErrorResponse response) {
        // Hides the progress, which also re-enables input, before reporting the error; the friend
        // and upgrade callbacks share it.
        showProgress(false);
        TwApp.handleError(getActivity(), responseCode, response);
    }

    /**
     * Show the friend list
     */
    private void showFriends() {
        final FriendSelectListAdapter adapter = new FriendSelectListAdapter(getActivity());

        // The adapter is filled only once the player loads, which can happen after the dialog is
        // already on screen. Each existing friend is toggled on in the list of opponents.
        TwApp.cache().loadPlayer().once(new Watcher<Player>() {
            @Override
            public void changed(Player player) {
                if (isActive()) {
                    adapter.setFriends(game.gameStatus.getOpponents());

                    for (User friend : player.friends) {
                        adapter.toggleFriend(friend.id);
                    }
                }
            }
        });

        adapter.setTitle(getString(R.string.player_list_friend));

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.players)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgress(true);
                        final User friend = (User) adapter.getItem(which);

                        // The row is toggled locally first. A true result leads to friendAdd and
                        // false to friendRemove, and each failure callback toggles it back so the
                        // list matches the server again.
                        if (adapter.toggleFriend(friend.id)) {
                            Server.friendAdd(friend.username, new Server.ResponseCallback<User>() {
                                @Override
                                public void failure(int responseCode, ErrorResponse response) {
                                    adapter.toggleFriend(friend.id);
                                    serverError(responseCode, response);
                                }

                                @Override
                                public void success(User response) {
                                    // The cached player is invalidated so that its friends list
                                    // reloads with the change.
                                    TwApp.cache().cacheInvalidatePlayer();
                                    showProgress(false);
                                }
                            });
                        } else {
                            Server.friendRemove(friend.username, new Server.Callback() {
                                @Override
                                public void failure(int responseCode, ErrorResponse response) {
                                    adapter.toggleFriend(friend.id);
                                    serverError(responseCode, response);
                                }

                                @Override
                                public void success() {
                                    TwApp.cache().cacheInvalidatePlayer();
                                    showProgress(false);
                                }
                            });
                        }
                    }
                })
                .show();
    }

    /**
     * Show/Hide the game
     *
     * @param show True to show the game, false to hide
     */
    private void showGame(boolean show) {
        // A visible overlay means the board is hidden. To show the board, a running fade-in is
        // cancelled and a fade-out started; if another animation (the fade-out) is already
        // running, nothing changes.
        if (show && fadeView.getVisibility() == View.VISIBLE) {
            if (fadeView.getAnimation() == fadeIn) {
                fadeIn.cancel();
            } else if (fadeView.getAnimation() != null) {
                return;
            }

            fadeView.startAnimation(fadeOut);
        } else if (!show && fadeView.getVisibility() != View.VISIBLE) {
            if (fadeView.getAnimation() == fadeOut) {
                fadeOut.cancel();
            } else if (fadeView.getAnimation() != null) {
                return;
            }

            fadeView.startAnimation(fadeIn);
        }
    }

    /**
     * Show the progress display together with the reload moves view
     */
    private void showMovesReload() {
        // Order matters: showProgress sets reloadMoves to GONE, so it has to run before the reload
        // view is made visible.
        showProgress(true, false);
        getView().findViewById(R.id.reloadMoves).setVisibility(View.VISIBLE);
    }

    /**
     * Hide this display until the moves and game are loaded
     *
     * @param show
     */
    private void showProgress(boolean show) {
        showProgress(show, false);
    }

    /**
     * Hide this display until the moves and game are loaded
     *
     * @param show
     */
    private void showProgress(boolean show, boolean hideGame) {
        // Trace: show=true with hideGame=false calls showGame(true), so the board stays visible
        // under the spinner. show=false calls showGame(true) whatever hideGame is.
        if (isActive()) {
            if (show) {
                disableInput();
            } else {
                enableInput();
            }

            Log.d("GameFragment", "Show progress: " + show);
            getView().findViewById(R.id.loadStatus).setVisibility(show ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.reloadMoves).setVisibility(View.GONE);
            // Only the combination of showing progress and asking to hide the game calls
            // showGame(false).
            showGame(!show || !hideGame);
        }
    }

    /**
     * Show a rematch button
     */
    private void showRematch() {
        // Replaces the turn buttons with the rematch button. Only onGameChanged calls this, for a
        // logged-in player in a finished game.
        getView().findViewById(R.id.endTurn).setVisibility(View.GONE);
        getView().findViewById(R.id.clearTurn).setVisibility(View.GONE);
        getView().findViewById(R.id.rematch).setVisibility(View.VISIBLE);
    }

    /**
     * Upgrade a tile
     *
     * @param type
     * @param column
     * @param row
     */
    private void upgradeTile(TwTile.TileType type, int column, int row) {
        showProgress(true);

        UpgradeRequest request = new UpgradeRequest();
        request.gameId = gameId;
        request.column = column;
        request.row = row;
        // The server receives the enum position, so the order of the TwTile.TileType constants
        // matters to the request.
        request.upgradeType = type.ordinal();
        addTask(Server.gameUpgradeTile(request, new Server.Callback() {
            @Override
            public void failure(int responseCode, ErrorResponse response) {
                serverError(responseCode, response);
            }

            @Override
            public void success() {
                // On success both the game and its moves are invalidated, and their reload ends
                // the progress through onGameChanged or onMovesChanged.
                TwApp.cache().cacheInvalidateGame(gameId);
                TwApp.cache().cacheInvalidateMoves(gameId);
            }
        }));
    }

    @Override
    protected void onGameChanged(Game game) {
        // Until a game with a status arrives, this callback changes nothing and the progress stays
        // up.
        if (game == null || game.gameStatus == null) {
            // No game object loaded yet
        } else {
            Log.d("GameFragment", "Game changed");
            this.game = game;

            // Every GameView access in this class locks on the view object.
            synchronized (gameView) {
                // Send game data to the view, get that overhead out of the way...
                gameView.setGame(this.game);
            }

            // Set the title to the round and the subtitle based on the game state
            getSherlockActivity().getSupportActionBar().setTitle("Round " + game.gameStatus.round);
            String subtitle = "";

            // Any state not listed here leaves the subtitle as an empty string.
            switch (game.gameStatus.getState()) {
                case WaitingForOpponent:
                    subtitle = getString(R.string.game_not_started);
                    break;
                case Ongoing_YourTurn:
                    subtitle = getString(R.string.its_your_turn);
                    break;
                case Ongoing_Waiting: {
                    subtitle = getString(R.string.waiting_for, game.gameStatus.getWhichPlayersTurn().username);
                    break;
                }
                case Ongoing_YouAreOut:
                    subtitle = getString(R.string.you_are_out);
                    break;
                case Finished_YouWon:
                case Finished_Forfeit_YouWon:
                    subtitle = getString(R.string.you_won_short);
                    break;
                case Finished_YouLost:
                case Finished_Forfeit_YouLost:
                    subtitle = getString(R.string.you_lost);
                    break;
                case Finished_Timeout:
                    subtitle = getString(R.string.game_timeout);
                    break;
            }

            getSherlockActivity().getSupportActionBar().setSubtitle(subtitle);

            // Hide the chat widget for practice games
            if (isPracticeGame()) {
                getView().findViewById(R.id.chat).setVisibility(View.GONE);
            }

            // A game without tiles is requested again through watchGame, unless a load is already
            // running, and the progress stays up meanwhile.
            if (this.game.tiles == null) {
                Log.d("GameFragment", "Game has no tiles, waiting for load");

                // No tiles loaded yet, trigger the load
                if (!isLoadingGame()) {
                    watchGame(gameId);
                }
            } else if (this.game.gameStatus.isOut() || this.game.gameStatus.isFinished()) {
                if (!TwApp.isLoggedIn()) {
                    // Forget the stored demo game
                    getActivity().getSharedPreferences("demo", 0).edit().remove("demoGameId").commit();
                }

                // Player is out or the game is finished
                getView().findViewById(R.id.gameOngoing).setVisibility(game.gameStatus.isOut() && !game.gameStatus.isFinished() && game.gameStatus.fogOfWar
                        ? View.VISIBLE
                        : View.GONE);

                if (TwApp.isLoggedIn() && game.gameStatus.isFinished()) {
                    showRematch();
                }

                showProgress(false);
            } else {
                // For a game still in play, moves are watched next. While they load, the view gets
                // an empty Moves for this game so it does not keep showing older moves.
                watchMoves(gameId);

                if (!isLoadingMoves()) {
                    showProgress(false);
                } else {
                    synchronized (gameView) {
                        gameView.setMoves(new Moves(gameId));
                    }
                }
            }
        }
    }

    @Override
    protected void onGameInvalidated() {
        // The progress change is posted to the UI thread, because this callback is not assumed to
        // arrive there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(true);
            }
        });

        super.onGameInvalidated();
    }

    @Override
    protected void onMovesChanged(Moves moves) {
        // When a different Moves object arrives, this fragment is removed as listener from the old
        // one and registered on the new one, so verification callbacks come only from the current
        // list.
        if (this.moves != moves) {
            if (this.moves != null) {
                this.moves.setMovesListener(null);
            }

            moves.setMovesListener(this);
        }

        this.moves = moves;

        // While moves are still pending the progress is left as it is; onAllMovesVerified does not
        // hide it either.
        if (!this.moves.hasPendingMoves()) {
            showProgress(false);
        }

        synchronized (gameView) {
            gameView.setMoves(this.moves);
        }
    }

    @Override
    protected void onMovesInvalidated() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears any tile selection, since it may refer to moves that are about to be
                // replaced.
                synchronized (gameView) {
                    gameView.clearSelection();
                }
            }
        });
    }

    /**
     * Implementation of our game view listener
     */
    private class GameViewListener implements GameView.EventListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener,
            View.OnLongClickListener {
        /**
         * Number of troops in the move being built, from 0 to maxTroops, or -1 for a repeating
         * move that sends everything.
         */
        private int currentTroops;
        /**
         * Set only by onMovePossible; it gates the switch to an endless repeat.
         */
        private boolean isClean;
        private int maxTroops;
        /**
         * Field initializers run before the constructor body, so getView() has to return the
         * inflated layout when this listener is built.
         */
        private View buttonAttack = getView().findViewById(R.id.attack);
        private View buttonMove;
        private ToggleButton moveRepeat;
        private View moveToolbar;
        private View moveLayout;
        private View singleTileLayout;
        private TextView moveCount;

        public GameViewListener() {
            // Register move button listeners
            buttonAttack.setOnClickListener(this);
            buttonMove = getView().findViewById(R.id.move);
            buttonMove.setOnClickListener(this);

            // Register other move buttons listeners
            getView().findViewById(R.id.moveCountInc).setOnClickListener(this);
            getView().findViewById(R.id.moveCountInc).setOnLongClickListener(this);
            getView().findViewById(R.id.moveCountDec).setOnClickListener(this);
            getView().findViewById(R.id.moveCountDec).setOnLongClickListener(this);
            getView().findViewById(R.id.moveClear).setOnClickListener(this);

            // Register listeners for clicks on clear tile button
            getView().findViewById(R.id.clearTile).setOnClickListener(this);

            // Register listeners for the upgrade tile button and the subsequent menu options
            getView().findViewById(R.id.upgradeTile).setOnClickListener(this);
            getView().findViewById(R.id.upgradeTileAttack).setOnClickListener(this);
            getView().findViewById(R.id.upgradeTileDefence).setOnClickListener(this);
            getView().findViewById(R.id.upgradeTileGrowth).setOnClickListener(this);

            // Move repeat button
            moveRepeat = (ToggleButton)getView().findViewById(R.id.moveRepeat);
            moveRepeat.setOnCheckedChangeListener(this);

            // Toolbar for move (and associated button events)
            moveToolbar = getView().findViewById(R.id.moveToolbar);
            moveLayout = getView().findViewById(R.id.moveLayout);
            singleTileLayout = getView().findViewById(R.id.singleTileLayout);
            moveCount = (TextView)getView().findViewById(R.id.moveCount);
        }

        @Override
        public void onAttackPossible(int currentTroops, int maxTroops) {
            showMoveDialog(true, false);

            this.currentTroops = currentTroops;
            this.maxTroops = maxTroops;
            Tutorial.show("attackIntro", getActivity(), buttonAttack,
                    R.string.attack_showcase_title, R.string.attack_showcase_details);
            setMoveCount();
        }

        @Override
        public void onCancel() {
            moveToolbar.setVisibility(View.GONE);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Tutorial.hide("moveIntro", getActivity());

            // Example: maxTroops 5, currentTroops 5, a clean target and repeat switched on give
            // -1. Switching repeat off again restores 5 rather than leaving -1.
            if (isChecked && currentTroops == maxTroops && maxTroops > 0 && isClean) {
                // Repeating everything into a clean tile becomes infinite
                currentTroops = -1;
            } else if (!isChecked && currentTroops == -1) {
                // Make sure we don't min out on unchecking the repeat button
                currentTroops = maxTroops;
            }

            setMoveCount();
        }

        @Override
        public void onClick(View v) {
            if (isActive()) {
                synchronized (gameView) {
                    TwTile srcTile = gameView.getActiveTile();
                    TwTile dstTile = gameView.getTargetTile();
                    // The repeat toggle is hidden for attacks, so an attack never counts as
                    // repeating, whatever its last checked state.
                    boolean isRepeating = moveRepeat.getVisibility() == View.VISIBLE ? moveRepeat.isChecked() : false;

                    // Without an active tile no move can be built, so the selection is simply
                    // dropped.
                    if (srcTile == null) {
                        // Something went wrong, we do not have the active tile information
                        gameView.clearSelection();
                    } else {
                        if (v.getId() == R.id.attack || v.getId() == R.id.move) {
                            Tutorial.hide("attackIntro", getActivity());
                            gameView.clearSelection();

                            if (dstTile != null) {
                                // currentTroops may be -1 here, which passes the endless repeat to
                                // the move.
                                Move move = new Move(gameId, srcTile.column, srcTile.row, dstTile.column, dstTile.row, currentTroops, isRepeating);

                                if (move(move)) {
                                    gameView.refreshMoves();
                                }

                                Tutorial.show("endTurn", getActivity(), getView().findViewById(R.id.endTurn),
                                        R.string.end_turn_showcase_title, R.string.end_turn_showcase_details);
                            }
                        } else if (v.getId() == R.id.moveClear) {
                            gameView.clearSelection();
                            // A zero-troop, non-repeating move between the same two tiles stands
                            // for clearing the planned move.
                            Move move = new Move(gameId, srcTile.column, srcTile.row, dstTile.column, dstTile.row, 0, false);

                            if (move(move)) {
                                gameView.refreshMoves();
                            }
                        } else if (v.getId() == R.id.moveCountInc) {
                            // Example: with maxTroops 3, taps go 1, 2, 3. Once at the maximum, a
                            // further tap becomes -1 only for a repeating move into a clean tile.
                            if (currentTroops >= 0 && currentTroops < maxTroops) {
                                // Move one troop into the tile
                                currentTroops++;
                            } else if(isRepeating && isClean) {
                                // set it to infinite (as long as it's into a clean tile, otherwise we
                                // would attack the target tile at some point
                                currentTroops = -1;
                            }

                            setMoveCount();
                        } else if (v.getId() == R.id.moveCountDec) {
                            // Decrementing from -1 jumps back to maxTroops; at 0 nothing changes.
                            if (currentTroops > 0 && currentTroops != -1) {
                                currentTroops--;
                            } else if (currentTroops == -1) {
                                currentTroops = maxTroops;
                            }

                            setMoveCount();
                        } else if (v.getId() == R.id.clearTile) {
                            gameView.clearSelection();
                            // The clear-tile move goes to the cached Moves, and the view then
                            // redraws its moves.
                            clearTile(srcTile.column, srcTile.row);
                            gameView.refreshMoves();
                        } else if (v.getId() == R.id.upgradeTile) {
                            Tutorial.hide("upgradeTile", getActivity());

                            // The upgrade button opens or closes the row of upgrade choices.
                            if (getView().findViewById(R.id.upgradeLayout).getVisibility() == View.GONE) {
                                getView().findViewById(R.id.upgradeLayout).setVisibility(View.VISIBLE);
                            } else {
                                getView().findViewById(R.id.upgradeLayout).setVisibility(View.GONE);
                            }
                        } else if (v.getId() == R.id.upgradeTileAttack) {
                            upgradeTile(TwTile.TileType.Attack, srcTile.column, srcTile.row);
                        } else if (v.getId() == R.id.upgradeTileDefence) {
                            upgradeTile(TwTile.TileType.Defence, srcTile.column, srcTile.row);
                        } else if (v.getId() == R.id.upgradeTileGrowth) {
                            upgradeTile(TwTile.TileType.Growth, srcTile.column, srcTile.row);
                        }
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            boolean handled = false;
            boolean isRepeating = moveRepeat.getVisibility() == View.VISIBLE ? moveRepeat.isChecked() : false;

            if (v.getId() == R.id.moveCountInc) {
                // Example: maxTroops 25 and currentTroops 20 give 30, which is clamped to 25.
                if (currentTroops >= 0 && currentTroops < maxTroops) {
                    // Move ten more troops into the tile
                    currentTroops += 10;

                    if (currentTroops > maxTroops) {
                        // Don't allow moving more troops than what you have
                        currentTroops = maxTroops;
                    }
                } else if(isRepeating && isClean) {
                    // set it to infinite (as long as it's into a clean tile, otherwise we
                    // would attack the target tile at some point
                    currentTroops = -1;
                }

                setMoveCount();

                handled = true;
            } else if (v.getId() == R.id.moveCountDec) {
                // Example: currentTroops 7 gives -3, which is clamped to 0. From -1 the count
                // returns to maxTroops.
                if (currentTroops > 0 && currentTroops != -1) {
                    currentTroops -= 10;

                    if (currentTroops < 0) {
                        // Never go below zero
                        currentTroops = 0;
                    }
                } else if (currentTroops == -1) {
                    currentTroops = maxTroops;
                }

                setMoveCount();

                handled = true;
            }

            // Returns false for any view other than the two count buttons, so the click listener
            // still handles them.
            return handled;
        }

        @Override
        public void onMovePossible(int currentTroops, int maxTroops, boolean isRepeating, boolean isClean) {
            // The toolbar is switched first, then the count fields are stored and shown.
            // isRepeating also sets the repeat toggle's checked state.
            showMoveDialog(false, isRepeating);
            this.isClean = isClean;
            this.currentTroops = currentTroops;
            this.maxTroops = maxTroops;
            setMoveCount();
            Tutorial.show("moveIntro", getActivity(), moveRepeat,
                    R.string.move_showcase_title, R.string.move_showcase_details);

            Log.d("GameFragment", "Move possible - Current: " + currentTroops + " IsRepeating: " + isRepeating);
        }

        @Override
        public void onTileSelected(boolean isClean, boolean canUpgrade) {
            showClearDialog(isClean, canUpgrade);
        }

        /**
         * Set the text on the move count button
         */
        public void setMoveCount() {
            // -1 is shown as an infinity sign; any other value is shown as a plain number.
            moveCount.setText(currentTroops == -1 ? "\u221E" : Integer.toString(currentTroops));
        }

        /**
         * Show the toolbar for a single selected tile
         *
         * @param isClean
         */
        private void showClearDialog(boolean isClean, boolean canUpgrade) {
            if (canUpgrade) {
                Tutorial.show("upgradeTile", getActivity(),
                        getView().findViewById(R.id.upgradeTile), R.string.upgrade_showcase_title,
                        R.string.upgrade_showcase_details);
            }

            // Switches the toolbar to the single-tile layout and closes the upgrade choices. Clear
            // tile is offered only for a tile that is not clean.
            singleTileLayout.setVisibility(View.VISIBLE);
            moveLayout.setVisibility(View.GONE);
            getView().findViewById(R.id.upgradeLayout).setVisibility(View.GONE);
            getView().findViewById(R.id.upgradeTile).setVisibility(game.gameStatus.boostedTiles ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.upgradeTile).setVisibility(canUpgrade ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.clearTile).setVisibility(!isClean ? View.VISIBLE : View.GONE);
            moveToolbar.setVisibility(View.VISIBLE);
        }

        /**
         * Create a dialog box allowing the user to move/attack
         *
         * @param isAttack True if shown from an attack situation, false if shown from a move situation
         */
        private void showMoveDialog(boolean isAttack, boolean isRepeating) {
            // An attack hides both the move button and the repeat toggle; a move shows both.
            buttonAttack.setVisibility(isAttack ? View.VISIBLE : View.GONE);
            buttonMove.setVisibility(isAttack ? View.GONE : View.VISIBLE);
            moveRepeat.setVisibility(isAttack ? View.GONE : View.VISIBLE);
            moveRepeat.setChecked(isRepeating);
            singleTileLayout.setVisibility(View.GONE);
            moveLayout.setVisibility(View.VISIBLE);
            moveToolbar.setVisibility(View.VISIBLE);
        }

        /**
         * Clear the tile by sending the clear tile move
         */
        protected void clearTile(int column, int row) {
            // Works on the cache's Moves for this game rather than the field of the outer class.
            // When the cache has none, the user is asked to try again.
            Moves moves = TwApp.cache().getMoves(gameId);

            if (moves == null) {
                TwApp.toast(R.string.try_again, false);
            } else {
                moves.clearTile(column, row);
            }
        }

        /**
         * Perform a move or attack
         */
        protected boolean move(Move move) {
            // Returns false both when the cache has no Moves and when Moves.move returns false, so
            // the caller only refreshes the view after a move was taken.
            boolean moved = false;
            Moves moves = TwApp.cache().getMoves(gameId);

            if (moves == null) {
                TwApp.toast(R.string.try_again, false);
            } else {
                moved = moves.move(move);
            }

            return moved;
        }
    }
}
