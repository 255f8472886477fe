/*
 * Checks whether an app is installed by asking the package manager for its package info; any
 * lookup failure counts as not installed.
 */
package com.galvabex.android.sdk.android;

import android.content.Context;

public class ShareUtils {
	/** Whether the Facebook app is installed. */
	public static boolean hasFacebook(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
