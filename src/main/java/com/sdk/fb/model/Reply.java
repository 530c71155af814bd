/*
 * A feedback reply kept as JSON: the JSON constructor reads the reply_id, content, datetime,
 * feedback_id and type keys, and toJson writes the same keys back, the type as its constant name,
 * so a parsed reply can be written out in the same form.
 */
package com.sdk.fb.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Reply {
	public enum TYPE {
		NEW_FEEDBACK, USER_REPLY, DEV_REPLY
	}

	protected String replyId;
	protected String content;
	protected String date;
	protected String feedbackId;
	protected TYPE type;

	protected Reply(String replyId, String content, String date, String feedbackId, TYPE type) {
		this.replyId = replyId;
		this.content = content;
		this.date = date;
		this.feedbackId = feedbackId;
		this.type = type;
	}

	/**
	 * Throws JSONException when a field is missing or the type is not one of TYPE.
	 */
	public Reply(JSONObject reply) throws JSONException {
		this.replyId = reply.getString("reply_id");
		this.content = reply.getString("content");
		this.date = reply.getString("datetime");
		this.feedbackId = reply.getString("feedback_id");
		try {
			// valueOf needs the exact constant name such as "DEV_REPLY"; "dev_reply" or other text
			// raises IllegalArgumentException, turned into a JSONException here.
			this.type = TYPE.valueOf(reply.getString("type"));
		} catch (IllegalArgumentException e) {
			throw new JSONException("unknown reply type " + reply.getString("type"));
		}
	}

	/**
	 * Returns null when writing a field fails.
	 */
	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("reply_id", replyId);
			json.put("content", content);
			json.put("datetime", date);
			json.put("feedback_id", feedbackId);
			json.put("type", type.name());
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
