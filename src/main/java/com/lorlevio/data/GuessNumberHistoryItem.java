/*
 * Plain record of one guess history row; number and count are held as strings, so a reader must
 * parse them to do arithmetic.
 */
package com.lorlevio.data;

public class GuessNumberHistoryItem {
	//---------以下是对服务器传递的字段---------
	public int guessnumber_id;
	public String userName;
    public String icon;
    public int guesser;
    public String number;
    public String count;
    public String name;
    //---------~ end ---------
}
