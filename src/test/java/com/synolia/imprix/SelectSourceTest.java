/*
 * Robolectric tests that drive Main through the SelectSource picker it launches, for both the file
 * and the camera path. start builds Main, and openedPicker takes the picker request Main queued,
 * checks its target and request code, and builds the picker from that same intent. The shared
 * fields controller, main, pickerRequest and picker are overwritten each time Main reopens the
 * picker. A button click must queue the other app's request before answer takes it, plays back the
 * result, then forwards the picker's result to Main.
 */
package com.synolia.imprix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import com.synolia.imprix.lite.R;

import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectSourceTest {
	/**
	 * Picked files are created here, so its root is the WorkDir the picker is expected to report
	 * and Main to pass back when reopening.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Android hands a file:// EXTRA_OUTPUT of an app that targets an old SDK to the media store to
	 * scan; this one gives the file's own Uri back.
	 */
	public static final class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String authority, String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Returns the Uri of whatever path arrives in arg under EXTRA_STREAM; the capture test
			// relies on this to get back a file Uri for its output path.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private ActivityController<Main> controller;
	private Main main;
	/**
	 * Main's receiveResult is matched against this request's intent, so it must be the one Main
	 * actually started.
	 */
	private ShadowActivity.IntentForResult pickerRequest;
	private SelectSource picker;

	/** Starts Main as the launcher does and the picker that it opens. */
	private void start() {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		openedPicker();
	}

	private void openedPicker() {
		pickerRequest = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SelectSource.class.getName(), pickerRequest.intent.getComponent().getClassName());
		assertEquals(37450, pickerRequest.requestCode);
		picker = Robolectric.buildActivity(SelectSource.class, pickerRequest.intent).setup().get();
	}

	/** Plays the other app's answer to the picker, then hands the picker's result to Main. */
	private void answer(Intent result) {
		// Uses get rather than peek so the request is consumed; the tests only peeked at it after
		// the click.
		ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
		shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, result);
		// The picker must finish after one answer, otherwise its result would never reach Main.
		assertTrue(picker.isFinishing());
		shadowOf(main).receiveResult(pickerRequest.intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
	}

	@Test
	public void backingOutOfTheFirstPickerClosesMain() {
		start();
		// Backing out leaves the picker with RESULT_CANCELED and no data, which Main answers by
		// finishing.
		picker.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		shadowOf(main).receiveResult(pickerRequest.intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void pickedFileIsLoadedAndOpenReopensThePicker() throws Exception {
		start();
		File picture = Pictures.jpeg(folder.newFile("picked.jpg"), 640, 480);
		picker.fileButton.performClick();
		// Peeked, not taken, so answer can still consume this request.
		Intent chooser = shadowOf(picker).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		answer(new Intent().setData(Uri.fromFile(picture)));
		// The default -1 tells a missing extra apart from the 0 a file pick sets.
		assertEquals(0, shadowOf(picker).getResultIntent().getIntExtra("FromCamera", -1));
		assertEquals(folder.getRoot().getPath(), shadowOf(picker).getResultIntent().getStringExtra("WorkDir"));
		assertEquals(640, main.project.getSourceBitmap().getWidth());
		assertEquals(480, main.project.getSourceBitmap().getHeight());
		assertFalse(main.isFinishing());

		shadowOf(main).clickMenuItem(R.id.itemOpen);
		openedPicker();
		assertEquals(folder.getRoot().getPath(), pickerRequest.intent.getStringExtra("WorkDir"));
		// A picked file that can't be read opens the picker again.
		picker.fileButton.performClick();
		// newFile leaves broken.jpg empty, so it cannot be decoded and Main opens the picker once
		// more, as openedPicker checks.
		answer(new Intent().setData(Uri.fromFile(folder.newFile("broken.jpg"))));
		openedPicker();
	}

	@Test
	public void photoIsLoadedAndItsFileDeleted() throws Exception {
		// Without a provider under the media store authority, the capture's file Uri would have
		// nothing to resolve against.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		start();
		picker.cameraButton.performClick();
		Intent capture = shadowOf(picker).peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(picker.getExternalCacheDir(), photo.getParentFile());
		// Plays the camera by writing a 600 by 400 JPEG to the requested output path.
		Pictures.jpeg(photo, 600, 400);
		// A camera answer carries no data; the picture is read from the output file instead.
		answer(new Intent());
		assertEquals(1, shadowOf(picker).getResultIntent().getIntExtra("FromCamera", -1));
		assertEquals(600, main.project.getSourceBitmap().getWidth());
		assertFalse(photo.exists());
		// Turning the device keeps the photo, which no file holds any more.
		assertEquals(600, controller.recreate().get().project.getSourceBitmap().getWidth());
	}
}
