/*
 * Draws a large text, a smaller subtext beneath it, and a bar along the bottom filled from the
 * left to level percent.
 */
package com.drasalix.assistant;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class BarTextDrawable extends IconDrawable {

	private final String text;
	private final String subText;
	private final int level;

	public BarTextDrawable(Resources resources, String text, String subText, int level) {
		this.text = text;
		this.subText = subText;
		this.level = level;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		float h = b.height();
		drawText(canvas, text, b.top + h * 0.3f, 0.5f);
		drawText(canvas, subText, b.top + h * 0.65f, 0.2f);
		// The bar runs from 78% of the height to one pixel above the bottom, inset one pixel at
		// each side; on a 48 px icon at top 0 it spans y 37.44 to 47.
		drawBar(canvas, new RectF(b.left + 1, b.top + h * 0.78f, b.right - 1, b.bottom - 1), level, false);
	}
}
