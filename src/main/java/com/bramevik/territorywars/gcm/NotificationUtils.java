/*
 * Turns a push type into a notification that opens the game or chat screen stacked above the main
 * screen, filtered by the user's settings. createNotification picks the title, decides from the
 * settings whether the game or chat rules apply, and adds sound and vibration only when more than
 * 10 seconds have passed since the last alert. Game pushes go through getInboxNotification, which
 * blocks the calling thread while the player is reloaded through the cache and then summarises the
 * games waiting on the player's turn. The loaded player and its flag are fields shared between
 * that load callback and the waiting thread.
 */
package com.bramevik.territorywars.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.cache.Watcher;
import com.bramevik.territorywars.lib.ChatActivity;
import com.bramevik.territorywars.lib.GameActivity;
import com.bramevik.territorywars.lib.MainActivity;
import com.bramevik.territorywars.lib.R;
import com.bramevik.territorywars.lib.TwApp;
import com.bramevik.territorywars.models.GameStatus;
import com.bramevik.territorywars.models.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds and posts the notifications for game and chat pushes. One instance is kept per service,
 * so the sound timestamp carries over between pushes.
 */
public class NotificationUtils {

    private static final String TAG = "NotificationUtils";

    /**
     * Handed from the loadPlayer callback to the thread waiting in getInboxNotification; the lock
     * object only carries the wait and notify.
     */
    private boolean isPlayerLoaded;
    private Object isPlayerLoadedLock;
    private Player playerTemp;

    /**
     * Time in milliseconds of the last push that got sound and vibration settings; starting at 0
     * makes the first push eligible.
     */
    private long lastNotification;

    public NotificationUtils() {
        this.isPlayerLoaded = false;
        this.isPlayerLoadedLock = new Object();
        this.lastNotification = 0;
    }

    /**
     * gameId is ignored. Every chat push shares id 2 and every game push id 1, so a new
     * notification replaces the earlier one of the same kind instead of stacking one per game.
     */
    private static int getNotificationId(long gameId, int pushType) {
        return pushType == 99 ? 2 : 1;
    }

    public void createNotification(Context context, int pushType, long gameId, String username, String chatText, boolean isChatSubscribed) {
        Log.d(TAG, "Push " + pushType + " for game " + gameId);

        // Type 4 never produces a notification.
        if (pushType != 4) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            Intent mainIntent = new Intent(context, MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older versions get just
            // NEW_TASK and CLEAR_TOP.
            if (Build.VERSION.SDK_INT < 11) {
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            stackBuilder.addNextIntent(mainIntent);

            Intent resultIntent = new Intent(context, GameActivity.class);
            resultIntent.putExtra("gameId", gameId);
            stackBuilder.addNextIntent(resultIntent);

            // Stays "<error>" only for a type above 99, which still goes through the settings
            // checks below.
            CharSequence title = "<error>";
            CharSequence text = "";

            if (pushType < 99) {
                switch (pushType) {
                    case 0:
                        title = context.getText(R.string.its_your_turn);
                        break;
                    case 2:
                        title = context.getText(R.string.you_won);
                        break;
                    case 1:
                        title = context.getText(R.string.you_lost);
                        break;
                    case 3:
                        title = context.getText(R.string.game_timeout);
                        break;
                    case 5:
                        title = context.getText(R.string.game_reminder);
                        break;
                    case 6:
                        title = context.getText(R.string.game_final_reminder);
                        break;
                    // Unknown types below 99 leave without posting anything.
                    default:
                        return; // Unknown push type
                }
            } else if (pushType == 99) {
                title = username + " said";
                text = chatText;

                // The chat screen is stacked above the game screen, so going back from chat leads
                // to the game, then to the main screen.
                resultIntent = new Intent(context, ChatActivity.class);
                resultIntent.putExtra("gameId", gameId);
                stackBuilder.addNextIntent(resultIntent);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT lets a later push to the same screen
            // overwrite the extras, so the game notification opens the latest pushed game id.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            SharedPreferences pref = context.getSharedPreferences("settings", 0);

            // If chatNotificationsCustom is false, chat pushes follow notificationsEnabled. If it
            // is true, they follow only chatNotificationsEnabled. So isGame and isChat are never
            // both true, and game pushes never set isChat.
            boolean isGame = pref.getBoolean("notificationsEnabled", true) && (pushType != 99 || !pref.getBoolean("chatNotificationsCustom", false));
            boolean isChat = pushType == 99 && pref.getBoolean("chatNotificationsCustom", false) && pref.getBoolean("chatNotificationsEnabled", true);
            Log.d(TAG, "Title: " + title + " notChat: " + isGame + " isChat: " + isChat + " isSubscribed: " + isChatSubscribed);

            // Timeout pushes post nothing here.
            if (pushType != 3) {
                // Only chat pushes can carry isChatSubscribed as false, which suppresses them
                // whatever the settings say.
                if ((isChat || isGame) && isChatSubscribed) {
                    int defaults = Notification.DEFAULT_LIGHTS;
                    Uri notificationSound = null;
                    // A one-element pattern holds only the initial delay, so no vibration is
                    // switched on unless the longer pattern replaces it below.
                    long[] vibrate = new long[1];
                    vibrate[0] = 10;

                    // Notification sound
                    long timestampNow = System.currentTimeMillis();
                    long lastNotificationDelta = timestampNow - lastNotification;
                    long timeoutMillis = 10000; // 10 seconds

                    // Example: pushes at 0 s, 6 s and 12 s. The second gets lights only, and the
                    // third is 12 s past the first, so it sounds again.
                    if (lastNotificationDelta > timeoutMillis) {
                        String notificationSoundPref = isChat ? "chatNotificationSound" : "notificationSound";
                        String notificationVibrationPref = isChat ? "chatNotificationVibration" : "notificationVibration";

                        // No stored preference means the system default sound; a stored "silent"
                        // or empty value adds neither the default nor a custom sound.
                        if (!pref.contains(notificationSoundPref)) {
                            Log.d("GCM", "Use default notification sound");
                            defaults |= Notification.DEFAULT_SOUND;
                        }

                        String sound = pref.getString(notificationSoundPref, "");
                        if (!"".equals(sound) && !"silent".equals(sound)) {
                            Log.d("GCM", "Set notification sound: " + sound);
                            notificationSound = Uri.parse(sound);
                        }

                        boolean notificationVibration = pref.getBoolean(notificationVibrationPref, false);
                        if (notificationVibration) {
                            Log.d("GCM", "Set vibration pattern");
                            vibrate = new long[]{0, 200, 150, 200};
                        }

                        // Updated only here, so the 10-second window counts from the last push
                        // that was allowed to make sound.
                        lastNotification = System.currentTimeMillis();
                    }

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context)
                                    .setAutoCancel(true)
                                    .setSmallIcon(pushType == 99 ? R.drawable.ic_chat_notification : R.drawable.ic_notification)
                                    .setDefaults(defaults)
                                    .setContentTitle(title)
                                    .setContentText(text)
                                    .setContentIntent(resultPendingIntent);

                    if (notificationSound != null) {
                        mBuilder.setSound(notificationSound);
                    }

                    mBuilder.setVibrate(vibrate);

                    int mId = getNotificationId(gameId, pushType);

                    Notification notification;

                    if (pushType == 99) {
                        // Keeps updates to the shared chat notification id from alerting again
                        // while it is still showing.
                        mBuilder.setOnlyAlertOnce(true);
                        notification = mBuilder.build();
                    } else {
                        // Blocks for up to 5 seconds while the player loads.
                        notification = getInboxNotification(context, mBuilder, pushType);
                    }

                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    Log.d(TAG, "Display notification");
                    mNotificationManager.notify(mId, notification);
                }
            }
        }
    }

    /**
     * Waits on isPlayerLoadedLock until the watcher fires or 5 seconds pass. On a timeout, an
     * error, or a player with no games list, it returns the builder as createNotification set it
     * up.
     */
    private Notification getInboxNotification(final Context context, NotificationCompat.Builder builder, final int pushType) {
        // Loads the player (waiting up to 5 seconds) and lists the games
        // waiting for the player's turn, with details for up to 5 of them.

        Log.d(TAG, "Loading player");

        // The player is invalidated first so the list reflects the turn that triggered this push,
        // and the flag is cleared so this push waits for its own load.
        isPlayerLoaded = false;
        TwApp.cache().cacheInvalidatePlayer();
        TwApp.cache().loadPlayer().once(new Watcher<Player>() {
            @Override
            public void changed(final Player player) {
                Log.d(TAG, "Player loaded");
                playerTemp = player;
                // The flag is set before notifying. If the callback finishes before the waiting
                // thread reaches the lock, the flag check below skips the wait entirely.
                isPlayerLoaded = true;

                synchronized (isPlayerLoadedLock) {
                    isPlayerLoadedLock.notify();
                }
            }

            @Override
            public void error(int responseCode, ErrorResponse errorResponse) {
                // The flag stays false, so the plain fallback notification is built.
                synchronized (isPlayerLoadedLock) {
                    isPlayerLoadedLock.notify();
                }
            }
        });

        synchronized (isPlayerLoadedLock) {
            if (!isPlayerLoaded) {
                try {
                    // The wait may end early or time out; only the flag checked after the block
                    // decides which notification is built.
                    isPlayerLoadedLock.wait(5000);
                } catch (InterruptedException e) {
                }
            }
        }

        if (isPlayerLoaded && playerTemp != null && playerTemp.games != null) {
            List<GameStatus> turnGames = new ArrayList<GameStatus>();

            for (GameStatus game : playerTemp.games) {
                if (game.isPlayersTurn()) {
                    turnGames.add(game);
                }
            }

            // Ascending by updated time, so the games updated longest ago come first and survive
            // the five-line cap.
            Collections.sort(turnGames, new Comparator<GameStatus>() {
                @Override
                public int compare(GameStatus o1, GameStatus o2) {
                    return o1.updated.compareTo(o2.updated);
                }
            });

            Log.d(TAG, "Generating inbox style notification");

            // Only a your-turn push with exactly one waiting game gets plain text describing that
            // game. For example, a win push with two waiting games gets a header, two game lines
            // and a summary instead.
            if (pushType == 0 && turnGames.size() == 1) {
                GameStatus turnGame = turnGames.get(0);

                builder.setContentText(context.getString(R.string.game_description, turnGame.numberOfPlayers, turnGame.getOpponentString()));

                return builder.build();
            } else {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);

                // Other push types have a title about something else, so the list gets a "your
                // turn" header first.
                if (pushType != 0 && turnGames.size() > 0) {
                    inboxStyle.addLine(context.getString(R.string.your_turn) + ":");
                }

                // At most five games are listed. With seven waiting, five lines appear while the
                // counts below still say 7.
                for (int i = 0; i < 5 && i < turnGames.size(); i++) {
                    GameStatus turnGame = turnGames.get(i);

                    inboxStyle.addLine(context.getString(R.string.game_description, turnGame.numberOfPlayers, turnGame.getOpponentString()));
                }

                // A single waiting game shows no summary line.
                if (turnGames.size() > 1) {
                    inboxStyle.setSummaryText(context.getString(R.string.games_waiting, turnGames.size()));
                }

                // The collapsed text shows the count even when it is 0, for example a your-turn
                // push after which no game is waiting.
                builder.setContentText(context.getString(R.string.games_waiting, turnGames.size()));

                return inboxStyle.build();
            }
        }

        return builder.build();
    }
}
