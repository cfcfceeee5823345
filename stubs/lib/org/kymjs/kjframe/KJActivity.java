// Stand-in for KJFrameForAndroid's KJActivity: only what this app calls.
package org.kymjs.kjframe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class KJActivity extends Activity {

	/** Application context for the calls that take none (KJDB.create, ViewInject.longToast). */
	public static Context appContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		setRootView();
		initData();
	}

	public abstract void setRootView();

	public void initData() {
	}

	/** Starts the activity; the caller stays open. */
	public void showActivity(Activity aty, Class<?> cls) {
		aty.startActivity(new Intent(aty, cls));
	}
}
