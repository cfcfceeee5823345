/*
 * Joins login fields with colons and Base64-encodes them, and returns fixed device type and
 * version strings.
 */
package com.lorlevio.net;

import android.util.Base64;

public class HttpUtil {
	public static String getcredential(String account, String password) {
		String credential = account + ":" + password;

		// getBytes uses the platform default charset, and Base64.DEFAULT adds a trailing line
		// break.
		return Base64.encodeToString(credential.getBytes(), Base64.DEFAULT);
	}

	public static String get3rdCredential(String plat, String uid, String secret) {
		String credential = plat + ":" + uid + ":" + secret;

		return Base64.encodeToString(credential.getBytes(), Base64.DEFAULT);
	}

	public static String getdev_type() {
		return "android";
	}

	public static String getVer() {
		return "1.0";
	}

}
