/*
 * Plain record of an intro text and three ranked strings, all empty by default.
 */
package com.lorlevio.data;

public class LOLIntroItem {
		//---------以下是对服务器传递的字段---------
		public String intro = "";
		public String first = "";
		public String second = "";
		public String third = "";
		//---------~ end ---------
}
