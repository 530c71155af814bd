package com.drasalix.assistant;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import java.util.Calendar;

public class LunarCalendar {

	private final Lunar lunar;

	public LunarCalendar(Calendar calendar) {
		lunar = Solar.fromYmd(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH)).getLunar();
	}

	public int getDay() {
		return lunar.getDay();
	}

	// The library gives a leap month as the negative number of the month it repeats.
	public int getMonth() {
		return Math.abs(lunar.getMonth());
	}

	public boolean isLeapMonth() {
		return lunar.getMonth() < 0;
	}

	public String getYearLabel() {
		return lunar.getYearInGanZhi();
	}

	public String getMonthLabel() {
		return lunar.getMonthInChinese() + "月";
	}
}
