package com.bramevik.territorywars.cache;

import com.bramevik.territorywars.models.GameStatus;

/**
 * Classes that implement CacheListener can register themselves with the Cache.
 * Once registered, objects of this class will receive notifications whenever
 * objects in the app's cache are updated.
 *
 */

public interface CacheListener {

    /**
     * Called whenever an update is made to any game status in the cache.
     *
     * @see com.bramevik.territorywars.cache.Cache#cacheInject(com.bramevik.territorywars.models.GameStatus, boolean)
     */
    public void onGameStatusChanged();

    /**
     * Called whenever a game status is added to the cache.
     *
     * @param gameStatus The game status that was added to the cache.
     *
     * @see com.bramevik.territorywars.cache.Cache#cacheInject(com.bramevik.territorywars.models.GameStatus, boolean)
     */
    public void onGameStatusAdded(GameStatus gameStatus);

    /**
     * Called whenever a game is updated in the cache.
     *
     * @param gameId The game ID of the game that was updated in the cache.
     *
     * @see com.bramevik.territorywars.cache.Cache#cacheInject(com.bramevik.territorywars.models.Game)
     */
    public void onGameChanged(long gameId);
}
