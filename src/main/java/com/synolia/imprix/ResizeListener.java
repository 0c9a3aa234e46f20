/*
 * Only the delta's sign counts: any positive value is one step lighter, and zero or a negative
 * value is one step darker.
 */
package com.synolia.imprix;

/**
 * Colour slider: moves the selected part's style along the palette, whiter for a positive delta.
 */
final class ResizeListener implements ProjectListener {
	private final Main main;

	ResizeListener(Main main) {
		this.main = main;
	}

	@Override
	public void onChange(int delta) {
		PhotoLayer layer = main.project.getSelectedLayer();
		if (layer != null) {
			layer.adjustBrightness(delta > 0);
		}
		// Every step calls refresh, even with no part selected; the redraw comes from onRefresh
		// when the drag ends.
		main.project.refresh();
	}

	@Override
	public void onRefresh() {
		main.project.redraw();
	}
}
