/*
 * Plain record of one benefit entry: ID, name, image, count and time.
 */
package com.lorlevio.data;

public class MyBenefitItem {
	//---------以下是对服务器传递的字段---------
	public int id;
    public String name;
    public String image;
    public int count;
    public String time;
  //---------~ end ---------
  
}
