/*
 * Renders calendar sheets for a given date as bitmaps: a cut sheet, a taller whole sheet with an
 * extra band of m_metallHeight at the top (also used for widgets), and a back sheet that lists the
 * day's events. Callers size the renderer with setWidth or setHeight and call setSettings, then
 * request images through getBitmap or getWidgetBitmap. Each render first runs processDate to fill
 * the per-date strings, lists and sunrise/sunset text, then takes a cached background and draws on
 * it at positions measured in m_step units. The two Paint objects and m_cal are shared and mutated
 * by every helper, so renders are serialized on bitmapSync or mPaintText, and setSettings must
 * come first because the custom-text and aging helpers read m_settings directly.
 */
package com.beltetro.calendarA;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.beltetro.calendarA.MakeNote.MakeNotesActivity;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Painter {
    /**
     * Values for the typeOfBitmap argument of getBitmap.
     */
    public static final int SHEET = 1;
    public static final int WHOLESHEET = 2;
    public static final int BACKSHEET = 3;
    /**
     * Used to turn the difference of two UTC midnights into a whole number of days.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

    private String strDay;
    private String strDayOfTheWeek;
    private String strMonthOfTheYear;
    private String strYearOfRevolution;
    private String strYear;
    private String[] calIds;

    private ArrayList<String> m_events;
    private ArrayList<String> m_celebrations;

    /**
     * Height of the extra top band of whole sheets: the sheet height divided by 6.6708, recomputed
     * on every resize.
     */
    private int m_metallHeight;
    private TimeZone m_timeZone;

    /**
     * Date of the last processDate run; it is compared by reference to skip recomputation.
     */
    private Date currentDate;

    /**
     * Vertical layout unit, one 28th of the sheet height; every Y position and text size is a
     * multiple of it.
     */
    private float m_step = 28f;
    /**
     * Shown until a sunrise/sunset calculation succeeds, and restored when it yields no result.
     */
    private String m_strSunrise = "?";
    private String m_strSunset = "?";
    private String m_dayLong = "?";

    private int m_width = 600;
    private int m_height = 800;

    /**
     * Lock that serializes resizing, cache clearing and whole-sheet rendering.
     */
    private final Object bitmapSync = new Object();

    private MySettings m_settings = null;
    /**
     * Process default zone at construction, restored after CalculateSunRiseSunset switches the
     * default temporarily.
     */
    private final TimeZone backUpTimeZone = TimeZone.getDefault();

    /**
     * Text scale factor, 1 plus the settings' TextCoefficient; applied to the small text and to
     * the list text.
     */
    private float m_coof = 1;
    private Boolean isMakeNote = true;

    private final Paint mPaintText = new Paint();
    private final Paint mPaintTextBold = new Paint();
    private final LruCache<String, Bitmap> mMemoryCache;

    private final Context m_Context;
    private Calendar m_cal;
    private CalendarContentResolver m_calResolver;
    private final HistoryData m_History;

    public Painter(Context context, HistoryData history) {
        // Heap limit in kilobytes; the cache gets a third of it, e.g. a 96 MB heap gives 98304 KB
        // and a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 3;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Size is counted in kilobytes so it matches the unit of the cache capacity.
                return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
            }

        };

        m_Context = context;

        // A null history falls back to the application-wide one.
        if (history == null) {
            m_History = CalendarApplication.getInstance().getHistory();
        } else {
            m_History = history;
        }

        preparePaints(context);
        m_cal = Calendar.getInstance();
        m_cal.setTimeZone(TimeZone.getDefault());

        m_calResolver = new CalendarContentResolver(context);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Drops every cached background when this object is finalized.
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Stores only when the key is free, so the first bitmap put under a key stays until
        // eviction.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public void setWidth(int width) {
        synchronized (bitmapSync) {
            Logger.Log("set width" + width);
            m_width = width;
            // Keeps a 3:4 sheet; e.g. width 600 gives height 799, band 119 and a step of about
            // 28.54.
            m_height = (int) (width * 1.3333);
            m_metallHeight = (int) (m_height / 6.6708f);
            // Cached backgrounds were scaled to the old size and their keys don't include the
            // size, so they must be dropped for the new size to take effect.
            RecyleBitmaps();
            m_step = m_height / (float) 28;
        }
    }

    public void setHeight(int height) {
        synchronized (bitmapSync) {
            Logger.Log("set height" + height);
            // The given height includes the top band, whose share is removed first; e.g. 1000
            // gives 1000 - 149 = 851, width 638 and band 127.
            int i = height - (int) (height / 6.6708f);
            m_width = (int) (i / 1.3333);
            m_height = i;
            m_metallHeight = (int) (m_height / 6.6708f);
            RecyleBitmaps();
            m_step = m_height / (float) 28;
        }
    }

    /**
     * Picks the renderer by type; any other type value returns null.
     */
    public Bitmap getBitmap(Date dateA, int typeOfBitmap, boolean useRichBitmap) {
        synchronized (bitmapSync) {
            Bitmap res = null;

            if (typeOfBitmap == SHEET) {
                res = getCuttedSheet(dateA);// Create cutted sheet
            } else if (typeOfBitmap == WHOLESHEET) {
                res = getWholeSheet(dateA, useRichBitmap, 0);// Create whole sheet
            } else if (typeOfBitmap == BACKSHEET) {
                res = getBackSheet(dateA);// Create back sheet

            }

            return res;
        }
    }

    /**
     * Whole sheet whose daysAfter above zero adds the aging overlay.
     */
    public Bitmap getWidgetBitmap(Date dateA, boolean useRichBitmap, int daysAfter) {
        synchronized (bitmapSync) {
            return getWholeSheet(dateA, useRichBitmap, daysAfter);
        }
    }

    // Returns the vertical offset applied to the text below the year
    private int drawRevolutionText(Canvas canvas, byte textSize) {
        // Draws nothing; the result is always minus two steps, e.g. -57 for a step of 28.54, which
        // moves every later Y on the cut sheet up by two steps.
        return (int) -(2 * m_step);
    }

    private Bitmap getCuttedSheet(Date date) {
        // getBitmap already holds bitmapSync; this inner lock also guards the shared paints.
        synchronized (mPaintText) {
            processDate(date);

            // An id of 0 selects the text-only layout; any other id draws that picture resource.
            int pictureId = m_History.getPictureId(date);
            Bitmap backSheet = null;

            if (pictureId != 0) {
                backSheet = getCutedSheetWithPicture(date, pictureId);
            } else {
                // Create bitmap from background (background draw static)
                backSheet = Bitmap.createBitmap(getCuttedBack(m_height, m_width));
                mPaintText.setTextAlign(Paint.Align.CENTER);

                // Make canvas and make drawing quality
                Canvas canvas = new Canvas(backSheet);
                // Turns on antialiasing and bitmap filtering for everything drawn on this canvas.
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

                // this text size is used Year,Revolution.sunset and sunrise
                mPaintText.setTextSize(0.8f * m_step * m_coof);

                // this text are used kind of day(monday or etc)
                mPaintTextBold.setTextSize(m_step);

                // Weekend days, as decided by the history data, draw month, weekday and day number
                // in red.
                if (IsWeekend(date)) {
                    mPaintTextBold.setColor(Color.RED);
                } else {
                    mPaintTextBold.setColor(Color.BLACK);

                }
                // draw year
                canvas.drawText(strYear.toUpperCase(), canvas.getWidth() / 2, 2 * m_step, mPaintText);

                // draw revolution. offset - Y start text
                int offset = drawRevolutionText(canvas, (byte) 3);

                mPaintText.setTextSize(0.8f * m_step * m_coof);

                // draw sunrise and sunset
                canvas.drawText("© Sunrise: " + m_strSunrise + " Sunset: " + m_strSunset, canvas.getWidth() / 2, offset + (14 * m_step), mPaintText);

                // draw length of day
                canvas.drawText("Length of day: " + m_dayLong, canvas.getWidth() / 2, offset + (15.0f * m_step), mPaintText);

                // draw month
                canvas.drawText(strMonthOfTheYear.toUpperCase(), canvas.getWidth() / 2, offset + (6 * m_step),
                        mPaintTextBold);

                // draw kind of day
                canvas.drawText(strDayOfTheWeek.toUpperCase(), canvas.getWidth() / 2, offset + (12 * m_step),
                        mPaintTextBold);

                mPaintText.setTextAlign(Paint.Align.LEFT);

                // draw events
                float textHeight = 16 * m_step + offset;
                // One 25th of the width, used on both sides, so lists wrap at width minus two
                // margins.
                int marginRight = canvas.getWidth() / 25;

                // Custom texts, then calendar instances, then celebrations; each helper returns
                // the Y where the next block starts.
                textHeight = drawCustomText(canvas, marginRight, textHeight);
                textHeight = drawCalendarInstances(canvas, marginRight, textHeight);

                for (int i = 0; i < m_celebrations.size(); i++) {

                    StaticLayout lay = new StaticLayout(" - " + m_celebrations.get(i), new TextPaint(mPaintText),
                            canvas.getWidth() - marginRight * 2, Alignment.ALIGN_NORMAL, 1.2f, 1.0f, false);

                    // A layout that would cross the bottom edge is skipped, but later, shorter
                    // entries can still be drawn.
                    if ((lay.getHeight() + textHeight) < canvas.getHeight()) {
                        canvas.save();
                        canvas.translate(marginRight, textHeight);
                        lay.draw(canvas);
                        canvas.restore();
                        textHeight += lay.getHeight();
                    }
                }

                // draw day
                mPaintTextBold.setTextSize(5 * m_step);
                // Drawn after the lists at five steps tall, so it sits over anything that reached
                // its area.
                canvas.drawText(strDay.toUpperCase(), canvas.getWidth() / 2, offset + (10.4f * m_step),
                        mPaintTextBold);

                // A negative offset stretches the note image beyond both the top and the bottom
                // edge: 4 steps each way.
                drawNotes(canvas, date, -4f * m_step);
            }

            return backSheet;
        }
    }

    /**
     * Same layout as the cut sheet moved four steps lower (year at 6 instead of 2 steps) to leave
     * room for the top band; the canvas is m_height + m_metallHeight tall.
     */
    private Bitmap getWholeSheet(Date date, boolean useRichBitmap, int daysAfter) {
        synchronized (bitmapSync) {
            processDate(date);
            int pictureId = m_History.getPictureId(date);
            Bitmap backSheet = null;

            if (pictureId != 0) {
                backSheet = getWholeSheetWithPicture(date, pictureId, useRichBitmap, daysAfter);
            } else {
                // Create bitmap from background (background draw static)
                backSheet = Bitmap.createBitmap(getWholeSheetBack(m_height + m_metallHeight, m_width, useRichBitmap));
                mPaintText.setTextAlign(Paint.Align.CENTER);

                // Make canvas and make drawing quality
                Canvas canvas = new Canvas(backSheet);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

                // this text size is used Year,Revolution.sunset and sunrise
                mPaintText.setTextSize(0.8f * m_step * m_coof);

                // this text are used kind of day(monday or etc)
                mPaintTextBold.setTextSize(m_step);

                if (IsWeekend(date)) {
                    mPaintTextBold.setColor(Color.RED);
                } else {
                    mPaintTextBold.setColor(Color.BLACK);
                }

                // draw year
                canvas.drawText(strYear.toUpperCase(), canvas.getWidth() / 2, 6 * m_step, mPaintText);

                // draw revolution. offset - Y start text
                int offsetY = drawRevolutionText(canvas, (byte) 7);

                mPaintText.setTextSize(m_step * 0.8f * m_coof);

                // draw sunrise and sunset
                canvas.drawText("© Sunrise: " + m_strSunrise + " Sunset: " + m_strSunset, canvas.getWidth() / 2, offsetY + (18 * m_step), mPaintText);

                // draw length of day
                canvas.drawText("Length of day: " + m_dayLong, canvas.getWidth() / 2, offsetY + (19.0f * m_step), mPaintText);

                // draw month
                canvas.drawText(strMonthOfTheYear.toUpperCase(), canvas.getWidth() / 2, offsetY + (10 * m_step),
                        mPaintTextBold);

                // draw kind of day
                canvas.drawText(strDayOfTheWeek.toUpperCase(), canvas.getWidth() / 2, offsetY + (16 * m_step),
                        mPaintTextBold);

                mPaintText.setTextAlign(Paint.Align.LEFT);

                // draw events
                float textHeight = 20 * m_step + offsetY;
                int marginRight = canvas.getWidth() / 25;

                textHeight = drawCustomText(canvas, marginRight, textHeight);
                textHeight = drawCalendarInstances(canvas, marginRight, textHeight);

                // draw celebrations
                for (int i = 0, lenght = m_celebrations.size(); i < lenght; i++) {

                    StaticLayout lay = new StaticLayout(" - " + m_celebrations.get(i), new TextPaint(mPaintText),
                            canvas.getWidth() - marginRight * 2, Alignment.ALIGN_NORMAL, 1.2f, 1.0f, false);

                    if ((lay.getHeight() + textHeight) < canvas.getHeight()) {
                        canvas.save();
                        canvas.translate(marginRight, textHeight);
                        lay.draw(canvas);
                        canvas.restore();
                        textHeight += lay.getHeight();
                    }
                }

                // draw day
                mPaintTextBold.setTextSize(5 * m_step);
                canvas.drawText(strDay.toUpperCase(), canvas.getWidth() / 2, offsetY + (14.4f * m_step),
                        mPaintTextBold);
                // Overlays the paper texture from six steps down, sized width by width / 0.75.
                canvas.drawBitmap(getDirtyPaper(m_width), 0, (6 * m_step), null);

                // Offset 0 stretches the note image exactly over the whole canvas, band included.
                drawNotes(canvas, date, 0);

                // this maybe used to draw old texture
                if (daysAfter > 0) {
                    // daysAfter of 0 or less adds no aging overlay.
                    drawOldTexture(canvas, daysAfter);
                }
            }

            return backSheet;
        }
    }

    /**
     * When false, drawNotes draws nothing.
     */
    public void setMakeNoteFlag(Boolean flag) {
        isMakeNote = flag;
    }

    @SuppressWarnings("unused")
    private void drawOldTexture2(Canvas canvas, int daysAfter) {
        if (daysAfter > 5) {
            daysAfter = 5;
        }

        int margin = 0;
        int offset = 0;

        if (m_settings.IsShowOldTexturesWidget) {
            offset = m_width / 50;
            margin = m_width / 45;
        }

        Bitmap oldTexture = getBitmapFromResource(R.drawable.old5, m_width, m_height);

        Paint p1 = new Paint();
        p1.setAlpha(40 + 20 * daysAfter);

        Rect rtc = new Rect(offset, m_metallHeight, m_width - offset, m_metallHeight + m_height - margin);

        canvas.drawBitmap(oldTexture, null, rtc, p1);
    }
    /**
     * Fetches the resolver's instances for currentDate and the configured calendar ids and lists
     * them in bold, scaled text, skipping any that would cross the bottom; half a step of space
     * follows a non-empty list. Bold paint is reset to centered and one step before returning,
     * because callers draw centered bold text with it afterwards.
     */
    private float drawCalendarInstances(Canvas canvas, int marginRight, float textHeight) {

        ArrayList<String> calInstances = m_calResolver.getInstances(currentDate, calIds);

        mPaintTextBold.setTextSize(m_step * m_coof);
        mPaintTextBold.setTextAlign(Paint.Align.LEFT);

        TextPaint textPaint1 = new TextPaint(mPaintTextBold);

        for (String calEvent : calInstances) {
            StaticLayout lay = new StaticLayout(" - " + calEvent, new TextPaint(textPaint1), canvas.getWidth() - marginRight * 2, Alignment.ALIGN_NORMAL, 1.2f, 1.0f, false);

            if ((lay.getHeight() + textHeight) < canvas.getHeight()) {
                canvas.save();
                canvas.translate(marginRight, textHeight);
                lay.draw(canvas);
                canvas.restore();
                textHeight += lay.getHeight();
            }
        }

        if (calInstances.size() > 0) {
            textHeight += m_step / 2;
        }

        mPaintTextBold.setTextAlign(Paint.Align.CENTER);
		mPaintTextBold.setTextSize(m_step);

		return textHeight;
	}

	/**
	 * Draws up to three user texts, each prefixed by its day distance from getCustomDateText;
	 * unlike the lists, no fit check is done. Bold paint is restored to centered and one step on
	 * return.
	 */
	private float drawCustomText(Canvas canvas, int marginRight,
			float textHeight) {

        mPaintTextBold.setTextSize(m_step * m_coof);
        mPaintTextBold.setTextAlign(Paint.Align.LEFT);

        TextPaint textPaint2 = new TextPaint(mPaintTextBold);

        // An empty text turns its entry off.
        if (!m_settings.CustomText.equals("")) {
            // The first text alone can hide itself: with CustomShow set and its date before
            // currentDate it is skipped.
            if (!(m_settings.CustomShow && isDateInPast(m_settings.CustomDate))) {
                StaticLayout lay = new StaticLayout(getCustomDateText(
						m_settings.CustomDate, m_settings.CustomText),
						textPaint2, canvas.getWidth() - marginRight * 2,
						Alignment.ALIGN_NORMAL, 1.2f, 1.0f, false);
                canvas.save();
                canvas.translate(marginRight, textHeight);
                lay.draw(canvas);
                canvas.restore();
                textHeight += lay.getHeight();
            }
        }

        if (!m_settings.CustomText2.equals("")) {
            StaticLayout lay = new StaticLayout(getCustomDateText(
					m_settings.CustomDate2, m_settings.CustomText2),
					textPaint2, canvas.getWidth() - marginRight * 2,
					Alignment.ALIGN_NORMAL, 1.2f, 1.0f, false);
            canvas.save();
            canvas.translate(marginRight, textHeight);
            lay.draw(canvas);
            canvas.restore();
            textHeight += lay.getHeight();
        }

        if (!m_settings.CustomText3.equals("")) {
            StaticLayout lay = new StaticLayout(getCustomDateText(
					m_settings.CustomDate3, m_settings.CustomText3),
					textPaint2, canvas.getWidth() - marginRight * 2,
					Alignment.ALIGN_NORMAL, 1.2f, 1.0f, false);
            canvas.save();
            canvas.translate(marginRight, textHeight);
            lay.draw(canvas);
            canvas.restore();
            textHeight += lay.getHeight();
        }

        mPaintTextBold.setTextAlign(Paint.Align.CENTER);
        mPaintTextBold.setTextSize(m_step);

        return textHeight;
    }

    /**
     * Whole-sheet backgrounds come from fullback or widgetback resources scaled to the given size.
     */
    private Bitmap getWholeSheetBack(int height, int width, boolean useRichBitmap) {
        synchronized (bitmapSync) {
            // The plain and the rich background are cached under keys of their own, until
            // RecyleBitmaps clears the cache.
            String key = useRichBitmap ? "m_richbackground" : "m_realbackground";
            Bitmap m_realbackground = getBitmapFromMemCache(key);

            if (m_realbackground == null) {
                if (!useRichBitmap) {
                    m_realbackground = getBitmapFromResource(R.drawable.fullback, width, height);
                    addBitmapToMemoryCache(key, m_realbackground);
                } else {
                    m_realbackground = getBitmapFromResource(R.drawable.widgetback, width, height);
                    addBitmapToMemoryCache(key, m_realbackground);
                }
            }

            return m_realbackground;
        }
    }

    /**
     * Compares full instants, not calendar days, so an earlier hour on the same day already counts
     * as past.
     */
    private boolean isDateInPast(long customDate) {
        m_cal.setTimeInMillis(customDate);

        return m_cal.getTime().before(currentDate);
    }

    /**
     * Builds UTC midnight from the date's local year, month and day fields, so differences are
     * exact multiples of a day regardless of daylight-saving shifts.
     */
    private static long getDateToLong(Date date) {
        return Date.UTC(date.getYear(), date.getMonth(), date.getDate(), 0, 0, 0);
    }

    private String getCustomDateText(long customDate, String text) {
        String out;
        m_cal.setTimeInMillis(customDate);

        long dateFrom = getDateToLong(m_cal.getTime());
        long dateTo = getDateToLong(currentDate);

        // E.g. custom date 10 March and current 7 March give 3 and "3 days until text"; the
        // reverse gives -3 and "3 days from text"; equal days give "Today: text".
        long days = (dateFrom - dateTo) / MILLISECS_PER_DAY;

        if (days < 0) {
            days = -days;
            out = (days == 1 ? days + " day from " + text : days + " days from " + text);
        } else if (days != 0) {
            out = (days == 1 ? days + " day until " + text : days + " days until " + text);
        } else {
            out = "Today: " + text;
        }

        return out;
    }

    /**
     * Loads the note image saved for the date and stretches it over the canvas inset by offset at
     * top and bottom; the bitmap is recycled after drawing.
     */
    private void drawNotes(Canvas canvas, Date dt, float offset) {
        if (isMakeNote) {
            Bitmap btm = MakeNotesActivity.loadImage(dt);

            if (btm != null) {
                Rect rtc = new Rect(0, (int) offset, canvas.getWidth(), canvas.getHeight() - (int) offset);

                canvas.drawBitmap(btm, null, rtc, null);
                btm.recycle();
            }
        }
    }

    /**
     * Cut sheet with a picture: the picture, scaled to width / 1.2 with its aspect kept, sits one
     * step from the top, and date and weekday share one bold line at 16 steps; custom texts are
     * not drawn. The paper texture is drawn last at the top, over the notes.
     */
    private Bitmap getCutedSheetWithPicture(Date date, int imageId) {
        // Create bitmap from background (background draw static)
        Bitmap backSheet = Bitmap.createBitmap(getCuttedBack(m_height, m_width));
        mPaintText.setTextAlign(Paint.Align.CENTER);
        // Make canvas and make drawing quality
        Canvas canvas = new Canvas(backSheet);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        // this text size is used Year,Revolution.sunset and sunrise
        mPaintText.setTextSize(0.8f * m_step * m_coof);

        // this text are used kind of day(monday or etc)
        mPaintTextBold.setTextSize(m_step);

        if (IsWeekend(date)) {
            mPaintTextBold.setColor(Color.RED);
        } else {
            mPaintTextBold.setColor(Color.BLACK);
        }

        // Draw paintings
        Bitmap btmPicture = getPicture((int) (m_width / 1.2f), imageId);
        // Centers the picture, e.g. width 600 gives a 500-wide picture at x 50.
        canvas.drawBitmap(btmPicture, m_width / 2 - btmPicture.getWidth() / 2, m_step * 1.0f, null);

        // draw sunrise and sunset
        mPaintText.setTextAlign(Paint.Align.CENTER);
        // This size leaves out m_coof, unlike the text-only layout.
        mPaintText.setTextSize(m_step * 0.8f);

        canvas.drawText("© Sunrise: " + m_strSunrise + " Sunset: " + m_strSunset, canvas.getWidth() / 2, 17 * m_step, mPaintText);

        // draw length of day
        canvas.drawText("Length of day: " + m_dayLong, canvas.getWidth() / 2, 18 * m_step, mPaintText);
        // draw date and kind of day in one line
        canvas.drawText(strDay + " " + strMonthOfTheYear.toUpperCase() + " " + strYear + ", "
                + strDayOfTheWeek.toUpperCase(), canvas.getWidth() / 2, 16 * m_step, mPaintTextBold);

        // draw events
        float offsetForText = 19 * m_step;
        int marginRight = canvas.getWidth() / 25;

        offsetForText = drawCalendarInstances(canvas, marginRight, offsetForText);

        mPaintText.setTextAlign(Paint.Align.LEFT);

        // draw celebrations
        for (int i = 0; i < m_celebrations.size(); i++) {

            StaticLayout lay = new StaticLayout(" - " + m_celebrations.get(i), new TextPaint(mPaintText),
					canvas.getWidth() - marginRight * 2, Alignment.ALIGN_NORMAL, 1.2f, 1.0f,
					false);

            if ((lay.getHeight() + offsetForText) < canvas.getHeight()) {
                canvas.save();
                canvas.translate(marginRight, offsetForText);
                lay.draw(canvas);
                canvas.restore();
                offsetForText += lay.getHeight();
            }
        }

        drawNotes(canvas, date, -4f * m_step);
        canvas.drawBitmap(getDirtyPaper(m_width), 0, 0, null);
        // The picture is decoded per render and not cached, so it is freed once drawn.
        btmPicture.recycle();
        return backSheet;
    }

    /**
     * Whole sheet with a picture: the cut-sheet picture layout moved four steps lower, with the
     * paper texture at six steps drawn before the notes and the optional aging overlay last.
     */
    private Bitmap getWholeSheetWithPicture(Date date, int imageId, boolean useRichBitmap, int daysAfter) {

        // Create bitmap from background (background draw static)
        Bitmap backSheet = Bitmap.createBitmap(getWholeSheetBack(m_height + m_metallHeight, m_width, useRichBitmap));
        mPaintText.setTextAlign(Paint.Align.CENTER);

        // Make canvas and make drawing quality
        Canvas canvas = new Canvas(backSheet);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        // this text size is used Year,Revolution.sunset and sunrise
        mPaintText.setTextSize(0.8f * m_step * m_coof);

        // this text are used kind of day(monday or etc)
        mPaintTextBold.setTextSize(m_step);

        if (IsWeekend(date)) {
            mPaintTextBold.setColor(Color.RED);
        } else {
            mPaintTextBold.setColor(Color.BLACK);
        }

        // Draw paintings
        Bitmap btmPicture = getPicture((int) (m_width / 1.2f), imageId);

        canvas.drawBitmap(btmPicture, m_width / 2 - btmPicture.getWidth() / 2, 5f * m_step, null);

        btmPicture.recycle();

        // draw sunrise and sunset

        mPaintText.setTextAlign(Paint.Align.CENTER);

        canvas.drawText("© Sunrise: " + m_strSunrise + " Sunset: " + m_strSunset, canvas.getWidth() / 2, 21 * m_step, mPaintText);

        // draw length of day
        canvas.drawText("Length of day: " + m_dayLong, canvas.getWidth() / 2, 22 * m_step, mPaintText);

        // draw date and kind of day in one line
        canvas.drawText(strDay + " " + strMonthOfTheYear.toUpperCase() + " " + strYear + ", "
                + strDayOfTheWeek.toUpperCase(), canvas.getWidth() / 2, 19.7f * m_step, mPaintTextBold);

        // draw events
        float offsetForText = 23 * m_step;
        int marginRight = canvas.getWidth() / 25;

        offsetForText = drawCalendarInstances(canvas, marginRight, offsetForText);

        mPaintText.setTextAlign(Paint.Align.LEFT);

        // draw celebrations
        for (int i = 0; i < m_celebrations.size(); i++) {

            StaticLayout lay = new StaticLayout(" - " + m_celebrations.get(i), new TextPaint(mPaintText),
					canvas.getWidth() - marginRight * 2, Alignment.ALIGN_NORMAL, 1.2f, 1.0f,
					false);

            if ((lay.getHeight() + offsetForText) < canvas.getHeight()) {
                canvas.save();
                canvas.translate(marginRight, offsetForText);
                lay.draw(canvas);
                canvas.restore();
                offsetForText += lay.getHeight();
            }
        }

        canvas.drawBitmap(getDirtyPaper(m_width), 0, 6f * m_step, null);

        drawNotes(canvas, date, 0);

        // this maybe used to draw old texture
        if (daysAfter > 0) {
            drawOldTexture(canvas, daysAfter);
        }

        return backSheet;
    }

    /**
     * Back side: only the history events, left aligned with margins of a 20th of the width,
     * starting 1.5 steps down; entries that would cross the bottom are skipped.
     */
    private Bitmap getBackSheet(Date date) {

        synchronized (mPaintText) {
            processDate(date);

            // Create bitmap from background (background draw static)
            Bitmap backSheet = Bitmap.createBitmap(getCuttedBack(m_height, m_width));
            mPaintText.setTextAlign(Paint.Align.LEFT);

            // Make canvas and make drawing quality
            Canvas canvas = new Canvas(backSheet);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            mPaintText.setTextSize(m_step);
            mPaintText.setTextSize(0.8f * m_step * m_coof);

            if (IsWeekend(date)) {
                mPaintTextBold.setColor(Color.RED);
            } else {
                mPaintTextBold.setColor(Color.BLACK);
            }

            // Calculate height offset
            float textHeight = 1.5f * m_step;
            float marginTwo = canvas.getWidth() / 20;
            // Draw events
            for (int i = 0; i < m_events.size(); i++) {

                StaticLayout lay = new StaticLayout(" - " + m_events.get(i), new TextPaint(mPaintText), (int) (canvas
						.getWidth() - marginTwo * 2), Alignment.ALIGN_NORMAL, 1.2f, 1.0f, false);

                if ((lay.getHeight() + textHeight) < canvas.getHeight()) {
                    canvas.save();
                    canvas.translate(marginTwo, textHeight);
                    lay.draw(canvas);
                    canvas.restore();
                    textHeight += lay.getHeight();
                }
            }

            return backSheet;
        }
    }

    public int getMetallHeight() {
        return m_metallHeight;
    }

    private Boolean IsWeekend(Date date) {
        return m_History.IsWeekend(date);
    }

    private void processDate(Date date) {
        // Reference comparison: passing the same Date object again reuses all per-date values,
        // while an equal but distinct Date recomputes them.
        if (currentDate != date) {
            // A fixed US locale keeps year and day digits independent of the device locale.
            Locale currentLocale = new Locale("US");

            // Date string variables
            strDayOfTheWeek = getDayString(date);
            strMonthOfTheYear = getMonthString(date);

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy", currentLocale);
            strYear = formatter.format(date);
            SimpleDateFormat formatter1 = new SimpleDateFormat("d", currentLocale);
            strDay = formatter1.format(date);
            m_cal.setTime(date);
            strYearOfRevolution = String.valueOf(m_cal.get(Calendar.YEAR) - 1917);

            // Celebrations and events are refreshed here, so every renderer must call processDate
            // before reading them.
            m_celebrations = m_History.getCelebrations(date);
            m_events = m_History.getEvents(date);

            // Must be set before CalculateSunRiseSunset, which reads currentDate.
            currentDate = date;

            CalculateSunRiseSunset();
        }
    }

    /**
     * Fades an aging texture over the sheet below the top band; alpha is 40 + 20 × min(daysAfter,
     * 5), e.g. 1 day gives 60 and 5 or more give 140. With the widget setting on, the rectangle is
     * inset by a 50th of the width at the sides and a 45th at the bottom, e.g. 12 and 13 for width
     * 600.
     */
    private void drawOldTexture(Canvas canvas, int daysAfter) {
        if (daysAfter > 5) {
            daysAfter = 5;
        }

        int margin = 0;
        int offset = 0;

        if (m_settings.IsShowOldTexturesWidget) {
            offset = m_width / 50;
            margin = m_width / 45;
        }

        Bitmap oldTexture = getBitmapFromResource(R.drawable.old5, m_width, m_height);

        Paint p1 = new Paint();
        p1.setAlpha(40 + 20 * daysAfter);

        Rect rtc = new Rect(offset, m_metallHeight, m_width - offset, m_metallHeight + m_height - margin);

        canvas.drawBitmap(oldTexture, null, rtc, p1);
    }

    // --------------------------SunRise
    // Sunset-----------------------------------------------
    private void CalculateSunRiseSunset() {
        // Without settings the previous sunrise, sunset and length strings are kept.
        if (m_settings != null) {
            if (!m_settings.IsZone) {
                // The default zone is switched to the chosen zone so the formatter created below
                // formats times in it; the default is restored after formatting.
                TimeZone.setDefault(m_timeZone);
            }

            Location lct = new Location(m_settings.Latitude, m_settings.Longitude);
            SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(lct, m_timeZone);

            m_cal.setTime(currentDate);

            Calendar officialSunriseCld = calculator.getOfficialSunriseCalendarForDate(m_cal);
            Calendar officialSunsetCld = calculator.getOfficialSunsetCalendarForDate(m_cal);

            SimpleDateFormat df = new SimpleDateFormat("HH:mm");

            if ((officialSunriseCld != null) && (officialSunsetCld != null)) {
                m_strSunrise = df.format(officialSunriseCld.getTime());
                m_strSunset = df.format(officialSunsetCld.getTime());

                // E.g. sunrise 06:10 and sunset 18:45 give 755 minutes, shown as "12h 35m " with a
                // trailing space.
                long wholeMinutes = ((officialSunsetCld.getTimeInMillis() - officialSunriseCld.getTimeInMillis()) / 1000) / 60;
                int myHours = (int) (wholeMinutes / 60);
                int myMinutes = (int) (wholeMinutes - myHours * 60);
                m_dayLong = String.valueOf(myHours) + "h " + String.valueOf(myMinutes) + "m ";
            } else {
                m_strSunrise = "?";
                m_strSunset = "?";
                m_dayLong = "?";
            }

            if (!m_settings.IsZone) {
                TimeZone.setDefault(backUpTimeZone);
            }
        }
    }

    /**
     * Maps the 0-based Calendar.MONTH to an upper-case English name; any exception yields an empty
     * string.
     */
    private String getMonthString(Date date) {

        String monthName = "";

        try {
            m_cal.setTime(date);

            switch (m_cal.get(Calendar.MONTH)) {
                case 0:
                    monthName = "JANUARY";
                    break;
                case 1:
                    monthName = "FEBRUARY";
                    break;
                case 2:
                    monthName = "MARCH";
                    break;
                case 3:
                    monthName = "APRIL";
                    break;
                case 4:
                    monthName = "MAY";
                    break;
                case 5:
                    monthName = "JUNE";
                    break;
                case 6:
                    monthName = "JULY";
                    break;
                case 7:
                    monthName = "AUGUST";
                    break;
                case 8:
                    monthName = "SEPTEMBER";
                    break;
                case 9:
                    monthName = "OCTOBER";
                    break;
                case 10:
                    monthName = "NOVEMBER";
                    break;
                case 11:
                    monthName = "DECEMBER";
                    break;

            }
        } catch (Exception e) {
            monthName = "";
        }

        return monthName;
    }

    /**
     * Maps Calendar.DAY_OF_WEEK, where 1 is Sunday, to an upper-case English name; any exception
     * yields an empty string.
     */
    private String getDayString(Date date) {

        String dayString = "";

        try {
            m_cal.setTime(date);

            switch (m_cal.get(Calendar.DAY_OF_WEEK)) {
                case 1:
                    dayString = "SUNDAY";
                    break;
                case 2:
                    dayString = "MONDAY";
                    break;
                case 3:
                    dayString = "TUESDAY";
                    break;
                case 4:
                    dayString = "WEDNESDAY";
                    break;
                case 5:
                    dayString = "THURSDAY";
                    break;
                case 6:
                    dayString = "FRIDAY";
                    break;
                case 7:
                    dayString = "SATURDAY";
                    break;
            }
        } catch (Exception e) {
            dayString = "";
        }

        return dayString;
    }

    // ----------------------Paints,Back,Paper--------------------------
    private void preparePaints(Context context) {
        mPaintText.setAntiAlias(true);
        mPaintTextBold.setAntiAlias(true);

        mPaintText.setStyle(Paint.Style.FILL);
        mPaintTextBold.setStyle(Paint.Style.FILL);

        mPaintText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/sbCyr2.ttf"));
        mPaintTextBold.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/sbCyrBold.ttf"));

        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintTextBold.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * One cut-sheet background is cached regardless of size; RecyleBitmaps must clear it for a new
     * size to apply.
     */
    private Bitmap getCuttedBack(int height, int width) {
        Bitmap m_paperCutted = getBitmapFromMemCache("m_paperCutted");

        if (m_paperCutted == null) {
            m_paperCutted = getBitmapFromResource(R.drawable.backsheet480x640, width, height);
            addBitmapToMemoryCache("m_paperCutted", m_paperCutted);
        }

        return m_paperCutted;
    }

    /**
     * Decodes a drawable and scales it to width × height, recycling the decoded copy when a scaled
     * one replaces it.
     */
    private Bitmap getBitmapFromResource(int id, int width, int height) {
        Options bfOptions = new Options();
        bfOptions.inScaled = true;
        bfOptions.inDither = false;
        bfOptions.inPurgeable = true;
        bfOptions.inInputShareable = false;
        bfOptions.inTempStorage = new byte[32 * 1024];
        bfOptions.inTargetDensity = 400;

        Bitmap original = BitmapFactory.decodeResource(m_Context.getResources(), id, bfOptions);
        original.setDensity(40);

        // negative height: keep the aspect ratio of the resource
        if (height < 0) {
            // A negative height derives it from the aspect ratio, e.g. a 1200×900 image asked at
            // width 500 gives 900 / 2.4 = 375.
            float coofWidth = (float) original.getWidth() / width;
            height = (int) (original.getHeight() / coofWidth);
        }

        if ((original.getHeight() != height) || (original.getWidth() != width)) {
            Bitmap newImage = Bitmap.createScaledBitmap(original, width, height, true);
            original.recycle();
            original = newImage;
        }

        return original;
    }

    /**
     * Paper texture at a 3:4 ratio, e.g. width 600 gives 800 high; cached under a single key.
     */
    private Bitmap getDirtyPaper(int width) {
        Bitmap m_dirty = getBitmapFromMemCache("m_dirty");

        if (m_dirty == null) {
            m_dirty = getBitmapFromResource(R.drawable.dirtyhard240x320, width, (int) (width / 0.75f));
            addBitmapToMemoryCache("m_dirty", m_dirty);
        }

        return m_dirty;
    }

    /**
     * Height -1 keeps the picture's aspect ratio at the requested width.
     */
    private Bitmap getPicture(int width, int id) {
        return getBitmapFromResource(id, width, -1);
    }

    /**
     * Stores the settings and derives calendar ids, text scale and the sunrise time zone: the
     * device default when IsZone is set, otherwise the named Zone; m_cal stays in the default
     * zone.
     */
    public void setSettings(MySettings settings) {
        m_settings = settings;
        calIds = m_settings.getCalendarsIds();

        m_coof = 1 + settings.TextCoefficient;

        if (!m_settings.IsZone) {
            m_timeZone = TimeZone.getTimeZone(m_settings.Zone);
        } else {
            m_timeZone = TimeZone.getDefault();
        }

        if (m_cal != null) {
            m_cal.setTimeZone(TimeZone.getDefault());
        }
    }

    /**
     * Drops all cached backgrounds under the same lock as rendering, so a render never sees a
     * half-cleared cache.
     */
    public void RecyleBitmaps() {
        synchronized (bitmapSync) {
            mMemoryCache.evictAll();
        }
    }
}
