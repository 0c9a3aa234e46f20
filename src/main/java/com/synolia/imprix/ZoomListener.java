/*
 * The sign of the delta picks in or out. Part scaling leaves the picture's zoom and offset alone.
 */
package com.synolia.imprix;

/**
 * Size slider: scales the selected part, or zooms the picture when no part is selected.
 */
final class ZoomListener implements ProjectListener {
	private final Main main;

	ZoomListener(Main main) {
		this.main = main;
	}

	@Override
	public void onChange(int delta) {
		Project project = main.project;
		PhotoLayer layer = project.getSelectedLayer();
		if (layer != null) {
			layer.adjustScale(delta > 0);
		} else {
			project.adjustZoom(delta > 0);
			// Re-clamps the offset after each zoom step, on this path only.
			project.clampOffset();
		}
		// Every step calls refresh; onRefresh redraws when the drag ends.
		project.refresh();
	}

	@Override
	public void onRefresh() {
		main.project.redraw();
	}
}
