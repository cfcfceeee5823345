// Stand-in for KJFrameForAndroid's StringUtils: only what this app calls.
package org.kymjs.kjframe.utils;

public class StringUtils {

	/** True for null, empty and whitespace-only text. */
	public static boolean isEmpty(CharSequence s) {
		if (s == null) {
			return true;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isWhitespace(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
