/*
 * Decides whether the app opens the main screen or the login screen. It waits at least 200 ms on
 * the splash, and also until the player load or an authentication failure has reported. The 200 ms
 * timer posted in onResume and the player or auth callbacks form a two-sided handshake through
 * isFirst: whichever arrives first only clears isFirst, and the second one navigates, choosing
 * login when loginRequired was set. While shown, the activity replaces the application as the
 * API's authentication-required listener and hands that role back in onDestroy.
 */
package com.bramevik.territorywars.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bramevik.territorywars.api.Api;
import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.cache.Watcher;
import com.bramevik.territorywars.models.Player;

public class SplashActivity extends Activity implements Api.ApiAuthenticationRequiredListener
{
	boolean isFirst = true;
	/**
	 * Set on the first navigation, and when the screen is destroyed, so loadLogin and loadMain
	 * together start at most one activity and none from a screen that is gone.
	 */
	boolean isLoaded = false;
	/**
	 * Set by a 401 or by the API's authentication callback; makes the handshake choose login
	 * instead of main.
	 */
	boolean loginRequired = false;
	
	public void onAuthenticationRequired()
	{
		loginRequired();
	}
	
	private void loadLogin()
	{
		if (!isLoaded)
		{
			isLoaded = true;
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			overridePendingTransition(R.anim.activityfadein, R.anim.splashfadeout);
		}
	}
	
	private void loadMain()
	{
		if (!isLoaded)
		{
			isLoaded = true;
			startActivity(new Intent(this, MainActivity.class));
			finish();
			overridePendingTransition(R.anim.activityfadein, R.anim.splashfadeout);
		}
	}
	
	private void loadPlayer()
	{
		// If no screen has been chosen after 5 seconds, logs a warning and plays fade_out on the
		// fadeout view; it does not navigate.
		new android.os.Handler().postDelayed(new Runnable() {
			public void run() {
				if (!isLoaded)
				{
					Log.w("Splash", "Taking too long...");
					Animation fadeout = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.fade_out);
					findViewById(R.id.fadeout).startAnimation(fadeout);
				}
			}
		}, 5000);
		
		TwApp.cache().loadPlayer().once(new Watcher<Player>() {
			public void changed(Player newObject)
			{
				// A player arriving before the 200 ms timer only records its arrival, and the
				// timer then calls loadMain because loginRequired is still false. Example: player
				// at 100 ms, so the timer at 200 ms opens main; player at 300 ms, so this call
				// opens main.
				if (isFirst) { isFirst = false; return; }
				loadMain();
			}
			public void error(int responseCode, ErrorResponse response)
			{
				Log.e("Splash", "Error loading player");
				// A 401 joins the login handshake; other codes show the error overlay only while
				// no screen has been chosen yet.
				if (responseCode == 401)
					loginRequired();
				else if (!isLoaded)
					TwApp.showFatalError(SplashActivity.this, responseCode, response);
			}
		});
	}
	
	private void loginRequired()
	{
		// Navigates only when the timer has already fired and login was not requested before, so
		// repeated 401s open login at most once.
		if (!isFirst && !loginRequired)
			loadLogin();
		loginRequired = true;
		isFirst = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TwApp.clearFatalError();
		setContentView(R.layout.activity_splash);
		
		// A stored token lets the session continue, so the application runs its post-login push
		// registration.
		if (Api.loadTokenFromPreferences(this))
			TwApp.instance().onAuthenticated();
		Api.setAuthenticationRequiredListener(this);
		
		SharedPreferences pref = getSharedPreferences("stats", MODE_PRIVATE);
		long firstLaunch = pref.getLong("firstLaunch", 0);
		if (firstLaunch == 0)
		{
			// Written once, in seconds since the epoch; the 0 default means it was never stored.
			pref.edit().putLong("firstLaunch", System.currentTimeMillis() / 1000)
				.commit();
		}
		int launches = pref.getInt("launches", 0) + 1;
		pref.edit().putInt("launches", launches).commit();
	}
	
	@Override
	protected void onDestroy()
	{
		Api.setAuthenticationRequiredListener((TwApp)getApplication());
		isLoaded = true;
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		TwApp.instance().endTurnCancel();
		
		ConnectivityManager connectivityManager =
		(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		// Without an active connection the load starts after 5 seconds instead of right away.
		if (ni != null && ni.isConnected())
		{
			loadPlayer();
		}
		else
		{
			new android.os.Handler().postDelayed(new Runnable() {
				public void run() {
					loadPlayer();
				}
			}, 5000);
		}
		
		new android.os.Handler().postDelayed(new Runnable() {
			public void run() {
				if (!isFirst)
					if (loginRequired)
						loadLogin();
					else
						loadMain();
			    isFirst = false;
			}
		}, 200);
		
	}
}
