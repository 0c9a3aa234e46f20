/*
 * Holds only a Main reference and reaches into Main's fields and static helpers. The shared file's
 * path is stored in Main.cameraFile before the chooser starts, so Main can find it again when the
 * result comes back.
 */
package com.synolia.imprix;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Main's side of the Project view: shares a written image and re-syncs the buttons after a touch.
 */
final class ExportActions implements ExportListener {
	private final Main main;

	ExportActions(Main main) {
		this.main = main;
	}

	/**
	 * Main deletes the file when the chooser returns under request 37451.
	 */
	@Override
	public void onShare(File file) {
		main.cameraFile = file.getAbsolutePath();
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		// The request code is what lets Main's result handling tell this chooser apart from its
		// other requests.
		main.startActivityForResult(Intent.createChooser(share, "Share"), 37451);
	}

	@Override
	public void onRefresh() {
		// The selection is read again because onTouchDown may have changed it: a miss sets it to
		// -1, and then false goes to showSliders.
		int selection = main.project.getSelection();
		Main.applySelection(main, selection);
		Main.showSliders(main, selection >= 0);
	}
}
