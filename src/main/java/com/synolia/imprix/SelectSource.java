/*
 * Both buttons share one PickImageClickListener, which starts either the file pick or
 * launchCamera. onActivityResult turns the returned picture into a file path and hands it back to
 * the caller, then finishes. A result that is not OK, or that yields no path, returns without
 * finishing, so the picker stays open for another try.
 */
package com.synolia.imprix;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.synolia.imprix.lite.R;

import java.io.File;

/**
 * The source picker: a picture file or a new photo. Returns FileName, WorkDir and FromCamera to
 * Main; backing out returns RESULT_CANCELED.
 */
public class SelectSource extends Activity {
	/**
	 * Package-visible so it can be used outside this class; onActivityResult expects file picks
	 * under this code.
	 */
	static final int PICK_REQUEST = 37452;
	private static final int CAMERA_REQUEST = 37453;
	View cameraButton = null;
	View fileButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_source);
		cameraButton = findViewById(R.id.cameraButton);
		fileButton = findViewById(R.id.fileButton);
		PickImageClickListener listener = new PickImageClickListener(this);
		cameraButton.setOnClickListener(listener);
		fileButton.setOnClickListener(listener);
	}

	/**
	 * The camera app writes the photo to a fixed file in the app's cache folder.
	 */
	private File cameraFile() {
		// One fixed name, so every new photo replaces the one before it.
		return new File(getExternalCacheDir(), "camera.jpg");
	}

	void launchCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes to the file, so no image comes back in the result
		// Intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile()));
		startActivityForResult(intent, CAMERA_REQUEST);
	}

	/**
	 * A file Uri's path, or a content Uri's path from the MediaStore DATA column.
	 */
	private String pathOf(Uri uri) {
		// A file Uri already carries the path.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		// A null cursor or an empty result leaves the path null, and onActivityResult then returns
		// without a result.
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or photo leaves this activity open.
		if (resultCode != RESULT_OK) {
			return;
		}
		String path = null;
		int fromCamera = 0;
		// File picks need the returned Uri, while the camera needs nothing from data because the
		// file's place is fixed.
		if (requestCode == PICK_REQUEST && data != null && data.getData() != null) {
			path = pathOf(data.getData());
		} else if (requestCode == CAMERA_REQUEST) {
			path = cameraFile().getAbsolutePath();
			fromCamera = 1;
		}
		// Without a path no result is set and the activity stays open.
		if (path == null) {
			return;
		}
		Intent result = new Intent();
		result.putExtra("FileName", path);
		// WorkDir is the folder that holds the chosen picture.
		result.putExtra("WorkDir", new File(path).getParent());
		// 1 marks a camera photo and 0 a picked file.
		result.putExtra("FromCamera", fromCamera);
		setResult(RESULT_OK, result);
		finish();
	}
}
