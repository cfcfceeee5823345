// Stand-in for the old Aliyun OSS SDK's ClientConfiguration: only what this app calls. Values are only stored.
package com.alibaba.sdk.android.oss.model;

public class ClientConfiguration {

	private int connectTimeout, socketTimeout, maxConnections;

	public void setConnectTimeout(int ms) {
		connectTimeout = ms;
	}

	public void setSocketTimeout(int ms) {
		socketTimeout = ms;
	}

	public void setMaxConnections(int max) {
		maxConnections = max;
	}
}
