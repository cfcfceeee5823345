/*
 * Plain record of one ranking row; strings start empty and user_id at -1.
 */
package com.lorlevio.data;

public class BBRankItem {
	//---------以下是对服务器传递的字段---------
	public String userName = "";
    public String nickName = "";
    public String winrate = "";
    public int user_id = -1;
    public int getScore = 0;
    public int win = 0;
    public int lose = 0;
	//---------~ end ---------
}
