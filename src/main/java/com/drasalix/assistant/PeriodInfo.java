/*
 * Wi-Fi and mobile traffic texts for one period, with its range and bounds.
 */
package com.drasalix.assistant;

import java.util.Calendar;

public class PeriodInfo {
	public String wifiText;
	public String mobileText;
	public String dateRange;
	public long startTime;
	public long endTime;
	public Calendar calendar;
}
