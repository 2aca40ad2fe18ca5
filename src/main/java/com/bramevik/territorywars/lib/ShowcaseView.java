package com.bramevik.territorywars.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tutorial overlay: a title and details over the activity, with a ring around its target
 * (none for an empty Target). A tap hides it.
 */
public class ShowcaseView extends FrameLayout implements View.OnClickListener
{
	public interface Listener
	{
		void onAboutToHide();
		void onHidden();
	}

	/**
	 * What the overlay points at: nothing, a point in the overlay, or a view.
	 */
	public static class Target
	{
		private Point point;
		private View view;

		public Target() { }

		public Target(Point point) { this.point = point; }

		public Target(View view) { this.view = view; }

		/**
		 * The target's centre in the overlay's coordinates, or null for no target.
		 */
		Point center(View overlay)
		{
			if (view == null) return point;
			int[] at = new int[2];
			int[] origin = new int[2];
			view.getLocationInWindow(at);
			overlay.getLocationInWindow(origin);
			return new Point(at[0] - origin[0] + view.getWidth() / 2, at[1] - origin[1] + view.getHeight() / 2);
		}
	}

	private final Target target;
	private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Listener listener;
	private boolean isHiding = false;

	private ShowcaseView(Activity activity, Target target, int titleRes, int detailsRes)
	{
		super(activity);
		this.target = target;
		setWillNotDraw(false);
		setBackgroundColor(0xCC000000);
		setClickable(true);
		setOnClickListener(this);

		ring.setStyle(Paint.Style.STROKE);
		ring.setColor(Color.WHITE);
		ring.setStrokeWidth(dp(4));

		LinearLayout texts = new LinearLayout(activity);
		texts.setOrientation(LinearLayout.VERTICAL);
		int padding = (int)dp(24);
		texts.setPadding(padding, padding, padding, padding);
		texts.addView(text(activity, titleRes, 22));
		texts.addView(text(activity, detailsRes, 16));
		addView(texts, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	public static ShowcaseView insert(Target target, Activity activity, int titleRes, int detailsRes)
	{
		ShowcaseView sv = new ShowcaseView(activity, target, titleRes, detailsRes);
		Utils.addToContent(activity, sv);
		Utils.animateShow(sv);
		return sv;
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	/**
	 * Tells the listener it is about to hide, fades out, and tells it again once removed.
	 */
	public void hide()
	{
		if (isHiding) return;
		isHiding = true;
		if (listener != null)
			listener.onAboutToHide();
		Utils.animateRemove(this);
	}

	@Override
	public void onClick(View v)
	{
		hide();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (listener != null)
			listener.onHidden();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Point center = target.center(this);
		if (center != null)
			canvas.drawCircle(center.x, center.y, dp(40), ring);
	}

	private float dp(float value)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	private static TextView text(Context context, int res, int sizeSp)
	{
		TextView view = new TextView(context);
		view.setText(res);
		view.setTextColor(Color.WHITE);
		view.setTextSize(sizeSp);
		return view;
	}
}
