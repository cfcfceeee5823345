// Stand-in for the SlidingMenu library's SlidingMenu: only what this app calls.
// A FrameLayout with three layers: the content at the bottom, then the behind menu and the
// secondary menu above it. Menus are shown and hidden through their visibility; the content
// layer always stays in the hierarchy. A touch outside a showing menu closes it.
// A horizontal drag opens the menu on the side it comes from (to the right: the left menu; to the
// left: the right one), at once rather than following the finger, and a drag back closes it. With
// TOUCHMODE_FULLSCREEN a drag may start anywhere on the content, with TOUCHMODE_MARGIN only at its
// edge. Vertical drags, and drags on a ViewPager that has a page that way, stay with the content.
package com.slidingmenu.lib;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout content, behind, secondary;
	private int mode = LEFT, shadowWidth, shadowDrawable, behindOffset, touchModeAbove = TOUCHMODE_MARGIN;
	private float fadeDegree, downX, downY;
	private boolean dragDecided;

	public SlidingMenu(Context context) {
		super(context);
		content = layer();
		behind = layer();
		secondary = layer();
		showContent(false);
		placeMenus();
	}

	private FrameLayout layer() {
		FrameLayout layer = new FrameLayout(getContext());
		layer.setClickable(true); // touches on a menu do not fall through to the content
		addView(layer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return layer;
	}

	/** The behind menu sits on the mode's side, the secondary menu on the right; both leave behindOffset of content visible. */
	private void placeMenus() {
		boolean behindRight = mode == RIGHT;
		behind.setLayoutParams(menuParams(behindRight));
		secondary.setLayoutParams(menuParams(true));
	}

	private LayoutParams menuParams(boolean right) {
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				right ? Gravity.RIGHT : Gravity.LEFT);
		if (right) {
			lp.leftMargin = behindOffset;
		} else {
			lp.rightMargin = behindOffset;
		}
		return lp;
	}

	private static void fill(FrameLayout layer, int layoutResId) {
		layer.removeAllViews();
		LayoutInflater.from(layer.getContext()).inflate(layoutResId, layer, true);
	}

	public void setContent(int layoutResId) {
		fill(content, layoutResId);
	}

	public void setContent(View view) {
		content.removeAllViews();
		content.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		fill(behind, layoutResId);
	}

	public void setSecondaryMenu(int layoutResId) {
		fill(secondary, layoutResId);
	}

	public void setMode(int mode) {
		this.mode = mode;
		placeMenus();
	}

	/**
	 * Shadow width, shadow drawable and fade degree are only stored here, so no shadow or fade is
	 * drawn, unlike the library.
	 */
	public void setShadowWidth(int width) {
		shadowWidth = width;
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = resId;
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		placeMenus();
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	/**
	 * The animate flag is ignored and the menu appears over the content at once, whereas the
	 * library slides the content aside to uncover it.
	 */
	public void showMenu(boolean animate) {
		behind.setVisibility(View.VISIBLE);
		secondary.setVisibility(View.GONE);
	}

	public void showSecondaryMenu(boolean animate) {
		secondary.setVisibility(View.VISIBLE);
		behind.setVisibility(View.GONE);
	}

	public void showContent(boolean animate) {
		behind.setVisibility(View.GONE);
		secondary.setVisibility(View.GONE);
	}

	public void toggle() {
		if (isMenuShowing() || isSecondaryMenuShowing()) {
			showContent(true);
		} else {
			showMenu(true);
		}
	}

	public boolean isMenuShowing() {
		return behind.getVisibility() == View.VISIBLE;
	}

	public boolean isSecondaryMenuShowing() {
		return secondary.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View menu = isMenuShowing() ? behind : isSecondaryMenuShowing() ? secondary : null;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			dragDecided = false;
			if (menu != null && (ev.getX() < menu.getLeft() || ev.getX() >= menu.getRight())) {
				showContent(true);
				return true;
			}
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && !dragDecided) {
			float dx = ev.getX() - downX, dy = ev.getY() - downY;
			if (Math.max(Math.abs(dx), Math.abs(dy)) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				dragDecided = true;
				return Math.abs(dx) > Math.abs(dy) && drag(menu, dx);
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	/** Opens or closes a menu for a horizontal drag by dx; whether the drag was the menu's. */
	private boolean drag(View menu, float dx) {
		if (menu != null) {
			if ((menu.getLeft() > 0) == (dx > 0)) { // pushed back to its own side
				showContent(true);
				return true;
			}
			return false;
		}
		float edge = getWidth() / 8f;
		if (touchModeAbove == TOUCHMODE_MARGIN && (dx > 0 ? downX > edge : downX < getWidth() - edge)
				|| pagerTakes(content, downX, downY, dx)) {
			return false;
		}
		if (dx > 0 && mode != RIGHT || dx < 0 && mode == RIGHT) {
			showMenu(true);
		} else if (dx < 0 && mode == LEFT_RIGHT) {
			showSecondaryMenu(true);
		} else {
			return false;
		}
		return true;
	}

	/** Whether a ViewPager at (x, y) of v has a page to turn to for a drag by dx. */
	private static boolean pagerTakes(View v, float x, float y, float dx) {
		if (v instanceof ViewPager) {
			ViewPager pager = (ViewPager) v;
			int page = pager.getCurrentItem() + (dx > 0 ? -1 : 1);
			return pager.getAdapter() != null && page >= 0 && page < pager.getAdapter().getCount();
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				float cx = x + group.getScrollX() - child.getLeft(), cy = y + group.getScrollY() - child.getTop();
				if (child.getVisibility() == VISIBLE && cx >= 0 && cy >= 0 && cx < child.getWidth()
						&& cy < child.getHeight() && pagerTakes(child, cx, cy, dx)) {
					return true;
				}
			}
		}
		return false;
	}
}
