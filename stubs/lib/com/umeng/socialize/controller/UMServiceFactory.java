// Stand-in for Umeng socialize's UMServiceFactory: only what this app calls.
package com.umeng.socialize.controller;

public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService();
	}
}
