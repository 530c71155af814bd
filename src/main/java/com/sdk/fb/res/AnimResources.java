/*
 * Resolves four slide animations to int values by name through the ResourceLookup obtained for the
 * given context, one static getter each. Every name shares the same prefix, so renaming a resource
 * means editing the matching string here.
 */
package com.sdk.fb.res;

import android.content.Context;

import com.sdk.common.ResourceLookup;

public class AnimResources {
	private AnimResources() {
	}

	public static int getSlideInFromLeft(Context context) {
		return ResourceLookup.getInstance(context).getAnim("intquwmetgbocjeoknwrqjtx_fb_slide_in_from_left");
	}

	public static int getSlideInFromRight(Context context) {
		return ResourceLookup.getInstance(context).getAnim("intquwmetgbocjeoknwrqjtx_fb_slide_in_from_right");
	}

	public static int getSlideOutFromLeft(Context context) {
		return ResourceLookup.getInstance(context).getAnim("intquwmetgbocjeoknwrqjtx_fb_slide_out_from_left");
	}

	public static int getSlideOutFromRight(Context context) {
		return ResourceLookup.getInstance(context).getAnim("intquwmetgbocjeoknwrqjtx_fb_slide_out_from_right");
	}
}
