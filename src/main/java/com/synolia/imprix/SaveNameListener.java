/*
 * ImageSaveListener implements it; the name always ends in .jpg, in some case.
 */
package com.synolia.imprix;

/**
 * Called by SaveDialog with the folder and the file name to save the image under.
 */
interface SaveNameListener {
	void onSaveName(String dir, String fileName);
}
