/*
 * Parses a raw text resource into three maps keyed by "MM-dd", then answers lookups by date from
 * them. MapId must run before the getters, or they find nothing; CalendarApplication calls it
 * right after construction. Lines with fewer than three fields or an unknown kind are skipped. A
 * read error is logged, and the entries parsed before it are kept.
 */
package com.beltetro.calendarA;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The days' celebrations, historic events and pictures from res/raw/history.txt, one entry a
 * line: MM-dd|kind|text, where kind is celebration, event or picture (a drawable's name).
 */
public class HistoryData {
    private final Context m_context;
    /**
     * Several entries for the same day keep their file order in one list. A second picture line
     * for a day replaces the first.
     */
    private final HashMap<String, ArrayList<String>> celebrations = new HashMap<String, ArrayList<String>>();
    private final HashMap<String, ArrayList<String>> events = new HashMap<String, ArrayList<String>>();
    private final HashMap<String, Integer> pictures = new HashMap<String, Integer>();

    public HistoryData(Context context) {
        m_context = context;
    }

    public void MapId() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    m_context.getResources().openRawResource(R.raw.history), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The limit of 3 keeps any further '|' inside the text; "03-08|event|A|B"
                    // gives the text "A|B".
                    String[] parts = line.split("\\|", 3);
                    if (parts.length < 3) {
                        continue;
                    }
                    if (parts[1].equals("celebration")) {
                        add(celebrations, parts[0], parts[2]);
                    } else if (parts[1].equals("event")) {
                        add(events, parts[0], parts[2]);
                    } else if (parts[1].equals("picture")) {
                        // getIdentifier returns 0 when no drawable has that name, the same value
                        // getPictureId gives for a day with no picture.
                        pictures.put(parts[0], m_context.getResources().getIdentifier(parts[2], "drawable",
                                m_context.getPackageName()));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Logger.Log("History not read: " + e.getMessage());
        }
    }

    private static void add(HashMap<String, ArrayList<String>> map, String day, String text) {
        if (!map.containsKey(day)) {
            map.put(day, new ArrayList<String>());
        }
        map.get(day).add(text);
    }

    private static String key(Date date) {
        // The US locale keeps the digits ASCII, so the keys match the file; 8 March gives "03-08".
        // The year is dropped, so each entry applies every year.
        return new SimpleDateFormat("MM-dd", Locale.US).format(date);
    }

    public ArrayList<String> getCelebrations(Date date) {
        ArrayList<String> list = celebrations.get(key(date));
        // A missing day gets a fresh empty list. A found list is the map's own, so adding to it
        // changes the stored data.
        return list == null ? new ArrayList<String>() : list;
    }

    public ArrayList<String> getEvents(Date date) {
        ArrayList<String> list = events.get(key(date));
        return list == null ? new ArrayList<String>() : list;
    }

    public int getPictureId(Date date) {
        Integer id = pictures.get(key(date));
        return id == null ? 0 : id;
    }

    public Boolean IsWeekend(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // The day of the week is taken in the default time zone and locale calendar.
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }
}
