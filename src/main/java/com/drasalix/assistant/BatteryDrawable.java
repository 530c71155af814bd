/*
 * Draws a battery: text and subtext above an outlined body filled from the left to level percent,
 * with a terminal nub on the right.
 */
package com.drasalix.assistant;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class BatteryDrawable extends IconDrawable {

	private final String text;
	private final String subText;
	private final int level;

	public BatteryDrawable(Resources resources, String text, String subText, int level) {
		this.text = text;
		this.subText = subText;
		this.level = level;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		float w = b.width();
		float h = b.height();
		drawText(canvas, text, b.top + h * 0.2f, 0.4f);
		drawText(canvas, subText, b.top + h * 0.45f, 0.15f);
		RectF body = new RectF(b.left + w * 0.08f, b.top + h * 0.58f, b.right - w * 0.16f, b.bottom - h * 0.04f);
		// The nub sits right of the body over its middle 40% of height and ends 6% short of the
		// right edge; for a 48 px wide icon the body ends at x 40.32 and the nub at 45.12.
		canvas.drawRect(body.right, body.top + body.height() * 0.3f, b.right - w * 0.06f, body.bottom - body.height() * 0.3f, paint);
		drawBar(canvas, body, level, false);
	}
}
