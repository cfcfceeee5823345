// Stand-in for the SlidingMenu library's SlidingActivity: only what this app calls.
// The window content is a SlidingMenu holding the content and both menu layers, so
// findViewById and fragment containers work in all three.
package com.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingActivity extends FragmentActivity {

	private SlidingMenu slidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
			super.setContentView(slidingMenu);
		}
		return slidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		getSlidingMenu().setContent(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getSlidingMenu().setContent(view);
	}

	/**
	 * Unlike the library, nothing checks that this was called in onCreate.
	 */
	public void setBehindContentView(int layoutResID) {
		getSlidingMenu().setMenu(layoutResID);
	}
}
