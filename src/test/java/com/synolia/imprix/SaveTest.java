/*
 * Each test opens a 640 by 480 blue picture with its surface created, and destroys the surface
 * before it checks anything. The save tests type a name into the real SaveDialog and read the
 * results from the app's pictures folder. The last test edits two parts, checks the saved state's
 * size, recreates Main and compares each part field by field.
 */
package com.synolia.imprix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.widget.EditText;

import com.synolia.imprix.lite.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<Main> controller;
	private Main main;
	private File pictures;

	@Before
	public void open() throws Exception {
		controller = Pictures.shared(Pictures.jpeg(folder.newFile("shared.jpg"), 640, 480));
		main = controller.get();
		Pictures.surface(main.project, true);
		// The same folder SaveDialog gives to its listener.
		pictures = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	}

	private Dialog saveAs(String name) {
		shadowOf(main).clickMenuItem(R.id.itemSave);
		// The dialog the Save menu item just opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.saveName)).setText(name);
		dialog.findViewById(R.id.saveButton).performClick();
		return dialog;
	}

	@Test
	public void saveWritesAJpegOfThePicturesSize() {
		Dialog dialog = saveAs("holiday");
		Pictures.surface(main.project, false);
		assertFalse(dialog.isShowing());
		Bitmap saved = BitmapFactory.decodeFile(new File(pictures, "holiday.jpg").getPath());
		// The file has the picture's own size, not the view's.
		assertEquals(640, saved.getWidth());
		assertEquals(480, saved.getHeight());
	}

	@Test
	public void emptyNameIsRefusedAndTheDialogStays() {
		Dialog dialog = saveAs("  ");
		Pictures.surface(main.project, false);
		assertTrue(dialog.isShowing());
		assertEquals("Please enter a file name", ShadowToast.getTextOfLatestToast());
		// Nothing was written to the folder.
		assertEquals(0, pictures.list().length);
	}

	@Test
	public void shareShowsTheLiteNotice() {
		shadowOf(main).clickMenuItem(R.id.itemShare);
		Pictures.surface(main.project, false);
		assertEquals("Not available in Lite Version!", ShadowToast.getTextOfLatestToast());
		// The Lite build starts no chooser.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private static String describe(PhotoLayer layer) {
		Project.Param p = layer.param;
		// Turns a part into a string of its variant and all Param fields, so two parts compare in
		// one assertion.
		return Arrays.toString(new Object[] { layer.variant, p.picture, p.position, p.origin, p.scale, p.mirror,
				p.rotation, p.style });
	}

	@Test
	public void turningTheDeviceKeepsThePartsAndTheSelection() {
		// Destroyed before the edits, so no render thread runs while the state changes.
		Pictures.surface(main.project, false);
		main.partUButton.performClick();
		main.rightButton.performClick();
		main.partHButton.performClick();
		main.rotateCwButton.performClick();
		main.mirrorButton.performClick();
		// There are no buttons for scale, brightness or moves, so the layer is changed directly.
		main.project.getSelectedLayer().adjustScale(true);
		main.project.getSelectedLayer().adjustBrightness(false);
		main.project.getSelectedLayer().moveBy(10, 20);
		String h = describe(main.project.getSelectedLayer());
		main.partUButton.performClick();
		String u = describe(main.project.getSelectedLayer());
		// H is selected again so that the saved selection is 4.
		main.partHButton.performClick();

		// The saved state stays well within what a binder transaction carries.
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		// 100000 bytes is the limit this test sets for the parcelled state.
		assertTrue(parcel.dataSize() < 100000);
		parcel.recycle();

		// recreate saves the state, builds a new Main and restores the state into it, as turning
		// the device does.
		Main turned = controller.recreate().get();
		assertNotSame(main, turned);
		assertEquals(4, turned.project.getSelection());
		assertNotNull(turned.partHButton.getBackground());
		assertNull(turned.partUButton.getBackground());
		// The H part comes back selected with every field the same, and the U part, selected
		// below, also comes back unchanged.
		assertEquals(h, describe(turned.project.getSelectedLayer()));
		turned.partUButton.performClick();
		assertEquals(u, describe(turned.project.getSelectedLayer()));
	}
}
