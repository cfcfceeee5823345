/*
 * Plain record of one posted info entry with the poster's name, photo and contact fields, all null
 * or zero until set.
 */
package com.lorlevio.data;

public class InfoSquareItem {
	//---------以下是对服务器传递的字段---------
	public int info_id;
	public int user_id;//发表人
	public String userName;
	public String info;
	public String time;
	public String photo;
	public String phone;//手机
	public String qq;//QQ
	
	//---------~ end ---------
	
}
