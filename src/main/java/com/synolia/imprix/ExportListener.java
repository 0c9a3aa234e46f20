/*
 * ExportActions implements it and forwards both calls to Main.
 */
package com.synolia.imprix;

import java.io.File;

/**
 * Callbacks from the Project view to its host: a written image to share, and the end of a touch.
 */
interface ExportListener {
	void onShare(File file);

	void onRefresh();
}
