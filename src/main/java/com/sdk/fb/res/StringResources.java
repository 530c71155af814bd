/*
 * Resolves string resource values by name via ResourceLookup.getString. These cover the contact
 * update label, the notification ticker text and two notification content formats, one for a
 * single message and one for several.
 */
package com.sdk.fb.res;

import android.content.Context;

import com.sdk.common.ResourceLookup;

public class StringResources {
	private StringResources() {
	}

	/**
	 * Shares its resource name with IdResources.getContactUpdateAt, but resolves the string entry
	 * rather than the view id.
	 */
	public static int getContactUpdateAt(Context context) {
		return ResourceLookup.getInstance(context).getString("intquwmetgbocjeoknwrqjtx_fb_contact_update_at");
	}

	public static int getNotificationTickerText(Context context) {
		return ResourceLookup.getInstance(context).getString("intquwmetgbocjeoknwrqjtx_fb_notification_ticker_text");
	}

	public static int getNotificationContentFormatterSingleMsg(Context context) {
		return ResourceLookup.getInstance(context).getString("intquwmetgbocjeoknwrqjtx_fb_notification_content_formatter_single_msg");
	}

	public static int getNotificationContentFormatterMultipleMsg(Context context) {
		return ResourceLookup.getInstance(context).getString("intquwmetgbocjeoknwrqjtx_fb_notification_content_formatter_multiple_msg");
	}
}
