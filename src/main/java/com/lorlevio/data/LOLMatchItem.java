/*
 * Plain record of one match: two scores, a draw score and two nested LOLTeamItem objects for the
 * sides, which stay null until assigned.
 */
package com.lorlevio.data;

public class LOLMatchItem {
	//---------以下是对服务器传递的字段---------
	public int resultCode;
	public int score_a;
	public int score_b;
	public String lolzone_name = "";
	public LOLTeamItem team_a;
	public LOLTeamItem team_b;
	public int score_draw;
	public String room = "";
	public int hasdraw;
	
	/**
	 * Like lolzone_id and matchID below, this stays -1 until filled.
	 */
	public int type = -1;//比赛类型
	public int lolzone_id = -1;
	public int matchID = -1;
	public String matchTime = "";
	public String intro = "";
	public String url = "";
	//---------~ end ---------
	
}
