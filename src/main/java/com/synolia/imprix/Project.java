/*
 * The picture is drawn first, then each existing part in index order, and a frame outline is drawn
 * around the selected one. A touch down hit-tests the parts in the opposite order, sets selection
 * and mode, and later moves drag only the selected part. Part buttons reach the same state through
 * selectLayer. saveState and restoreState carry every part's Param and the selection through a
 * Bundle.
 */
package com.synolia.imprix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;

/**
 * The picture with its five parts, one per variant, drawn in variant order over the source image.
 * Holds the data the parts read: the picture offsets, the palette and the last picture number.
 */
public class Project extends GraphicsImp {
	/**
	 * One part's placement and look.
	 */
	static final class Param {
		/**
		 * One grow turns a scale of 1 into 1.1, and one shrink turns it into about 0.909; they
		 * undo each other only up to float rounding.
		 */
		private static final float SCALE_STEP = 1.1f;
		int picture = 0;
		/**
		 * Null means the part is not placed yet. saveState writes NaN for it, and restoreState
		 * keeps it null.
		 */
		PointF position = null;
		PointF origin = new PointF(0, 0);
		float scale = 1;
		int mirror = 0;
		double rotation = 0;
		/**
		 * Integer halving starts a part in mid palette: 47 / 2 = 23.
		 */
		int style = PALETTE_SIZE / 2;

		void grow() {
			scale *= SCALE_STEP;
		}

		void shrink() {
			scale /= SCALE_STEP;
		}
	}

	private static final int PALETTE_SIZE = 47;
	private static final int VARIANTS = 5;
	// The last picture number of every part
	final int lastPicture = 2;
	// One {x, y} pixel offset per picture of each variant
	final int[][] uOffsets = { { 0, 0 }, { 0, 0 }, { 0, 0 } };
	final int[][] bOffsets = { { 0, 0 }, { 0, 0 }, { 0, 0 } };
	final int[][] gOffsets = { { 0, 0 }, { 0, 0 }, { 0, 0 } };
	final int[][] vOffsets = { { 0, 0 }, { 0, 0 }, { 0, 0 } };
	final int[][] hOffsets = { { 0, 0 }, { 0, 0 }, { 0, 0 } };
	// Tints from dark (style 0) to light (style 46)
	final int[] palette = new int[PALETTE_SIZE];
	/**
	 * Indexed by variant and null until the part's button is first pressed or a state restore
	 * fills it.
	 */
	private final PhotoLayer[] layers = new PhotoLayer[VARIANTS];
	/**
	 * -1 means no part is selected: drags pan the picture and the size slider zooms.
	 */
	private int selection = -1;

	public Project(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < PALETTE_SIZE; i++) {
			// Spreads 0..46 evenly over 0..255. For example, style 23 gives 23 * 255 / 46 = 127
			// and style 46 gives 255.
			int level = i * 255 / (PALETTE_SIZE - 1);
			palette[i] = Color.rgb(level, level, level);
		}
	}

	int getSelection() {
		return selection;
	}

	PhotoLayer getSelectedLayer() {
		return selection >= 0 ? layers[selection] : null;
	}

	/**
	 * Selects the part of this variant, creating it centred with its first picture when missing.
	 */
	void selectLayer(int variant) {
		// A part is created only when missing, so pressing its button again keeps its earlier
		// edits.
		if (layers[variant] == null) {
			layers[variant] = new PhotoLayer(this, variant, new Param());
		}
		selection = variant;
		redraw();
	}

	@Override
	protected void beforeDraw() {
		// The drawing buffer may not exist yet; then nothing is drawn at all.
		if (canvas == null) {
			return;
		}
		if (sourceBitmap != null) {
			canvas.drawBitmap(sourceBitmap, 0, 0, null);
		}
		// Later indexes cover earlier ones, which is why onTouchDown tests from the last index
		// down.
		for (PhotoLayer layer : layers) {
			if (layer != null) {
				layer.draw(canvas);
			}
		}
	}

	@Override
	protected void drawOverlay(Canvas canvas, int x, int y) {
		PhotoLayer layer = getSelectedLayer();
		if (layer != null && layer.bounds != null) {
			// The copy keeps the part's own bounds unchanged while the outline is shifted to where
			// the picture is shown.
			Rect outline = new Rect(layer.bounds);
			outline.offset(x, y);
			canvas.drawRect(outline, highlightPaint);
		}
	}

	/**
	 * Hit-tests the parts from the top down: a hit selects the part for editing, a miss clears the
	 * selection so that a drag pans the picture.
	 */
	@Override
	protected void onTouchDown(float mapX, float mapY, float screenX, float screenY) {
		lastTouchX = screenX;
		lastTouchY = screenY;
		// Reset before the loop, so a touch that misses every part deselects and pans.
		selection = -1;
		mode = EditMode.MOVE;
		// Going downward makes overlapping parts yield the one drawn on top.
		for (int i = VARIANTS - 1; i >= 0; i--) {
			PhotoLayer layer = layers[i];
			if (layer != null && layer.bounds != null && layer.bounds.contains((int) mapX, (int) mapY)) {
				selection = i;
				mode = EditMode.EDIT;
				// The touch point is stored in picture coordinates on the part that was hit.
				layer.anchor.set(mapX, mapY);
				break;
			}
		}
		// Redrawn even on a miss so that the old outline disappears.
		redraw();
	}

	@Override
	protected boolean onTouchMove(float x, float y) {
		PhotoLayer layer = getSelectedLayer();
		// With nothing selected no part moves here, but the event is still reported as handled.
		if (layer != null) {
			layer.moveBy(x, y);
			redraw();
		}
		return true;
	}

	/**
	 * Each part's Param is kept as {picture, position x, position y, origin x, origin y, scale, mirror,
	 * rotation, style}; a missing position is kept as NaN.
	 */
	void saveState(Bundle outState) {
		// The selection is stored under its own key. A missing part writes no key, so restoreState
		// leaves its slot null.
		outState.putInt("selection", selection);
		for (int i = 0; i < VARIANTS; i++) {
			if (layers[i] != null) {
				Param p = layers[i].param;
				// NaN stands for null because a double array can't hold null.
				float x = p.position == null ? Float.NaN : p.position.x;
				float y = p.position == null ? Float.NaN : p.position.y;
				// All nine values share one double array; ints and floats convert to double and
				// back without loss.
				outState.putDoubleArray("part" + i, new double[] { p.picture, x, y, p.origin.x, p.origin.y,
						p.scale, p.mirror, p.rotation, p.style });
			}
		}
	}

	void restoreState(Bundle state) {
		for (int i = 0; i < VARIANTS; i++) {
			// Each array must hold the nine values in saveState's order; a shorter one throws on
			// the indexes below.
			double[] values = state.getDoubleArray("part" + i);
			if (values != null) {
				Param p = new Param();
				p.picture = (int) values[0];
				// Only x is tested, because saveState writes NaN for x and y together.
				if (!Double.isNaN(values[1])) {
					p.position = new PointF((float) values[1], (float) values[2]);
				}
				p.origin.set((float) values[3], (float) values[4]);
				p.scale = (float) values[5];
				p.mirror = (int) values[6];
				p.rotation = values[7];
				p.style = (int) values[8];
				layers[i] = new PhotoLayer(this, i, p);
			}
		}
		// Falls back to -1 when the Bundle has no selection key.
		selection = state.getInt("selection", -1);
		redraw();
	}
}
