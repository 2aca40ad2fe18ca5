// Stand-in for the GCM client library's GCMBaseIntentService: an IntentService that hands GCM
// registration and message intents to the subclass's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {
    private static final String TAG = "GCMBaseIntentService";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + TextUtils.join(",", senderIds));
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            // Results go straight to the callbacks, whereas the real service also stores the
            // registration ID and retries SERVICE_NOT_AVAILABLE errors with backoff.
            if (registrationId != null)
                onRegistered(this, registrationId);
            else if (unregistered != null)
                onUnregistered(this, unregistered);
            else if (error != null)
                onError(this, error);
            else
                Log.w(TAG, "Registration intent without result");
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            // Deleted-messages notices also land here, unlike the real service's
            // onDeletedMessages.
            onMessage(this, intent);
        } else {
            Log.w(TAG, "Unknown action " + action);
        }
    }

    protected abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
