/*
 * Background render loop for the note screen: it draws the calendar page for the day before the
 * stored CurrentDate, centred on a black surface, with a transparent overlay bitmap on top that
 * collects the user's strokes. The UI thread feeds touch positions through PaintData, and each
 * frame drawForward extends the stroke on the overlay before the overlay is drawn. setImage can
 * seed the overlay before the loop starts, and getBitmap, clearBitmap and clearImage let the owner
 * read, discard or reset it. runFlag, set through setRunning, ends the loop.
 */
package com.beltetro.calendarA.MakeNote;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.SurfaceHolder;

import com.beltetro.calendarA.CalendarApplication;
import com.beltetro.calendarA.Painter;

import java.util.Date;

class DrawThreadMakeNote extends Thread {

	private final Object sync = new Object();
    /**
     * True at first and after any drawn segment, false after clearBitmap; while it is false
     * getBitmap returns null, so a cleared overlay that was not drawn on again reads as empty.
     */
    public boolean IsWasPainted = true;


	/**
	 * Offsets of the overlay's top-left corner on the surface, subtracted in PaintData to turn
	 * touch coordinates into overlay coordinates.
	 */
	private int xCorrection;
	private int yCorrection;

	private boolean runFlag = false;
	private SurfaceHolder surfaceHolder;
	private Paint pnt;

	private long prevTime;
	private boolean isPaint;
	private float curX;
	private float curY;
	/**
	 * -1 marks that no stroke is in progress, so the next point starts a fresh line instead of
	 * joining the previous stroke.
	 */
	private float oldX = -1;
	private float oldY = -1;
	private Bitmap forw;

	public DrawThreadMakeNote(SurfaceHolder surfaceHolder) {
		this.surfaceHolder = surfaceHolder;
		prevTime = System.currentTimeMillis();

		pnt = new Paint();
	}

	public void setRunning(boolean run) {
		synchronized (surfaceHolder) {
			runFlag = run;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		surfaceHolder = null;
	}

	@Override
	public void run() {
		Date dt = new Date();
		dt.setTime(CalendarApplication.getInstance().getSettings().CurrentDate.getTime() - 86400000L);

		Canvas canvas = surfaceHolder.lockCanvas(null);

		// Only the shorter side is passed to the painter, the width in portrait and the height in
		// landscape, before the page is rendered.
		if (canvas.getHeight() > canvas.getWidth()) {
			CalendarApplication.getInstance().getPainter().setWidth(canvas.getWidth());
		} else {
			CalendarApplication.getInstance().getPainter().setHeight(canvas.getHeight());
		}

		painter().setMakeNoteFlag(false);
		Bitmap back = painter().getBitmap(dt, Painter.WHOLESHEET, false);
		CalendarApplication.getInstance().getPainter().setMakeNoteFlag(true);

		// setImage may already have created and filled the overlay, in which case that overlay is
		// kept.
		if (forw == null) {
			forw = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Config.ARGB_8888);
		}

		yCorrection = (canvas.getHeight() - forw.getHeight());
		xCorrection = (canvas.getWidth() - forw.getWidth());

		// Example: a 1080-wide canvas and a 1000-wide page give centerX 40, so a touch at x 540
		// lands at overlay x 500.
		int centerX = canvas.getWidth() / 2 - back.getWidth() / 2, centerY = canvas.getHeight() / 2
			- back.getHeight() / 2;

		yCorrection = centerY;
		xCorrection = centerX;

		pnt.setStyle(Paint.Style.FILL);
		pnt.setColor(Color.RED);
		pnt.setStrokeWidth(canvas.getWidth() / 100);
		surfaceHolder.unlockCanvasAndPost(canvas);

		while (runFlag) {
			long now = System.currentTimeMillis();
			// A frame is drawn only when more than 10 ms have passed; in between, the loop spins
			// without drawing.
			if (now - prevTime > 10) {
				prevTime = now;
				Canvas c = null;
				try {
					c = surfaceHolder.lockCanvas(null);
					synchronized (surfaceHolder) {
						c.drawColor(Color.BLACK);
						c.drawBitmap(back, centerX, centerY, null);
						if ((forw != null) && (!forw.isRecycled())) {
							drawForward(forw);
							c.drawBitmap(forw, centerX, centerY, null);
						}
					}
				} catch (RuntimeException ex) {

				} finally {
					if (c != null) {
						surfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}
		back.recycle();
	}

	private void drawForward(Bitmap forw) {
		Canvas canvas = new Canvas(forw);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
		// The first point of a stroke draws a line from itself to itself, a single dot; each later
		// point is joined to the one before it.
		if (isPaint) {
			if (oldX == -1)
				oldX = curX;
			if (oldY == -1)
				oldY = curY;

            IsWasPainted = true;
			canvas.drawLine(curX, curY, oldX, oldY, pnt);

			oldX = curX;
			oldY = curY;

		} else {
			oldX = -1;
			oldY = -1;
		}
	}

	private Painter painter() {
		return CalendarApplication.getInstance().getPainter();
	}

	public void PaintData(boolean b, float x, float y) {
		isPaint = b;
		curX = (x - xCorrection);
		curY = (y - yCorrection);
	}

	public Bitmap getBitmap() {
        if (IsWasPainted == false) return null;
		return forw;
	}

	public void clearBitmap() {
		// Holds the frame's lock, so a frame never draws the overlay while it is recycled.
		synchronized (surfaceHolder) {
			if (forw != null) {
				forw.recycle();
			}
			IsWasPainted = false;
		}
	}

	public void setImage(Bitmap copy) {
		if (copy != null) {
			if (forw == null) {
				Bitmap back = painter().getBitmap(CalendarApplication.getInstance().getSettings().CurrentDate, Painter.WHOLESHEET,
					false);
				CalendarApplication.getInstance().getPainter().setMakeNoteFlag(true);
				forw = Bitmap
					.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
				back.recycle();
			}
			Canvas canvas = new Canvas(forw);
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
			canvas.drawBitmap(copy, 0, 0, null);
		}
	}

	/**
	 * Drops the overlay and replaces it with a blank one sized like the page for CurrentDate.
	 * IsWasPainted stays false until the next segment is drawn.
	 */
	public void clearImage() {
		clearBitmap();
		Bitmap back = painter().getBitmap(CalendarApplication.getInstance().getSettings().CurrentDate, Painter.WHOLESHEET,
			false);
		forw = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Config.ARGB_8888);
		back.recycle();
	}

	public void setColor(int i) {
		if (pnt != null) {
			pnt.setColor(i);
		}
	}
}
