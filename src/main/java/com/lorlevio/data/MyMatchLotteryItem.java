/*
 * Plain record of one lottery entry; its strings start null and its ints start at zero.
 */
package com.lorlevio.data;

public class MyMatchLotteryItem {
	//---------以下是对服务器传递的字段---------
	public String team_a_name,team_b_name,lolzone_name,matchTime,intro;
	public String leaguematchName;
    public int number,score,winScore,resultCode,lotteryCode;
  //---------~ end ---------
  
}
