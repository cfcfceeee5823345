// Stand-in for trinea's AutoScrollViewPager: only what this app calls.
// A ViewPager that, once started, moves to the next page every interval ms and wraps to 0.
package cn.trinea.android.common.view.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class AutoScrollViewPager extends ViewPager {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private long interval = 1500;
	private double scrollDurationFactor = 1.0; // stored only

	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			PagerAdapter adapter = getAdapter();
			if (adapter != null && adapter.getCount() > 1) {
				int page = getCurrentItem() + 1;
				setCurrentItem(page < adapter.getCount() ? page : 0, true);
			}
			handler.postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * The factor is only stored, so pages turn at the default speed, unlike the library, which
	 * scales the scroll duration by it.
	 */
	public void setScrollDurationFactor(double factor) {
		scrollDurationFactor = factor;
	}

	public void startAutoScroll() {
		handler.removeCallbacks(next);
		handler.postDelayed(next, interval);
	}
}
