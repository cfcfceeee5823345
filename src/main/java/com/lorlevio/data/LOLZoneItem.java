/*
 * Plain record of one zone; all its ints start at -1 and its strings start empty until filled.
 */
package com.lorlevio.data;

public class LOLZoneItem {
	//---------以下是对服务器传递的字段---------
	public int lolzone_id = -1;
	public int lock = -1;
	public int status = -1;
	public int number = -1;
	public int province_id = -1;
	public String zoneName = "";
	public String rule = "";
	public String reward = "";
	//---------~ end ---------
}
