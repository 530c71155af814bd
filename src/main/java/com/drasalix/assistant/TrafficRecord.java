/*
 * One network stats bucket with the time window and range it covers.
 */
package com.drasalix.assistant;

import android.app.usage.NetworkStats;

import java.util.Calendar;

public class TrafficRecord {
	public NetworkStats.Bucket bucket;
	public long startTime;
	public long endTime;
	public String dateRange;
	public Calendar calendar;
}
