/*
 * Plain record of a team member's name, ID and phone.
 */
package com.lorlevio.data;

public class LOLTeamMemberItem {
		//---------以下是对服务器传递的字段---------
		public String member_name = "";
		public int member_id = 0;
		public String member_phone = "";
		//---------~ end ---------
}
