/*
 * Lets the user rearrange calculator buttons by dragging them within three separate grids, then
 * keep or undo the new layout. A click tagged "setbuttons" snapshots Main's cell tables and the
 * inds array. "cancel" copies that snapshot back and animates every button home, while "apply"
 * leaves the changes in place; each click posts a message to Main.mHandler. A drag must run DOWN,
 * MOVE, UP on one button: DOWN stores the starting cell in shared fields, MOVE drags the view, and
 * UP swaps it with the button in the target cell. Every position change is animated by a
 * MovingTask on one Timer, which reports each step to Main.moveHandler.
 */
package com.belrania.calculator.lite;

import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

class Mover implements View.OnClickListener, View.OnTouchListener
{
	private Main main;
	/**
	 * These three snapshots are taken on "setbuttons" and copied back field by field on "cancel";
	 * each stays null until the first snapshot.
	 */
	private ButtonPosition tmpButtonPositions[][];
	private ButtonPosition tmpNumberButtonPositions[][];
	private ButtonPosition tmpExtraButtonPositions[][];
	Timer moving;
	/**
	 * Column (i) and row (j) of the cell the current drag started from. They are set on
	 * ACTION_DOWN and read on ACTION_UP, and one pair serves all three grids.
	 */
	private int oindi, oindj;
	/**
	 * Touch point inside the dragged view at ACTION_DOWN, in the view's own coordinates.
	 */
	private float originX, originY;
	/**
	 * Copy of main.inds taken with the position snapshots and restored on "cancel".
	 */
	private int tmpinds[]; 
	/**
	 * Running animation per button id. Entries stay after an animation finishes; calling cancel()
	 * on a finished task just returns false.
	 */
	private MovingTask tasks[];

	Mover(Main m)
	{
		main = m;
		moving = new Timer();
		// 34 slots, one per button id. moveTo indexes this array directly with the id, so ids must
		// lie in 0..33.
		tasks = new MovingTask[34];
	}

	public void onClick(View v)
	{
		int i, j;
		Message msg = new Message();
		
		// Starts an editing session by copying every cell through the ButtonPosition constructor
		// into new objects. Later drags change bind in Main's objects, so they do not touch the
		// snapshot.
		if (v.getTag() == "setbuttons")
		{
			// Only columns 0 and 1 of this 5x3 array are filled, matching the 5x2 grid that
			// onTouch and cancel use.
			tmpExtraButtonPositions = new ButtonPosition[5][3];
			for (i=0; i<5; i++)
			{
				for (j=0; j<2; j++)
					tmpExtraButtonPositions[i][j] = new ButtonPosition(main.extraButtonPositions[i][j]);
			}
			
			tmpButtonPositions = new ButtonPosition[3][5];
			for (i=0; i<3; i++)
			{
				for (j=0; j<5; j++)
					tmpButtonPositions[i][j] = new ButtonPosition(main.buttonPositions[i][j]);
			}

			tmpNumberButtonPositions = new ButtonPosition[3][4];
            for (i=0; i<3; i++)
	            for (j=0; j<4; j++)
		            tmpNumberButtonPositions[i][j] = new ButtonPosition(main.numberButtonPositions[i][j]);

            // The 34 entries of main.inds are saved as well, since every swap in onTouch exchanges
            // two of them.
            tmpinds = new int[34];
            System.arraycopy(main.inds, 0, tmpinds, 0, 34);
			// arg1 is 0 when editing starts and 1 when it ends through "apply" or "cancel". Any
			// other tag sends a message with arg1 left at its default of 0.
			msg.arg1 = 0;
		}
		else if (v.getTag() == "apply")
			msg.arg1 = 1;
		else if (v.getTag() == "cancel")
		{
			// Rolls back by writing bind, bpind, x and y into Main's existing objects rather than
			// handing it the snapshot objects, so the snapshot itself stays unchanged.
			for (i=0; i<5; i++)
			{
				for (j=0; j<2; j++)
				{
					main.extraButtonPositions[i][j].bind = tmpExtraButtonPositions[i][j].bind;
					main.extraButtonPositions[i][j].bpind = tmpExtraButtonPositions[i][j].bpind;
					main.extraButtonPositions[i][j].x = tmpExtraButtonPositions[i][j].x;
					main.extraButtonPositions[i][j].y = tmpExtraButtonPositions[i][j].y;
				}
			}

			for (i=0; i<3; i++)
			{
				for (j=0; j<4; j++)
				{
					main.numberButtonPositions[i][j].bind = tmpNumberButtonPositions[i][j].bind;
					main.numberButtonPositions[i][j].bpind = tmpNumberButtonPositions[i][j].bpind;
					main.numberButtonPositions[i][j].x = tmpNumberButtonPositions[i][j].x;
					main.numberButtonPositions[i][j].y = tmpNumberButtonPositions[i][j].y;
				}
			}

			for (i=0; i<3; i++)
			{
				for (j=0; j<5; j++)
				{
					main.buttonPositions[i][j].bind = tmpButtonPositions[i][j].bind;
					main.buttonPositions[i][j].bpind = tmpButtonPositions[i][j].bpind;
					main.buttonPositions[i][j].x = tmpButtonPositions[i][j].x;
					main.buttonPositions[i][j].y = tmpButtonPositions[i][j].y;
				}
			}

			// inds is restored in the same step so that it matches the restored bind values.
			System.arraycopy(tmpinds, 0, main.inds, 0, 34);

			// The tables are only data; setButtons animates each view back to the x and y of its
			// restored cell.
			setButtons();
			msg.arg1 = 1;
		}

        main.mHandler.sendMessage(msg);
	}

	/**
	 * The button's category picks the grid: extra (5 columns x 2 rows), number (3 x 4) or main (3
	 * x 5). Each branch repeats the same DOWN/MOVE/UP steps with that grid's area rectangle, sizes
	 * and cell table. Returns true for a handled DOWN, MOVE or UP on a listed button, and false
	 * for other buttons or other actions such as ACTION_CANCEL.
	 */
	public boolean onTouch(View v, MotionEvent e) 
	{
		KeypadButtonCategory category = ((KeypadButton)v.getTag()).category;
		
		// These buttons share the 5-column by 2-row grid inside extraButtonCoords.
		if (category == KeypadButtonCategory.CBRACKET || 
		    category == KeypadButtonCategory.OBRACKET ||
		    category == KeypadButtonCategory.FUNCTION ||
		    category == KeypadButtonCategory.PRCNT ||
		    category == KeypadButtonCategory.SQRT || 
		    v.getTag() == KeypadButton.POWER || 
		    v.getTag() == KeypadButton.RPROC)
		{
			if (e.getAction() == android.view.MotionEvent.ACTION_DOWN) 
			{
	        	// Drawn above its siblings so the dragged button is not hidden by the buttons it
	        	// passes over.
	        	v.bringToFront();
	        	
	            // Each MOVE measures the finger's offset from this point inside the already moved
	            // view, which equals how far it moved since the last layout.
	            originX = e.getX();
	            originY = e.getY();
	            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
        		// Cell pitch = (area width + button width) / 5, because the area spans only the
        		// top-left corners. Example: area width 400 and button 100 give pitch 100; a
        		// leftMargin 200 past the area's left gives column 2. The pitch is integer-divided
        		// before the float division.
        		oindi = (int)((float)(params.leftMargin - main.extraButtonCoords.left) /
        				   		  ((main.extraButtonCoords.width() + v.getWidth()) / 5));
        		oindj = (int)((float)(params.topMargin - main.extraButtonCoords.top) /
        				   		  ((main.extraButtonCoords.height() + v.getHeight()) / 2));

        		// Clamping keeps the indices inside the 5x2 table even for margins outside the
        		// area.
        		if (oindi < 0)
        			oindi = 0;
        		else if (oindi > 4)
        			oindi = 4;
        		if (oindj < 0)
        			oindj = 0;
        		else if (oindj > 1)
        			oindj = 1;
                return true;
	        }
			else if (e.getAction() == android.view.MotionEvent.ACTION_MOVE) 
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
				
				float deltaX = e.getX() - originX;
				float deltaY = e.getY() - originY;
	            float newX = params.leftMargin + deltaX;
	            float newY = params.topMargin + deltaY;

	            // Keeps the top-left corner inside the grid area.
	            if (newX >= main.extraButtonCoords.left && 
	            	newX <= main.extraButtonCoords.right)
	            	params.leftMargin = (int)newX;
	            else if (newX < main.extraButtonCoords.left)
	            	 params.leftMargin = main.extraButtonCoords.left;
	            else if (newX > main.extraButtonCoords.right)
            		 params.leftMargin = main.extraButtonCoords.right;
	            
	            if (newY >= main.extraButtonCoords.top && 
		            newY <= main.extraButtonCoords.bottom)
	 	           	params.topMargin = (int)newY;
		         else if (newY < main.extraButtonCoords.top)
		        	 params.topMargin = main.extraButtonCoords.top;
		         else if (newY > main.extraButtonCoords.bottom)
		             params.topMargin = main.extraButtonCoords.bottom;
		         
		         // Reassigning the params makes the layout run again with the new margins.
		         v.setLayoutParams(params);
				
		         return true;
	        }
			else if (e.getAction() == android.view.MotionEvent.ACTION_UP)
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
	        	int indi, indj;

	        	// The finger's position in the parent (its offset inside the view plus the view's
	        	// margin), not the view's corner, picks the drop cell. Example: left 0, pitch 100,
	        	// margin 230 and finger 40 px into the button give 2.7, which is column 2.
	        	indi = (int)((e.getX() + params.leftMargin - main.extraButtonCoords.left) /
   		  				   		  ((main.extraButtonCoords.width() + v.getWidth()) / 5));
	        	indj = (int)((e.getY() + params.topMargin - main.extraButtonCoords.top) /
   		  				   		  ((main.extraButtonCoords.height() + v.getHeight()) / 2));
	        	
	        	if (indi < 0)
	        		indi = 0;
	    		else if (indi > 4)
	    			indi = 4;
	    		if (indj < 0)
	    			indj = 0;
	    		else if (indj > 1)
	    			indj = 1;
	        	
	        	// Both moves read the binds before the swap below, so the dragged button glides to
	        	// the target cell and the target's occupant glides to the origin. Dropping on the
	        	// origin cell queues two moves of the same button; the second cancels the first
	        	// but has the same end point.
	        	moveTo(main.extraButtonPositions[oindi][oindj].bind, main.extraButtonPositions[indi][indj].x, main.extraButtonPositions[indi][indj].y);
	        	int tmpBind = main.extraButtonPositions[indi][indj].bind;
	        	moveTo(tmpBind, main.extraButtonPositions[oindi][oindj].x, main.extraButtonPositions[oindi][oindj].y);
	        	//exchanging coordinates
	        	
	        	main.extraButtonPositions[indi][indj].bind = main.extraButtonPositions[oindi][oindj].bind;
	        	// bind now records which button sits in each cell.
	        	main.extraButtonPositions[oindi][oindj].bind = tmpBind;

                // bpind is not exchanged, so it stays with the cell. Instead, the inds values at
                // the two cells' bpind are exchanged so they follow the buttons.
                int tmpI = main.inds[main.extraButtonPositions[indi][indj].bpind];
                main.inds[main.extraButtonPositions[indi][indj].bpind] = main.inds[main.extraButtonPositions[oindi][oindj].bpind];
                main.inds[main.extraButtonPositions[oindi][oindj].bpind] = tmpI;
	        	
	        	return true;
	        }
	    }
		else if (category == KeypadButtonCategory.NUMBER || category == KeypadButtonCategory.POINT)
		{
			// Number and point buttons use the 3x4 grid inside numberButtonCoords, with the same
			// steps as above.
			if (e.getAction() == android.view.MotionEvent.ACTION_DOWN) 
			{
	        	v.bringToFront();
	        	
	            originX = e.getX();
	            originY = e.getY();
	            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
        		oindi = (int)((float)(params.leftMargin - main.numberButtonCoords.left) /
        				   		  ((main.numberButtonCoords.width() + v.getWidth()) / 3));
        		oindj = (int)((float)(params.topMargin - main.numberButtonCoords.top) /
        				   		  ((main.numberButtonCoords.height() + v.getHeight()) / 4));

        		if (oindi < 0)
        			oindi = 0;
        		else if (oindi > 2)
        			oindi = 2;
        		if (oindj < 0)
        			oindj = 0;
        		else if (oindj > 3)
        			oindj = 3;
                return true;
	        }
			else if (e.getAction() == android.view.MotionEvent.ACTION_MOVE) 
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
				
				float deltaX = e.getX() - originX;
				float deltaY = e.getY() - originY;
	            float newX = params.leftMargin + deltaX;
	            float newY = params.topMargin + deltaY;

	            if (newX >= main.numberButtonCoords.left && 
	            	newX <= main.numberButtonCoords.right)
	            	params.leftMargin = (int)newX;
	            else if (newX < main.numberButtonCoords.left)
	            	 params.leftMargin = main.numberButtonCoords.left;
	            else if (newX > main.numberButtonCoords.right)
            		 params.leftMargin = main.numberButtonCoords.right;
	            
	            if (newY >= main.numberButtonCoords.top && 
		            newY <= main.numberButtonCoords.bottom)
	 	           	params.topMargin = (int)newY;
		         else if (newY < main.numberButtonCoords.top)
		        	 params.topMargin = main.numberButtonCoords.top;
		         else if (newY > main.numberButtonCoords.bottom)
		             params.topMargin = main.numberButtonCoords.bottom;
		         
		         v.setLayoutParams(params);
				
		         return true;
	        }
			else if (e.getAction() == android.view.MotionEvent.ACTION_UP)
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
	        	int indi, indj;

	        	indi = (int)((e.getX() + params.leftMargin - main.numberButtonCoords.left) /
   		  				   		  ((main.numberButtonCoords.width() + v.getWidth()) / 3));
	        	indj = (int)((e.getY() + params.topMargin - main.numberButtonCoords.top) /
   		  				   		  ((main.numberButtonCoords.height() + v.getHeight()) / 4));
	        	
	        	if (indi < 0)
	        		indi = 0;
	    		else if (indi > 2)
	    			indi = 2;
	    		if (indj < 0)
	    			indj = 0;
	    		else if (indj > 3)
	    			indj = 3;

                // Cell (2,3) cannot receive a drop, so the button is sent back to its starting
                // cell.
                if (indi == 2 && indj == 3) {
                    indi = oindi;
                    indj = oindj;
                }
	        	
	        	moveTo(main.numberButtonPositions[oindi][oindj].bind, main.numberButtonPositions[indi][indj].x, main.numberButtonPositions[indi][indj].y);
	        	int tmpBind = main.numberButtonPositions[indi][indj].bind;
	        	moveTo(tmpBind, main.numberButtonPositions[oindi][oindj].x, main.numberButtonPositions[oindi][oindj].y);
	        	//exchanging coordinates
	  	        	
	        	main.numberButtonPositions[indi][indj].bind = main.numberButtonPositions[oindi][oindj].bind;
	        	main.numberButtonPositions[oindi][oindj].bind = tmpBind;

                int tmpI = main.inds[main.numberButtonPositions[indi][indj].bpind];
                main.inds[main.numberButtonPositions[indi][indj].bpind] = main.inds[main.numberButtonPositions[oindi][oindj].bpind];
                main.inds[main.numberButtonPositions[oindi][oindj].bpind] = tmpI;
	        	
	        	return true;
	        }
	    }
		else if (category == KeypadButtonCategory.OPERATOR || category == KeypadButtonCategory.RESULT || 
				 category == KeypadButtonCategory.MEMORYBUFFER || v.getTag() == KeypadButton.SIGN)
		{
			// OPERATOR, RESULT, MEMORYBUFFER and SIGN buttons use the 3x5 grid inside
			// buttonCoords.
			if (e.getAction() == android.view.MotionEvent.ACTION_DOWN) 
			{
	        	v.bringToFront();
	        	
	            originX = e.getX();
	            originY = e.getY();
	            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
        		oindi = (int)((float)(params.leftMargin - main.buttonCoords.left) /
        				   		  ((main.buttonCoords.width() + v.getWidth()) / 3));
        		oindj = (int)((float)(params.topMargin - main.buttonCoords.top) /
        				   		  ((main.buttonCoords.height() + v.getHeight()) / 5));

        		if (oindi < 0)
        			oindi = 0;
        		else if (oindi > 2)
        			oindi = 2;
        		if (oindj < 0)
        			oindj = 0;
        		else if (oindj > 4)
        			oindj = 4;
                return true;
	        }
			else if (e.getAction() == android.view.MotionEvent.ACTION_MOVE) 
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
				
				float deltaX = e.getX() - originX;
				float deltaY = e.getY() - originY;
	            float newX = params.leftMargin + deltaX;
	            float newY = params.topMargin + deltaY;

	            if (newX >= main.buttonCoords.left && 
	            	newX <= main.buttonCoords.right)
	            	params.leftMargin = (int)newX;
	            else if (newX < main.buttonCoords.left)
	            	 params.leftMargin = main.buttonCoords.left;
	            else if (newX > main.buttonCoords.right)
            		 params.leftMargin = main.buttonCoords.right;
	            
	            if (newY >= main.buttonCoords.top && 
		            newY <= main.buttonCoords.bottom)
	 	           	params.topMargin = (int)newY;
		         else if (newY < main.buttonCoords.top)
		        	 params.topMargin = main.buttonCoords.top;
		         else if (newY > main.buttonCoords.bottom)
		             params.topMargin = main.buttonCoords.bottom;
		         
		         v.setLayoutParams(params);
				
		         return true;
	        }
			else if (e.getAction() == android.view.MotionEvent.ACTION_UP)
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
	        	int indi, indj;

	        	indi = (int)((e.getX() + params.leftMargin - main.buttonCoords.left) /
   		  				   		  ((main.buttonCoords.width() + v.getWidth()) / 3));
	        	indj = (int)((e.getY() + params.topMargin - main.buttonCoords.top) /
   		  				   		  ((main.buttonCoords.height() + v.getHeight()) / 5));
	        	
	        	if (indi < 0)
	        		indi = 0;
	    		else if (indi > 2)
	    			indi = 2;
	    		if (indj < 0)
	    			indj = 0;
	    		else if (indj > 4)
	    			indj = 4;

                // Column 0, rows 0 to 3 cannot receive a drop; a release there returns the button
                // to its origin.
                if (indi == 0 && indj < 4) {
                    indi = oindi;
                    indj = oindj;
                }

	        	moveTo(main.buttonPositions[oindi][oindj].bind, main.buttonPositions[indi][indj].x, main.buttonPositions[indi][indj].y);
	        	int tmpBind = main.buttonPositions[indi][indj].bind;
	        	moveTo(tmpBind, main.buttonPositions[oindi][oindj].x, main.buttonPositions[oindi][oindj].y);
	        	//exchanging coordinates
	        	
	        	main.buttonPositions[indi][indj].bind = main.buttonPositions[oindi][oindj].bind;
	        	main.buttonPositions[oindi][oindj].bind = tmpBind;

                int tmpI = main.inds[main.buttonPositions[indi][indj].bpind];
                main.inds[main.buttonPositions[indi][indj].bpind] = main.inds[main.buttonPositions[oindi][oindj].bpind];
                main.inds[main.buttonPositions[oindi][oindj].bpind] = tmpI;

	        	return true;
	        }
	    }

		// Unlisted buttons are not consumed, so the view's default touch handling still runs.
		return false;
	}

	/**
	 * Starts an animation for every button toward the x and y of the cell it is bound to. The
	 * extra grid is moved without a check; in the other two tables a negative bind marks a cell
	 * with no button and is skipped.
	 */
	private void setButtons() 
	{
			for (int i=0; i<5; i++)
			{
				for (int j=0; j<2; j++)
				{
					moveTo(main.extraButtonPositions[i][j].bind, main.extraButtonPositions[i][j].x, main.extraButtonPositions[i][j].y);
				}
			}

			for (int i=0; i<3; i++)
			{
				for (int j=0; j<5; j++)
				{
					if (main.buttonPositions[i][j].bind >= 0)
						moveTo(main.buttonPositions[i][j].bind, main.buttonPositions[i][j].x, main.buttonPositions[i][j].y);
				}
			}

            for (int i=0; i<3; i++)
				for (int j=0; j<4; j++)
                    if (main.numberButtonPositions[i][j].bind >= 0)
                        moveTo(main.numberButtonPositions[i][j].bind, main.numberButtonPositions[i][j].x, main.numberButtonPositions[i][j].y);
	}
	
	/**
	 * All animations share one Timer thread. Each task repeats every 10 ms until it cancels itself
	 * on arrival, or a newer move of the same button cancels it.
	 */
	private void moveTo(int buttonID, int x, int y)
	{
		// A TimerTask can be scheduled only once, so each move cancels the button's running task
		// and schedules a new one. This keeps two tasks from changing the same button's margins.
		if (tasks[buttonID] != null)
			tasks[buttonID].cancel();
		tasks[buttonID] = new MovingTask(buttonID, x, y);
		// The first step runs at once, then every 10 ms with fixed delay.
		moving.schedule(tasks[buttonID], 0, 10);
	}

    /**
     * One animation step per run: each margin moves 7 px toward its target, or snaps to it once
     * within 7 px.
     */
    private static class MovingTask extends TimerTask
    {
        private int buttonID;
        private int targetX, targetY;
        private RelativeLayout.LayoutParams params;

        MovingTask(int buttonID, int x, int y)
        {
            this.buttonID = buttonID;
            targetX = x;
            targetY = y;
            // Holds the view's own LayoutParams object from Main.buttons, so each run edits the
            // margins the button already uses.
            params = (RelativeLayout.LayoutParams)Main.buttons[buttonID].getLayoutParams();
        }

        public void run()
        {
            boolean ended = true;
            int xs = (targetX - params.leftMargin);
            int ys = (targetY - params.topMargin);

            if (Math.abs(xs) > 7)
            {
                ended = false;
                // xs * 7 / |xs| is +7 or -7. Example: margin 100 and target 120 give 107, 114,
                // then a gap of 6 snaps to 120.
                params.leftMargin = params.leftMargin + xs * 7 / Math.abs(xs);
            }
            else
                params.leftMargin = targetX;

            if (Math.abs(ys) > 7)
            {
                ended = false;
                params.topMargin = params.topMargin + ys * 7 / Math.abs(ys);
            }
            else
                params.topMargin = targetY;

            // Each step, including the final snap, is posted to Main.moveHandler with the button
            // id and the edited params.
            Message msg = new Message();
            msg.arg1 = buttonID;
            msg.obj = params;
            Main.moveHandler.sendMessage(msg);

            // Stops only when both axes have reached their targets, after the last step has been
            // posted.
            if (ended)
                this.cancel();
        }
    }
}
