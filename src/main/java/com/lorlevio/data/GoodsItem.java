/*
 * Plain record of one goods entry; count and excount are kept as separate ints.
 */
package com.lorlevio.data;

public class GoodsItem {
	//---------以下是对服务器传递的字段---------
	public int goods_id;
	public String name;
	public String image;
	public int needScore;
	public int count;//还剩余多少礼品
	public int excount;//已经兑换多少次礼品
	//---------~ end ---------
}
