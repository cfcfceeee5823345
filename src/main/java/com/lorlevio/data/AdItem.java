/*
 * Plain ad record; action starts at 1 and des_id at -1.
 */
package com.lorlevio.data;

public class AdItem {
	//以下是对应服务器要传输的字段
	public int action = 1;
	public int des_id = -1;
	public String title = "";
	public String url = "";
	public String image = "";
}
