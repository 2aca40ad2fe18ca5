package com.bramevik.territorywars.cache;

import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.api.models.Response;

/**
 * Base IWatcher with empty defaults, so only changed() has to be implemented.
 */

public abstract class Watcher<T extends Response> implements IWatcher<T>
{
    /**
     * Set by Monitor when this watcher is registered; unwatch does nothing before that.
     */
    private Monitor<T> monitor = null;


    public abstract void changed(T object);

    public void done() {
    }

    public void error(int responseCode, ErrorResponse err) {
    }

    public void invalidated() {
    }

    @Override
    public void setMonitor(Monitor<T> monitor) {
        this.monitor = monitor;
    }

    /**
     * Removes this watcher from the ongoing watchers and from a pending once registration.
     */
    public void unwatch() {
        if (monitor != null) {
            monitor.unwatch(this);
        }
    }
}
