/*
 * Surface view that owns the note-drawing thread for the lifetime of its surface. surfaceCreated
 * starts a new DrawThreadMakeNote seeded with any held image. surfaceDestroyed stops the thread,
 * keeps a copy of its overlay in image and waits for it to end. Touches, colour changes, clearing
 * and image reads are forwarded to the thread while it exists; otherwise setImage only stores the
 * bitmap for the next surface.
 */
package com.beltetro.calendarA.MakeNote;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class MyMakeNotesSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Bitmap held while no thread exists, handed to the next thread in surfaceCreated.
	 */
	private Bitmap image;

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		drawThread = new DrawThreadMakeNote(getHolder());
		if (image != null) {
			drawThread.setImage(image);
		}
		drawThread.setRunning(true);
		drawThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		drawThread.setRunning(false);
		if (image != null) {
			image.recycle();
		}
		// The overlay is copied so that a surface created again shows what was drawn.
		Bitmap drawn = drawThread.getBitmap();
		image = drawn != null ? drawn.copy(Bitmap.Config.ARGB_8888, false) : null;
		drawThread.clearBitmap();
		// join is retried until it returns without interruption, so this method only returns once
		// the thread has ended.
		while (retry) {
			try {
				drawThread.join();
				retry = false;
				drawThread = null;
				System.gc();
			} catch (InterruptedException e) {
				// we will try it again and again...
			}
		}
	}

	DrawThreadMakeNote drawThread;

	public MyMakeNotesSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);

		OnTouchListener lst = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MyMakeNotesSurfaceView.this.touch(event);
				return true;
			}
		};

		setOnTouchListener(lst);
	}

	/**
	 * Down and move keep painting at the new point, up ends the stroke, and other actions are
	 * ignored.
	 */
	public void touch(MotionEvent event) {
		if (drawThread != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) { // если первое нажатие, то включаем рисование
				drawThread.PaintData(true, event.getX(), event.getY());
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				drawThread.PaintData(true, event.getX(), event.getY());
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				drawThread.PaintData(false, event.getX(), event.getY());
			}
		}
	}

	/**
	 * Clears the thread's run flag before reading the overlay, so the draw loop ends after its
	 * current frame.
	 */
	public Bitmap getBitmap() {
		Bitmap temp = null;
		if (drawThread != null) {
			drawThread.setRunning(false);
			temp = drawThread.getBitmap();
		}

		return temp;
	}

	public void setImage(Bitmap image) {
		if (drawThread != null) {
			drawThread.setImage(image);
		} else {
			this.image = image;
		}
	}

	/**
	 * Resets the thread's overlay and also drops any held image, so a surface created later does
	 * not bring the old drawing back.
	 */
	public void clearBitmap() {
		if (drawThread != null) {
			drawThread.clearImage();
		}
		if (image != null) {
			image.recycle();
			image = null;
		}
	}

	public void setColor(int i) {
		if (drawThread != null) {
			drawThread.setColor(i);
		}
	}
}
