/*
 * Checks the feedback SDK's helpers on a Robolectric application. It covers the feedback and reply
 * ids with their time stamps, the device info JSON, DevReply's JSON reading and writing, and the
 * resource lookups. Ids are checked against clock readings taken just before and after they are
 * built, and each lookup is found and called by reflection.
 */
package com.sdk.fb;

import static org.junit.Assert.*;

import android.app.Application;

import com.sdk.common.DeviceInfo;
import com.sdk.fb.model.DevReply;
import com.sdk.fb.res.*;
import com.sdk.fb.util.FeedbackUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class FeedbackSdkTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** rest is millis then a four-digit suffix; the millis lie between before and after. */
	private static void assertStamp(String rest, long before, long after) {
		// \\d+ is greedy but must leave four digits, so the suffix is exactly the last four and
		// starts with 1 to 9. For example, 123456785678 splits into millis 12345678 and suffix
		// 5678.
		Matcher m = Pattern.compile("(\\d+)([1-9]\\d{3})").matcher(rest);
		assertTrue(rest, m.matches());
		long t = Long.parseLong(m.group(1));
		assertTrue(rest, t >= before && t <= after);
	}

	@Test
	public void idsAndDeviceInfo() throws Exception {
		// %032x pads the MD5 of the UTF-8 device id to 32 lowercase hex digits, because BigInteger
		// drops leading zeros.
		String md5 = String.format("%032x", new BigInteger(1,
				MessageDigest.getInstance("MD5").digest(DeviceInfo.getDeviceId(app).getBytes("UTF-8"))));
		long before = System.currentTimeMillis();
		String fb = FeedbackUtils.buildFeedbackId(app), rp = FeedbackUtils.buildReplyId();
		long after = System.currentTimeMillis();
		String head = "FB[assistant-appkey_" + md5 + "]";
		assertTrue(fb, fb.startsWith(head));
		assertStamp(fb.substring(head.length()), before, after);
		assertTrue(rp, rp.startsWith("RP"));
		assertStamp(rp.substring(2), before, after);

		JSONObject info = FeedbackUtils.buildDeviceInfo(app);
		assertEquals("assistant-appkey", info.getString("appkey"));
		assertEquals("default", info.getString("channel"));
		assertEquals("1.0", info.getString("app_version"));
		assertEquals("1", info.getString("version_code"));
		assertEquals("com.drasalix.assistant", info.getString("package"));
	}

	private static JSONObject reply(String type) throws JSONException {
		return new JSONObject().put("reply_id", "RP1").put("content", "hi").put("datetime", "2013-05-23 10:00:00")
				.put("feedback_id", "FB1").put("type", type);
	}

	@Test
	public void devReplyJsonRoundTrip() throws Exception {
		JSONObject in = reply("DEV_REPLY").put("user_name", "dev");
		JSONObject out = new DevReply(in).toJson();
		// Equal key counts plus equal values for each input key mean toJson neither adds nor drops
		// a key.
		assertEquals(in.length(), out.length());
		for (Iterator<String> k = in.keys(); k.hasNext();) {
			String key = k.next();
			assertEquals(key, in.get(key), out.get(key));
		}
	}

	@Test
	public void devReplyRejectsOtherTypesAndDefaultsUserName() throws Exception {
		assertThrows(JSONException.class, () -> new DevReply(reply("USER_REPLY").put("user_name", "dev")));
		// A reply without user_name still builds and writes that key as an empty string.
		assertEquals("", new DevReply(reply("DEV_REPLY")).toJson().getString("user_name"));
	}

	@Test
	public void everyResourceNameResolves() throws Exception {
		for (Class<?> c : new Class<?>[] {AnimResources.class, DrawableResources.class, IdResources.class,
				LayoutResources.class, StringResources.class}) {
			int n = 0;
			for (Method m : c.getDeclaredMethods()) {
				if (Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers())) {
					// Each public static lookup is called with the application as its only
					// argument and must not return 0, which is never a valid resource id.
					assertNotEquals(c.getSimpleName() + "." + m.getName(), 0, m.invoke(null, app));
					n++;
				}
			}
			// Requiring at least one lookup keeps a class with none from passing vacuously.
			assertTrue(c.getSimpleName(), n > 0);
		}
	}
}
