package com.lorlevio.activity;

/**
 * Completes the info of a third-party login, started for result 2805 from LoginActivity. Skeleton, to be filled in.
 */
public class RegLogin2InfoActivity extends BaseActivity {

	@Override
	public void setRootView() {
	}
}
