/*
 * Only constants: the SharedPreferences file name and the key strings for login name and password,
 * token, login flag, jpushid, FLAG_FIRST and FLAG_INIT.
 */
package com.lorlevio.util;

/*常用的SharedPreferences工具*/
public class PreferenceUtil {

	public static final String FILENAME = "lorlevio";
	public static final String LOGIN_NAME = "login_name";
	public static final String LOGIN_PW = "login_pw";
	public static final String TOKEN = "token";
	public static final String ISLOGIN = "islogin";
	public static final String JPUSHID = "jpushid";

	public static final String FLAG_FIRST = "FLAG_FIRST";
	public static final String FLAG_INIT = "FLAG_INIT";

}
