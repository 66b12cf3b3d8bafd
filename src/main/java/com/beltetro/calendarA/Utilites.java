package com.beltetro.calendarA;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.Calendar;
import java.util.Date;

public class Utilites {
    /**
     * The stored current date is one day after the sheet on show, so "today" is now plus one day.
     */
    public static Date getTodayDate() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1);
        return cal.getTime();
    }

    /**
     * Plays a raw sound once and releases the player when done; a sound that can't be played is
     * skipped.
     */
    public static void playSound(Context context, int soundId) {
        MediaPlayer player = MediaPlayer.create(context, soundId);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
