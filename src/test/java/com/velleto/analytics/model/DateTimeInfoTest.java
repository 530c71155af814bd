/*
 * Checks DateTimeInfo's date and time strings. A new instance must hold the current moment to the
 * second. writeTo and readFrom must round-trip both strings through JSON, and readFrom must throw
 * when either key is missing.
 */
package com.velleto.analytics.model;

import static org.junit.Assert.*;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DateTimeInfoTest {

	@Test
	public void newOneHoldsTodaysDateAndTheTime() throws Exception {
		// before is cut to whole seconds because the parsed time has no millis, so a moment within
		// the same second still passes.
		long before = System.currentTimeMillis() / 1000 * 1000;
		DateTimeInfo info = new DateTimeInfo();
		long after = System.currentTimeMillis();
		assertTrue(info.date, info.date.matches("\\d{4}-\\d\\d-\\d\\d"));
		assertTrue(info.time, info.time.matches("\\d\\d:\\d\\d:\\d\\d"));
		// Parsing uses the default time zone, so the strings must be local time to fall between
		// the two readings.
		long t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(info.date + " " + info.time).getTime();
		assertTrue(info.date + " " + info.time, t >= before && t <= after);
	}

	@Test
	public void writeToThenReadFromKeepsTheValues() throws Exception {
		DateTimeInfo info = new DateTimeInfo();
		info.date = "2013-05-23";
		info.time = "10:20:30";
		JSONObject json = new JSONObject();
		info.writeTo(json);
		DateTimeInfo read = new DateTimeInfo();
		read.readFrom(json);
		assertEquals("2013-05-23", read.date);
		assertEquals("10:20:30", read.time);
	}

	@Test
	public void readFromWithoutAKeyThrows() {
		DateTimeInfo info = new DateTimeInfo();
		assertThrows(JSONException.class, () -> info.readFrom(new JSONObject().put("time", "10:20:30")));
		assertThrows(JSONException.class, () -> info.readFrom(new JSONObject().put("date", "2013-05-23")));
	}
}
