/*
 * Links SaveDialog to Main: the folder and name go straight to Main.saveToFile, unchecked here.
 */
package com.synolia.imprix;

/**
 * Saves the Project's image under the name chosen in SaveDialog.
 */
final class ImageSaveListener implements SaveNameListener {
	private final Main main;

	ImageSaveListener(Main main) {
		this.main = main;
	}

	@Override
	public void onSaveName(String dir, String fileName) {
		Main.saveToFile(main, dir, fileName);
	}
}
