/*
 * Same fields and defaults as AdItem, declared in another order.
 */
package com.lorlevio.data;

public class LOLZoneAdItem {
	public int action = 1;
	public int des_id = -1;
	public String url = "";
	public String image = "";
	public String title = "";
	
}
