package com.lorlevio;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
