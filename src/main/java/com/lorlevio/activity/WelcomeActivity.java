/*
 * Launcher that shows the intro pages on the first run and otherwise forwards to MainActivity. The
 * FLAG_INIT preference decides which. Each pager page is a WelcomeFragment built from one picture
 * in PICS.
 */
package com.lorlevio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.lorlevio.R;
import com.lorlevio.fragment.WelcomeFragment;

/**
 * The launcher. On the first run it shows the intro pages, whose last page opens MainActivity
 * (WelcomeFragment.startNext() writes FLAG_INIT=false); afterwards it goes straight to
 * MainActivity.
 */
public class WelcomeActivity extends FragmentActivity {

	/**
	 * One intro page per picture. Both the pager's page count and the last-page test come from
	 * this array's length.
	 */
	private static final int[] PICS = { R.drawable.welcome1, R.drawable.welcome2, R.drawable.welcome3, R.drawable.welcome4 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_INIT is absent until the intro has been seen once.
		if (!getSharedPreferences("lorlevio", MODE_PRIVATE).getBoolean("FLAG_INIT", true)) {
			// finish() drops this screen, so pressing back in MainActivity does not return to it.
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_welcome);
		ViewPager pager = (ViewPager) findViewById(R.id.pager_welcome);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				// Only the last page can be tapped to go on.
				return WelcomeFragment.newInstance(PICS[position], position, position == PICS.length - 1);
			}

			@Override
			public int getCount() {
				return PICS.length;
			}
		});
	}
}
