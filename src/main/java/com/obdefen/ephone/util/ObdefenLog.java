/*
 * Passes verbose and error messages straight to android.util.Log under the given tag, with no
 * filtering.
 */
package com.obdefen.ephone.util;

import android.util.Log;

/**
 * Log wrapper of the app, handing on to android.util.Log.
 */
public class ObdefenLog {

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
