/*
 * Asserts nothing and only reports. The image is read from the "image" system property. With an
 * image, the surface callbacks are played by hand, the main looper is drained, and the surface's
 * content is painted with the window's views on top into one PNG. The surface is destroyed at the
 * end so the render thread ends with the run.
 */
package com.synolia.imprix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host (README: mvn -B test -Dtest=Launch -Dimage=PATH).
 * With an image, Main opens it as a picture shared by another app and the screen is written to
 * target/screen.png; without one, Main starts as the launcher does and the activity it brings to
 * the front is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		String image = System.getProperty("image");
		if (image == null) {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
			// With no shared picture, Main starts another activity at once; its class name is what
			// gets printed.
			System.out.println("In front: " + shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			return;
		}
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/*")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image)));
		Main main = Robolectric.buildActivity(Main.class, share).setup().get();
		Project project = main.project;
		// Robolectric's surface never reports itself: play its callbacks as a real one would.
		SurfaceHolder holder = project.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(project).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			// Created and then changed with the view's own size, the order a real surface reports
			// in.
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, project.getWidth(), project.getHeight());
		}
		// Runs work posted to the main thread, so the views are laid out before they are painted.
		shadowOf(Looper.getMainLooper()).idle();
		// The surface lies below the window: paint what it shows, then the window over it.
		View root = main.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		int[] at = new int[2];
		project.getLocationInWindow(at);
		// The Project view paints at its place in the window, and the shift is undone before the
		// window is painted.
		canvas.translate(at[0], at[1]);
		project.draw(canvas);
		canvas.translate(-at[0], -at[1]);
		// Without the window background, painting the window would cover the picture just drawn.
		main.getWindow().setBackgroundDrawable(null);
		root.draw(canvas);
		File out = new File("target/screen.png");
		// PNG quality is ignored, since the format is lossless.
		try (FileOutputStream stream = new FileOutputStream(out)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screen " + screen.getWidth() + "x" + screen.getHeight() + " written to " + out.getAbsolutePath());
		// Destroying the surface stops the render thread that surfaceCreated started.
		for (SurfaceHolder.Callback callback : shadowOf(project).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
	}
}
