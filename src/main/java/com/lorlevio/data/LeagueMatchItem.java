/*
 * Plain record of one league match's ID, name and icon.
 */
package com.lorlevio.data;

public class LeagueMatchItem {
	//---------以下是对服务器传递的字段---------
	public int leaguematchID;
    public String name;
    public String icon;
  //---------~ end ---------
  
}
