/*
 * Draws a traffic value in large type with its unit beneath, through the shared two-line layout.
 */
package com.drasalix.assistant;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;

public class TrafficDrawable extends IconDrawable {

	private final String value;
	private final String unit;

	public TrafficDrawable(Context context, Resources resources, String value, String unit) {
		this.value = value;
		this.unit = unit;
	}

	@Override
	public void draw(Canvas canvas) {
		drawTwoLines(canvas, value, unit);
	}
}
