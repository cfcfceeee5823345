// Stand-in for the old Aliyun OSS SDK's SaveCallback: only what this app calls.
package com.alibaba.sdk.android.oss.callback;

import com.alibaba.sdk.android.oss.model.OSSException;

public interface SaveCallback {
	void onSuccess(String objectKey);

	void onFailure(String objectKey, OSSException e);

	void onProgress(String objectKey, int byteCount, int totalSize);
}
