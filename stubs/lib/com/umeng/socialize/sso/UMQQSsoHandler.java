// Stand-in for Umeng socialize's UMQQSsoHandler: only what this app calls. Does nothing.
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler {

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
	}

	public void addToSocialSDK() {
	}
}
