/*
 * Hosts the page-flip animation in a SurfaceView and ties a DrawThread's lifetime to the surface.
 * When the surface is created, the shared painter is configured and a fresh thread is started with
 * the stored date and speed; when it is destroyed, the thread is stopped and joined. The two
 * animation methods play a sound when the thread is idle and then delegate to it.
 */
package Visualisation;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.beltetro.calendarA.CalendarApplication;
import com.beltetro.calendarA.Logger;
import com.beltetro.calendarA.R;
import com.beltetro.calendarA.Utilites;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class MySurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {
	private DrawThread drawThread;

	private Date m_currentDate;

	/**
	 * Kept so that a thread created later in surfaceCreated gets the same speed.
	 */
	private int m_speedOfAnimation;
	
	private final Random rnd;

	public MySurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
		Logger.Log("SurfaceView constructor");
		// Seeded from the millisecond field of the current time, a value from 0 to 999.
		rnd = new Random(Calendar.getInstance().get(Calendar.MILLISECOND));	
	}

	public void setSpeedOfAnimation(int _speedOfAnimation) {
		m_speedOfAnimation = _speedOfAnimation;
		if (drawThread != null)
			drawThread.setSpeedOfAnimation(_speedOfAnimation);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Every exception is swallowed: if no date has been set, the logging call throws and the
		// rest is skipped.
		try {
			if (height < width * 1.3F) {
				height = (int) (height / 1.3F);				
			} 			

			Logger.Log("Surface changed " + m_currentDate.toString());
			CalendarApplication
			.getInstance()
			.getPainter()
			.setSettings(
					CalendarApplication.getInstance()
							.getSettings());

			if (this.getHeight() > this.getWidth())
				CalendarApplication.getInstance().getPainter()
						.setWidth(this.getWidth());
			else
				CalendarApplication.getInstance().getPainter()
						.setHeight(this.getHeight());

			if (!drawThread.IsInicialized)
				drawThread.setCurrentDate(m_currentDate);
			System.gc();
		} catch (Exception ex) {

		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.Log("surface created");
		CalendarApplication
				.getInstance()
				.getPainter()
				.setSettings(
						CalendarApplication.getInstance()
								.getSettings());

		// The painter is sized by the smaller side: the width in portrait, otherwise the height.
		if (this.getHeight() > this.getWidth())
			CalendarApplication.getInstance().getPainter()
					.setWidth(this.getWidth());
		else
			CalendarApplication.getInstance().getPainter()
					.setHeight(this.getHeight());

		// A previous thread's bitmaps are recycled before a new thread replaces it.
		if (drawThread != null) {
			drawThread.recycleBitmaps();
			drawThread = null;
			System.gc();
		}
		drawThread = new DrawThread(getHolder());
		drawThread.setCurrentDate(m_currentDate);
		drawThread.setRunning(true);

		drawThread.start();
		drawThread.setSpeedOfAnimation(m_speedOfAnimation);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopAndClear();
	}

	/**
	 * The join is retried until it succeeds, even when interrupted, before the thread's bitmaps
	 * are recycled.
	 */
	public void stopAndClear() {
		if (drawThread != null) {
			boolean retry = true;
			drawThread.setRunning(false);
			while (retry) {
				try {
					drawThread.join();					
					drawThread.recycleBitmaps();		
					drawThread = null;
					retry = false;					
					System.gc();					
				} catch (InterruptedException e) {
					
				}
			}
		}
	}

	public boolean StartAnimation(Date currentDate) {
		if (drawThread == null)
			return false;
		// The sound plays only when the thread is idle; a call from stage 3 just starts the
		// slide-down, silently.
		if (drawThread.stageOfAnimation == 0) {
			int musicFileID = R.raw.hrrr1;
			// Pick one of the eight page-turn sounds at random
			int r = rnd.nextInt(8);
			switch (r) {
			case 0 :
				musicFileID=R.raw.hrrr1;
				break;
			case 1 :
				musicFileID=R.raw.hrrr2;
				break;
			case 2 :
				musicFileID=R.raw.hrrr3;
				break;
			case 3 :
				musicFileID=R.raw.hrrr4;
				break;	
			case 4 :
				musicFileID=R.raw.hrrr5;
				break;
			case 5 :
				musicFileID=R.raw.hrrr6;
				break;
			case 6 :
				musicFileID=R.raw.hrrr7;
				break;
			case 7 :
				musicFileID=R.raw.hrrr8;
				break;
			}
			
			Utilites.playSound(getContext(), musicFileID);
		}
		return drawThread.StartAnimation(currentDate);
	}

	public void setCurrentDate(Date date) {
		m_currentDate = date;
		if (drawThread != null)
			drawThread.setCurrentDate(date);

	}
	
	/**
	 * Runs the draw loop on the calling thread and blocks until running is switched off.
	 */
	public void run(){
		this.drawThread.run();
	}

	public boolean StartAnimationUp() {
		if (drawThread == null)
			return false;
		// The sound plays before delegating, and the thread can still refuse if an animation is
		// running.
		if (drawThread.stageOfAnimation == 0) {
			Utilites.playSound(getContext(), R.raw.shlee1);		
			return drawThread.StartAnimationUp();
		}
		return false;
	}
}
