/*
 * Plain record of one comment; its fields stay null or zero until a caller fills them.
 */
package com.lorlevio.data;

public class CommentItem {
	//---------以下是对服务器传递的字段---------
	public int comment_id;
	public String userName;
	public String photo;//头像
	public String time;
	public String content;
	public int user_id;
	public int likeCount;//该评论的赞的次数
	//---------~ end ---------
}
