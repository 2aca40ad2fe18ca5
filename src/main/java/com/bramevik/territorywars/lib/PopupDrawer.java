/*
 * Shows a view as a drawer over the activity. A full-screen dimmed wrapper is added to the
 * android.R.id.content frame, and the content sits in its top-right corner at four-fifths of the
 * screen width. The constructor shows it at once with a fade and a scale animation. dismiss()
 * animates it out and removes the wrapper when the content animation ends, and remove() detaches
 * it at once. A tap on the dim area dismisses it.
 */
package com.bramevik.territorywars.lib;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

public class PopupDrawer {
    FrameLayout root;
    View wrapperView;
    View contentView;

    public PopupDrawer(Activity act, View content) {
        root = (FrameLayout) act.findViewById(android.R.id.content);

        FrameLayout wrapper = new FrameLayout(act);
        // Semi-transparent black (ARGB alpha 0x66) dims the screen behind the drawer.
        wrapper.setBackgroundColor(0x66000000);
        // Being clickable, the wrapper takes touches meant for the views underneath and turns them
        // into a dismiss.
        wrapper.setClickable(true);
        wrapper.setVisibility(View.INVISIBLE);
        wrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        content.setBackgroundResource(R.drawable.popup_background);
        // Clickable content takes its own taps, so they don't fall through to the wrapper's
        // dismiss.
        content.setClickable(true);

        DisplayMetrics metrics = act.getResources().getDisplayMetrics();
        // Four-fifths of the screen width in pixels, with integer division; a 1080 px wide screen
        // gives 864 px.
        LayoutParams contentParams = new FrameLayout.LayoutParams(metrics.widthPixels * 4 / 5, LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.RIGHT | Gravity.TOP;
        wrapper.addView(content, contentParams);
        contentView = content;

        LayoutParams fullParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        root.addView(wrapper, fullParams);
        wrapperView = wrapper;

        Animation backAnim = AnimationUtils.loadAnimation(act, R.anim.fade_in);
        backAnim.setDuration(150);
        wrapperView.startAnimation(backAnim);
        // Shown with the fade-in already started, so it does not flash at full opacity.
        wrapperView.setVisibility(View.VISIBLE);

        Animation contentAnim = AnimationUtils.loadAnimation(act, R.anim.scale_to_full);
        contentView.startAnimation(contentAnim);
    }

    public void dismiss() {
        Animation backAnim = AnimationUtils.loadAnimation(wrapperView.getContext(), R.anim.fade_out);
        backAnim.setDuration(150);
        wrapperView.startAnimation(backAnim);

        Animation contentAnim = AnimationUtils.loadAnimation(wrapperView.getContext(), R.anim.scale_to_semi);
        contentView.startAnimation(contentAnim);
        // The wrapper is removed only when the content animation ends; the fade lasts 150 ms, and
        // the scale's length comes from the animation resource.
        contentAnim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                root.removeView(wrapperView);
            }
        });
    }

    public void remove() {
        // Detaches the wrapper straight away, with no exit animation.
        root.removeView(wrapperView);
    }


}
