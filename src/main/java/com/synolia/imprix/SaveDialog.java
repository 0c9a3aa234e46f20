/*
 * The name is trimmed, refused when empty, and given a .jpg ending unless it already has one in
 * any case. The folder is created before the listener is called, and the dialog closes only after
 * the listener returns.
 */
package com.synolia.imprix;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.synolia.imprix.lite.R;

import java.io.File;

/**
 * Asks for a file name and hands the app's pictures folder and that name (with ".jpg") on to its
 * listener. An empty name is refused and the dialog stays open.
 */
final class SaveDialog extends Dialog implements View.OnClickListener {
	private final SaveNameListener listener;
	/**
	 * Set in onCreate; onClick depends on onCreate having run first.
	 */
	private EditText nameField = null;

	SaveDialog(Context context, SaveNameListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.save);
		setContentView(R.layout.save_dialog);
		nameField = (EditText) findViewById(R.id.saveName);
		findViewById(R.id.saveButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Trimming makes a name of only spaces count as empty, as SaveTest checks with two spaces.
		String name = nameField.getText().toString().trim();
		if (name.length() == 0) {
			Toast.makeText(getContext(), "Please enter a file name", Toast.LENGTH_SHORT).show();
			return;
		}
		// The test ignores case: "Photo.JPG" stays as it is, while "holiday" becomes
		// "holiday.jpg".
		if (!name.toLowerCase().endsWith(".jpg")) {
			name += ".jpg";
		}
		File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// Makes sure the folder exists before the listener writes into it; a folder that already
		// exists is left as it is.
		dir.mkdirs();
		listener.onSaveName(dir.getAbsolutePath(), name);
		dismiss();
	}
}
