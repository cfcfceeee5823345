/*
 * Plain record of one team member: user ID, photo and name.
 */
package com.lorlevio.data;

public class GameTeamMember {
	//---------以下是对服务器传递的字段---------
	public int user_id;
	public String photo;
	public String userName;
	//---------~ end ---------
}
