/*
 * Plain record of one vote on an activity, holding the row id, the activity id and the vote value,
 * with a getter and setter for each.
 */
package com.lorlevio.bean;

/**
 * KJDB record of the user's vote on an activity; looked up by "activityid=".
 */
public class ActivityLike {
	private int id;		//主键
	private int activityid;
	private int islike;	//>0 顶, else 踩

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getActivityid() {
		return activityid;
	}

	public void setActivityid(int activityid) {
		this.activityid = activityid;
	}

	public int getIslike() {
		return islike;
	}

	public void setIslike(int islike) {
		this.islike = islike;
	}
}
