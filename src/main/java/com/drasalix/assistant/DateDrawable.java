/*
 * Draws a date in large type over its day of the week, through the shared two-line layout.
 */
package com.drasalix.assistant;

import android.content.res.Resources;
import android.graphics.Canvas;

public class DateDrawable extends IconDrawable {

	private final String date;
	private final String dayOfWeek;

	public DateDrawable(Resources resources, String date, String dayOfWeek) {
		this.date = date;
		this.dayOfWeek = dayOfWeek;
	}

	@Override
	public void draw(Canvas canvas) {
		drawTwoLines(canvas, date, dayOfWeek);
	}
}
