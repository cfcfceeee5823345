/*
 * Plain record of one zone comment; its strings start empty and both IDs at -1, so an unset entry
 * reads as blank text with no IDs.
 */
package com.lorlevio.data;

public class LOLZoneCommentItem {
		//---------以下是对服务器传递的字段---------
		public int comment_id = -1;
		public String time = "";
		public String comment = "";
		public String nickName = "";
 	 	public String userName = "";
 	 	public String zoneName = "";
 	 	public String photo = "";
		public int user_id = -1;
		public int lolzone_id = -1;
		//---------~ end ---------
}
