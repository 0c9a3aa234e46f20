/*
 * Turns drags on an image into integer steps sent to a ProjectListener. Positions use raw screen
 * coordinates, and moves count along the view's longer axis. onRefresh follows the end of each
 * drag.
 */
package com.synolia.imprix;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImSlider extends ImageView {
	private PointF lastPoint = new PointF();
	private boolean dragging = false;
	/**
	 * Set on the first move in a view wider than it is tall, and never cleared.
	 */
	private boolean horizontal = false;
	private ProjectListener listener = null;
	
	public ImSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public final void setListener(ProjectListener listener) {
		this.listener = listener;
	}
	
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getRawX();
        float y = event.getRawY();

        switch (action) {
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// A listener must be set before any drag, as it is used here without a check.
				this.listener.onRefresh();
				dragging = false;
			}
			lastPoint.x = x;
			lastPoint.y = y;
			break;
		case MotionEvent.ACTION_DOWN:
			lastPoint.x = x;
			lastPoint.y = y;
			dragging = true;
			// Returning true on down keeps the following move and up events coming to this view.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
            	if (getHeight() < getWidth()) {
            		horizontal = true;
            	}
            	int delta;
            	if (horizontal) {
            		// Horizontal
            		delta = (int)(x - lastPoint.x);
            		// Moves of 10 pixels or less are held back: lastPoint only advances once the
            		// drag from it is reported, so a slow drag adds up.
            		if (Math.abs(delta) > 10) {
            			listener.onChange(delta);
            			lastPoint.x = x;
            			lastPoint.y = y;
            		}
            		return true;
            	} else {
            		// Vertical
            		delta = (int)(y - lastPoint.y);
                	// Vertical deltas are positive downward, since screen y grows down.
                	if (Math.abs(delta) > 10) {
                		listener.onChange(delta);
                		lastPoint.x = x;
                		lastPoint.y = y;
                	}
            		return true;
            	}
			}
			break;
        }
        return false;
	}

}
