/*
 * Plain record of one team application: its ID, photo and user name.
 */
package com.lorlevio.data;

public class GameTeamApplyItem {
	//---------以下是对服务器传递的字段---------
	public int apply_id;
	public String photo;
	public String userName;
	//---------~ end ---------
}
