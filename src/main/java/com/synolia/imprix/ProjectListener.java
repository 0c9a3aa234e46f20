/*
 * ZoomListener and ResizeListener implement it; each of them turns a delta's sign into one step.
 */
package com.synolia.imprix;

/**
 * Receives an ImSlider's drags: onChange with each step's delta, onRefresh when the drag ends.
 */
interface ProjectListener {
	void onChange(int delta);

	void onRefresh();
}
