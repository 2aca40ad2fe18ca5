/*
 * Application base that holds the process-wide instance, the data cache and static flags for
 * fatal-error and login state. Static helpers use that instance to show toasts and error overlays
 * and to open store pages, switching on getSystemVersion. At startup, and again after
 * authentication, it registers for push: through the GCM library for GooglePlay, or through
 * registerAlternativePush for the other versions. It is also the default authentication-required
 * listener, which the splash screen temporarily replaces. Subclasses supply isPremium and the ad
 * hooks, and may override the version and the alternative push.
 */
package com.bramevik.territorywars.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.bramevik.territorywars.api.Api;
import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.cache.Cache;
import com.google.android.gcm.GCMRegistrar;

public abstract class TwApp extends Application implements Api.ApiAuthenticationRequiredListener, TwAds
{
	/**
	 * Selects store URLs and the push path; getSystemVersion returns GooglePlay unless a subclass
	 * overrides it.
	 */
	public static enum SystemVersion
	{
		GooglePlay,
		Amazon,
		Opera
	}
	
	/**
	 * Assigned first in onCreate; every static accessor and toast helper reads it.
	 */
	private static TwApp _instance;
	private static final String TAG = "TWApp";
	
	/**
	 * Counts authentication-required calls; goes back to 0 each time login is opened.
	 */
	private int authRequiredCount = 0;
	/**
	 * Blocks further overlays and makes back exit the app; cleared by clearFatalError when the
	 * splash screen is created.
	 */
	private static boolean isFatalError = false;
	private Cache cache;
	/**
	 * Starts true and changes only through setLoggedIn; the local of the same name in onCreate
	 * does not update it.
	 */
	private static boolean isLoggedIn = true;
	/**
	 * Set in onCreate when an existing GCM id is sent, so onAuthenticated skips sending it again.
	 */
	private boolean isRegisteringGcm = false;
	
	public static Cache cache() { return _instance.cache; }
	public static void clearFatalError() { isFatalError = false; }
	
	public static void exit(Activity context)
	{
		// Back to the activity stack (main activity)
		Intent intent = new Intent(context, MainActivity.class);
		// Clear everything above main
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Tell main to quit when it runs
		intent.putExtra("EXIT", true);
		context.startActivity(intent);
		context.finish();
	}
	
	/**
	 * Code 0 gets the fatal overlay and returns false; any other code only toasts the server's
	 * message, or a generic server error when there is none, and returns true. Example: 500 with a
	 * null response toasts error_server and returns true.
	 */
	public static boolean handleError(Activity context, int responseCode, ErrorResponse response)
	{
		if (responseCode == 0)
		{
			showFatalError(context, responseCode, response);
			return false;
		}
		else
		{
			if (response != null)
				TwApp.toast(response.message, true);
			else
				TwApp.toast(R.string.error_server, true);
			return true;
		}
	}
	
	public static TwApp instance() { return _instance; }
	public static boolean isFatalError() { return isFatalError; }
	public static boolean isLoggedIn() { return isLoggedIn; }
	
	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, which maps to false.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	public abstract boolean isPremium();
	
	public SystemVersion getSystemVersion() { return SystemVersion.GooglePlay; }
	
	public static void launchReviewPage(Context context)
	{
		String appName = "";
		// Both non-GooglePlay versions share one listing id.
		switch(instance().getSystemVersion())
		{
			case Amazon:
			case Opera:
				appName = "com.bramevik.territorywars.parse.free";
				break;
			case GooglePlay:
				appName = "com.bramevik.territorywars";
				break;
		}
		launchStorePage(context, appName);
	}
	
	public static void launchStorePage(Context context, String appName)
	{
		// GooglePlay tries the market scheme and falls back to the web page when no app handles
		// it; the second version tries its app scheme and toasts otherwise; the third opens a web
		// search with no fallback.
		switch(instance().getSystemVersion())
		{
			case GooglePlay:
				try
				{
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
				}
				catch (android.content.ActivityNotFoundException anfe)
				{
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
				}
				break;
			case Amazon:
				try
				{
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + appName)));
				}
				catch (android.content.ActivityNotFoundException e)
				{
					TwApp.toast(R.string.go_to_store_to_update, true);
				}
				break;
			case Opera:
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.opera.com/en_no/catalog.php?search=" + appName)));
				break;
		}
	}
	
	public static void launchUpdatePage(Context context)
	{
		// Uses this app's own package, so the listing matches the installed build.
		String appName = context.getPackageName();
		launchStorePage(context, appName);
	}
	
	public static void launchUpgradePage(Context context)
	{
		String appName = "";
		switch(instance().getSystemVersion())
		{
			case Amazon:
				appName = "com.bramevik.territorywars.parse";
				launchStorePage(context, appName);
				break;
			case GooglePlay:
				appName = "com.bramevik.territorywars.premium";
				launchStorePage(context, appName);
				break;
			// The third version has no upgrade listing, so it only shows a toast.
			default:
				TwApp.toast(R.string.go_to_store_to_upgrade, true);
		}
	}
	
	public static void setLoggedIn(boolean isLoggedIn) { TwApp.isLoggedIn = isLoggedIn; }
	
	public static void showFatalError(Activity context, int responseCode, ErrorResponse response)
	{
		// Does nothing when an overlay is already up or there is no activity. A 401 only shows a
		// short toast and leaves the flag unset, so a later error can still show the overlay.
		if (!isFatalError && context != null)
		{
			if (responseCode == 401)
			{
				TwApp.toast(R.string.error_server, false);
			}
			else
			{
				isFatalError = true;
				
				LayoutInflater inflater = context.getLayoutInflater();
				View view = inflater.inflate(R.layout.error, null);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				
				String message;
				// Example: code 0 with no response shows error_communication; code 500 with no
				// response shows error_server.
				if (response != null)
					message = response.message;
				else if (responseCode == 0)
					message = context.getString(R.string.error_communication);
				else
					message = context.getString(R.string.error_server);
				TextView messageText = ((TextView)view.findViewById(R.id.errorMessage));
				messageText.setText(message);
				
				// Kept invisible until the fade-in starts so it does not flash at full opacity.
				view.setVisibility(View.INVISIBLE);
	
				Animation fadein = AnimationUtils.loadAnimation(context, R.anim.fade_in);
				// addContentView places the full-screen error view above the activity's existing
				// content.
				context.addContentView(view, params);
				view.startAnimation(fadein);
				view.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public static void startGame(long id)
	{
		// Started from the application context, so NEW_TASK is needed; CLEAR_TOP removes
		// activities above main before it receives gameId.
		instance().startActivity(new Intent(instance(), MainActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION)
			.putExtra("gameId", id));
	}
	
	public static void toast(int resourceId, boolean isLong)
	{
		// Before onCreate has set the instance, no toast is shown.
		if (TwApp.instance() != null)
			Toast.makeText(TwApp.instance(), resourceId, isLong? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
	
	public static void toast(String message, boolean isLong)
	{
		if (TwApp.instance() != null)
			Toast.makeText(TwApp.instance(), message, isLong? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
	
	public void onAuthenticated()
	{
		Log.d("TwApp", "onAuthenticated");
		
		// Non-GooglePlay versions hand off to registerAlternativePush. GooglePlay registers
		// through the library when no id is stored; otherwise it sends the stored id to the server
		// unless onCreate already did.
		switch(getSystemVersion())
		{
			case Amazon:
			case Opera:
				registerAlternativePush(true);
				break;
			case GooglePlay:
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);
				final String regId = GCMRegistrar.getRegistrationId(this);
				if (regId.equals(""))
				{
					GCMRegistrar.register(this, "651294975549");
				}
				else
				{
					if (!isRegisteringGcm)
					{
						Log.d(TAG, "Registering GCM ID " + regId);
						Server.registerGcm(regId);
					}
				}
				break;
		}
	}
	
	@Override
	public void onAuthenticationRequired()
	{
		// Opens login on every fourth call: calls 1 to 3 are ignored, call 4 opens login and
		// resets the count. NEW_TASK is required because the start comes from the application
		// context.
		authRequiredCount++;
		if (authRequiredCount > 3)
		{
			startActivity(new Intent(getApplicationContext(), LoginActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			authRequiredCount = 0;
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set before anything else, because the static helpers used below and by activities depend
		// on it.
		_instance = this;

		// The testing flag depends only on whether the given package is installed on the device.
		Api.isTesting = TwApp.isPackageInstalled("com.bramevik.territorywars.test.device", this);

		cache = new Cache();

		// A stored token decides the push action: with an existing GCM id, it is sent to the
		// server when logged in and unregistered otherwise.
		boolean isLoggedIn = Api.loadTokenFromPreferences(this);
		switch(getSystemVersion())
		{
			case Amazon:
			case Opera:
				registerAlternativePush(isLoggedIn);
				break;
			case GooglePlay:
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);
				final String regId = GCMRegistrar.getRegistrationId(this);
				if (regId.equals(""))
				{
					GCMRegistrar.register(this, "651294975549");
				}
				else
				{
					if (isLoggedIn)
					{
						Log.d(TAG, "Registering GCM ID " + regId);
						isRegisteringGcm = true;
						Server.registerGcm(regId);
					}
					else
					{
						Server.unregisterPush(regId);
					}
				}
				break;
		}
		
		// Registered last as the fallback listener; the splash screen takes over while shown and
		// restores it.
		Api.setAuthenticationRequiredListener(this);
	}
	
	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}
	
	@TargetApi(14)
	@Override
	public void onTrimMemory(int level)
	{
		// Only moderate and stronger trim levels clear cached data; milder levels leave it.
		if (level >= TRIM_MEMORY_MODERATE)
			cache.trimMemory();
		super.onTrimMemory(level);
	}
	
	/**
	 * Empty by default; subclasses for the non-GooglePlay versions provide their own push
	 * registration.
	 */
	protected void registerAlternativePush(boolean isLoggedIn)
	{
		
	}
}
