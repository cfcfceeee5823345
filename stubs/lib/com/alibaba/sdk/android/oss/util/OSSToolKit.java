// Stand-in for the old Aliyun OSS SDK's OSSToolKit: only what this app calls.
package com.alibaba.sdk.android.oss.util;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OSSToolKit {

	/** "OSS " + accessKey + ":" + Base64(HMAC-SHA1(secretKey, content)). */
	public static String generateToken(String accessKey, String secretKey, String content) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
			byte[] signature = mac.doFinal(content.getBytes("UTF-8"));
			return "OSS " + accessKey + ":" + Base64.encodeToString(signature, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
