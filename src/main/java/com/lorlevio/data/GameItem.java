/*
 * Plain record of one game's ID, name and icon, filled field by field.
 */
package com.lorlevio.data;

public class GameItem {
	//---------以下是对服务器传递的字段---------
	public int gameID;
	public String gameName;
	public String icon;
	//---------~ end ---------
}
