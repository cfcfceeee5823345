/*
 * Holds one activity row parsed from the server's activity list JSON.
 */
package com.lorlevio.data;

public class ActivityItem {
	//以下是对应服务器要传输的字段
	public int activity_id;
	public String icon;
	public String title;
	public String url;
	public int isOpenGoldPool;
	public int goldpool;
}
