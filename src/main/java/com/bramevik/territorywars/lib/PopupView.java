/*
 * Full-screen overlay that holds one inflated layout. The constructor adds the overlay to the
 * activity's content, hidden, and show() makes it visible and scales the content up from the
 * bottom. dismiss() scales it back down and hands the removal to Utils. Taps on the overlay
 * outside the content dismiss it and fire the optional listener once.
 */
package com.bramevik.territorywars.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

public class PopupView extends FrameLayout implements View.OnClickListener {
    private View content;
    private boolean isDismissed = false;
    private DismissListener dismissListener;

    public PopupView(Activity activity, int contentId) {
        super(activity);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against this parent without attaching keeps the layout's own layout params,
        // which are then passed to addView.
        content = inflater.inflate(contentId, this, false);
        addView(content, content.getLayoutParams());

        // The overlay takes touches meant for views behind it, and its click handler dismisses.
        setClickable(true);
        setBackgroundResource(R.drawable.overlay);
        setOnClickListener(this);

        Utils.addToContent(activity, this);

        // Added to the tree but invisible, so nothing shows until show() is called.
        setVisibility(View.INVISIBLE);
        setId(R.id.popupView);
    }

    public void dismiss() {
        // The flag lets dismiss run once; the listener is then cleared, so later calls cannot fire
        // it again.
        if (isDismissed) return;
        isDismissed = true;

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_to_semi_bottom);
        content.startAnimation(anim);
        Utils.animateRemove(this);
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
            dismissListener = null;
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    public void setOnDismissListener(DismissListener l) {
        dismissListener = l;
    }

    public PopupView show() {
        Utils.animateShow(this);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.scale_to_full_bottom);
        content.startAnimation(anim);
        requestFocus();
        return this;
    }

    public static interface DismissListener {
        public void onDismiss(PopupView popupView);
    }

}
