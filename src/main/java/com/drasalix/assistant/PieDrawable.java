/*
 * Draws an outlined ring with a wedge filled clockwise from twelve o'clock to the percent, which
 * the constructor clamps to 0..100.
 */
package com.drasalix.assistant;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class PieDrawable extends IconDrawable {

	private final int percent;

	public PieDrawable(Context context, Resources resources, int percent) {
		this.percent = Math.max(0, Math.min(100, percent));
	}

	@Override
	public void draw(Canvas canvas) {
		RectF oval = new RectF(getBounds());
		float stroke = Math.max(1f, oval.width() / 12f);
		oval.inset(stroke, stroke);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		canvas.drawOval(oval, paint);
		paint.setStyle(Paint.Style.FILL);
		// Each percent is 3.6 degrees, so 25 gives a 90 degree wedge from -90, the top, to 0,
		// three o'clock.
		canvas.drawArc(oval, -90, percent * 3.6f, true, paint);
	}
}
