/*
 * Animates a calendar page flip on a SurfaceHolder. run() starts a BitmapGenerator and then
 * redraws according to isAnimated and stageOfAnimation: 0 shows the background alone, 1 swings the
 * top sheet down and off screen, 2 raises the back sheet, 3 holds it in place, 4 slides it back
 * down, and 5 raises a sheet in the opposite direction. StartAnimation, StartAnimationUp and
 * setCurrentDate set up the state and bitmaps from other threads and wake the generator through
 * prepareBitmapsAsync. The surfaceHolder and sync locks keep bitmap swaps apart from drawing.
 */
package Visualisation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;

import com.beltetro.calendarA.CalendarApplication;
import com.beltetro.calendarA.Logger;
import com.beltetro.calendarA.Painter;

import java.util.Calendar;
import java.util.Date;

class DrawThread extends Thread {

	private boolean runFlag = false;
	private SurfaceHolder surfaceHolder;

	private boolean isAnimated = false;
	private Date m_currentDate;

	private Bitmap m_fallingSheet;
	private int m_stepY;
	private Bitmap m_btmBackground;
	private int angle_step = 6;
	private int angle_step2 = -1;
	private boolean isDown;
	public int stageOfAnimation = 0;
	private int m_criticalAngle;
	private int m_x;
	private int centerX;
	private int centerY;
	private int m_y;
	private int m_startY;
	private int m_angle;
	private int m_heightOfMetall;
	public boolean IsInicialized = false;
	/**
	 * Capped at 6 by setSpeedOfAnimation, so the divisor 7 - speed stays at least 1.
	 */
	private int m_speedOfAnimation = 2;
	private int m_stepYSpeed = 10;
	private BitmapGenerator bitmapGenerator = new BitmapGenerator();
	private final Object sync = new Object();
	private long prevTime;
	
	/**
	 * The flag is cleared only once both a background and a canvas exist, so recentring is retried
	 * until it succeeds.
	 */
	private boolean m_recalculateCenterXCenterY = true;

	public DrawThread(SurfaceHolder surfaceHolder) {
		this.surfaceHolder = surfaceHolder;		
		prevTime = System.currentTimeMillis();
	}

	public void setRunning(boolean run) {
		synchronized (surfaceHolder) {
			runFlag = run;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (bitmapGenerator!=null){
			bitmapGenerator.recycleBitmaps();
			bitmapGenerator=null;
		}
		if (m_btmBackground != null) {
			m_btmBackground.recycle();
			m_btmBackground = null;
		}
		if (m_fallingSheet != null) {
			m_fallingSheet.recycle();
			m_fallingSheet = null;
		}
		surfaceHolder = null;
	}

	@Override
	public void run() {
		bitmapGenerator.start();		
		while (runFlag) {
			long now = System.currentTimeMillis();			
			// Frames are drawn at most about 25 times a second; between frames the loop spins
			// without sleeping.
			if (now - prevTime > 40) {
				prevTime = now;
				Canvas canvas = null;
				try {
					canvas = surfaceHolder.lockCanvas(null);
					synchronized (surfaceHolder) {
						// The continue still runs the finally block, so the canvas is posted
						// without drawing while the generator recovers from low memory.
						if (bitmapGenerator.error)
							continue;
						if (isAnimated) {
							try {
								if (stageOfAnimation == 4) {
									drawRaised2(canvas);
								}
								if (stageOfAnimation == 2) {
									drawRaised(canvas);
								}
								if (stageOfAnimation == 1) {
									drawFalling(canvas);
								}
								if (stageOfAnimation == 5) {
									drawUp(canvas);
								}
							} catch (RuntimeException e) {
								// A sheet that can't be drawn, such as one the generator did not
								// have ready, ends the animation instead of stalling it here.
								reset();
							}
						} else {
							try {
								if (stageOfAnimation == 3) {
									drawRaised(canvas);
								} else {
									synchronized (sync) {
										if (m_btmBackground != null
												&& canvas != null) {
											if (stageOfAnimation == 1) {
												drawFalling(canvas);
											} else {												
												canvas.drawColor(Color.BLACK);
												canvas.drawBitmap(
														m_btmBackground,
														getCenterX(canvas),
														getCenterY(canvas),
														null);												
											}
										} else {
											// With no background yet, this renders one
											// synchronously and wakes the generator; the next
											// frame draws it.
											setBackground();
										}
									}
								}
							} catch (RuntimeException e) {
							}
						}
					}
				} finally {
					if (canvas != null) {
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
		// stopCycle and notify are issued under the generator's monitor, which it releases only
		// while waiting, so it sees the flag when it wakes or before it waits. The join is retried.
		boolean retry = true;
		synchronized (bitmapGenerator) {
			bitmapGenerator.stopCycle();
			bitmapGenerator.notify();
		}
		while (retry) {
			try {
				bitmapGenerator.join();
				bitmapGenerator.recycleBitmaps();
				bitmapGenerator= null;
				retry = false;			
				System.gc();
			} catch (InterruptedException e) {
				
			}
		}
	}

	private Painter painter() {
		return CalendarApplication.getInstance().getPainter();
	}

	/**
	 * Stage 5: the sheet rises by m_stepY + m_stepYSpeed per frame until it rests at the centre
	 * plus the metal height. Then the animation ends and the background is re-rendered for the day
	 * before m_currentDate, which prepareBitmapsUp has already moved back one day.
	 */
	private void drawUp(Canvas canvas) {
		m_y -= m_stepY + m_stepYSpeed;
		if (m_y <= (getCenterY(canvas) + painter().getMetallHeight())) {
			m_y = getCenterY(canvas) + painter().getMetallHeight();
			isAnimated = false;			
		}
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(m_btmBackground, getCenterX(canvas),
				getCenterY(canvas), null);
		canvas.drawBitmap(m_fallingSheet, getCenterX(canvas), m_y, null);
		if (isAnimated == false) {
			stageOfAnimation = 0;
			Calendar cld=Calendar.getInstance();
			cld.setTime(m_currentDate);
			cld.add(Calendar.DATE, -1);
			if (painter() != null) {
				if (m_btmBackground != null) {
					m_btmBackground.recycle();
					m_btmBackground = null;
				}
				m_btmBackground = painter().getBitmap(cld.getTime(), Painter.WHOLESHEET, false);

				canvas.drawBitmap(m_btmBackground, getCenterX(canvas),
						getCenterY(canvas), null);
				m_fallingSheet.recycle();
				m_fallingSheet = null;
			}
		}
	}

	private void processXY(Canvas canvas){
		if (m_btmBackground != null && canvas != null) {			
			// For example, a 720-wide canvas and a 600-wide bitmap give centerX 60.
			centerX=canvas.getWidth()/2-m_btmBackground.getWidth()/2;						
			centerY=canvas.getHeight()/2-m_btmBackground.getHeight()/2;
			m_recalculateCenterXCenterY=false;
		}		
	}
	
	private int getCenterX(Canvas canvas) {
		if (m_recalculateCenterXCenterY)
			processXY(canvas);
		return centerX;
	}

	private int getCenterY(Canvas canvas) {
		if (m_recalculateCenterXCenterY)
			processXY(canvas);
		return centerY;
	}


	private void reset() {
		isAnimated = false;
		stageOfAnimation = 0;
	}

	/**
	 * Draws the sheet rotated about (m_x, m_startY). Starting from 0, the angle grows by 6 per
	 * frame, so it passes m_criticalAngle after one frame. After that angle_step acts as an
	 * angular velocity, nudged by one per frame whenever the angle is past ±5, so the sheet swings
	 * while it drops: from angle 6 and step -6, the angle goes 12, 17, 21, 24, 26, 27, 27, 26.
	 */
	private void drawFalling(Canvas canvas) {

		if (canvas == null) {
			reset();
			return;
		}
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(m_btmBackground, getCenterX(canvas), getCenterY(canvas),
				null);		
		canvas.save();
		canvas.rotate(m_angle, m_x, m_startY);
		canvas.drawBitmap(m_fallingSheet, m_x, m_y, null);
		canvas.restore();

		if (isDown == false) {
			if (m_angle > m_criticalAngle) {
				isDown = true;
			}
		}
		if (isDown) {
			m_y += m_stepYSpeed;
			m_x += m_stepYSpeed / 2;
			m_angle -= angle_step;
			if (m_angle < -m_criticalAngle)
				angle_step2 = -1;
			if (m_angle > m_criticalAngle)
				angle_step2 = 1;
			angle_step += angle_step2;
		} else {
			m_angle += 6;
		}
		// The fall ends only when the sheet is below the canvas and within 10 degrees of level.
		// Stage 2 then takes the generator's back sheet and asks the generator for a new set.
		if (m_y > canvas.getHeight() && m_angle < 10 && m_angle > -10) {
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(m_btmBackground, centerX, centerY,
					null);
			stageOfAnimation = 2;
			m_fallingSheet.recycle();
			m_fallingSheet = null;			
			m_fallingSheet = bitmapGenerator.getBackSheetBitmap();
			
			m_heightOfMetall = painter().getMetallHeight() / 2;
			m_x = getCenterX( canvas);
			m_y = m_btmBackground.getHeight() + centerY;
			prepareBitmapsAsync();
		}
	}

	/**
	 * Stage 4: the sheet slides down until its top passes the canvas height below centerY, and
	 * then the thread returns to stage 0.
	 */
	private void drawRaised2(Canvas canvas) {

		if (canvas == null) {
			reset();
			return;
		}
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(m_btmBackground, getCenterX(canvas),
				getCenterY(canvas), null);
		canvas.drawBitmap(m_fallingSheet, m_x, m_y, null);
		m_y += m_stepY + m_stepYSpeed;
		if (m_y > (centerY + canvas.getHeight())) {
			m_y = centerY + canvas.getHeight();
			isAnimated = false;
			stageOfAnimation = 0;
			m_fallingSheet.recycle();
			m_fallingSheet = null;
		}
	}
	
	private void setBitmaps(){
		m_btmBackground = bitmapGenerator.getBackgroundBitmap();
	}

	/**
	 * In stage 2 the back sheet rises to the centre plus the metal height and the stage becomes 3;
	 * in stage 3 the sheet is only redrawn in place.
	 */
	private void drawRaised(Canvas canvas) {

		if (canvas == null) { 
			reset();
			return;
		}
		
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(m_btmBackground, getCenterX(canvas),
				getCenterY(canvas), null);
		canvas.drawBitmap(m_fallingSheet, getCenterX(canvas), m_y, null);
		if (stageOfAnimation == 2) {
			m_y -= m_stepY + m_stepYSpeed;
			if (m_y < (centerY + painter().getMetallHeight())) {
				m_y = centerY + painter().getMetallHeight();
				isAnimated = false;
				stageOfAnimation = 3;
			}
		}

	}
 
	public void setSpeedOfAnimation(int _speedOfAnimation) {
		m_speedOfAnimation = _speedOfAnimation>6?6:_speedOfAnimation;
	}

	/**
	 * m_stepYSpeed is the metal height divided by 7 - speed: a height of 60 at speed 2 gives 12,
	 * and at speed 6 gives 60. Both steps are floored at 5. The method reads centerX and centerY
	 * directly, so it uses the last computed centre. It returns false if the painter throws.
	 */
	private Boolean prepareDataBeforeAnimation() {

		try {
			m_criticalAngle = 5;
			isDown = false;
			angle_step = -6;
			angle_step2 = -1;

			m_y = painter().getMetallHeight() + centerY;
			m_startY = m_y;
			m_stepY = painter().getMetallHeight() / 2;
			m_stepYSpeed = painter().getMetallHeight()
					/ (7 - m_speedOfAnimation);
			if (m_stepY < 5)
				m_stepY = 5;
			if (m_stepYSpeed < 5)
				m_stepYSpeed = 5;
			m_x = centerX;
			m_angle = 0;
		} catch (RuntimeException ex) {
			Logger.Log("Error " + ex.getMessage());
			m_stepY = 10;
			return false;
		}
		return true;

	}

	private void setBackground() {
		if (m_currentDate != null) {
			prepareBitmapsAsync();
				Calendar cld=Calendar.getInstance();
				cld.setTime(m_currentDate);
				cld.add(Calendar.DATE, -1);
				synchronized (surfaceHolder) {
					if (m_btmBackground != null) {
						m_btmBackground.recycle();
						m_btmBackground = null;
					}
					m_btmBackground = painter().getBitmap(cld.getTime(), Painter.WHOLESHEET, false);
			}
		}
	}

	/**
	 * From stage 3 this only starts the slide-down and returns false. Otherwise it makes up to
	 * three attempts at setup, waking the generator after each failure, and then takes the
	 * generator's cached bitmaps, which may be null.
	 */
	public boolean StartAnimation(Date currentDate) {
		if (isAnimated)
			return false;
		if (stageOfAnimation == 3) {
			stageOfAnimation = 4;
			isAnimated = true;
			return false;
		}
		m_currentDate = currentDate;
		m_recalculateCenterXCenterY=true;
		for (int i=0;i<3;i++){
			
			if (prepareDataBeforeAnimation())
				break;
			prepareBitmapsAsync();		
		}			
		synchronized (sync) {
			if (m_btmBackground != null) {
				m_btmBackground.recycle();
				m_btmBackground = null;
			}
			if (m_fallingSheet != null) {
				m_fallingSheet.recycle();
				m_fallingSheet = null;
			}
			m_fallingSheet = bitmapGenerator.getFallingBitmap();
			m_btmBackground = bitmapGenerator.getBackgroundBitmap();			
			isAnimated = true;
			stageOfAnimation = 1;
			return true;
		}
	}

	public void setCurrentDate(Date date) {
		IsInicialized = true;
		m_currentDate = date;
		isAnimated = false;
		stageOfAnimation = 0;
		Logger.Log("draw thread set current date ");
		prepareBitmapsOld();
	}

	/**
	 * Entering the generator's monitor blocks until its loop is waiting, so the notify is never
	 * missed, but the caller may stall for a whole render.
	 */
	private void prepareBitmapsAsync() {
		synchronized (bitmapGenerator) {
			bitmapGenerator.setDate(m_currentDate);
			bitmapGenerator.notify();
		}
	}

	/**
	 * Renders the previous day's sheet and background synchronously so that drawing can start at
	 * once.
	 */
	private void prepareBitmapsOld() {
		Calendar cld = Calendar.getInstance();
		cld.setTime(m_currentDate);
		cld.add(Calendar.DATE, -1);
		Date temp = cld.getTime();		
		synchronized (surfaceHolder) {
			if (m_btmBackground != null) {
				m_btmBackground.recycle();
				m_btmBackground = null;
			}
			if (m_fallingSheet != null) {
				m_fallingSheet.recycle();
				m_fallingSheet = null;
			}
			m_fallingSheet = painter().getBitmap(temp, Painter.SHEET, false);
			m_btmBackground = painter().getBitmap(temp, Painter.WHOLESHEET, false);
			prepareBitmapsAsync();
		}	
	}

	/**
	 * Recycles both bitmaps but keeps the references, so they must not be drawn afterwards.
	 */
	public void recycleBitmaps() {
		synchronized (surfaceHolder) {
			if (m_fallingSheet != null)
			m_fallingSheet.recycle();
			if (m_btmBackground != null)
			m_btmBackground.recycle();
			if (bitmapGenerator!=null)
			bitmapGenerator.recycleBitmaps();
		}
	}

	/**
	 * Starts only from stage 0. Zeroing centerY makes the sheet start one sheet height down; the
	 * flag makes later frames use the real centre.
	 */
	public boolean StartAnimationUp() {
		if (isAnimated)
			return false;
		centerY = 0;
		m_heightOfMetall = painter().getMetallHeight() / 2;
		m_recalculateCenterXCenterY = true;
		if (stageOfAnimation == 0) {
			prepareBitmapsUp();
			prepareBitmapsAsync();
			stageOfAnimation = 5;
			isAnimated = true;
			return true;
		}
		return false;
	}

	/**
	 * Moves m_currentDate back one day and renders the falling sheet for the day before that.
	 */
	private void prepareBitmapsUp() {	
	
		Calendar cld=Calendar.getInstance();
		cld.setTime(m_currentDate);
		cld.add(Calendar.DATE, -1);
		synchronized (surfaceHolder) {
			if (m_fallingSheet != null) {
				m_fallingSheet.recycle();
				m_fallingSheet = null;
			}
			m_currentDate = cld.getTime();
			cld.add(Calendar.DATE, -1);
			Date temp = cld.getTime();
			m_fallingSheet = painter().getBitmap(temp, Painter.SHEET, false);
			m_y = centerY + m_fallingSheet.getHeight();
			m_stepY = painter().getMetallHeight() / 2;
			m_stepYSpeed = painter().getMetallHeight()
					/ (7 - m_speedOfAnimation);
			if (m_stepY < 5)
				m_stepY = 5;
			if (m_stepYSpeed < 5)
				m_stepYSpeed = 5;
			m_x = centerX;
		}
	}
}
