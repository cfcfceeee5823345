/*
 * Reports, on every scroll change, whether the single child's bottom edge is in view.
 * onScrollChanged adds the scroll offset to the padded viewport height, compares the sum with the
 * child's height, and passes the result to the listener set by setOnScrollToBottomListener.
 * Nothing is reported while no listener is set or the view has no child.
 */
package com.lorlevio.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that tells a listener on every scroll whether it has reached the bottom.
 */
public class BottomScrollView extends ScrollView {

	public interface OnScrollToBottomListener {
		/** Called on every scroll change; isBottom is true when the end is shown. */
		void onScrollBottomListener(boolean isBottom);
	}

	private OnScrollToBottomListener onScrollToBottom;

	public BottomScrollView(Context context) {
		super(context);
	}

	public BottomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BottomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollToBottomListener(OnScrollToBottomListener listener) {
		onScrollToBottom = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// ScrollView holds at most one child, so with none there is no end to measure.
		if (onScrollToBottom == null || getChildCount() == 0)
			return;
		View child = getChildAt(0);
		// The same end ScrollView itself scrolls to: the child's height plus this view's padding.
		int visible = getHeight() - getPaddingTop() - getPaddingBottom();
		// Example: a 1000 px child in a 400 px view with 20 px padding at top and bottom gives
		// visible 360, so any scrollY of 640 or more reports true.
		onScrollToBottom.onScrollBottomListener(getScrollY() + visible >= child.getHeight());
	}
}
