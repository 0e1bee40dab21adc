/*
 * Helpers that drive MainActivity from outside and read its state back only from views and
 * preferences. save writes a board to the default preferences, and start builds the activity,
 * which must come after save to see it. board, count, size and tile recover the grid by locating
 * each tile ImageView by its position in the game layout and looking up its drawable in
 * MainActivity.tiles. touch and swipe dispatch raw motion events, menu and click act on the
 * options menu and the latest dialog, and each helper decides how far the main looper runs
 * afterwards.
 */
package com.pelteria.app.misterkthetile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Plays MainActivity as a user would: a saved board under the keys that onStop writes, a start
 * through Robolectric, and swipes as touches on the tile views.
 */
final class Game {

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Saves a board of side n, given row by row as tile indexes, its size in "dim" and punteggio 0. */
    static void save(int n, int... cells) {
        // punteggio is reset to 0 here, so a test that wants another score must write it after
        // calling save.
        SharedPreferences.Editor editor = prefs().edit().putInt("dim", n).putInt("punteggio", 0);
        for (int k = 0; k < cells.length; k++) {
            // Cell k is row k / n and column k % n, but it is stored under row + column * n: with
            // n = 4, k = 6 (row 1, column 2) goes under "9". Cells past the array's end are not
            // written.
            editor.putInt(String.valueOf(k / n + (k % n) * n), cells[k]);
        }
        editor.commit();
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The tile view standing on the cell at row, column. */
    static ImageView tile(MainActivity activity, int row, int column) {
        RelativeLayout game = activity.findViewById(R.id.layoutGame);
        int n = size(activity);
        // The pitch is one cell's pixel size, taken as the layout params width split into n + 0.05
        // parts. A width of 810 with n = 4 gives 200.
        long pitch = Math.round(game.getLayoutParams().width / (n + 0.05));
        for (int k = 0; k < game.getChildCount(); k++) {
            View child = game.getChildAt(k);
            // Truncating position / pitch maps any tile whose corner lies inside a cell to that
            // cell: at pitch 200, x from 400 to 599 is column 2. The first matching ImageView
            // wins.
            if (child instanceof ImageView && (int) (child.getY() / pitch) == row && (int) (child.getX() / pitch) == column) {
                return (ImageView) child;
            }
        }
        throw new AssertionError("no tile at " + row + "," + column);
    }

    static int size(MainActivity activity) {
        RelativeLayout game = activity.findViewById(R.id.layoutGame);
        int tiles = 0;
        for (int k = 0; k < game.getChildCount(); k++) {
            tiles += game.getChildAt(k) instanceof ImageView ? 1 : 0;
        }
        // board expects an ImageView on every cell, empty ones included, so the count is n * n. A
        // count of 16 gives 4 and 9 gives 3, and rounding still gives 4 for counts up to 20.
        return (int) Math.round(Math.sqrt(tiles));
    }

    /** Each cell's tile index, row by row. */
    static int[][] board(MainActivity activity) {
        int n = size(activity);
        int[][] board = new int[n][n];
        for (int row = 0; row < n; row++) {
            for (int column = 0; column < n; column++) {
                // indexOf compares with equals, which for a Drawable is identity. A cell therefore
                // reads as its index only while its view holds the very instance kept in
                // MainActivity.tiles; any other drawable reads as -1.
                board[row][column] = MainActivity.tiles.indexOf(tile(activity, row, column).getDrawable());
            }
        }
        return board;
    }

    static int count(MainActivity activity) {
        int count = 0;
        for (int[] row : board(activity)) {
            for (int cell : row) {
                // Index 0 counts as an empty cell; every other index, -1 included, counts as a
                // tile.
                count += cell == 0 ? 0 : 1;
            }
        }
        return count;
    }

    /** A swipe followed by the animations it starts. */
    static void swipe(MainActivity activity, int row, int column, String direction) {
        touch(activity, row, column, direction);
        // idleFor moves the main-looper clock on by a second and runs everything due in that time,
        // so slide animations finish before the board is read. touch alone leaves them pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A touch down and up on the tile, 100 px apart in the direction given. As on a device, a
     * window flagged not touchable gets no touches.
     */
    static void touch(MainActivity activity, int row, int column, String direction) {
        // The gesture is dropped silently here, so a test sees it only through an unchanged board.
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) {
            return;
        }
        // Any other direction string gives dx = dy = 0, a touch with no movement.
        float dx = direction.equals("right") ? 100 : direction.equals("left") ? -100 : 0;
        float dy = direction.equals("down") ? 100 : direction.equals("up") ? -100 : 0;
        View view = tile(activity, row, column);
        long now = SystemClock.uptimeMillis();
        // Coordinates are relative to the view, and the events go straight to it rather than
        // through the window. Down and up share one down time, with the up 100 ms later.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50 + dx, 50 + dy, 0));
    }

    /** Picks the item from the menu that the activity fills. */
    static void menu(MainActivity activity, int id) {
        // The PopupMenu only supplies an empty Menu for the activity to fill; it is never shown.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.punteggio)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    static Dialog dialog() {
        // This is the most recently created dialog, even if it was dismissed. It is null when no
        // dialog was created in the test.
        return ShadowDialog.getLatestDialog();
    }

    static void click(int id) {
        dialog().findViewById(id).performClick();
        // idle() runs only tasks already due, without moving the clock as swipe does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String text(MainActivity activity, int id) {
        return text(activity.findViewById(id));
    }
}
