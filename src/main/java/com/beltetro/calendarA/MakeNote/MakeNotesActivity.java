/*
 * Full-screen portrait screen for drawing a note over the calendar page of the day before the
 * stored CurrentDate. onCreate loads any saved drawing for that day into a MyMakeNotesSurfaceView
 * and wires the eraser and colour buttons to it. onPause saves the drawing as a PNG file, or
 * deletes the file when the view reports no drawing. Each day's file lives under fileStoragePathe
 * on external storage, named by getPath. loadImage is public and static, so a day's note can be
 * read without an activity instance.
 */
package com.beltetro.calendarA.MakeNote;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.beltetro.calendarA.CalendarApplication;
import com.beltetro.calendarA.Logger;
import com.beltetro.calendarA.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MakeNotesActivity extends FragmentActivity {
	/**
	 * Directory name under the external storage root that holds one PNG per day.
	 */
	public static String fileStoragePathe = "CalendarNotesBitmaps";

	private MyMakeNotesSurfaceView m_SurfaceView;
	/**
	 * The day whose note is edited; it is fixed in onCreate and used again by onPause to pick the
	 * file.
	 */
	private Date dt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		m_SurfaceView = new MyMakeNotesSurfaceView(this);

		dt = new Date();
		// One day (86,400,000 ms) is taken off, matching the day that DrawThreadMakeNote renders
		// as the page.
		dt.setTime(CalendarApplication.getInstance().getSettings().CurrentDate.getTime() - 86400000L);
		Logger.Log("Make Activities started Date set to " + dt.toString());
		// When no file exists, loadImage returns null and the view starts with a blank overlay.
		m_SurfaceView.setImage(loadImage(dt));

		LinearLayout linear = new LinearLayout(this);
		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		RelativeLayout layout = new RelativeLayout(this);
		layout.addView(m_SurfaceView);
		View tools = layoutInflater.inflate(R.layout.graph_tools, null, false);
		layout.addView(tools);
		// Added after the surface view, so the tools are drawn on top of it.
		layout.addView(linear);

		setContentView(layout);

		// set listeners for buttons
		ImageButton buttonClear = (ImageButton) findViewById(R.id.btnEraser);
		buttonClear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The eraser wipes the whole drawing, not single strokes.
				m_SurfaceView.clearBitmap();
			}
		});
		ImageButton buttonRed = (ImageButton) findViewById(R.id.btnRed);
		buttonRed.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				m_SurfaceView.setColor(Color.RED);
			}
		});
		ImageButton buttonBlack = (ImageButton) findViewById(R.id.btnBlack);
		buttonBlack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				m_SurfaceView.setColor(Color.BLACK);
			}
		});
		ImageButton buttonBlue = (ImageButton) findViewById(R.id.btnBlue);
		buttonBlue.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				m_SurfaceView.setColor(Color.BLUE);
			}
		});
		ImageButton buttonGreen = (ImageButton) findViewById(R.id.btnGreen);
		buttonGreen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				m_SurfaceView.setColor(Color.GREEN);
			}
		});

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Toast.makeText(this, R.string.beatMessage, Toast.LENGTH_LONG).show();
	}

	private void deleteImage(Date dt) {
		String filePath = getPath(dt);
		File file = new File(filePath);
		boolean deleted = file.delete();

		if (deleted) {
			Logger.Log("Image deleted " + filePath);
		} else {
			Logger.Log("Image was not deleted " + filePath);
		}
	}

	@Override
	protected void onPause() {
		// getBitmap also stops the draw loop. A null result means nothing has been drawn since the
		// last clear, so the day's file is removed instead of saved.
		Bitmap btm = m_SurfaceView.getBitmap();
		if (btm != null) {
			storeImage(btm, dt);
		} else {
			deleteImage(dt);
		}

		super.onPause();
	}

	/**
	 * Writes the bitmap as PNG to the day's path, replacing any existing file. Returns false and
	 * logs when the file cannot be opened or written.
	 */
	private boolean storeImage(Bitmap imageData, Date dt) {
		// get path to external storage (SD card)
		boolean success = false;

		try {
			String filePath = getPath(dt);
			FileOutputStream fileOutputStream = new FileOutputStream(filePath);
			BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
			try {
				imageData.compress(CompressFormat.PNG, 100, bos);
				bos.flush();
			} finally {
				// close runs even when compress or flush throws, so the file handle is released.
				bos.close();
			}

			Logger.Log("Image saved " + filePath);
			success = true;
		} catch (FileNotFoundException e) {
			Logger.Log("Error saving image file: " + e.getMessage());
		} catch (IOException e) {
			Logger.Log("Error saving image file: " + e.getMessage());
		}

		return success;
	}

	/**
	 * Returns null when the file is missing, cannot be decoded, or decoding runs out of memory.
	 * ARGB_8888 keeps the transparency of the saved overlay.
	 */
	public static Bitmap loadImage(Date dt) {
		Bitmap bitmap = null;

		try {
			String filePath = getPath(dt);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeFile(filePath, options);
		} catch (Exception e) {
			Logger.Log("Error loading image file: " + e.getMessage());
		} catch (java.lang.OutOfMemoryError e) {
			Logger.Log("Error out of memory image file: " + e.getMessage());
		}

		// return bitmap to caller
		return bitmap;
	}

	/**
	 * The file name is the date as a two-digit day, two-digit month and four-digit year joined by
	 * underscores, plus .png. This maps each calendar day to one file and ignores the time of day.
	 * mkdirs runs on each call, so the directory exists before any read, write or delete.
	 */
	private static String getPath(Date dt) {
		DateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy");
		String filename = dateFormat.format(dt) + ".png";
		String iconsStoragePath = Environment.getExternalStorageDirectory() + File.separator + fileStoragePathe;
		File sdIconStorageDir = new File(iconsStoragePath);

		sdIconStorageDir.mkdirs();

		return sdIconStorageDir.toString() + File.separator + filename;
	}
}
