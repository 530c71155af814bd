/*
 * Draws the available memory as text with its unit beneath, and a bottom bar filled from the left
 * to the used percentage.
 */
package com.drasalix.assistant;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class MemoryDrawable extends IconDrawable {

	private final int usedPercent;
	private final String availText;
	private final String unitText;

	public MemoryDrawable(Resources resources, int usedPercent, String availText, String unitText) {
		this.usedPercent = usedPercent;
		this.availText = availText;
		this.unitText = unitText;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		float h = b.height();
		drawText(canvas, availText, b.top + h * 0.25f, 0.45f);
		drawText(canvas, unitText, b.top + h * 0.6f, 0.25f);
		// The bar shows used memory while the text shows what is free, so a fuller bar means less
		// left.
		drawBar(canvas, new RectF(b.left + 1, b.top + h * 0.78f, b.right - 1, b.bottom - 1), usedPercent, false);
	}
}
