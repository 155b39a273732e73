/*
 * Draws one right-aligned green text fragment, shifted up by dy, and measures its width; the
 * square-root sign is drawn as two strokes.
 */
package com.belrania.calculator.lite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;

class Part 
{
	String text;
	float ts;
	float dy; //vertical offset subtracted from y when drawing
	int roots;
	private Paint paint;
	
	Part(String text, float textSize, float dy, int roots)
	{
		this.roots = roots;
		this.text = text;
		this.ts = textSize;
		paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setTextAlign(Align.RIGHT);
		paint.setTextSize(textSize);
		this.dy = dy;
	}

	
	void draw(Canvas canvas, float x, float y)
	{
		if (text.equals("\u221A"))
		{
			// x is the right edge; the strokes run from 80% of the width at half height down to
			// mid-width, then up to x at full height.
			canvas.drawLine(x - getWidth() * 0.80f, y - ts * 0.5f - dy, x - getWidth() * 0.5f, y - dy, paint);
			canvas.drawLine(x - getWidth() * 0.5f, y - dy, x, y - ts - dy, paint);
		}
		else
			canvas.drawText(text, x, y - dy, paint);
	}
	
	float getWidth()
	{
		Rect mTextBounds = new Rect();
		// Measures the text with every '1' as '0'.
		String t = text.replace('1', '0');
		paint.getTextBounds(t, 0, t.length(), mTextBounds);

		return mTextBounds.width();
	}
}
