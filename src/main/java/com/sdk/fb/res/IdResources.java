/*
 * Resolves view ids by name through ResourceLookup.getId, with one static getter per id and a
 * private constructor so the class is never instantiated. No result is cached, so each call
 * obtains the lookup again for the context passed in. A lookup works only when the string matches
 * an id name exactly, including its shared prefix.
 */
package com.sdk.fb.res;

import android.content.Context;

import com.sdk.common.ResourceLookup;

public class IdResources {
	private IdResources() {
	}

	public static int getReplyList(Context context) {
		return ResourceLookup.getInstance(context).getId("intquwmetgbocjeoknwrqjtx_fb_reply_list");
	}

	public static int getReplyContent(Context context) {
		return ResourceLookup.getInstance(context).getId("intquwmetgbocjeoknwrqjtx_fb_reply_content");
	}

	public static int getConversationContactEntry(Context context) {
		return ResourceLookup.getInstance(context).getId("intquwmetgbocjeoknwrqjtx_fb_conversation_contact_entry");
	}

	public static int getBack(Context context) {
		return ResourceLookup.getInstance(context).getId("intquwmetgbocjeoknwrqjtx_fb_back");
	}

	public static int getSend(Context context) {
		return ResourceLookup.getInstance(context).getId("intquwmetgbocjeoknwrqjtx_fb_send");
	}

	public static int getReplyDate(Context context) {
		return ResourceLookup.getInstance(context).getId("intquwmetgbocjeoknwrqjtx_fb_reply_date");
	}

	/**
	 * Right and left reply content are separate ids with their own names, so each must be looked
	 * up on its own.
	 */
	public static int getReplyContentRight(Context context) {
		return ResourceLookup.getInstance(context).getId("intquwmetgbocjeoknwrqjtx_fb_reply_content_right");
	}

	public static int getReplyContentLeft(Context context) {
		return ResourceLookup.getInstance(context).getId("intquwmetgbocjeoknwrqjtx_fb_reply_content_left");
	}

	public static int getSave(Context context) {
		return ResourceLookup.getInstance(context).getId("intquwmetgbocjeoknwrqjtx_fb_save");
	}

	public static int getContactInfo(Context context) {
		return ResourceLookup.getInstance(context).getId("intquwmetgbocjeoknwrqjtx_fb_contact_info");
	}

	/**
	 * Same resource name as StringResources.getContactUpdateAt, but this asks for the id entry,
	 * not the string.
	 */
	public static int getContactUpdateAt(Context context) {
		return ResourceLookup.getInstance(context).getId("intquwmetgbocjeoknwrqjtx_fb_contact_update_at");
	}

	/**
	 * Unlike the other names, this one repeats the prefix in its middle, so it must be kept
	 * exactly as written.
	 */
	public static int getConversationLogo(Context context) {
		return ResourceLookup.getInstance(context).getId("intquwmetgbocjeoknwrqjtx_fb_conversation_intquwmetgbocjeoknwrqjtx_logo");
	}

}
