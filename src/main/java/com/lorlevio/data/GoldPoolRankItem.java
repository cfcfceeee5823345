/*
 * Plain record of one rank row; totalgold is held as a long.
 */
package com.lorlevio.data;

public class GoldPoolRankItem {
    //---------以下是对服务器传递的字段---------
	public int rank_id;
	public String userName;
	public String photo;
	public long totalgold;
    //---------~ end ---------
}
