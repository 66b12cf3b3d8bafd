/*
 * Renders page bitmaps ahead of time on a background thread so the draw loop only has to swap them
 * in. Once started, the loop renders three images for the date passed to setDate into an LRU
 * cache, then parks in wait() on its own monitor. A caller that sets a new date and calls notify()
 * wakes it, the cache is emptied, and the images are rendered again. The getters return the cached
 * image or null. Calling stopCycle and then notify() makes the loop clear the cache and return.
 */
package Visualisation;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.beltetro.calendarA.CalendarApplication;
import com.beltetro.calendarA.Painter;

import java.util.Calendar;
import java.util.Date;

class BitmapGenerator extends Thread {

	private Date m_currentDate;
	private final Object syncObj = new Object();
	private LruCache<String, Bitmap> mMemoryCache;
	public boolean error = false;

	private Painter painter() {
		return CalendarApplication.getInstance().getPainter();
	}

	public BitmapGenerator() {
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Both the limit and sizeOf are in kilobytes: a 64 MB heap is 65536 KB, so the cache holds
		// up to 21845 KB.
		final int cacheSize = maxMemory / 3;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
			}
		};

	}

	public void run() {
		generateBitmaps();
	}

	public void setDate(Date date) {
		m_currentDate = date;
	}

	/**
	 * The render loop holds this instance's monitor except while parked in wait(), so callers of
	 * these getters wait out a running render.
	 */
	public synchronized Bitmap getFallingBitmap() {		
		synchronized (syncObj) {
			return getBitmapFromMemCache("m_fallingSheet");
		}		
	}

	public synchronized Bitmap getBackgroundBitmap() {
		synchronized (syncObj) {
			return getBitmapFromMemCache("m_btmBackground");
		}
	}

	public synchronized Bitmap getBackSheetBitmap() {		
		synchronized (syncObj) {
			return getBitmapFromMemCache("m_backSheet");
		}	
	}
	
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }
    
    private Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache == null ? null : mMemoryCache.get(key);
    }
	
	private Calendar cld=Calendar.getInstance();

	private synchronized void generateBitmaps() {
		while (true) {
			synchronized (syncObj) {
				if (m_currentDate != null) {

					cld.setTime(m_currentDate);
					// The falling and back sheets are drawn for the previous day, and the
					// background for the date itself.
					cld.add(Calendar.DATE, -1);
					// Up to 10 attempts, freeing memory after each OutOfMemoryError
					for(int i=0;i<10;i++){
						try {
							addBitmapToMemoryCache("m_fallingSheet",painter().getBitmap(cld.getTime(), Painter.SHEET, false));
							addBitmapToMemoryCache("m_btmBackground",painter().getBitmap(m_currentDate, Painter.WHOLESHEET, false));						
							addBitmapToMemoryCache("m_backSheet",painter().getBitmap(cld.getTime(), Painter.BACKSHEET, false));
							// error stays true if all ten attempts fail, and DrawThread skips
							// frames while it is set.
							error = false;
							break;
						} catch (OutOfMemoryError e) {
							recycleBitmaps();
							painter().RecyleBitmaps();
							System.gc();
							error = true;
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							continue;
						}
					}
				}
			}
			try {
				// A stop that came before this thread first took its monitor found no waiter to
				// notify, so the flag is checked before waiting too.
				if (runningFlag)
					wait();
				mMemoryCache.evictAll();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!runningFlag) {
				recycleBitmaps();				
				painter().RecyleBitmaps();
				System.gc();
				if (cld!=null)
					cld=null;
				if (mMemoryCache!=null){
					mMemoryCache.evictAll();
					mMemoryCache=null;
				}
				return;
			}
		}
	}

	private boolean runningFlag = true;

	public void stopCycle() {
		runningFlag = false;
	}
	
	public void recycleBitmaps()
	{
		if (mMemoryCache!=null)
		mMemoryCache.evictAll();
	}
}
