/*
 * Runs Main under Robolectric with native graphics, so bitmaps hold real pixels that can be read
 * back. Each test opens a solid blue JPEG as a shared picture, then checks the sizes, the drawn
 * pixels and the render thread's life. Pictures.surface plays the surface callbacks before drawing
 * and after it.
 */
package com.synolia.imprix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Main open(int width, int height) throws Exception {
		// The picture goes to Main the way another app's Share would send it.
		return Pictures.shared(Pictures.jpeg(folder.newFile("shared.jpg"), width, height)).get();
	}

	@Test
	public void sharedPictureIsScaledDownAndSizesTheBuffer() throws Exception {
		Project project = open(2048, 1536).project;
		// A 2048 by 1536 picture comes out at 1024 by 768, with its aspect kept, and the drawing
		// buffer has the same size.
		assertEquals(1024, project.getSourceBitmap().getWidth());
		assertEquals(768, project.getSourceBitmap().getHeight());
		assertEquals(1024, project.bitmap.getWidth());
		assertEquals(768, project.bitmap.getHeight());
		// A shared stream that can't be read opens the picker instead.
		Main main = Pictures.shared(folder.newFile("broken.jpg")).get();
		assertEquals(37450, shadowOf(main).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void drawShowsThePictureAndTheSelectedPart() throws Exception {
		Main main = open(640, 480);
		Project project = main.project;
		// The surface must exist before the draw, and it is destroyed again afterwards so the
		// render thread ends.
		Pictures.surface(project, true);
		main.partUButton.performClick();
		Bitmap screen = Bitmap.createBitmap(project.getWidth(), project.getHeight(), Bitmap.Config.ARGB_8888);
		project.draw(new Canvas(screen));
		Pictures.surface(project, false);
		int picture = screen.getPixel(10, 10);
		// The ranges allow for JPEG loss around pure blue.
		assertTrue(Color.blue(picture) > 240 && Color.red(picture) < 16);
		// The part's triangle fills its lower left corner.
		android.graphics.Rect part = project.getSelectedLayer().bounds;
		assertNotEquals(picture, screen.getPixel(part.left + 4, part.bottom - 4));
		// The outline (cyan) crosses the picture (blue) at the part's upper right corner.
		assertTrue(Color.green(screen.getPixel(part.right, part.top)) > 100);
	}

	@Test
	public void renderThreadRunsWhileTheSurfaceExists() throws Exception {
		Project project = open(640, 480).project;
		Pictures.surface(project, true);
		// Creating the surface marks it ready and starts the thread; destroying it must end that
		// thread.
		assertTrue(project.surfaceReady);
		assertTrue(project.renderThread.isAlive());
		Pictures.surface(project, false);
		assertEquals(Thread.State.TERMINATED, project.renderThread.getState());
	}
}
