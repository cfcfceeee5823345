// Stand-in for Umeng push's PushAgent: only what this app calls. Does nothing.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

	private static final PushAgent instance = new PushAgent();

	public static PushAgent getInstance(Context context) {
		return instance;
	}

	public void onAppStart() {
	}
}
