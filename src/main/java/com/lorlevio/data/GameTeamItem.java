/*
 * Plain record of one team, with its counts and its creator's ID, all in public fields.
 */
package com.lorlevio.data;

public class GameTeamItem {
	//---------以下是对服务器传递的字段---------
	public int team_id;
	public String teamName;
	public String icon;
	public int likeCount,memberCount;
	public int creatorID;
	//---------~ end ---------
}
