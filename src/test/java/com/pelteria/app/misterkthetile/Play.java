/*
 * Loads integer preferences saved by earlier runs into the app's default preferences, launches
 * MainActivity, prints its state and plays the swipes named by a system property. It then stops
 * the activity and writes every integer preference back to the file. The preferences are committed
 * before setup so the activity starts from them. The controller is stopped before they are read
 * back, so anything written while stopping is included.
 */
package com.pelteria.app.misterkthetile;

import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

/**
 * The README's start example, not a test: it launches MainActivity under Robolectric, prints the
 * title, punteggio, record and board, then plays each swipe of -Dswipes="row,column,direction ...".
 * Like a phone, it keeps the app's preferences from one run to the next, in target/play.properties.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

    /**
     * The path is relative to the working directory, and FileWriter needs the target folder to
     * exist.
     */
    private static final File SAVED = new File("target/play.properties");

    @Test
    public void play() throws IOException {
        Properties saved = new Properties();
        if (SAVED.exists()) {
            try (FileReader reader = new FileReader(SAVED)) {
                saved.load(reader);
            }
        }
        SharedPreferences.Editor editor = Game.prefs().edit();
        for (String key : saved.stringPropertyNames()) {
            // Every stored value is parsed as an int, so a non-numeric value fails the run here.
            editor.putInt(key, Integer.parseInt(saved.getProperty(key)));
        }
        editor.commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        show(activity);
        // With the property absent, the split gives one empty string, skipped below. A value of
        // "1,1,right 0,3,up" gives two swipes, each read as row, column, direction.
        for (String swipe : System.getProperty("swipes", "").trim().split("\\s+")) {
            if (swipe.isEmpty()) {
                continue;
            }
            String[] part = swipe.split(",");
            System.out.println("swipe " + swipe);
            Game.swipe(activity, Integer.parseInt(part[0]), Integer.parseInt(part[1]), part[2]);
            show(activity);
        }
        controller.pause().stop();
        for (Map.Entry<String, ?> entry : Game.prefs().getAll().entrySet()) {
            // Only Integer values are kept, matching the putInt on load. Keys already in saved
            // stay even if the app removed them.
            if (entry.getValue() instanceof Integer) {
                saved.setProperty(entry.getKey(), entry.getValue().toString());
            }
        }
        try (FileWriter writer = new FileWriter(SAVED)) {
            saved.store(writer, null);
        }
    }

    private static void show(MainActivity activity) {
        System.out.println("punteggio: " + ((TextView) activity.findViewById(R.id.punteggio)).getText()
                + "  record: " + ((TextView) activity.findViewById(R.id.record)).getText());
        for (int[] row : Game.board(activity)) {
            System.out.println(Arrays.toString(row));
        }
    }
}
