/*
 * Provides an abstract surface view that draws through an offscreen bitmap buffer and a render
 * thread. The surface callbacks drive its lifecycle. surfaceCreated forces refreshLayout, which
 * resets the content to 800 by 800, rebuilds the buffer and centres it, and then marks the surface
 * ready. surfaceChanged only redraws, and surfaceDestroyed stops and joins the thread. Touch
 * events reach the subclass's handleTouch while the render thread's holder is locked. View size,
 * the buffer's canvas and the background drawable are static, so every instance shares them.
 */
package com.synolia.imprix;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

public abstract class Graphics extends SurfaceView implements SurfaceHolder.Callback {
	// View size
	protected static int viewWidth = 0;
	protected static int viewHeight = 0;
	protected Context context = null;
	/**
	 * Static canvas bound to the current buffer; recreateBuffer replaces it each time the buffer
	 * is rebuilt.
	 */
	protected static Canvas canvas = null;
	protected static Drawable backgroundDrawable= null;
	/**
	 * Size of the offscreen buffer in pixels; refreshLayout resets it to 800 by 800.
	 */
	protected int contentWidth = 800;
	protected int contentHeight = 800;
	protected Paint strokePaint = null;
	protected Paint textPaint  = null;
	protected Bitmap bitmap = null;
	/**
	 * startRenderThread replaces this once the thread has terminated, so code that synchronizes on
	 * it reads the field afresh each time.
	 */
	protected RenderThread renderThread = null; 
	protected float lastTouchX = 0, lastTouchY = 0;
	protected int offsetX = 0, offsetY = 0;
	protected float zoom = 1.0f;
	/**
	 * False until surfaceCreated has run refreshLayout, and false again after surfaceDestroyed;
	 * refreshLayout only rebuilds while it is false.
	 */
	public boolean surfaceReady = false;
	public boolean landscape = false;
	protected boolean pendingClick = false;
	
	
	
	public Graphics(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		getHolder().addCallback(this);
		renderThread = new RenderThread(this, getHolder(), this);
		setFocusable(true);
	    strokePaint = new Paint();
	    strokePaint.setDither(true);
	    strokePaint.setStyle(Paint.Style.STROKE);
	    strokePaint.setStrokeJoin(Paint.Join.ROUND);
	    strokePaint.setStrokeCap(Paint.Cap.ROUND);
	    strokePaint.setStrokeWidth(1);
	    strokePaint.setPathEffect(null);
	    strokePaint.setAntiAlias(true);
	    textPaint = new TextPaint();
	    textPaint.setAntiAlias(true);
	        
	    // Before layout these usually return 0; onMeasure supplies the real size.
	    viewWidth = getWidth();
	    viewHeight = getHeight();
	}
	
	
	protected abstract boolean handleTouch(MotionEvent event);
	
	
	/**
	 * After this the buffer is null, so nothing is drawn from it until recreateBuffer runs again.
	 */
	protected void releaseResources() {
		if (null != bitmap) {
			bitmap.recycle();
		}
		bitmap = null;
		if (backgroundDrawable != null) backgroundDrawable.setCallback(null);
		Runtime.getRuntime().gc();
	}

	
	public final void showLiteNotice() {
		Toast.makeText(context, "Not available in Lite Version!", Toast.LENGTH_LONG).show();
	}
	
	
	public final void showToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	

	/**
	 * Each call moves zoom by 0.1. A value above 10 is held at 10, and a value below 0.1 (float
	 * steps can leave it just above 0) is reset to 0.1.
	 */
	public final void adjustZoom(boolean zoomIn) {
		if (zoomIn) {
			zoom += 0.1f;
		} else {
			zoom -= 0.1f;
		}
		if (zoom < 0.1f) {
			zoom = 0.1f;
		} else if (zoom > 10) {
			zoom = 10f;
		}
	}
	
	
	protected final void recreateBuffer() {
    	if (null != bitmap) bitmap.recycle();
    	// ARGB_8888 uses 4 bytes per pixel, so the default 800 by 800 buffer takes 2,560,000
    	// bytes; a zero or negative content size makes createBitmap throw.
    	bitmap = Bitmap.createBitmap(contentWidth, contentHeight, Bitmap.Config.ARGB_8888);
    	canvas = new Canvas(bitmap);
    	redraw();
	}
	
	
	protected final void startRenderThread() {
		// A Java thread cannot be started twice, so a terminated one is replaced by a fresh thread
		// on the same holder.
		if (renderThread.getState() == Thread.State.TERMINATED) {
			renderThread = new RenderThread(this, getHolder(), this);
		}
		renderThread.requestDraw();
		renderThread.setRunning(true);
		// Only a new thread is started; calling start on one already started would throw
		// IllegalThreadStateException.
		if (renderThread.getState() == Thread.State.NEW) {
			renderThread.start();
		}
	}
	
	
	public final void redraw() {
		// Both redraw and refresh request a draw under the thread's monitor; redraw follows the
		// request with pause, refresh with resumeDrawing.
		synchronized (renderThread) {
			renderThread.requestDraw();
			renderThread.pause();
		}
	}
	
	
	public final void refresh() {
		synchronized (renderThread) {
			renderThread.requestDraw();
			renderThread.resumeDrawing();
		}
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the spec sizes whatever the measure mode and keeps the background covering the
		// whole view.
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		if (backgroundDrawable != null) backgroundDrawable.setBounds(0, 0, viewWidth, viewHeight);
		setMeasuredDimension(viewWidth, viewHeight);
	}
	
	
	public void refreshLayout(boolean force) {
		// A forced call clears surfaceReady so the rebuild below runs even on a surface that is
		// already ready.
		if (force) surfaceReady = false;
		if (!surfaceReady) {
	        // Init/reinit parameters
	        int orientation = this.getResources().getConfiguration().orientation;
	        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
	        	landscape = true;
	        } else {
	        	landscape = false;
	        }
			if (backgroundDrawable != null)  {
				backgroundDrawable.setAlpha(255);
				backgroundDrawable.setColorFilter(null);
				backgroundDrawable.setBounds(0, 0, viewWidth, viewHeight);
			}
		    contentWidth = 800;
		    contentHeight = contentWidth;
	    	recreateBuffer();
	        // Centres content smaller than the view: a view 1080 wide gives offsetX = (1080 - 800)
	        // / 2 = 140. Wider content leaves the offset as it was.
	        if (contentWidth < viewWidth) {
	        	offsetX = (viewWidth - contentWidth) / 2;
	        }
	        if (contentHeight < viewHeight) {
	        	offsetY = (viewHeight - contentHeight) / 2;
	        }
		}
    }
	
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Lock the render thread's holder while handling the event
    	synchronized (renderThread.getHolder()) {
    		return handleTouch(event);
    	}
    }
    
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	// Redraws only once the surface is ready; before that, surfaceCreated does the first
    	// layout.
    	if (surfaceReady) redraw();
    }

    
    public void surfaceCreated(SurfaceHolder holder) {
    	// Forced so the layout and buffer are rebuilt for every new surface before it is marked
    	// ready.
    	refreshLayout(true);
    	surfaceReady = true;
    }
    

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stop render thread
    	if (renderThread != null) {
	    	boolean retry = true;
	    	synchronized (renderThread) {
	            // Both changes are made while holding the thread's monitor, the same lock redraw
	            // and refresh use.
	            renderThread.setRunning(false);
	            renderThread.pause();
	        }
	        while (retry) {
	            try {
	            	// Interruptions are ignored and the join is retried, so this returns only once
	            	// the thread has ended.
	            	renderThread.join();
	                retry = false;
	            } catch (InterruptedException ex) {}
	        }
	        surfaceReady = false;
    	}
    }
    

}
