/*
 * Models a developer reply: a Reply of type DEV_REPLY that also carries a user name, read from and
 * written back to JSON under the user_name key.
 */
package com.sdk.fb.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DevReply extends Reply {
	protected String userName;

	private DevReply(String rid, String content, String date, String feedbackId, String userName) {
		super(rid, content, date, feedbackId, TYPE.DEV_REPLY);
		this.userName = userName;
	}

	public DevReply(JSONObject reply) throws JSONException {
		super(reply);
		// Refuses any JSON whose type, as parsed by the superclass, is not DEV_REPLY.
		if (type != TYPE.DEV_REPLY) {
			throw new JSONException(DevReply.class.getName() + ".type must be " + TYPE.DEV_REPLY);
		}
		this.userName = reply.optString("user_name", "");
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		// Returns null when the superclass gives no JSON or the put fails.
		if (json != null) {
			try {
				json.put("user_name", this.userName);
				return json;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
