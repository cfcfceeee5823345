/*
 * Plain record of one vote on a news item, holding the row id, the news id and the vote value,
 * with a getter and setter for each.
 */
package com.lorlevio.bean;

/**
 * KJDB record of the user's vote on a news item; looked up by "newsid=".
 */
public class NewsLike {
	private int id;		//主键
	private int newsid;
	private int islike;	//>0 顶, else 踩

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getNewsid() {
		return newsid;
	}

	public void setNewsid(int newsid) {
		this.newsid = newsid;
	}

	public int getIslike() {
		return islike;
	}

	public void setIslike(int islike) {
		this.islike = islike;
	}
}
