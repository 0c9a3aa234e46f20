/*
 * Project sets one of these on every touch down: EDIT after a hit on a part, MOVE after a miss.
 */
package com.synolia.imprix;

/**
 * What a drag on the Project view does: MOVE pans the picture, EDIT moves the selected part.
 */
enum EditMode {
	MOVE,
	EDIT
}
