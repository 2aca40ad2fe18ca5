// Stand-in for the GCM client library's GCMRegistrar: checks the device and manifest, and makes,
// keeps and delivers a local registration id ("standin-" + random UUID) to the app's GCM service.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String TAG = "GCMRegistrar";
    private static final String PREFS = "GCMRegistrar-standin";
    private static final String PREF_REGISTRATION_ID = "registrationId";

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException below API level 8. */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8)
            throw new UnsupportedOperationException("GCM needs API level 8 or higher, this device has " + Build.VERSION.SDK_INT);
    }

    /** Throws IllegalStateException unless the app declares the permission <package>.permission.C2D_MESSAGE. */
    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.C2D_MESSAGE";
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Cannot read the manifest of " + packageName, e);
        }
        if (info.permissions != null) {
            for (PermissionInfo declared : info.permissions) {
                if (permission.equals(declared.name))
                    return;
            }
        }
        throw new IllegalStateException("Application does not declare the permission " + permission);
    }

    /** The stored registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PREF_REGISTRATION_ID, "");
    }

    /** Makes and keeps a new registration id and delivers it to the app's GCM service. */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0)
            throw new IllegalArgumentException("No sender id given");
        String id = "standin-" + UUID.randomUUID();
        prefs(context).edit().putString(PREF_REGISTRATION_ID, id).commit();
        Log.d(TAG, "Registered " + id);
        try {
            context.startService(new Intent(ACTION_REGISTRATION)
                    .setPackage(context.getPackageName())
                    .putExtra(EXTRA_REGISTRATION_ID, id));
        } catch (IllegalStateException e) {
            // Background start refused (API 26+); the id is kept, so getRegistrationId returns it
            // next time.
            Log.w(TAG, "Could not deliver the registration id", e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
