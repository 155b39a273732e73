/*
 * Lays out and draws a calculator expression as right-aligned text with raised exponents and
 * radical signs under overbars. setText joins the input tokens, splits them into numbers and
 * one-character operators, and walks them with a stack of open brackets, exponents and roots to
 * give each Part a text size, vertical offset and level, collecting radical overbar heights as it
 * goes. onMeasure must run before onDraw, since it fixes the right edge x and the baseline y that
 * onDraw uses while placing parts from right to left. error is never set true in this class; when
 * a caller sets it, onDraw also draws the word error.
 */
package com.belrania.calculator.lite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class MathView extends View {
	
	/**
	 * Parts in left-to-right order, rebuilt by setText and drawn by onDraw from the last one back.
	 */
	private List<Part> parts;
	/**
	 * One-element arrays, each holding an overbar height above the baseline for one radical, kept
	 * in reverse of creation order, so the last entry belongs to the first radical in the
	 * expression.
	 */
	private List<float[]> rootLines;
	private Paint paint;
	private Rect bounds;
	private float x, y;
	private float errorTextHeight;

	public boolean nmp, nmr, error;

	private void init() {
		rootLines = new ArrayList<float[]>();
		parts = new ArrayList<Part>();
		paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setTextAlign(Paint.Align.RIGHT);
		bounds = new Rect();
		error = false;
		nmr = false;
		nmp = false;
	}

	public MathView(Context context) {
		super(context);
		init();
	}
	
	public MathView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public MathView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		init();
	}
	
	@Override protected void onMeasure(int width, int height) {
		super.onMeasure(width, height);
		x = getMeasuredWidth();
		// Example: a height of 140 gives text size 70; if the digit 0 measures 50 high, y = 80 +
		// 25 = 105, centring digits at 4/7 of the height.
		paint.setTextSize(getMeasuredHeight() / 2);
		paint.getTextBounds("0", 0, 1, bounds);
		int halfHeight = bounds.height()/2;	
		if(halfHeight < 0) halfHeight = -halfHeight;
		y = getMeasuredHeight() * 4 / 7 + halfHeight;
		// The paint keeps this quarter-height size after measuring, so the error text and overbars
		// are drawn with it.
		paint.setTextSize(getMeasuredHeight() / 4);
		paint.getTextBounds("0", 0, 1, bounds);
		errorTextHeight = bounds.height();
		if(errorTextHeight < 0) errorTextHeight = -errorTextHeight;
	}
	
	@Override public void onDraw(Canvas canvas) {
		float dx, cx = x;
		int deeper, index, max = parts.size() - 1, count = 0;
		for(index = max; index > -1; index--) {
			Part p1 = parts.get(index);
			// Each part sits left of its right-hand neighbour by that neighbour's width; the last
			// part is drawn at x with no shift.
			if(index < max) 
				dx = parts.get(index + 1).getWidth();
			else 
				dx = 0;
			if(dx < 0) dx = -dx;
			cx -= dx;
			p1.draw(canvas, cx, y);
			// count is the number of radical signs already drawn, that is, those to the right of
			// this part.
			if(p1.text.equals("\u221a")) count++;
			if(p1.roots > 0) {
				deeper = 0;
				// deeper becomes 1 when, scanning left before a part with fewer roots, a part with
				// more roots turns up; otherwise it stays 0.
				for(int i = index; i > -1 && parts.get(i).roots >= p1.roots; i--) {
					if(p1.roots < parts.get(i).roots) deeper++;
					if(deeper > 0) break;
				}
				// Nested parts get a second overbar at entry deeper + count when that entry
				// exists.
				if(p1.roots > 1) { 
					int c = rootLines.size(), z = deeper + count;
					if(c > z)
						canvas.drawLine(cx, y - rootLines.get(z)[0], cx - p1.getWidth(),
								y - rootLines.get(z)[0], paint);
				}
				// Any part with roots above 0 also gets the overbar of the first radical created
				// by setText.
				if(rootLines.size() > 0)
					canvas.drawLine(cx, y - rootLines.get(rootLines.size() - 1)[0], cx - p1.getWidth(),
							y - rootLines.get(rootLines.size() - 1)[0], paint);
			}
		}
		if(error)
			canvas.drawText("error", x, errorTextHeight, paint);
	}
	
	/**
	 * Returns false, without updating rootLines or redrawing, when the new parts are as wide as
	 * the view or wider; parts already hold the new layout by then. An empty list clears parts and
	 * returns true only if the view width is above 0.
	 */
	public boolean setText(List<String> l) {
		StringBuilder b = new StringBuilder();
		List<String> s = new ArrayList<String>();
		List<float[]> lines = new ArrayList<float[]>();
		parts.clear();
		boolean add = false;
		nmr = false;
		nmp = false;
		if(l.size() > 0) {
			Stack<String> lifo = new Stack<String>();
			// size starts at half the laid-out height and cy at 0; level counts radicals still
			// open.
			float size = this.getHeight()/2, cy = 0;
			int level = 0;
			for(String o : l) {
				b.append(o);
			}
			String st = b.toString();
			b.delete(0, b.length());	
			//Разбиение строки на числа и знаки операций
			for(int length = st.length(), i = 0; i < length; i++) {
				if(st.charAt(i) == '+' || st.charAt(i) == '-' || st.charAt(i) == '/' || st.charAt(i) == '*'
						|| st.charAt(i) == '^' || st.charAt(i) == 'r' || st.charAt(i) == 'q' 
						|| st.charAt(i) == '(' || st.charAt(i) == ')') {
					if(b.length()>0) {
						s.add(b.toString());
						b.delete(0, b.length());
					}
					s.add(Character.toString(st.charAt(i)));
				}
				else
					b.append(st.charAt(i));

			}
			if(b.length() > 0) {
				s.add(b.toString());
				b.delete(0, b.length());	
			}
			for(String ss : s) {
				if(ss.equals("^")) {
					// An exponent first closes every root opened since the last bracket or
					// exponent, growing size by 2 and lowering level for each.
					while(lifo.size() > 0 && !lifo.peek().equals("(") && !lifo.peek().equals("^")) {
						if(lifo.peek().equals("q")) {
							level--;
							lifo.pop();
							size += 2;
						} else if(lifo.peek().equals("r")) {
							level--;
							lifo.pop();
							size += 2;
						}	
					}
					lifo.add("^");
					// Example: size 60 and cy 0 become cy 30 and size 30 for the exponent.
					cy += size*0.5f;
					size /= 2;
					nmp = true;
					// The _ placeholder marks an open exponent and is removed as soon as the next
					// part is added.
					parts.add(new Part("_", size, cy, level));
				} else if(ss.equals("q")) {
					lifo.add(ss);
					if(parts.size() > 0 && parts.get(parts.size() - 1).text.equals("_"))
						parts.remove(parts.size() - 1);
					parts.add(new Part("\u221a", size, cy, level));
					if(parts.size() > 0) {
						// The radical's overbar height is its text size plus its vertical offset.
						lines.add(new float[] {parts.get(parts.size() - 1).ts + parts.get(parts.size() - 1).dy});
					}
					level++;
					// Root contents are drawn 2 units smaller than the sign.
					size -= 2;
				} else if(ss.equals("r")) {
					// r needs at least one part before it, the root index; with none, parts.get
					// throws.
					lifo.add(ss);
					cy += 0.5f*size;
					size /= 2;
					// A bracketed index is re-made part by part back to its matching (, each at
					// half its own size and raised by half of it.
					if(parts.get(parts.size() - 1).text.contains(")")) {
						int c = 0;
						for(int i = parts.size() - 1; i > -1; i--) {
							String text = parts.get(i).text;
							if(text.contains(")")) c++;
							if(text.contains("(")) c--;
							float dy = parts.get(i).dy;
							float textSize = parts.get(i).ts;
							parts.remove(i);
							parts.add(i, new Part(text, textSize/2, dy + 0.5f*textSize, level));
							if(c < 1) break;
						}
					} else {
						String text = parts.get(parts.size() - 1).text;
						parts.remove(parts.size() - 1);
						parts.add(new Part(text, size, cy, level));
					}
					// Example: with size 30 and cy 30 after halving, this restores cy 0 and size
					// 60 for the sign.
					cy -= 0.5f*size*2;
					size *= 2;
					parts.add(new Part("\u221a", size, cy, level));
					if(parts.size()>0) {
						lines.add(new float[] {parts.get(parts.size() - 1).ts + parts.get(parts.size() - 1).dy});
					}
					level++;
					size -= 2;
				} else {
					if(ss.equals("(")) {
						lifo.add(ss);
					} else if(ss.equals(")")) {
						if(lifo.size() > 0 && lifo.peek().equals("("))
							lifo.pop();
						else {
							// Unwinding ^ reverses the halving, taking size 30 back to 60 and cy
							// 30 back to 0.
							while(lifo.size() > 0 && !lifo.peek().equals("(")) {
								if(lifo.peek().equals("^")) {
									size *= 2; cy -= size * 0.5f;
									lifo.pop();
									nmp = false;
								} else if(lifo.peek().equals("q")) {
									level--;
									lifo.pop();
									size += 2;
								} else if(lifo.peek().equals("r")) {
									level--;
									lifo.pop();
									size += 2;
								}	
							}
							if(lifo.size() > 0 && lifo.peek().equals("("))
								lifo.pop();
						}
					} else if(Main.is_operator(ss)) {
						// Operators close every exponent and root back to the innermost (, but
						// leave that bracket open.
						while(lifo.size() > 0 && !lifo.peek().equals("(")) {
							if(lifo.peek().equals("^")) {
								size *= 2; cy -= size * 0.5f;
								lifo.pop();
								nmp = false;
							} else if(lifo.peek().equals("q")) {
								level--;
								lifo.pop();
								size += 2;
							} else if(lifo.peek().equals("r")) {
								level--;
								lifo.pop();
								size += 2;
							}	
						}
					}
					// Brackets, operators and numbers are all added as visible parts after any
					// unwinding, so ) is drawn at the outer size.
					add = true;
				}
				if(add) {
					if(parts.size() > 0 && parts.get(parts.size() - 1).text.equals("_")) {
						parts.remove(parts.size() - 1);
					}
					parts.add(new Part(ss, size, cy, level));	
				}
				add = false;
			}
			// nmr is set when two or more radicals are still open after the last token.
			if(level > 1) nmr = true;
		}
		float f = 0;
		for(Part p : parts) {
			f += p.getWidth();
		}
		if(f >= this.getWidth()) 
			return false;
		else {
			rootLines.clear();
			// Reversing makes the last entry belong to the first radical, matching how onDraw
			// indexes rootLines.
			for(int i = lines.size() - 1; i > -1; i--) {
				rootLines.add(lines.get(i));
			}
			lines.clear();
			// postInvalidate asks for a redraw and may be called from a thread other than the UI
			// thread.
			this.postInvalidate(); 
			return true;
		}
	}
	

}
