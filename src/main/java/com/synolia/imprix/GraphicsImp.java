/*
 * Adds a source image to the buffered surface and lets the user pan, zoom and edit it.
 * setSourceBitmap downsamples large images, sizes the content to the image and rebuilds the
 * buffer. refreshLayout reapplies the image after each forced layout and restarts the render
 * thread. handleTouch maps screen points into content coordinates through zoom and offset; in EDIT
 * mode it passes them to the subclass's onTouchDown and onTouchMove, and otherwise it pans. onDraw
 * scales the canvas by zoom, draws the buffer at the offset and lets the subclass draw its
 * overlay, and saveImage writes a captioned JPEG copy.
 */
package com.synolia.imprix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.synolia.imprix.lite.R;

import java.io.File;
import java.io.FileOutputStream;

public abstract class GraphicsImp extends Graphics {
	// Active image fields
	protected ExportListener saveListener = null;
	protected Paint highlightPaint = null;
	protected TextPaint labelPaint  = null;
	protected Bitmap sourceBitmap = null;
	protected EditMode mode = EditMode.MOVE;
	/**
	 * labelPaint is sized from this value: 10 + 4 gives 14.
	 */
	private int textSize = 10;
	
	
	public GraphicsImp(Context context, AttributeSet attrs) {
		super(context, attrs);
		highlightPaint = new Paint();
		highlightPaint.setStrokeWidth(1.5f);
		highlightPaint.setColor(getResources().getColor(R.color.mover));
		highlightPaint.setDither(true);
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setAntiAlias(true);
	    labelPaint = new TextPaint();
	    labelPaint.setTextSize(this.textSize + 4);
	    labelPaint.setColor(0xFFFF0000);
	    labelPaint.setAntiAlias(true);
	    // textPaint comes from the Graphics constructor; it is restyled here for the caption that
	    // saveImage draws.
	    if (textPaint != null) {
		    textPaint.setShadowLayer(2, 0, 0, 0xFF000000);
		    textPaint.setColor(0xFFFFFF00);
		    textPaint.setTextSize(22);
		    textPaint.setTextAlign(Paint.Align.LEFT);
	    }
	}


	protected abstract void beforeDraw();
	
	
	protected abstract void drawOverlay(Canvas canvas, int x, int y);


	protected abstract void onTouchDown(float mapX, float mapY, float screenX, float screenY);
	
	
	protected abstract boolean onTouchMove(float x, float y);
	
	
	public final void setSaveListener(ExportListener listener) {
		saveListener = listener;
	}
	
	
	final Bitmap getSourceBitmap() {
		return sourceBitmap;
	}
	
	
	public void saveImage(String workDir, String fileName, boolean lightNox) {
		// When lightNox is set only the notice is shown, so the code below runs only for a save
		// into workDir.
		if (lightNox) {
			showLiteNotice();
			return;
		}
		try {
			File file = null;
			if (lightNox) {
				file = File.createTempFile("imp", ".jpg");
			} else {
				File dir = new File(workDir);
				file = new File(dir, fileName);
			}
			FileOutputStream fos = new FileOutputStream(file);
			// The caption goes onto a mutable copy, so the on-screen buffer stays without it.
			Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
			Canvas canvas = new Canvas(copy);
		    // A buffer 800 wide gets a 22 pixel caption; one 500 wide or less gets 16.
		    if (bitmap.getWidth() > 500) textPaint.setTextSize(22);
		    else textPaint.setTextSize(16);
		    canvas.drawText("Created with IMPRIX Lite (Free version)", 20, bitmap.getHeight() - 20, textPaint);
			// Written at JPEG quality 90; any failure from opening the file to closing it is
			// caught below and shown as a toast.
			copy.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
			copy.recycle();
			if (lightNox && saveListener != null) {
				saveListener.onShare(file);
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
			showToast("Error: " + ex.getLocalizedMessage());
		}
		return;
	}
	
	
	/**
	 * Passing the current bitmap skips the reload but still resizes the content and rebuilds the
	 * buffer. A different bitmap recycles the old source, and scaling also recycles the bitmap
	 * passed in, so callers must not use either one afterwards. Null gives a blank 300 by 400
	 * image.
	 */
	public final void setSourceBitmap(Bitmap newBitmap) {
		if (sourceBitmap != newBitmap) {
			// Release old bitmap if any
			if (null != sourceBitmap) {
				sourceBitmap.recycle();
				sourceBitmap = null;
			}
			// Erase old data
			releaseResources();
			// Load image
			if (null == newBitmap) {
				sourceBitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_4444);
			} else {
				// Compute scale factor
				int width = newBitmap.getWidth();
				int height = newBitmap.getHeight();
	            int scale = calcSampleSize(width, height);
				// Resize bitmap if scaling is required
				if (scale != 1) {
					// A 3000 by 2000 image gets scale 2 from calcSampleSize and becomes 1500 by
					// 1000.
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(
							newBitmap, width / scale, height / scale, false);
					newBitmap.recycle();
					newBitmap = scaledBitmap;
				}
				sourceBitmap = newBitmap;
			}
			// Zoom resets only when the image changes.
			zoom = 1;
		}
		// Recreate buffer 
		if (null != sourceBitmap) {
			contentWidth = sourceBitmap.getWidth();
			contentHeight = sourceBitmap.getHeight();
			recreateBuffer();
		}
	}
	
	
	@Override
	public final void refreshLayout(boolean force) {
		// A forced super call sets the content to 800 by 800; passing the same source bitmap back
		// restores the image's own size.
		super.refreshLayout(force);
		if (force) {
			// Layout has been changed
			setSourceBitmap(sourceBitmap);
			// clampOffset then replaces the centring that was computed for 800 by 800 content.
			clampOffset();
			startRenderThread();
		}
	}

	
    @Override
    protected final boolean handleTouch(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        // A screen point maps to content as x / zoom less the offset. Centred content keeps its
        // offset in content units and larger content keeps it in screen pixels, hence the division
        // below. With zoom 2, offsetX -200 and x 100: 50 - (-100) = 150.
        float mappedX = x / zoom;
        float mappedY = y / zoom;
		float absX, absY;
		if (contentWidth * zoom < viewWidth) absX = mappedX - offsetX;
		else absX = mappedX - offsetX / zoom;
		if (contentHeight * zoom < viewHeight) absY = mappedY - offsetY;
		else absY = mappedY - offsetY / zoom;
		
    	switch (action) {
        case MotionEvent.ACTION_DOWN:
        	onTouchDown(absX, absY, x, y);
        	return true;
		case MotionEvent.ACTION_UP:
			saveListener.onRefresh();
			// In EDIT mode a lift redraws and consumes the event; otherwise it clears pendingClick
			// and is not consumed.
			if (EditMode.EDIT == mode) {
				redraw();
				return true;
			} else {
				if (pendingClick) {
					pendingClick = false;
				}
			}
            return false;
		case MotionEvent.ACTION_MOVE:
			if (EditMode.EDIT == mode) {
				return this.onTouchMove(absX, absY);
			}
			// The rounded delta is added to the last point, so the rounding error carries into the
			// next move instead of building up.
			int dx = Math.round(x - lastTouchX);
			int dy = Math.round(y - lastTouchY);
			offsetX += dx;
			offsetY += dy;
			clampOffset();
			lastTouchX += dx;
			lastTouchY += dy;
			redraw();
	        return false;
    	}
	    return false;
	}
    

	/**
	 * Content narrower than the view at this zoom is centred in content units, because onDraw
	 * scales before drawing. With view 1080, content 800 and zoom 0.5 this gives (1080 - 400) / 1
	 * = 680, drawn at 340 screen pixels. Wider content keeps its offset between viewWidth -
	 * contentWidth * zoom and 0, so no gap shows at either edge; content 800 at zoom 2 in a 1080
	 * view allows -520 to 0.
	 */
	protected final void clampOffset() {
		if (contentWidth * zoom < viewWidth) offsetX = (int) ((viewWidth - contentWidth * zoom) / (zoom * 2));
		else offsetX = Math.max(viewWidth - (int) (contentWidth * zoom), Math.min(0, offsetX));
		if (contentHeight * zoom < viewHeight) offsetY = (int) ((viewHeight - contentHeight * zoom) / (zoom * 2));
		else offsetY = Math.max(viewHeight - (int) (contentHeight * zoom), Math.min(0, offsetY));
    }
    
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	// Grey shows around content that does not fill the view.
    	if (contentWidth * zoom < viewWidth || contentHeight * zoom < viewHeight) {
    		canvas.drawColor(Color.LTGRAY);
    	}
    	canvas.save();
    	if (zoom != 1) {
    		canvas.scale(zoom, zoom);
    	}
    	beforeDraw();
    	int x = offsetX;
    	int y = offsetY;
    	// Screen pixel offsets become content units for the scaled canvas.
    	if (contentWidth * zoom > viewWidth) x = (int) (offsetX / zoom);
    	if (contentHeight * zoom > viewHeight) y = (int) (offsetY / zoom);
    	if (null != bitmap) canvas.drawBitmap(bitmap, x, y, null);
    	drawOverlay(canvas, x, y);
        canvas.restore();
    }
    

	/**
	 * Each halving needs both sides to be at least 1024, so a scaled result keeps its shorter side
	 * between 512 and 1023. 4000 by 3000 halves twice to 1000 by 750 and returns 4; a side under
	 * 1024 returns 1.
	 */
	public static int calcSampleSize(int width, int height) {
		int scale = 1;
        while (width / 2 >= 512 && height / 2 >= 512) {
            width /= 2;
            height /= 2;
            scale *= 2;
        }
        return scale;
	}


}
