/*
 * Opens a 1200 by 1100 blue picture as a shared image before every test. The tests then drive Main
 * through clicks, slider drags, raw touches on the Project view and key events, and check the
 * Param of the selected part, the zoom and the offsets. Touches are sent one event at a time, so
 * several moves can follow a single down.
 */
package com.synolia.imprix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.synolia.imprix.lite.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditingTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Main main;
	private Project project;

	@Before
	public void open() throws Exception {
		main = Pictures.shared(Pictures.jpeg(folder.newFile("shared.jpg"), 1200, 1100)).get();
		project = main.project;
	}

	/**
	 * Down time and event time are both "now", with no meta state.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * A drag is one down, a single move to the end point, and an up there.
	 */
	private static void drag(View view, float x, float y, float toX, float toY) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, toX, toY);
		touch(view, MotionEvent.ACTION_UP, toX, toY);
	}

	private Project.Param selected() {
		return project.getSelectedLayer().param;
	}

	@Test
	public void partButtonAddsACentredPartAndHighlightsItself() {
		// The edit buttons start hidden until a part is selected.
		assertEquals(View.GONE, main.findViewById(R.id.buttonsLayout).getVisibility());
		main.partVButton.performClick();
		assertEquals(3, project.getSelection());
		// A new part sits at the centre of the view, not of the picture.
		assertEquals(Graphics.viewWidth / 2, selected().position.x, 0);
		assertEquals(Graphics.viewHeight / 2, selected().position.y, 0);
		// 23 is PALETTE_SIZE / 2, the middle of the palette.
		assertEquals(23, selected().style);
		// A background on the button is the highlight, and null means not highlighted.
		assertNotNull(main.partVButton.getBackground());
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonsLayout).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.sliderColor).getVisibility());

		main.partUButton.performClick();
		assertEquals(0, project.getSelection());
		assertNull(main.partVButton.getBackground());
		assertNotNull(main.partUButton.getBackground());
	}

	@Test
	public void editButtonsChangeTheSelectedPart() {
		// With no part selected they change nothing.
		main.rightButton.performClick();
		assertNull(project.getSelectedLayer());

		main.partGButton.performClick();
		// Right steps the picture through 1 and 2 and then wraps to 0; left from 0 wraps back to
		// the last picture, 2.
		for (int i = 1; i <= 2; i++) {
			main.rightButton.performClick();
			assertEquals(i, selected().picture);
		}
		main.rightButton.performClick();
		assertEquals(0, selected().picture);
		main.leftButton.performClick();
		assertEquals(2, selected().picture);

		main.rotateCwButton.performClick();
		assertEquals(15, selected().rotation, 0);
		main.rotateCcwButton.performClick();
		main.rotateCcwButton.performClick();
		assertEquals(-15, selected().rotation, 0);

		main.mirrorButton.performClick();
		assertEquals(1, selected().mirror);
		main.mirrorButton.performClick();
		assertEquals(0, selected().mirror);
	}

	@Test
	public void slidersScaleAndTintThePartOrZoomThePicture() {
		View size = main.findViewById(R.id.sliderSize);
		View color = main.findViewById(R.id.sliderColor);
		// Dragging the size slider down by 30 with no part selected zooms in one step, from 1 to
		// 1.1.
		drag(size, 5, 100, 5, 130);
		assertEquals(1.1f, project.zoom, 0.001f);
		// Zooming out stops short of nothing.
		for (int i = 0; i < 15; i++) {
			drag(size, 5, 130, 5, 100);
			assertTrue(project.zoom > 0.05f);
		}
		drag(size, 5, 100, 5, 130);
		drag(size, 5, 100, 5, 130);
		for (int i = 0; i < 3; i++) {
			drag(size, 5, 130, 5, 100);
		}
		// Two steps in and three out end at 0.1, which shows that the fifteen steps out had
		// stopped at about 0.1, not below it.
		assertEquals(0.1f, project.zoom, 0.001f);

		main.partBButton.performClick();
		drag(size, 5, 100, 5, 130);
		// With a part selected, the same drag scales the part and leaves the zoom as it was.
		assertEquals(1.1f, selected().scale, 0.001f);
		drag(size, 5, 130, 5, 100);
		drag(size, 5, 130, 5, 100);
		assertEquals(1 / 1.1f, selected().scale, 0.001f);
		assertEquals(0.1f, project.zoom, 0.001f);
		drag(color, 5, 100, 5, 130);
		// Down on the colour slider makes the part lighter (23 to 24), and each drag up makes it
		// darker, ending at 22.
		assertEquals(24, selected().style);
		drag(color, 5, 100, 5, 70);
		drag(color, 5, 100, 5, 70);
		assertEquals(22, selected().style);
		// A slow drag adds its small moves up.
		touch(color, MotionEvent.ACTION_DOWN, 5, 100);
		for (int y = 104; y <= 112; y += 4) {
			touch(color, MotionEvent.ACTION_MOVE, 5, y);
		}
		assertEquals(23, selected().style);
	}

	@Test
	public void dragOnAPartMovesItAndOffThePartPans() {
		main.partHButton.performClick();
		float x = selected().position.x;
		float y = selected().position.y;
		// The drag starts on the part's centre, so the touch down hits it and turns on EDIT.
		drag(project, x, y, x + 20, y + 30);
		assertEquals(4, project.getSelection());
		assertEquals(EditMode.EDIT, project.mode);
		assertEquals(x + 20, selected().position.x, 0);
		assertEquals(y + 30, selected().position.y, 0);
		// Moves of less than a pixel add up, on a part and off every part.
		touch(project, MotionEvent.ACTION_DOWN, x + 20, y + 30);
		for (int i = 1; i <= 4; i++) {
			// Four moves of half a pixel sum to 2 pixels, which land on the part's position.
			touch(project, MotionEvent.ACTION_MOVE, x + 20 + i / 2f, y + 30);
		}
		touch(project, MotionEvent.ACTION_UP, x + 22, y + 30);
		assertEquals(x + 22, selected().position.x, 0);

		// A touch at 5,5 misses every part; dragging to -35,-25 pans by -40,-30.
		drag(project, 5, 5, -35, -25);
		assertEquals(-1, project.getSelection());
		assertEquals(EditMode.MOVE, project.mode);
		assertEquals(-40, project.offsetX);
		assertEquals(-30, project.offsetY);
		touch(project, MotionEvent.ACTION_DOWN, 5, 5);
		for (int i = 1; i <= 5; i++) {
			// Five moves of 0.4 pixels sum to 2 pixels, so offsetX goes from -40 to -42.
			touch(project, MotionEvent.ACTION_MOVE, 5 - i * 0.4f, 5);
		}
		touch(project, MotionEvent.ACTION_UP, 3, 5);
		assertEquals(-42, project.offsetX);
		// Deselecting by a touch clears the button highlight and hides the edit buttons when the
		// touch ends.
		assertNull(main.partHButton.getBackground());
		assertEquals(View.GONE, main.findViewById(R.id.buttonsLayout).getVisibility());
	}

	@Test
	public void secondBackExitsUnlessAButtonWasClickedBetween() {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(down);
		main.dispatchKeyEvent(up);
		// The first BACK only warns.
		assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
		main.partUButton.performClick();
		main.dispatchKeyEvent(down);
		main.dispatchKeyEvent(up);
		// The click in between cancelled the warning, so this BACK only warns again.
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(down);
		main.dispatchKeyEvent(up);
		assertTrue(main.isFinishing());
	}
}
