package com.bramevik.territorywars.lib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

/**
 * Adds overlays to an activity's content frame and fades them in and out.
 */
public class Utils
{
	public static void addToContent(Activity activity, View view)
	{
		ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
		content.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public static void animateShow(View view)
	{
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in));
	}

	/**
	 * Fades the view out, then takes it out of its parent.
	 */
	public static void animateRemove(final View view)
	{
		Animation fadeout = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
		fadeout.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation) { }

			public void onAnimationRepeat(Animation animation) { }

			public void onAnimationEnd(Animation animation)
			{
				view.setVisibility(View.GONE);
				// Posted, since a parent may not lose a child while it draws.
				view.post(new Runnable()
				{
					public void run()
					{
						if (view.getParent() != null)
							((ViewGroup)view.getParent()).removeView(view);
					}
				});
			}
		});
		view.startAnimation(fadeout);
	}
}
