/*
 * jpeg writes the file with the JDK's ImageIO, because Android's encoder is not needed for a test
 * input. shared builds Main and runs it through setup, so the picture is already open when the
 * controller returns. surface must be called with true before drawing or saving, and with false
 * afterwards so the render thread ends.
 */
package com.synolia.imprix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * What the tests share: a solid JPEG to open, Main started as another app's Share starts it, and
 * the surface callbacks that Robolectric's surface never makes by itself.
 */
final class Pictures {
	/**
	 * The colour that DrawingTest checks for at the picture's corner.
	 */
	static final int BLUE = 0x0000FF;

	static File jpeg(File file, int width, int height) throws Exception {
		// RGB with no alpha, because JPEG stores none.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(BLUE));
		g.fillRect(0, 0, width, height);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	static ActivityController<Main> shared(File picture) {
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/*")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
		// setup takes the activity through creation, start and resume.
		return Robolectric.buildActivity(Main.class, share).setup();
	}

	static void surface(Project project, boolean created) {
		SurfaceHolder holder = project.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(project).getFakeSurfaceHolder().getCallbacks()) {
			if (created) {
				callback.surfaceCreated(holder);
				// surfaceChanged follows surfaceCreated with the view's size, as a real surface
				// reports it.
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, project.getWidth(), project.getHeight());
			} else {
				callback.surfaceDestroyed(holder);
			}
		}
	}
}
