/*
 * A network stats result bundled with its network type, calendar and time window.
 */
package com.drasalix.assistant;

import android.app.usage.NetworkStats;

import java.util.Calendar;

public class NetworkQuery {
	public NetworkStats stats;
	public int networkType;
	public Calendar calendar;
	public long startTime;
	public long endTime;
}
