// Stand-in for the old Aliyun OSS SDK's AuthenticationType: only what this app calls.
package com.alibaba.sdk.android.oss.model;

public enum AuthenticationType {
	ORIGIN_AKSK
}
