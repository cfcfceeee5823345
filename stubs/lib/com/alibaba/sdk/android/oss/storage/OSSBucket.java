// Stand-in for the old Aliyun OSS SDK's OSSBucket: only what this app calls.
package com.alibaba.sdk.android.oss.storage;

public class OSSBucket {

	final String name;

	public OSSBucket(String name) {
		this.name = name;
	}
}
