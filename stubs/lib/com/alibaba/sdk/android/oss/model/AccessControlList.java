// Stand-in for the old Aliyun OSS SDK's AccessControlList: only what this app calls.
package com.alibaba.sdk.android.oss.model;

public enum AccessControlList {
	PUBLIC_READ
}
