/*
 * Forwards messages to Android's log at error level under the given tag.
 */
package com.velleto.common;

public class Log {
	private Log() {
	}

	public static void error(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
