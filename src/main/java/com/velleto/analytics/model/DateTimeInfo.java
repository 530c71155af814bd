/*
 * Captures the current date and time from TimeUtil at construction, reports whether both are set,
 * and copies them to and from a JSONObject under fixed keys.
 */
package com.velleto.analytics.model;

import com.velleto.common.Log;
import com.velleto.common.util.TimeUtil;

import org.json.JSONObject;

public class DateTimeInfo
{
	public String	date;
	public String	time;
	protected final String	dateKey	= "date";
	protected final String	timeKey	= "time";

	public DateTimeInfo()
	{
		// The date-time string is "<date> <time>", split on the space.
		String dateTime = TimeUtil.getDateTime();
		// Both parts need a space in the string, or index 1 is out of range and the constructor
		// throws.
		this.date = dateTime.split(" ")[0];
		this.time = dateTime.split(" ")[1];
	}

	public boolean isValid()
	{
		if (date == null || time == null)
		{
			Log.error("hmrqpiyunkqahsvpsgjulutnebx", "Date or Time is not initialized");
			return false;
		}
		else
		{
			return true;
		}
	}

	public void writeTo(JSONObject obj) throws Exception
	{
		obj.put(dateKey, date);
		obj.put(timeKey, time);
	}

	public void readFrom(JSONObject obj) throws Exception
	{
		// getString throws if a key is absent, so date may already be replaced when time is
		// missing.
		this.date = obj.getString(dateKey);
		this.time = obj.getString(timeKey);
	}
}
