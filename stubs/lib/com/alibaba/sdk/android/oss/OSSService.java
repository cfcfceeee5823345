// Stand-in for the old Aliyun OSS SDK's OSSService: only what this app calls.
// No cloud: files "uploaded" through it are copied to <filesDir>/oss/<bucket>/<key>.
// The settings are only stored.
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.model.AccessControlList;
import com.alibaba.sdk.android.oss.model.AuthenticationType;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.TokenGenerator;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSFile;

/**
 * Stores each setting and hands out bucket and file handles; getOssFile passes on the context
 * given to setApplicationContext, which is null until that is called.
 */
public class OSSService {

	private Context context;
	private String hostId;
	private AccessControlList acl;
	private AuthenticationType authType;
	private TokenGenerator tokenGenerator;
	private long epochSec;
	private ClientConfiguration conf;

	OSSService() {
	}

	public void setApplicationContext(Context context) {
		this.context = context;
	}

	public void setGlobalDefaultHostId(String hostId) {
		this.hostId = hostId;
	}

	public void setGlobalDefaultACL(AccessControlList acl) {
		this.acl = acl;
	}

	public void setAuthenticationType(AuthenticationType type) {
		authType = type;
	}

	public void setGlobalDefaultTokenGenerator(TokenGenerator generator) {
		tokenGenerator = generator;
	}

	public void setCustomStandardTimeWithEpochSec(long epochSec) {
		this.epochSec = epochSec;
	}

	public void setClientConfiguration(ClientConfiguration conf) {
		this.conf = conf;
	}

	public OSSBucket getOssBucket(String name) {
		return new OSSBucket(name);
	}

	public OSSFile getOssFile(OSSBucket bucket, String key) {
		return new OSSFile(context, bucket, key);
	}
}
