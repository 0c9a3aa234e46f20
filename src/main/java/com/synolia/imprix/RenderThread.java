/*
 * Must be marked running before it starts: with running false, run finds nothing to wait for and
 * returns at once. setRunning(false) ends the loop after at most one more frame. The host's
 * requestDraw, pause and resumeDrawing all wake the same wait loop.
 */
package com.synolia.imprix;

import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * Draws a view on its surface. Paused, it draws only when a draw is requested; resumed, it draws
 * on. The canvas is locked and drawn while holding the holder's monitor, so touch handling that
 * holds it never runs beside a frame. Its state is changed under its own monitor.
 */
final class RenderThread extends Thread {
	private final View view;
	private final SurfaceHolder holder;
	private boolean running = false;
	private boolean paused = true;
	/**
	 * Several requests made before the loop wakes give one frame. It is cleared before drawing, so
	 * a request made during a frame gives one more.
	 */
	private boolean drawRequested = false;

	RenderThread(View view, SurfaceHolder holder, Object owner) {
		super("RenderThread-" + owner.getClass().getSimpleName());
		this.view = view;
		this.holder = holder;
	}

	SurfaceHolder getHolder() {
		return holder;
	}

	synchronized void setRunning(boolean running) {
		this.running = running;
		// Wakes a waiting loop so that a stop takes effect without a draw request.
		notifyAll();
	}

	synchronized void requestDraw() {
		drawRequested = true;
		notifyAll();
	}

	synchronized void pause() {
		paused = true;
		notifyAll();
	}

	synchronized void resumeDrawing() {
		paused = false;
		notifyAll();
	}

	@Override
	public void run() {
		while (true) {
			synchronized (this) {
				try {
					// Sleeps only while it is running, paused and has nothing requested; any one
					// change ends the wait.
					while (running && paused && !drawRequested) {
						wait();
					}
				} catch (InterruptedException ex) {
					// An interrupt ends the thread, just as a stop does.
					return;
				}
				if (!running) {
					return;
				}
				// Cleared while the monitor is still held, so no request can slip in unseen
				// between the check and the clear.
				drawRequested = false;
			}
			// The canvas is locked outside this thread's own monitor, so the state setters never
			// wait for a frame.
			synchronized (holder) {
				// A surface that is not there yet gives no canvas: the frame is skipped.
				Canvas canvas = holder.lockCanvas();
				if (canvas != null) {
					try {
						view.draw(canvas);
					} finally {
						// The canvas is posted even when drawing throws, so the surface does not
						// stay locked.
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
	}
}
