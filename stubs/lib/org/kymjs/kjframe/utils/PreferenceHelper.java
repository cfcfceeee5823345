// Stand-in for KJFrameForAndroid's PreferenceHelper: only what this app calls.
// Plain SharedPreferences in MODE_PRIVATE.
package org.kymjs.kjframe.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.kymjs.kjframe.KJActivity;

public class PreferenceHelper {

	private static SharedPreferences prefs(Context context, String file) {
		if (KJActivity.appContext == null) {
			Context app = context.getApplicationContext();
			KJActivity.appContext = app != null ? app : context;
		}
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	/** The stored value, or null. */
	public static String readString(Context context, String file, String key) {
		return prefs(context, file).getString(key, null);
	}

	public static void write(Context context, String file, String key, String value) {
		prefs(context, file).edit().putString(key, value).commit();
	}

	public static void write(Context context, String file, String key, boolean value) {
		prefs(context, file).edit().putBoolean(key, value).commit();
	}
}
