// Stand-in for Umeng socialize's SHARE_MEDIA: only what this app calls.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, SINA, QQ
}
