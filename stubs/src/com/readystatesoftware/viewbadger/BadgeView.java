// Stand-in for the ViewBadger library's BadgeView (not served anywhere): a small count shown over a target view's corner.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
	public static final int POSITION_BOTTOM_RIGHT = 4;

	private final FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
			Gravity.TOP | Gravity.RIGHT);

	public BadgeView(Context context, View target) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (4 * density);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(8 * density);
		setBackground(background);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(12);
		setPadding(pad, 0, pad, 0);
		setVisibility(View.GONE);

		// The target is wrapped in a FrameLayout that takes its place in the parent, and the
		// badge is laid over it.
		ViewGroup parent = (ViewGroup) target.getParent();
		FrameLayout frame = new FrameLayout(context);
		if (parent != null) {
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			parent.removeView(target);
			parent.addView(frame, index, params);
		}
		frame.addView(target);
		frame.addView(this, badgeParams);
	}

	public void setBadgePosition(int layoutPosition) {
		if (layoutPosition == POSITION_BOTTOM_RIGHT) {
			badgeParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		}
		setLayoutParams(badgeParams);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
