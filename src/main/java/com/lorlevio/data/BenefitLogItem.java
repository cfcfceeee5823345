/*
 * Plain record pairing a user name with a goods name, both null until set.
 */
package com.lorlevio.data;

public class BenefitLogItem {
	//---------以下是对服务器传递的字段---------
	public String userName;
	public String goodsName;
	//---------~ end ---------
}
