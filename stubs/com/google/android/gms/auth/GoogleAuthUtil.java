// Stand-in for Google Play services' GoogleAuthUtil: issues a token that names the chosen account,
// "google-standin:" + account name, which the stand-in game server parses.
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

public final class GoogleAuthUtil {
    /** Extras key asking getToken not to show a progress screen (no screen is ever shown here). */
    public static final String KEY_SUPPRESS_PROGRESS_SCREEN = "suppressProgressScreen";

    private static final String TOKEN_PREFIX = "google-standin:";

    private GoogleAuthUtil() {
    }

    /**
     * Returns the token for the account. Fails with GoogleAuthException when no account or no
     * scope is given.
     */
    public static String getToken(Context context, String accountName, String scope, Bundle extras)
            throws IOException, GoogleAuthException {
        if (TextUtils.isEmpty(accountName))
            throw new GoogleAuthException("No account given");
        if (TextUtils.isEmpty(scope))
            throw new GoogleAuthException("No scope given");
        return TOKEN_PREFIX + accountName;
    }
}
