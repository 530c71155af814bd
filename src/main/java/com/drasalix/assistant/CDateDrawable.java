package com.drasalix.assistant;

import android.content.res.Resources;

/** The lunar date: the month above, the year below, laid out as DateDrawable lays out its texts. */
public class CDateDrawable extends DateDrawable {

	public CDateDrawable(Resources resources, String monthLabel, String yearLabel) {
		super(resources, monthLabel, yearLabel);
	}
}
