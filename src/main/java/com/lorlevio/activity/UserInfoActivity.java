package com.lorlevio.activity;

/**
 * User info screen, started for result 2803 from MenuFragment. Skeleton, to be filled in.
 */
public class UserInfoActivity extends BaseActivity {

	@Override
	public void setRootView() {
	}
}
