package com.velleto.common;

public class Log {
	private void preventInstantiation() {
	}

	public static void error(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
