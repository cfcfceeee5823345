/*
 * Holds three version numbers in public fields, all set by the constructor.
 */
package com.lorlevio.data;

/**
 * App version major.minor.patch, e.g. 1.3.1 for api/1.3.1.
 */
public class VersionItem {
	public int major, minor, patch;

	public VersionItem(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}
}
