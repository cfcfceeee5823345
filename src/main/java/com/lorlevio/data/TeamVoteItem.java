/*
 * Plain record of one team in a vote, carrying its vote count, member count and like count.
 */
package com.lorlevio.data;

public class TeamVoteItem {
	//---------以下是对服务器传递的字段---------
	public int team_id;
	public String icon;
	public String teamName;
	public int memberCount;//战队人数
	public int voteCount;//获得多少票数
	public int matchteam_id;
	public int likeCount;
	//---------~ end ---------

}
