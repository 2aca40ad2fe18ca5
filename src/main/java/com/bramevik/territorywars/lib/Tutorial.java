/*
 * Shows one-time tutorial overlays keyed by name and records in the tutorial preferences which
 * ones were seen. A static map holds the overlays now on screen, so a name is not shown twice at
 * once and can be dismissed from elsewhere. The overlay's listener marks the name seen as it
 * starts to hide and drops it from the map once hidden. A tutorialDone flag in the same
 * preferences suppresses every overlay.
 */
package com.bramevik.territorywars.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.View;

import java.util.HashMap;

public class Tutorial
{
	/**
	 * Overlays currently on screen, by name; entries leave through complete or the overlay's
	 * onHidden callback.
	 */
	private static HashMap<String, ShowcaseView> svs = new HashMap<String, ShowcaseView>();
	
	public static void complete(String name, final Context context)
	{
		context.getSharedPreferences("tutorial", Context.MODE_PRIVATE)
			.edit().putBoolean(name, true).commit();
		if (svs.containsKey(name))
		{
			svs.get(name).hide();
			svs.remove(name);
		}
	}
	
	/**
	 * Unlike complete, this does nothing for a name that is not on screen, so an unshown step is
	 * not marked seen.
	 */
	public static void hide(String name, final Context context)
	{
		if (svs.containsKey(name))
			complete(name, context);
	}
  
  public static boolean isTutorialDone(final Context context)
  {
    return context.getSharedPreferences("tutorial",
      Context.MODE_PRIVATE).getBoolean("tutorialDone", false);
  }
  
  public static void setTutorialDone(boolean done, final Context context)
  {
    context.getSharedPreferences("tutorial",
			Context.MODE_PRIVATE).edit().putBoolean("tutorialDone", done).commit();
  }
	
	public static boolean show(String name, final Activity activity, int title, int details)
	{
		return show(name, activity, new ShowcaseView.Target(), title, details);
	}
	
	public static boolean show(String name, final Activity activity, Point point, int title, int details)
	{
		return show(name, activity, new ShowcaseView.Target(point), title, details);
	}
	
	public static boolean show(String name, final Activity activity, View view, int title, int details)
	{
		return show(name, activity, new ShowcaseView.Target(view), title, details);
	}
	
	/**
	 * Returns true when the step counts as handled (master flag set, already on screen, or newly
	 * inserted), and false when the activity is null or the step was seen before.
	 */
	private static boolean show(final String name, final Activity activity,
			ShowcaseView.Target target, int title, int details)
	{
		if (activity == null) return false;
		final SharedPreferences tutorial = activity.getSharedPreferences("tutorial", Context.MODE_PRIVATE);
		if (tutorial.getBoolean("tutorialDone", false)) return true; // Master tutorial-done flag
		if (svs.containsKey(name)) return true; // Already showing
		if (tutorial.getBoolean(name, false)) return false; // Already seen
		ShowcaseView sv = ShowcaseView.insert(target, activity, title, details);
		svs.put(name, sv);
		sv.setListener(new ShowcaseView.Listener()
		{
			public void onAboutToHide()
			{
				// Records the step as seen when hiding begins, whatever dismissed it.
				tutorial.edit().putBoolean(name, true).commit();
			}
			
			public void onHidden()
			{
				svs.remove(name);
			}
		});
		return true;
	}
}
