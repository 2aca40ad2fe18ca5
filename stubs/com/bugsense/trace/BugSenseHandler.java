// Stand-in for BugSense's BugSenseHandler: keeps the crash-report session state and user
// identifier, and logs them instead of sending reports.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public final class BugSenseHandler {
    private static final String TAG = "BugSenseHandler";

    private static boolean sessionActive;
    private static String userIdentifier;

    private BugSenseHandler() {
    }

    /**
     * The apiKey is ignored in this stub, while the real handler uses it to submit crash reports.
     */
    public static synchronized void initAndStartSession(Context context, String apiKey) {
        sessionActive = true;
        Log.i(TAG, "Session started for " + context.getPackageName() + ", user " + userIdentifier);
    }

    public static synchronized void closeSession(Context context) {
        if (sessionActive)
            Log.i(TAG, "Session closed for " + context.getPackageName() + ", user " + userIdentifier);
        sessionActive = false;
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.i(TAG, "User " + identifier + (sessionActive ? " in session" : " (no session)"));
    }
}
