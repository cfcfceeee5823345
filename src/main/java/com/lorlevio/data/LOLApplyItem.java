/*
 * Plain record of one team application: its ID, name and school.
 */
package com.lorlevio.data;

public class LOLApplyItem {
	//---------以下是对服务器传递的字段---------
	public int apply_id;//申请加入队伍的ID
	public String name;
	public String schoolName;
    //---------~ end ---------
}
