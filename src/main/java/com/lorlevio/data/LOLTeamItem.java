/*
 * Plain record of one team; its strings start empty except teamName, which stays null until set,
 * so an unset teamName reads as null rather than blank.
 */
package com.lorlevio.data;

public class LOLTeamItem {
	
	//---------以下是对服务器传递的字段---------
	public String headimg = "";
	public String schoolName = "";
	public String creatorName = "";
	public String userName = "";
	public String intro = "";
	public String url = "";
	public int id;
	public int teamId;
	public int memberCount;
	public int count;
	public int school_id;
	public int grade; 	
	public String teamName;
	//---------~ end ---------

}
