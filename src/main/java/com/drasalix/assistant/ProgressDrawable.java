/*
 * Draws an upright bar inset by an eighth of the width on every side, outlined and filled from the
 * bottom to level percent; on a 48 px icon the inset is 6 px.
 */
package com.drasalix.assistant;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public class ProgressDrawable extends IconDrawable {

	private final int level;

	public ProgressDrawable(Context context, Resources resources, int level) {
		this.level = level;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		float inset = Math.max(1f, b.width() / 8f);
		drawBar(canvas, new RectF(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset), level, true);
	}
}
