/*
 * Receives push messages through the GCM base intent service, turns each one into cache updates
 * and a notification, and reports registration changes to the server. onMessage reads every field
 * as a string extra and drops a push whose uniq equals the previous one. Game pushes (types below
 * 99) invalidate and reload the cached game, while chat pushes (type 99) build a chat line. Both
 * cases are handed to the service's single NotificationUtils instance. Registration and
 * unregistration reach the server only when an API token can be loaded from preferences.
 */
package com.bramevik.territorywars.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.bramevik.territorywars.api.Api;
import com.bramevik.territorywars.lib.Server;
import com.bramevik.territorywars.lib.TwApp;
import com.bramevik.territorywars.models.Chat;
import com.bramevik.territorywars.models.ChatLine;
import com.google.android.gcm.GCMBaseIntentService;

import org.joda.time.DateTime;

public class GCMIntentServiceBase extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    private IBinder binder = new ServiceBinder();
    /**
     * Static, so it is shared by every instance in the process. Only a repeat of the immediately
     * previous uniq is dropped, and because it starts at 0, a first push with uniq 0 is dropped
     * too.
     */
    private static int lastNotificationUniq = 0;

    /**
     * Kept for the service's lifetime so NotificationUtils keeps its last-sound timestamp across
     * pushes.
     */
    private NotificationUtils utils;

    public GCMIntentServiceBase() {
        super(GCM.SENDER_ID);
        this.utils = new NotificationUtils();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Lets a client bound in the same process reach the service object directly.
     */
    public class ServiceBinder extends Binder {
        public GCMIntentServiceBase getService() {
            return GCMIntentServiceBase.this;
        }
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(TAG, errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Defaults to true so game pushes always pass the subscription check in
        // createNotification.
        boolean isChatSubscribed = true;
        // Each numeric field arrives as a string, and a missing or non-numeric value makes parsing
        // throw before any cache or notification work is done.
        int uniq = Integer.parseInt(intent.getStringExtra("uniq"));
        if (uniq != lastNotificationUniq) { // Prevent duplicate notifications
            lastNotificationUniq = uniq;

            long gameId = Long.parseLong(intent.getStringExtra("gameId"));
            int pushType = Integer.parseInt(intent.getStringExtra("pushType"));
            if(pushType == 99) {
                // Any value other than exactly "true" counts as unsubscribed; the notification is
                // still requested, but createNotification then shows nothing.
                isChatSubscribed = intent.getStringExtra("subscribed").equals("true");
                Log.d(TAG, "Chat subscribed: " + isChatSubscribed);
            }
            ChatLine chatLine = null;

            if (pushType < 99) {
                Log.d(TAG, "Invalidating game with id " + gameId);
                if (pushType != 5 && pushType != 6) {
                    // Reminders don't invalidate the cached game
                    TwApp.cache().cacheInvalidateGame(gameId);
                    TwApp.cache().cacheInvalidateMoves(gameId);
                    TwApp.cache().loadGameStatus(gameId, true);
                }

                // Reminder pushes still get a notification here even though the cache is left
                // alone.
                utils.createNotification(this, pushType, gameId, null, null, true);
            } else if (pushType == 99) {
                int playerId = Integer.parseInt(intent.getStringExtra("playerId"));
                String chatText = intent.getStringExtra("text");
                chatLine = new ChatLine(new DateTime(), playerId, chatText);

                String username = intent.getStringExtra("username");
                utils.createNotification(this, pushType, gameId, username, chatText, isChatSubscribed);
            }

            // Add chat line to local cache
            if (pushType == 99) {
                // The line is appended only to a chat already in the cache; if none is cached,
                // nothing is created.
                Chat chat = TwApp.cache().getChat(gameId);
                if(chat != null) {
                    if(chatLine != null) {
                        chat.addLine(chatLine);
                    }
                }
            }
        }
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // Without a stored API token, the registration id is only logged and not sent to the
        // server.
        if (Api.loadTokenFromPreferences(context)) {
            Log.d(TAG, "Registering ID " + registrationId);
            Server.registerGcm(registrationId);
        } else {
            Log.d(TAG, "Cannot register ID " + registrationId + " due to missing API keys");
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        if (Api.loadTokenFromPreferences(context)) {
            Log.d(TAG, "Unregistering ID " + registrationId);
            Server.unregisterPush(registrationId);
        }
    }
}
