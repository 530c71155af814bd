package com.drasalix.assistant;

import android.content.res.Resources;
import android.graphics.Canvas;

public class CDateDrawable extends IconDrawable {

	private final String monthLabel;
	private final String yearLabel;

	public CDateDrawable(Resources resources, String monthLabel, String yearLabel) {
		this.monthLabel = monthLabel;
		this.yearLabel = yearLabel;
	}

	@Override
	public void draw(Canvas canvas) {
		drawTwoLines(canvas, monthLabel, yearLabel);
	}
}
