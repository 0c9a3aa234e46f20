/*
 * Dispatches each click by comparing the view against Main's button fields. A part button's index
 * in the array is also its variant, so the order must match Project's variants 0 to 4. A part
 * button selects that part, highlights it and shows the sliders. Any other button changes the
 * selected PhotoLayer and then redraws.
 */
package com.synolia.imprix;

import android.view.View;

/**
 * Main's ten buttons: the part buttons select (and create) a part, the edit buttons change the
 * selected one.
 */
final class MainClickListener implements View.OnClickListener {
	/**
	 * Added to or taken from the part's rotation per click: one clockwise click gives 15, and two
	 * anticlockwise clicks after it give -15.
	 */
	private static final int ROTATE_STEP = 15;
	private final Main main;

	MainClickListener(Main main) {
		this.main = main;
	}

	@Override
	public void onClick(View v) {
		// Any click cancels a pending second BACK, so the next BACK only warns again instead of
		// exiting.
		Main.resetBackPressed(main);
		Project project = main.project;
		// The order of Main.getButton: variants 0 to 4
		View[] partButtons = { main.partUButton, main.partBButton, main.partGButton, main.partVButton, main.partHButton };
		for (int variant = 0; variant < partButtons.length; variant++) {
			if (v == partButtons[variant]) {
				project.selectLayer(variant);
				Main.applySelection(main, variant);
				Main.showSliders(main, true);
				return;
			}
		}
		// The edit buttons need a selected part; with none they return before the redraw.
		PhotoLayer layer = project.getSelectedLayer();
		if (layer == null) {
			return;
		}
		if (v == main.leftButton) {
			layer.cycleImage(false);
		} else if (v == main.rightButton) {
			layer.cycleImage(true);
		} else if (v == main.rotateCcwButton) {
			layer.rotateBy(-ROTATE_STEP);
		} else if (v == main.rotateCwButton) {
			layer.rotateBy(ROTATE_STEP);
		} else if (v == main.mirrorButton) {
			layer.toggleFlip();
		}
		// Each change becomes visible only through this redraw.
		project.redraw();
	}
}
