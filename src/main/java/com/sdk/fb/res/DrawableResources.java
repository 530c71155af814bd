/*
 * Resolves the left and right reply backgrounds and the status bar icon to int drawable values by
 * name through ResourceLookup. Each call passes its own context, and nothing is cached here.
 */
package com.sdk.fb.res;

import android.content.Context;

import com.sdk.common.ResourceLookup;

public class DrawableResources {
	private DrawableResources() {
	}

	public static int getReplyRightBg(Context context) {
		return ResourceLookup.getInstance(context).getDrawable("intquwmetgbocjeoknwrqjtx_fb_reply_right_bg");
	}

	public static int getReplyLeftBg(Context context) {
		return ResourceLookup.getInstance(context).getDrawable("intquwmetgbocjeoknwrqjtx_fb_reply_left_bg");
	}

	public static int getStatusbarIcon(Context context) {
		return ResourceLookup.getInstance(context).getDrawable("intquwmetgbocjeoknwrqjtx_fb_statusbar_icon");
	}
}
