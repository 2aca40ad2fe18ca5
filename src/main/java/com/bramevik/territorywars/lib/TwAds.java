/*
 * Banner, full-page and end-of-turn ad hooks that TwApp declares and leaves to its concrete
 * subclasses.
 */
package com.bramevik.territorywars.lib;

import android.app.Activity;

public interface TwAds
{
  public void bannerAdCreate(Activity context);
  public void bannerAdDestroy();
  public void bannerAdResume();
  public void endTurnCancel();
  public void endTurnNotify();
  public void initFullPageAd(final Activity activity);
  public void showFullPageAd(final Activity activity);
}
