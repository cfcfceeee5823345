/*
 * Plain record of a zone's name and ID; zoneID stays -1 until filled.
 */
package com.lorlevio.data;

public class LOLHotAtZoneItem {
		//---------以下是对服务器传递的字段---------
		public String zoneName = "";
		public int zoneID = -1;
		//---------~ end ---------
}
