package com.bramevik.territorywars;

import android.app.Activity;

import com.bramevik.territorywars.lib.TwApp;

/**
 * The free Google Play build's Application class. Premium content stays locked in this build.
 *
 * The TwAds hooks are a stand-in: this build has no ad network, so they show nothing.
 */
public class TwFreeApp extends TwApp
{
	@Override
	public boolean isPremium() { return false; }

	@Override
	public void bannerAdCreate(Activity context) { }

	@Override
	public void bannerAdDestroy() { }

	@Override
	public void bannerAdResume() { }

	@Override
	public void endTurnCancel() { }

	@Override
	public void endTurnNotify() { }

	@Override
	public void initFullPageAd(final Activity activity) { }

	@Override
	public void showFullPageAd(final Activity activity) { }
}
