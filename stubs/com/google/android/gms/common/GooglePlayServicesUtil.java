// Stand-in for Google Play services' GooglePlayServicesUtil: reports the services as present and
// explains any other status in a plain dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /** The stand-in is always present, so this is ConnectionResult.SUCCESS. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** A dialog describing errorCode; requestCode is unused since there is nothing to resolve. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String message;
        if (errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
            message = "Google Play services must be updated.";
        else
            message = "Google Play services are unavailable (error " + errorCode + ").";
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
