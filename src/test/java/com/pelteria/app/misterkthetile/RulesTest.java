/*
 * Tests of the rules beneath the features, each from a board written with Game.save and a freshly
 * started MainActivity. Slide and merge cases are generated per direction by a helper that fills
 * the board array row by row. The win helper reaches the victory dialog so that the dialogs after
 * it and the store-link fallback can be checked. Asserting that dialog() is null checks that no
 * dialog was created at all in the test.
 */
package com.pelteria.app.misterkthetile;

import static com.pelteria.app.misterkthetile.Game.board;
import static com.pelteria.app.misterkthetile.Game.click;
import static com.pelteria.app.misterkthetile.Game.count;
import static com.pelteria.app.misterkthetile.Game.dialog;
import static com.pelteria.app.misterkthetile.Game.menu;
import static com.pelteria.app.misterkthetile.Game.prefs;
import static com.pelteria.app.misterkthetile.Game.save;
import static com.pelteria.app.misterkthetile.Game.start;
import static com.pelteria.app.misterkthetile.Game.swipe;
import static com.pelteria.app.misterkthetile.Game.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the game's features rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * This is the store's web page for the same listing, expected when no app handles the market
     * link.
     */
    private static final String WEB = "https://play.google.com/store/apps/details?id=com.pelteria.app.misterkthetilepro";

    /**
     * A 4 swiped along row 1 or column 1 from one end: alone it reaches the far border, a 6 there
     * stops it one cell before, and a 4 there takes it in as a 5.
     */
    @Test
    public void slideStopsAtTheBorderOrBeforeADifferentTileAndMergesIntoAnEqualOne() {
        for (String direction : new String[] {"right", "left", "down", "up"}) {
            boolean vertical = direction.equals("down") || direction.equals("up");
            // from is the start cell along the line: 0 for right and down, 3 for left and up. end
            // is the far border, and before is the cell next to it on the from side, so from 0
            // gives end 3 and before 2, and from 3 gives end 0 and before 1.
            int from = direction.equals("right") || direction.equals("down") ? 0 : 3;
            int end = 3 - from;
            int before = from == 0 ? 2 : 1;
            // An other of 0 places nothing, since index 0 is an empty cell; the count of 2 is the
            // moved tile plus the new one.
            slide(direction, vertical, from, 0, end, 4, 2);
            slide(direction, vertical, from, 6, before, 4, 3);
            slide(direction, vertical, from, 4, end, 5, 2);
        }
    }

    /**
     * The board array is row by row, k = row * 4 + column, as save expects. For "up", from is 3,
     * so the 4 goes to cells[13] (row 3, column 1) and other to cells[1] (row 0, column 1).
     */
    private void slide(String direction, boolean vertical, int from, int other, int target, int tile, int tiles) {
        int[] cells = new int[16];
        cells[vertical ? from * 4 + 1 : 4 + from] = 4;
        cells[vertical ? (3 - from) * 4 + 1 : 4 + 3 - from] = other;
        save(4, cells);
        MainActivity activity = start();
        swipe(activity, vertical ? from : 1, vertical ? 1 : from, direction);
        String name = direction + " onto " + other;
        assertEquals(name, tile, vertical ? board(activity)[target][1] : board(activity)[1][target]);
        assertEquals(name, tiles, count(activity));
        // Only the merge into a 5 scores, 10 * 5 = 50.
        assertEquals(name, tile == 5 ? "50" : "0", text(activity, R.id.punteggio));
    }

    @Test
    public void blockedSwipeOrSwipeOnAnEmptyCellChangesNothing() {
        // A 4 at [0][0] stands beside a 5. Right is blocked by the different tile, left and up by
        // the border, and [2][2] is empty. An unchanged board also shows that no new tile
        // appeared.
        save(4, 4, 5);
        MainActivity activity = start();
        int[][] before = board(activity);
        swipe(activity, 0, 0, "right");
        swipe(activity, 0, 0, "left");
        swipe(activity, 0, 0, "up");
        swipe(activity, 2, 2, "down");
        assertArrayEquals(before, board(activity));
    }

    @Test
    public void fullBoardWithAnEqualPairInARowOrAColumnIsNotOver() {
        // The 7 moves left and a new tile fills the board, but the equal 6s in row 1 keep the game
        // going.
        save(2, 0, 7, 6, 6);
        swipe(start(), 0, 1, "left");
        assertNull(dialog());
        // The 7 moves up into [0][1], filling the board, and the 5s in column 0 are the equal
        // pair.
        save(2, 5, 0, 5, 7);
        MainActivity activity = start();
        swipe(activity, 1, 1, "up");
        assertEquals(4, count(activity));
        assertNull(dialog());
    }

    @Test
    public void highestAndRecordOnlyRise() {
        save(4, 4, 4);
        // Both stored bests lie above what this game reaches, a 5 and 50 points, so they must stay
        // as they are.
        prefs().edit().putInt("highest4", 9).putInt("record4", 1000).commit();
        MainActivity activity = start();
        swipe(activity, 0, 0, "right");
        assertEquals("50", text(activity, R.id.punteggio));
        assertEquals(9, prefs().getInt("highest4", 0));
        assertEquals(1000, prefs().getInt("record4", 0));
        assertEquals("1000", text(activity, R.id.record));
    }

    @Test
    public void lettersShowTheThreeLowestWithNoTileReached() {
        MainActivity activity = start();
        menu(activity, R.id.lettere);
        LettereActivity lettere = Robolectric.buildActivity(LettereActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        LinearLayout rows = lettere.findViewById(R.id.lettereLayout);
        for (int i = 0; i < 15; i++) {
            // With no highest key stored, only rows 12 to 14, tiles 3 to 1, are visible.
            assertEquals("tile " + (15 - i), i >= 12 ? View.VISIBLE : View.GONE, rows.getChildAt(i).getVisibility());
        }
    }

    @Test
    public void emptySavedBoardStartsAFreshGame() {
        // An all-empty saved board counts as no game, so the stored score of 70 is dropped too.
        save(4, new int[16]);
        prefs().edit().putInt("punteggio", 70).commit();
        MainActivity activity = start();
        assertEquals(2, count(activity));
        assertEquals("0", text(activity, R.id.punteggio));
    }

    private MainActivity win() {
        // Two 10s merge into an 11, leaving the victory dialog as the latest one.
        save(4, 10, 10);
        MainActivity activity = start();
        swipe(activity, 0, 0, "right");
        return activity;
    }

    @Test
    public void proseguiRestartsAndItsProDialogOpensThisGamesListingOrCloses() {
        MainActivity activity = win();
        Dialog vittoria = dialog();
        click(R.id.Prosegui);
        assertEquals(2, count(activity));
        assertEquals("0", text(activity, R.id.punteggio));
        // Prosegui opens a second dialog, so dialog() now returns that one, not the victory
        // dialog.
        Dialog pro = dialog();
        click(R.id.download);
        assertEquals("market://details?id=com.pelteria.app.misterkthetilepro", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(vittoria.isShowing());
        assertFalse(pro.isShowing());

        // win() starts a new activity from a fresh save, so the second round checks the cancel
        // path on its own.
        activity = win();
        vittoria = dialog();
        click(R.id.Prosegui);
        pro = dialog();
        click(R.id.cancel);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(vittoria.isShowing());
        assertFalse(pro.isShowing());
    }

    @Test
    public void storeLinksFallBackToTheWebPageWhenNoStoreAppAnswers() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        // Only the web link resolves, to a made-up browser.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), browser);
        // With activity checks on, starting an intent that nothing resolves throws, as the market
        // link does here; the test expects the app to start the web page instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        MainActivity activity = start();
        menu(activity, R.id.getProVersion);
        assertEquals(WEB, shadowOf(activity).getNextStartedActivity().getDataString());

        activity = win();
        click(R.id.Prosegui);
        click(R.id.download);
        assertEquals(WEB, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
