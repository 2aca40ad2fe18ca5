/*
 * No-op CacheListener adapter, so subclasses override only the notifications they need; Cache
 * calls these from its handler.
 */
package com.bramevik.territorywars.cache;

import com.bramevik.territorywars.models.GameStatus;

public abstract class AbstractCacheListener implements CacheListener {

    @Override
    public void onGameStatusChanged() {
    }

    @Override
    public void onGameStatusAdded(GameStatus gameStatus) {
    }

    @Override
    public void onGameChanged(long gameId) {
    }

}
