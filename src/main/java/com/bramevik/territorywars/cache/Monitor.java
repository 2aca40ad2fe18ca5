package com.bramevik.territorywars.cache;

import android.util.Log;

import com.bramevik.territorywars.api.AbstractModel;
import com.bramevik.territorywars.api.AnonymousApiTask;
import com.bramevik.territorywars.api.Api;
import com.bramevik.territorywars.api.ApiTaskListener;
import com.bramevik.territorywars.api.AuthenticatedApiTask;
import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.api.models.Response;
import com.bramevik.territorywars.lib.TwApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Monitor provides a reactive wrapper around a Cache entry and coordinates Watchers around
 * it.  The object is fetched from the API when it is missing or stale, or when force is set to true.
 *
 * Results arrive through the ApiTaskListener callbacks.
 *
 */

public class Monitor<T extends Response> implements ApiTaskListener {

    /**
     * Ids and freshness are read by Cache through these package-private fields.
     */
    long id = 0;
    T object = null;
    Date resolved = null;
    boolean isGetting = false;
    private Class<? extends Response> c;
    protected List<IWatcher<T>> callbacks = new ArrayList<IWatcher<T>>();
    protected List<IWatcher<T>> onceCallbacks = new ArrayList<IWatcher<T>>();

    //Constructors
    public Monitor(long id, T object) {
        this.id = id;
        this.c = object.getClass();
        this.object = object;
        this.resolved = new Date();
    }

    public Monitor(long id, Class<? extends Response> c) {
        this.id = id;
        this.c = c;
    }

    public Monitor(Class<? extends Response> c) {
        this.c = c;
    }

    //Public Methods
    /**
     * Requests the object from the API unless a fresh copy is already held.
	 */
    public void get() {
        get(false);
    }

    /**
     * Requests the object from the API unless a fresh copy is already held or a request is running.
     *
     * @param force true if Monitor should force API call to retrieve new object
     */
	public void get(boolean force) {
		// Only one request runs at a time; a call made while one is running is dropped, even with
		// force.
		if(!isGetting && (force || !resolved() || !isFresh())) {
			Log.d("Cached", "Getting " + this.c.getSimpleName() + " with id " + this.id);
			isGetting = true;
			// Chooses an authenticated or anonymous request by login state.
			if(TwApp.isLoggedIn()) {
				new AuthenticatedApiTask(this.c).execute(Api.path(this.id, this.c), this);
			}
			else {
				new AnonymousApiTask(this.c).execute(Api.path(this.id, this.c), this);
			}
		}
	}

    /**
     * Update the Monitor object with new data values
     *
     * @param resolved Time at which the object was resolved
     * @param object Instance of class that is being refreshed
     */
	public void inject(Date resolved, T object) {
	    // Sets resolved from the caller, so an injected copy can already be stale.
	    this.object = object;
	    this.resolved = resolved;
	    success();
    }

    /**
     * Clears the object and calls 'invalidated' action on all watchers
     */
	public void invalidate() {
        this.object = null;
        for(IWatcher<T> cb : new ArrayList<IWatcher<T>>(callbacks)) {
            cb.invalidated();
        }
	}

    /**
     * Determine whether the instance object is stale or not
     *
     * @return Whether or not the object can be used without being refreshed
     */
	public boolean isFresh() {
        // Example: CACHE_TIME 5 gives 300000 ms; an object resolved 299 seconds ago is still
        // fresh.
        return resolved != null && (new Date().getTime() - this.resolved.getTime() < Cache.CACHE_TIME * 60 * 1000) ;
	}

    /**
     * Determine whether value is waiting for an API call result
     *
     * @return Whether value is waiting for an API call result
     */
    public boolean isLoading() {
        return isGetting;
    }

    /**
     * Gets the stored object
     *
     * @return The stored object of type T
     */
	public T object() {
	    return object;
	}

    //Interface ApiTaskListener
    @Override
    public boolean onAuthenticationRequired() {
        // Reported to watchers as a 401 error; returning false means this monitor makes no attempt
        // to authenticate.
        isGetting = false;

        Log.d("Cached", "onAuthenticationRequired()");
        error(401, null);
        return false;
    }

    /**
     * Notifies the watcher a single time, immediately if the object is available, otherwise on the next result
     *
     * @param c IWatcher instance that will react to the stored instance
     */
	public void once(IWatcher<T> c) {
	    // If the object is present the watcher is called at once and never queued; otherwise it
	    // waits for the next success or error.
	    c.setMonitor(this);

	    if (object != null) {
            c.changed(object);
            c.done();
        }
        else {
            onceCallbacks.add(c);
        }
	}

    @Override
    public void onConnectionTimeout() {
        Log.d("Cached", "onConnectionTimeout()");

        isGetting = false;
        Log.e(this.getClass().getSimpleName(), "Connection timeout");
        // Timeouts and unknown errors are reported with response code 0.
        error(0, null);
    }

    @Override
    public void onRequestFailed(int responseCode, ErrorResponse response) {
        Log.d("Cached", "onRequestFailed()");

        isGetting = false;
        Log.e(this.getClass().getSimpleName(), "Error " + responseCode + ": " + (response != null ? response.message : "null"));
        error(responseCode, response);
    }

    @Override
    public void onSuccess(AbstractModel result)
    {
        Log.d("Cached", "onSuccess()");

        isGetting = false;
        // The cast is unchecked; the API task is built with this monitor's class.
        this.object = (T) result;
        resolved = new Date();
        // The cache is updated before watchers run, so they observe the updated cache.
        TwApp.cache().cacheMagic(result);
        success();

    }

    @Override
    public void onUnknownError()
    {
        Log.d("Cached", "onUnknownError()");
        isGetting = false;
        error(0,null);
    }

    /**
     * Determine whether references object is populated with valid data
     *
     * @return whether references object is populated with valid data
     */

    public boolean resolved() {
	    return this.object != null && this.resolved != null;
	}

    /**
     * Unwatches given object from monitor
     *
     * @param c IWatcher instance that will be removed from monitor
     */

	public void unwatch(IWatcher<T> c) {
        callbacks.remove(c);
        onceCallbacks.remove(c);
	}

    /**
     * Registers the given watcher for all future changes
     *
     * @param c IWatcher instance that will react to referenced data
     * @return Returns object that was given in parameter
     */

	public IWatcher<T> watch(IWatcher<T> c) {
	    // Also called back immediately when the object is present, so watchers need not also call
	    // get.
	    c.setMonitor(this);
        callbacks.add(c);

        if(this.object != null) {
            c.changed(this.object);
            c.done();
        }

        return c;
	}

    //Protected Methods
    protected void error(int responseCode, ErrorResponse response) {
        // Copies are walked, so a watcher may unwatch from within its callback.
        for(IWatcher<T> cb : new ArrayList<IWatcher<T>>(callbacks)) {
            cb.error(responseCode, response);
            cb.done();
        }

        // One-time watchers are cleared after an error as well as after success.
        for(IWatcher<T> cb : new ArrayList<IWatcher<T>>(onceCallbacks)) {
            cb.error(responseCode, response);
            cb.done();
        }

        onceCallbacks.clear();
    }

    protected void success() {
        for(IWatcher<T> cb : new ArrayList<IWatcher<T>>(callbacks)) {
            cb.changed(this.object);
            cb.done();
        }

        for(IWatcher<T> cb : new ArrayList<IWatcher<T>>(onceCallbacks)) {
            cb.changed(this.object);
            cb.done();
        }

        onceCallbacks.clear();
    }
}
