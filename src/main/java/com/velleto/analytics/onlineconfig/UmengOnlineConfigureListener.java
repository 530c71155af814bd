/*
 * Declares one listener method that is given the received data as a JSONObject.
 */
package com.velleto.analytics.onlineconfig;

import org.json.JSONObject;

public interface UmengOnlineConfigureListener
{

	public void onDataReceived(JSONObject data);
}
