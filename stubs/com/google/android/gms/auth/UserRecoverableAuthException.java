// Stand-in for Google Play services' UserRecoverableAuthException: a token error the user can fix
// by going through the activity started from getIntent().
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The activity that lets the user resolve the problem. */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
