/*
 * Shows a number in fourteen cells cut from one strip bitmap of 15 equal rows, and each cell rolls
 * to its character's row instead of jumping there. setText trims and right-aligns the text, stores
 * each cell's target row in slots and queues a Turn per cell on a daemon Timer. Each Turn shifts
 * its cell's source rectangle half a row every 10 ms and queues itself again until the target is
 * reached. onMeasure places the cells and snaps their source rows to slots, and onDraw copies each
 * source rectangle into its cell's screen rectangle.
 */
package com.belrania.calculator.lite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class ResView extends View {

	public int count;
	private boolean init = false;

	private static Paint paint;
	private Bitmap numbersBitmap;
	/**
	 * Per cell, [0] is the screen rectangle the cell draws into and [1] the strip rectangle it
	 * copies from; Turn moves [1] on the Timer thread while onDraw reads it.
	 */
	private Rect[][] rects;
	private float rowHeight;
	// The row each cell turns to; a newer setText replaces it, and the older chain then stops.
	private int[] slots;
	
	private Timer turning;
	
	public boolean opened;
	
	public ResView(Context context) {
		super(context);
		init(context);
	}
	
	public ResView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ResView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		opened = true;
		count = 14;
		numbersBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.numbers);
		rects = new Rect[count][2];
		slots = new int[count];
		for (int i = 0; i < count; i++) {
			rects[i][0] = new Rect();
			rects[i][1] = new Rect();
			// Row 4 is what setText gives to zero, to unknown characters and to unused cells, so
			// cells start there.
			slots[i] = 4;
		}
		if (turning != null) turning.cancel();
		turning = new Timer(true);
		init = true;
		paint = new Paint();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (init) {
			final float height = Main.lh * 0.064f;
			final float width = Main.lw;
			// Cells are about 1/21 of the width wide and 1.62 times as tall as they are wide; at a
			// width of 1000 that is 47 by 76 pixels, with left edges stepping about 47 from 167 to
			// 786.
			final int wid = (int) (width * 0.0476f);
			final int hei = (int) (wid * 1.62f);
			// The strip holds 15 rows; a 1500-pixel-tall bitmap gives 100-pixel rows, and row r
			// spans r*100 to (r+1)*100.
			rowHeight = numbersBitmap.getHeight() / 15f;
	        final float[] a = { width * 0.167f, width * 0.215f, width * 0.262f, width * 0.309f, width * 0.357f, width * 0.405f, width * 0.452f, width * 0.499f,
	        					width * 0.547f, width * 0.595f, width * 0.643f, width * 0.69f, width * 0.738f, width * 0.786f };
			for (int i = 0; i < count; i++) {
				final int x = (int) a[i];
				// Uses the height super.onMeasure just measured, before setMeasuredDimension
				// replaces it with 6.4% of Main.lh.
				final int y = (int) (getMeasuredHeight() * 0.16f);
				rects[i][0].left = x;
				rects[i][0].top = y;
				rects[i][0].right = x + wid;
				rects[i][0].bottom = y + hei;
				rects[i][1].left = 0;
				// Every measure pass puts each cell on the row it turns to.
				rects[i][1].top = (int) (rowHeight * slots[i]);
				rects[i][1].right = numbersBitmap.getWidth();
				rects[i][1].bottom = (int) (rowHeight * (slots[i] + 1));
			}
			setMeasuredDimension((int) width, (int) height);
			invalidate();
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// When opened is false nothing is drawn, but the cells keep turning.
		if (opened == true) {
			for (int i = 0; i < count; i++) {
				canvas.drawBitmap(numbersBitmap, rects[i][1], rects[i][0], paint);
			}
		}
	}
	
	public void setText(String text) {
		StringBuilder source = new StringBuilder();
		// Cells fill from the right: the last character goes into cell 13, and schedule ends on
		// the first cell left of the text.
		int schedule = count - 1;
		// Null, NaN and infinities skip this block, so every cell turns back to row 4.
		if (text != null && !text.equals("NaN") && !text.contains("Infinity")) {
			source.append(text);
			// Shortens overlong text by deleting the character just before the exponent marker, or
			// the last character if there is none, so the exponent is kept while mantissa digits
			// go until 14 characters remain.
			while (source.length() > count) {				
				int upper = source.indexOf("E");
				if (upper < 0) upper = source.indexOf("e");
				if (upper < 0) upper = source.length();
				source.deleteCharAt(upper - 1);
			}
			// For plain decimals, drops trailing zeros but keeps one after the point, then removes
			// a bare .0: 2.500 becomes 2.5 and 3.000 becomes 3.
			if (source.toString().contains(".") && !source.toString().contains("E") && !source.toString().contains("e")) {
				while (source.length() > 1 && source.charAt(source.length() - 1) == '0'
												&& source.charAt(source.length() - 2) != '.')
					source.deleteCharAt(source.length() - 1);
				if (source.charAt(source.length() - 1) == '0' && source.charAt(source.length() - 2) == '.') {
					source.deleteCharAt(source.length() - 1);
					source.deleteCharAt(source.length() - 1);
				}
			}
			for (int c = source.length() - 1; c > -1; c--) {
				int rem = 4;
				// A digit d from 1 to 9 uses row 14 - d, so 9 is row 5 and 1 is row 13; zero
				// shares row 4 with unknown characters.
				if (Character.isDigit(source.charAt(c))) {
					final int i = Integer.parseInt(source.substring(c, c + 1));
					if (i != 0) rem = 14 - i;
					else rem = 4;
				}
				else if (source.charAt(c) == '-') rem = 14;
				else if (source.charAt(c) == '+') rem = 1;
				else if (source.charAt(c) == 'E' || source.charAt(c) == 'e') rem = 2;
				else if (source.charAt(c) == '.') rem = 3;
				// The Turn reads slots when it runs, so the target is stored before the Turn is
				// queued.
				slots[schedule] = rem;
				turning.schedule(new Turn(schedule, rem), 10);
				schedule--;
			}
		}
		// Cells left of the text, or all cells when nothing was shown, turn back to row 4.
		for (; schedule > -1; schedule--) {
			slots[schedule] = 4;
			turning.schedule(new Turn(schedule, 4), 10);
		}
	}
	
	
	/**
	 * One step of a cell's roll; row is the cell index and slot the strip row it is heading for.
	 */
	public class Turn extends TimerTask {
		
		private int row;
		private int slot;
		
		Turn(int row, int slot) {
			super();
			this.row = row;
			this.slot = slot;
		}

		@Override
		public void run() {
			// If the cell's slots entry changed after this task was queued, the cell is left
			// alone, ending this chain.
			if (row < rects.length && row > -1 && slot == slots[row]) {
				rects[row][1].top -= rowHeight / 2f;
				rects[row][1].bottom -= rowHeight / 2f;
				// Moving up past the top wraps to the last strip row, 14, so a cell going from row
				// 4 to row 7 passes 3, 2, 1, 0, then 14 down to 7.
				if (rects[row][1].top < 0) {
					rects[row][1].top = (int) (rowHeight * 14);
					rects[row][1].bottom = (int) (rowHeight * 15);
				}
				postInvalidate(rects[row][0].left, rects[row][0].top, rects[row][0].right, rects[row][0].bottom);
				// Queues another step while the source rectangle has not reached the target row;
				// once it has, snaps it to exact row bounds, because the half-row steps are
				// rounded to int.
				if (rects[row][1].top > (int) (rowHeight * slot) || rects[row][1].bottom < (int) (rowHeight * slot)) {
					turning.schedule(new Turn(row, slot), 10);
				}
				else {
					rects[row][1].top = (int) (rowHeight * slot);
					rects[row][1].bottom = (int) (rowHeight * (slot + 1));
				}
			}
		}
		
	}

}
