/*
 * Routes clicks from the host's camera button to its camera launch, and from its file button to a
 * system chooser for any image, whose result returns to the host tagged PICK_REQUEST.
 */
package com.synolia.imprix;

import android.content.Intent;
import android.view.View;

final class PickImageClickListener implements View.OnClickListener {
    final SelectSource host;

    PickImageClickListener(SelectSource aHost) {
        host = aHost;
    }

    @Override
    public final void onClick(View v) {
        // Views are matched by reference, so clicks from any other view do nothing.
        if (v == host.cameraButton) {
            host.launchCamera();
        } else if (v == host.fileButton) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            host.startActivityForResult(Intent.createChooser(intent, "Select Picture"), SelectSource.PICK_REQUEST);
        }
    }
}
