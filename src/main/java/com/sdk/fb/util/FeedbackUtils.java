/*
 * Builds identifiers and a device description for feedback. Feedback ids join the app key, the
 * idmd5 value, the current time in milliseconds and a random four-digit number. Reply ids join
 * only the time and the random number. Device info gathers DeviceInfo values, Build fields and the
 * Constants strings into one JSONObject.
 */
package com.sdk.fb.util;

import android.content.Context;

import com.sdk.common.DeviceInfo;
import com.sdk.fb.model.Constants;

import org.json.JSONObject;

public class FeedbackUtils {
	private static final String TAG = FeedbackUtils.class.getName();
	private FeedbackUtils() {
	}

	// Id format: FB[appkey_idmd5] followed by the timestamp and a four-digit random suffix.
	public static String buildFeedbackId(Context context) {
		String timestamp = String.valueOf(System.currentTimeMillis());
		String idmd5 = DeviceInfo.getDeviceIdMd5(context);
		String appkey = DeviceInfo.getAppKey(context);
		// Math.random() is in [0,1), so 9000*r+1000 lies in [1000,10000) and the cast gives 1000
		// to 9999, always four digits; for example r=0.5 gives 5500.
		String rand = String.valueOf((int) (9000 * Math.random() + 1000));
		return "FB[" + appkey + "_" + idmd5 + "]" + timestamp + rand;
	}

	public static String buildReplyId() {
		String timestamp = String.valueOf(System.currentTimeMillis());
		String rand = String.valueOf((int) (9000 * Math.random() + 1000));
		// For example, millis 1234567 with rand 4821 gives RP12345674821; two calls in the same
		// millisecond differ only by the random part.
		return "RP" + timestamp + rand;
	}

	public static JSONObject buildDeviceInfo(Context context) {
		JSONObject deviceInfo = new JSONObject();
		// If any put throws, filling stops at that key, but the partly built object is still
		// returned, never null.
		try {
			deviceInfo.put("device_id", DeviceInfo.getDeviceId(context));
			deviceInfo.put("idmd5", DeviceInfo.getDeviceIdMd5(context));
			deviceInfo.put("device_model", android.os.Build.MODEL);
			deviceInfo.put("appkey", DeviceInfo.getAppKey(context));
			deviceInfo.put("channel", DeviceInfo.getChannel(context));
			deviceInfo.put("app_version", DeviceInfo.getAppVersionName(context));
			deviceInfo.put("version_code", DeviceInfo.getAppVersionCode(context));
			deviceInfo.put("sdk_type", Constants.SDK_TYPE);
			deviceInfo.put("sdk_version", Constants.SDK_VERSION);
			deviceInfo.put("os", Constants.OS);
			deviceInfo.put("os_version", android.os.Build.VERSION.RELEASE);
			// getLocaleInfo is called once per element, and so is getNetworkAccess below, so index
			// 0 and index 1 come from separate calls.
			deviceInfo.put("country", DeviceInfo.getLocaleInfo(context)[0]);
			deviceInfo.put("language", DeviceInfo.getLocaleInfo(context)[1]);
			deviceInfo.put("timezone", DeviceInfo.getTimezone(context));
			deviceInfo.put("resolution", DeviceInfo.getResolution(context));
			deviceInfo.put("access", DeviceInfo.getNetworkAccess(context)[0]);
			deviceInfo.put("access_subtype", DeviceInfo.getNetworkAccess(context)[1]);
			deviceInfo.put("carrier", DeviceInfo.getCarrier(context));
			deviceInfo.put("cpu", DeviceInfo.getCpu());
			deviceInfo.put("package", DeviceInfo.getPackageName(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceInfo;
	}

}
