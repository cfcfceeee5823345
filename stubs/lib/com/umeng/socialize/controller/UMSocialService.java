// Stand-in for Umeng socialize's UMSocialService: only what this app calls.
// Sign-in succeeds at once, on the calling thread, with one account id per platform for this
// install (random, kept in SharedPreferences "umeng_stub").
package com.umeng.socialize.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Gives each platform one 16-hex-character id per install and builds tokens, names and profile
 * maps from it, so every sign-in returns the same account.
 */
public class UMSocialService {

	UMSocialService() {
	}

	private static String accountId(Context context, SHARE_MEDIA platform) {
		SharedPreferences prefs = context.getSharedPreferences("umeng_stub", Context.MODE_PRIVATE);
		String id = prefs.getString(platform.name(), null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			prefs.edit().putString(platform.name(), id).commit();
		}
		return id;
	}

	public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		String id = accountId(context, platform);
		Bundle value = new Bundle();
		value.putString("uid", id);
		value.putString("access_token", "token_" + id);
		listener.onComplete(value, platform);
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
		listener.onStart();
		String id = accountId(context, platform);
		String name = platform.name().toLowerCase() + "_" + id.substring(0, 6);
		Map<String, Object> info = new HashMap<String, Object>();
		if (platform == SHARE_MEDIA.WEIXIN) {
			info.put("unionid", id);
			info.put("nickname", name);
			// The avatar URLs are always empty here, while the real service returns the platform's
			// profile picture.
			info.put("headimgurl", "");
			info.put("openid", "openid_" + id);
		} else {
			info.put("uid", id);
			info.put("screen_name", name);
			info.put("profile_image_url", "");
			info.put("access_token", "token_" + id);
		}
		listener.onComplete(200, info);
	}
}
