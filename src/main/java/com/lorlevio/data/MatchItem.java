/*
 * Plain record of one match with scores, two nested LOLTeamItem sides that start null, and
 * lotteryCount and matchID that stay -1 until filled.
 */
package com.lorlevio.data;

public class MatchItem {
	//---------以下是对服务器传递的字段---------
	public int resultCode;
	public int score_a;
	public int score_b;
	public LOLTeamItem team_a;
	public LOLTeamItem team_b;
	public String room = "";
	
	public int lotteryCount = -1;//彩票数量
	public int matchID = -1;
	public String matchTime = "";
	public String intro = "";
	public String url = "";
	//---------~ end ---------
}
