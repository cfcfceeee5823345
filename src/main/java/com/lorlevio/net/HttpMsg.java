/*
 * Holds the HTTP status that HttpApi requires before reading a body (200) and a set of string
 * result codes in the 10000 range.
 */
package com.lorlevio.net;

public class HttpMsg
{
	public static final int Succeed = 200;
	/**
	 * These codes are Strings, so comparisons must use equals rather than ==; the numbering has
	 * gaps, with nothing between 10014 and 10024.
	 */
	public static final String ERROR = "10001";
	public static final String SUCCESS = "10000";
	public static final String USERNONE = "10002";
	public static final String TOKENOVERDUE = "10003";
	public static final String ZONENONE = "10004";
	public static final String USEREXIST = "10005";
	public static final String NOTPHONE = "10006";
	public static final String SENDVERIFYCODEERROR = "10007";
	public static final String VERIFYCODEERROR = "10008";
	public static final String PHONEHAVEUSED = "10009";
	public static final String HAVECHECKIN = "10010";
	public static final String MATCHNOTEXIST = "10011";
	public static final String SCOREERROR = "10012";
	public static final String SCORELACK = "10013";
	public static final String MATCHOVERDUE = "10014";
	
	public static final String MUSTSETREALNAME ="10024";
	public static final String MUSTBINDPHONE = "10025";
	public static final String YOUHAVENOGAMETEAM = "10039";
	public static final String LOGIN3RDSETUSERNAME ="10035";
}
