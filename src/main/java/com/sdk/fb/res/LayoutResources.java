/*
 * Resolves the layouts for the contact and conversation activities, the list item, the list header
 * and the new reply alert dialog by name via ResourceLookup.getLayout. Like the other res helpers,
 * it has only static getters and a private constructor.
 */
package com.sdk.fb.res;

import android.content.Context;

import com.sdk.common.ResourceLookup;

public class LayoutResources {
	private LayoutResources() {
	}

	public static int getActivityContact(Context context) {
		return ResourceLookup.getInstance(context).getLayout("intquwmetgbocjeoknwrqjtx_fb_activity_contact");
	}

	public static int getActivityConversation(Context context) {
		return ResourceLookup.getInstance(context).getLayout("intquwmetgbocjeoknwrqjtx_fb_activity_conversation");
	}

	public static int getListItem(Context context) {
		return ResourceLookup.getInstance(context).getLayout("intquwmetgbocjeoknwrqjtx_fb_list_item");
	}

	public static int getNewReplyAlertDialog(Context context) {
		return ResourceLookup.getInstance(context).getLayout("intquwmetgbocjeoknwrqjtx_fb_new_reply_alert_dialog");
	}

	public static int getListHeader(Context context) {
		return ResourceLookup.getInstance(context).getLayout("intquwmetgbocjeoknwrqjtx_fb_list_header");
	}

}
