/*
 * Prints messages to standard output only while the DEBUG constant is true; it is false here, so
 * debug does nothing.
 */
package com.lorlevio.util;

public class DebugUtil {
	
	final static public boolean DEBUG =false;
	
	public static void debug(String msg)
	{
		if(DEBUG)
			System.out.println(msg);
	}
}
