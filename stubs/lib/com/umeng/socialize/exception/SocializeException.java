// Stand-in for Umeng socialize's SocializeException: only what this app calls.
package com.umeng.socialize.exception;

public class SocializeException extends Exception {

	public SocializeException(String message) {
		super(message);
	}
}
