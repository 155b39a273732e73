/*
 * Shows an image rotated by an angle that follows a state, and moves to the next state on each
 * click. Clicks wrap the state through the 2 or 3 positions set by setStates, setState turns the
 * state into a tilt of -55, 0 or 55 degrees and requests a redraw, and onDraw rotates the canvas
 * by that angle around a point 42% of the way down the view's middle.
 */
package com.belrania.calculator.lite;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Rotating switch that steps through two or three positions on each click.
 */
public class Switch extends ImageView implements View.OnClickListener {
	
	private void init() {
    	setImageResource(R.drawable.cover_switch);
		setOnClickListener(this);
		angle = 55;
		state = 0;
		states = 2;
    }
	
	/**
	 * Clamps states to 2 or 3; state itself is not checked, and a value without an angle keeps the
	 * previous tilt.
	 */
	public void setStates(int state, int states) {
		if (states < 2) states = 2;
		if (states > 3) states = 3;
		this.states = states;
		setState(state);
    }

	public Switch(Context context) {
		super(context);
		init();
	}
	
	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public Switch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		canvas.save();
		// The pivot uses the sizes saved by onMeasure, so drawing before any measure pass pivots
		// at 0,0.
		canvas.rotate(angle, width * 0.5f, height * 0.42f);
		super.onDraw(canvas);
		canvas.restore();
	}
	
	@Override
    public void onClick(View v) {
		setState((state + 1) % states);
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Takes the sizes from the specs as exact dimensions, ignoring the image's own size and
		// the spec mode.
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	public int height;
	public int width;
	public int state;
	public int states;
	
	private float angle;
	private void setState(int val) {
		state = val;
		// Two positions swing between 55 and -55 degrees; three run -55, 0, 55 in state order.
		if (states == 2) {
			if (state == 0) angle = 55;
			else if (state == 1) angle = -55;
		} else if (states == 3) {
			if (state == 0) angle = -55;
			else if (state == 1) angle = 0;
			else if (state == 2) angle = 55;
		}
		postInvalidate();
	}
	
}
