package com.drasalix.assistant;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Shared ground of the status-bar and notification icons: white paint on a transparent ground,
 * text fitted to the bounds and a bar filled to a level.
 */
public abstract class IconDrawable extends Drawable {

	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	protected IconDrawable() {
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/** Draws text centred on the bounds' middle, as tall as heightFraction of them at most. */
	protected void drawText(Canvas canvas, String text, float centerY, float heightFraction) {
		if (text == null || text.length() == 0) {
			return;
		}
		Rect b = getBounds();
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(b.height() * heightFraction);
		float width = paint.measureText(text);
		if (width > b.width()) {
			paint.setTextSize(paint.getTextSize() * b.width() / width);
		}
		Paint.FontMetrics fm = paint.getFontMetrics();
		canvas.drawText(text, b.exactCenterX(), centerY - (fm.ascent + fm.descent) / 2, paint);
	}

	/** Draws the first text large in the upper part and the second small below it. */
	protected void drawTwoLines(Canvas canvas, String large, String small) {
		Rect b = getBounds();
		drawText(canvas, large, b.top + b.height() * 0.35f, 0.6f);
		drawText(canvas, small, b.top + b.height() * 0.8f, 0.35f);
	}

	/** Outlines the frame and fills it to level percent, from the bottom or from the left. */
	protected void drawBar(Canvas canvas, RectF frame, int level, boolean upright) {
		float fraction = Math.max(0, Math.min(100, level)) / 100f;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Math.max(1f, getBounds().width() / 24f));
		canvas.drawRect(frame, paint);
		paint.setStyle(Paint.Style.FILL);
		RectF fill = new RectF(frame);
		if (upright) {
			fill.top = frame.bottom - frame.height() * fraction;
		} else {
			fill.right = frame.left + frame.width() * fraction;
		}
		canvas.drawRect(fill, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
