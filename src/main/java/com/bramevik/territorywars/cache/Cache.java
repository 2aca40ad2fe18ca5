/*
 * Keeps in-memory Monitors for the player and for games, chats and moves keyed by game id, and
 * tells registered CacheListeners when game data changes. Load methods create a Monitor on first
 * use and call get, which fetches from the API only when the entry is missing, stale or forced.
 * When a fetch succeeds, Monitor calls cacheMagic, which spreads the result into the games map
 * through populateGame or cacheInject. Listener notifications are queued on a static Handler
 * rather than run inside the injecting call, and trimMemory drops entries older than CACHE_TIME.
 */
package com.bramevik.territorywars.cache;

import android.os.Handler;
import android.os.Message;

import com.bramevik.territorywars.api.AbstractModel;
import com.bramevik.territorywars.lib.TwApp;
import com.bramevik.territorywars.models.Chat;
import com.bramevik.territorywars.models.Game;
import com.bramevik.territorywars.models.GameStatus;
import com.bramevik.territorywars.models.Moves;
import com.bramevik.territorywars.models.Player;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

public class Cache
{
    /**
     * Age limit in minutes; Monitor.isFresh turns it into 5 * 60 * 1000 = 300000 ms, and
     * trimMemory uses the same cut-off.
     */
    static final int CACHE_TIME = 5; //Minutes
    /**
     * Message codes for the handler's what field; each maps to one listener broadcast.
     */
    private static final int ON_GAME_CHANGED = 0;
    private static final int ON_GAME_STATUS_ADDED = 1;
    private static final int ON_GAME_STATUS_CHANGED = 2;

    /**
     * Created lazily by loadPlayer and reused after that; null until the first load.
     */
    Monitor<Player> player = null;
    /**
     * A game entry holds its GameStatus and may or may not hold tiles yet.
     */
    HashMap<Long, Monitor<Game>> games = new HashMap<Long, Monitor<Game>>();
    HashMap<Long, Monitor<Chat>> chats = new HashMap<Long, Monitor<Chat>>();
    /**
     * trimMemory removes a moves entry whenever its game entry is removed.
     */
    HashMap<Long, Monitor<Moves>> moves = new HashMap<Long, Monitor<Moves>>();
    private List<CacheListener> cacheListeners = new ArrayList<CacheListener>();
    /**
     * Static, so it looks the cache up through TwApp.cache() instead of holding an instance;
     * msg.obj must match the type each case casts to.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ON_GAME_CHANGED:
                    TwApp.cache().onGameChanged((Long)msg.obj);
                    break;
                case ON_GAME_STATUS_ADDED:
                    TwApp.cache().onGameStatusAdded((GameStatus)msg.obj);
                    break;
                case ON_GAME_STATUS_CHANGED:
                    TwApp.cache().onGameStatusChanged();
                    break;
            }
        }
    };

    //Public Methods
    public void addCacheListener(CacheListener l) {
        // Duplicates are not filtered, so a listener added twice is notified twice.
        cacheListeners.add(l);
    }

    /**
     * Only acts on an existing moves entry: a resolved one is replaced by an empty Moves and its
     * watchers are notified, an unresolved one is invalidated instead.
     */
    public void cacheClearMoves(long gameId) {
        if(moves.containsKey(gameId)) {
            Monitor<Moves> m = moves.get(gameId);
            if(m.resolved()) {
                m.inject(new Date(), new Moves(gameId));
            }
            else {
                m.invalidate();
            }
        }
    }

    /**
     * Reuses an existing Monitor so its watchers get the new game, else stores a new resolved
     * Monitor; listeners get ON_GAME_CHANGED either way.
     */
    public void cacheInject(Game game) {
        if(games.containsKey(game.gameStatus.gameId)) {
            games.get(game.gameStatus.gameId).inject(new Date(), game);
        }
        else {
            games.put(game.gameStatus.gameId, new Monitor<Game>(game.gameStatus.gameId, game));
        }
        sendMessage(ON_GAME_CHANGED, game.gameStatus.gameId);
    }

    /**
     * With populateGame the status is merged and changed means the game already existed; without
     * it nothing is stored and only presence is checked. Existing games send
     * ON_GAME_STATUS_CHANGED, new ones ON_GAME_STATUS_ADDED carrying the status.
     */
    public void cacheInject(GameStatus gameStatus, boolean populateGame) {
        boolean changed;
        if(populateGame) {
            changed = populateGame(gameStatus);
        }
        else {
            changed = games.containsKey(gameStatus.gameId);
        }

        if(changed) {
            // The id travels as msg.obj, but the handler's case ignores it.
            sendMessage(ON_GAME_STATUS_CHANGED, gameStatus.gameId);
        }
        else {
            sendMessage(ON_GAME_STATUS_ADDED, gameStatus);
        }
    }

    /**
     * Moves for a game whose moves Monitor was never created are dropped here.
     */
    public void cacheInject(Moves moves) {
        if(this.moves.containsKey(moves.gameId)) {
            this.moves.get(moves.gameId).inject(new Date(), moves);
        }
    }

    /**
     * Invalidating clears the object but keeps the Monitor and its watchers, which receive
     * invalidated(); unknown ids are ignored.
     */
    public void cacheInvalidateChat(long gameId) {
        if(chats.containsKey(gameId)) {
            chats.get(gameId).invalidate();
        }
    }

    public void cacheInvalidateGame(long gameId) {
        if(games.containsKey(gameId)) {
            games.get(gameId).invalidate();
        }
    }

    public void cacheInvalidateMoves(long gameId) {
        if(moves.containsKey(gameId)) {
            moves.get(gameId).invalidate();
        }
    }

    public void cacheInvalidatePlayer() {
        if(player != null) {
            player.invalidate();
        }
    }

    public Chat getChat(long gameId)
    {
        // Null both for an unknown id and for an entry whose object is not loaded or was
        // invalidated.
        return chats.containsKey(gameId) ? chats.get(gameId).object() : null;
    }

    public List<GameStatus> getGames() {
        // Builds a fresh list in HashMap order, skipping unresolved or invalidated games.
        List<GameStatus> games = new ArrayList<GameStatus>(this.games.size());

        for(Monitor<Game> game: this.games.values()) {
            if(game.resolved()) {
                games.add(game.object().gameStatus);
            }
        }

        return games;
    }

    public Moves getMoves(long gameId)
    {
        return moves.containsKey(gameId) ? moves.get(gameId).object() : null;
    }

    public Player getPlayer() {
        return (player != null) ? player.object() : null;
    }

    public Monitor<Chat> loadChat(long gameId) {
        Monitor<Chat> m = chats.get(gameId);

        // Storing the Monitor before get lets a repeat call reuse it, and get then skips while a
        // fetch is running.
        if(m == null) {
            m = new Monitor<Chat>(gameId, Chat.class);
            chats.put(gameId, m);
        }

        m.get();
        return m;
    }

    public Monitor<Game> loadGame(long gameId) {
        return loadGame(gameId, false);
    }

    public Monitor<Game> loadGame(long gameId, boolean force) {
        Monitor<Game> m = games.get(gameId);

        if(m == null) {
            m = new Monitor<Game>(gameId, Game.class);
            games.put(gameId, m);
        }

        // Refetches when forced or when the entry is resolved but has no tiles. Example: a status
        // merged by populateGame leaves tiles null, so the next loadGame fetches the full game
        // even though the entry is fresh.
        m.get(force || m.resolved() && m.object().tiles == null);
        return m;
    }

    public Monitor<GameStatus> loadGameStatus(long gameId) {
        return loadGameStatus(gameId, false);
    }

    public Monitor<GameStatus> loadGameStatus(long gameId, boolean force) {
        Monitor<Game> game = games.get(gameId);
        // A new, unstored Monitor every call, so its watchers are not shared with other callers.
        Monitor<GameStatus> m = new Monitor<GameStatus>(gameId, GameStatus.class);

        if(game != null && game.resolved()) {
            // Passing the game's own resolved time, not now, lets get still refetch when that game
            // is older than CACHE_TIME.
            m.inject(game.resolved, game.object().gameStatus);
        }

        m.get(force);
        return m;
    }

    public Monitor<Moves> loadMoves(long gameId) {
        return loadMoves(gameId, false);
    }

    public Monitor<Moves> loadMoves(long gameId, boolean force) {
        Monitor<Moves> m = moves.get(gameId);

        // Same create-once pattern as loadChat, so watchers on a game's moves share one Monitor.
        if(m == null) {
            m = new Monitor<Moves>(gameId, Moves.class);
            moves.put(gameId, m);
        }

        m.get(force);
        return m;
    }

    public Monitor<Player> loadPlayer() {
        return loadPlayer(false);
    }

    public Monitor<Player> loadPlayer(boolean force) {
        if(player == null) {
            // Built without an id, so its id stays 0 when passed to Api.path.
            player = new Monitor<Player>(Player.class);
        }

        player.get(force);
        return player;
    }

    public void removeCacheListener(CacheListener l) {
        cacheListeners.remove(l);
    }

    public void trimMemory() {
        // Example: with CACHE_TIME 5, a game resolved six minutes ago, or never resolved, is
        // removed along with its moves entry.
        Date limit = DateTime.now().minusMinutes(Cache.CACHE_TIME).toDate();
        // Ids are gathered first because removing from a HashMap while iterating its values throws
        // ConcurrentModificationException.
        List<Long> ids = new ArrayList<Long>();

        for(Monitor<Game> m : games.values()) {
            if(!m.resolved() || m.resolved.before(limit)) {
                ids.add(m.id);
            }
        }

        for(long id: ids) {
            this.games.remove(id);
            // A game's moves go with it even if the moves themselves are fresh.
            this.moves.remove(id);
        }

        ids.clear();

        // Then removes moves entries that are themselves unresolved or older than the limit.
        for(Monitor<Moves> m : moves.values()) {
            if(!m.resolved() || m.resolved.before(limit)) {
                ids.add(m.id);
            }
        }

        for(long id: ids) {
            this.moves.remove(id);
        }

        // The player Monitor is only invalidated, not removed, so its watchers stay attached.
        if(player != null && player.resolved() && player.resolved.before(limit)) {
            player.invalidate();
        }
    }


    //Private Methods
    private void onGameChanged(long gameId) {
        // Reached only through the handler, after the queued message is dequeued.
        for(CacheListener l : cacheListeners) {
            l.onGameChanged(gameId);
        }
    }

    private void onGameStatusAdded(GameStatus gameStatus) {
        for(CacheListener l : cacheListeners) {
            l.onGameStatusAdded(gameStatus);
        }
    }

    private void onGameStatusChanged() {
        for(CacheListener l : cacheListeners) {
            l.onGameStatusChanged();
        }
    }

    /**
     * Merges a status into the games map and returns whether an entry already existed. An existing
     * resolved game whose status differs by equals gets the new status and tiles cleared, so
     * loadGame refetches; an unresolved entry gets a new Game built from the status. A missing
     * game gets a new resolved Monitor with nobody notified.
     */
    private boolean populateGame(GameStatus gameStatus) {
        boolean present;

        if(games.containsKey(gameStatus.gameId)) {
            boolean isChanged = false;
            Monitor<Game> game = games.get(gameStatus.gameId);

            if(game.resolved()) {
                if(!game.object.gameStatus.equals(gameStatus)) {
                    game.object.gameStatus = gameStatus;
                    game.object.tiles = null;
                    isChanged = true;
                }
            }
            else {
                game.object = new Game(gameStatus);
                isChanged = true;
            }

            if(isChanged) {
                // Watchers are notified directly because the object was edited in place rather
                // than through inject.
                game.success();
            }

            present = true;
        }
        else {
            Game game = new Game(gameStatus);
            games.put(gameStatus.gameId, new Monitor<Game>(gameStatus.gameId, game));
            present = false;
        }

        return present;
    }

    private void sendMessage(int what, Object obj) {
        // Queues the message, so listeners run on a later pass of the handler's looper, not inside
        // the caller.
        handler.obtainMessage(what, obj).sendToTarget();
    }


    //Package Methods
    protected void cacheMagic(AbstractModel result) {
        // Called by Monitor.onSuccess with each fetched result; result types other than these
        // three are ignored.
        if(result instanceof Player) {
            Player response = (Player)result;
            // populateGame queues no listener messages itself, so a single broadcast follows the
            // loop.
            for(GameStatus game: response.games) {
                populateGame(game);
            }

            sendMessage(ON_GAME_STATUS_CHANGED, null);
        }
        else if(result instanceof GameStatus) {
            GameStatus response = (GameStatus)result;
            cacheInject(response, true);
        }
        else if(result instanceof Game) {
            Game response = (Game)result;
            // populateGame is false here because the fetching Monitor already holds the Game, so
            // only presence picks which event is sent.
            cacheInject(response.gameStatus, false);
        }
    }

 }
