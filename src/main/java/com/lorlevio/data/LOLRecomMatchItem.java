/*
 * Same fields as LOLMatchItem except resultCode, hasdraw and url; team_a and team_b start null,
 * while the strings start empty and the IDs and type at -1.
 */
package com.lorlevio.data;

public class LOLRecomMatchItem {
		//---------以下是对服务器传递的字段---------
		public int score_a;
		public int score_b;
		public String lolzone_name = "";
		public LOLTeamItem team_a;
		public LOLTeamItem team_b;
		public int score_draw;
		public String room = "";
		
		public int type = -1;//比赛类型
		public int lolzone_id = -1;
		public int matchID = -1;
		public String matchTime = "";
		public String intro = "";
		//---------~ end ---------
}
