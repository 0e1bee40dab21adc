/*
 * End-to-end tests of MainActivity under Robolectric, all driven through the Game helpers. Each
 * test first writes preferences, either a whole board with Game.save or single keys through
 * prefs(), and only then calls start(), because the activity is created from what is stored. It
 * then acts as a user would, by swipes, menu items and dialog clicks. It checks the tile indexes
 * read back from the views, the score texts, the latest dialog and the preference keys, where
 * per-size keys end in the board side, as in record4 or played2.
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
import static com.pelteria.app.misterkthetile.Game.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** One test for each thing that the game offers, each from the start of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {

    @Test
    public void launchShowsTitleBannerTwoTilesAndTheRecordOfTheSize() {
        // Only the record is seeded and no board is saved, so the score must start at 0 while the
        // record view shows the stored 120.
        prefs().edit().putInt("record4", 120).commit();
        MainActivity activity = start();
        assertEquals("Mister K the Tile", activity.getSupportActionBar().getTitle().toString());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        // No "dim" is stored, so the expected side of 4 is the default size.
        assertEquals(4, board(activity).length);
        assertEquals(2, count(activity));
        for (int[] row : board(activity)) {
            for (int cell : row) {
                // A fresh board holds only tile indexes 0 to 3.
                assertTrue(cell <= 3);
            }
        }
        assertEquals("0", text(activity, R.id.punteggio));
        assertEquals("120", text(activity, R.id.record));
    }

    @Test
    public void swipeSlidesTheTileToTheBorderAndANewTileAppears() {
        // Cell k = 5 is row 1, column 1, so a lone 4 stands there and slides right to column 3; a
        // count of 2 means exactly one new tile joined it.
        save(4, 0, 0, 0, 0, 0, 4, 0, 0);
        MainActivity activity = start();
        swipe(activity, 1, 1, "right");
        assertEquals(4, board(activity)[1][3]);
        assertEquals(2, count(activity));

        // A second swipe while the first tile still slides does not reach the board.
        save(4, 1, 0, 0, 0, 0, 0, 0, 2);
        activity = start();
        touch(activity, 0, 0, "right");
        touch(activity, 1, 3, "up");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the idle, the 1 has reached [0][3] and the 2 is still at [1][3]. The count of 3 is
        // those two plus the single new tile from the first swipe.
        assertEquals(1, board(activity)[0][3]);
        assertEquals(2, board(activity)[1][3]);
        assertEquals(3, count(activity));
    }

    @Test
    public void mergeMakesTheNextTileAndScoresTenTimesIt() {
        // Two 4s stand at columns 0 and 2 of row 0 with a gap between them, so the slide crosses
        // the gap before merging at column 2.
        save(4, 4, 0, 4);
        MainActivity activity = start();
        swipe(activity, 0, 0, "right");
        assertEquals(5, board(activity)[0][2]);
        assertEquals(2, count(activity));
        // The merged tile is 5, so the score is 10 * 5 = 50, and the record rises to match it from
        // nothing stored.
        assertEquals("50", text(activity, R.id.punteggio));
        assertEquals("50", text(activity, R.id.record));
        assertEquals(5, prefs().getInt("highest4", 0));
        assertEquals(50, prefs().getInt("record4", 0));
    }

    @Test
    public void tileElevenWinsAndRicominciaRestarts() {
        // Two 10s merge into an 11 at [0][1]. The count stays 1, so no new tile is added after a
        // win.
        save(4, 10, 10);
        MainActivity activity = start();
        swipe(activity, 0, 0, "right");
        assertEquals(11, board(activity)[0][1]);
        assertEquals(1, count(activity));
        assertEquals(1, prefs().getInt("vittoria4", 0));
        click(R.id.Ricomincia);
        assertFalse(dialog().isShowing());
        assertEquals(2, count(activity));
        assertEquals("0", text(activity, R.id.punteggio));
    }

    @Test
    public void fullBoardWithNoEqualNeighboursIsGameOver() {
        // On a 2 by 2 board, the 4 moves left into the empty [0][0] and the new tile fills [0][1].
        // That new tile neighbours only the 4 and the 6, while the 4 and 5 and the 5 and 6 differ,
        // so any new index other than 4 or 6 leaves no equal pair.
        save(2, 0, 4, 5, 6);
        MainActivity activity = start();
        swipe(activity, 0, 1, "left");
        assertEquals(4, count(activity));
        assertTrue(dialog().isShowing());
        click(R.id.ricominciaPerso);
        assertFalse(dialog().isShowing());
        assertEquals(2, count(activity));
    }

    @Test
    public void newGameMenuRestartsOnYesAndClosesOnNo() {
        save(4, 4, 5, 6);
        // The score is written after save, because save itself stores punteggio 0.
        prefs().edit().putInt("punteggio", 90).commit();
        MainActivity activity = start();
        // played4 is read after start, so whatever start itself counts is excluded and the Yes
        // answer must add exactly one.
        int played = prefs().getInt("played4", 0);
        menu(activity, R.id.newGame);
        click(R.id.startNo);
        assertFalse(dialog().isShowing());
        assertEquals(3, count(activity));
        menu(activity, R.id.newGame);
        click(R.id.startSi);
        assertFalse(dialog().isShowing());
        assertEquals(2, count(activity));
        assertEquals("0", text(activity, R.id.punteggio));
        assertEquals(played + 1, prefs().getInt("played4", 0));
    }

    @Test
    public void sizeDialogShowsTheSizeAndRestartsOnTheChosenOne() {
        MainActivity activity = start();
        menu(activity, R.id.size);
        // The size dialog marks the current size, which is the default 4 here.
        assertTrue(((RadioButton) dialog().findViewById(R.id.dim4)).isChecked());
        click(R.id.cancelDim);
        assertFalse(dialog().isShowing());
        menu(activity, R.id.size);
        click(R.id.dim3);
        click(R.id.okDim);
        assertFalse(dialog().isShowing());
        assertEquals(3, prefs().getInt("dim", 0));
        assertEquals(3, board(activity).length);
        assertEquals(2, count(activity));
    }

    @Test
    public void lettersShowTheTilesReachedWithTheirDescriptions() {
        // Different sizes reach different highest tiles. The rows then show everything up to 6, so
        // the larger value across sizes decides.
        prefs().edit().putInt("highest2", 4).putInt("highest5", 6).commit();
        MainActivity activity = start();
        menu(activity, R.id.lettere);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        LettereActivity lettere = Robolectric.buildActivity(LettereActivity.class, intent).setup().get();
        LinearLayout rows = lettere.findViewById(R.id.lettereLayout);
        assertEquals(15, rows.getChildCount());
        for (int i = 0; i < 15; i++) {
            // Row i lists tile 15 - i from the top. With 6 as the highest, rows 9 to 14 (tiles 6
            // down to 1) are visible and rows 0 to 8 are gone.
            assertEquals("tile " + (15 - i), 15 - i <= 6 ? View.VISIBLE : View.GONE, rows.getChildAt(i).getVisibility());
        }
        // Row 9 is tile 6; its second child holds the description text.
        LinearLayout tileSix = (LinearLayout) rows.getChildAt(9);
        assertEquals("F = E + E", text(tileSix.getChildAt(1)));
    }

    @Test
    public void statisticsShowEachSize() {
        // Each key feeds the statistics view for its own size, such as played2 into playedx2 and
        // vittoria5 into wonx5.
        prefs().edit().putInt("played2", 3).putInt("vittoria5", 1).putInt("record3", 200).putInt("highest4", 7).commit();
        MainActivity activity = start();
        menu(activity, R.id.statistiche);
        assertEquals("3", text(dialog().findViewById(R.id.playedx2)));
        assertEquals("1", text(dialog().findViewById(R.id.wonx5)));
        assertEquals("200", text(dialog().findViewById(R.id.recordx3)));
        // The highest tile is shown as the drawable at that index of MainActivity.tiles, and
        // Drawable equality here is identity.
        assertEquals(MainActivity.tiles.get(7), ((ImageView) dialog().findViewById(R.id.highx4)).getDrawable());
    }

    @Test
    public void creditsAndHelpShowTheirTexts() {
        MainActivity activity = start();
        menu(activity, R.id.credits);
        assertEquals(activity.getString(R.string.creditsText), text(dialog().findViewById(android.R.id.message)));
        // The help dialog is created after the credits one, so dialog() now returns it.
        menu(activity, R.id.help);
        assertEquals(activity.getString(R.string.helpText), text(dialog().findViewById(android.R.id.message)));
    }

    @Test
    public void linksOpenThePoliciesAndTheProVersion() {
        MainActivity activity = start();
        menu(activity, R.id.Privacy);
        // Each link item starts an activity. getNextStartedActivity removes the intents in the
        // order they were started, so each check reads its own link.
        assertEquals("https://www.iubenda.com/privacy-policy/00000000", shadowOf(activity).getNextStartedActivity().getDataString());
        menu(activity, R.id.Coockie);
        assertEquals("https://www.iubenda.com/privacy-policy/00000000/cookie-policy", shadowOf(activity).getNextStartedActivity().getDataString());
        menu(activity, R.id.getProVersion);
        assertEquals("market://details?id=com.pelteria.app.misterkthetilepro", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void stoppingSavesTheBoardAndTheNextStartRestoresIt() {
        save(4, 4, 4);
        // The controller is kept so that pause and stop can be driven on this very activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        swipe(controller.get(), 0, 0, "right");
        // The board is captured after the swipe, new random tile included, and compared whole
        // after the restart.
        int[][] played = board(controller.get());
        controller.pause().stop();
        MainActivity again = start();
        assertArrayEquals(played, board(again));
        assertEquals("50", text(again, R.id.punteggio));
    }

    @Test
    public void backKeyClosesTheApp() {
        MainActivity activity = start();
        // Only the key-down event is sent, and that alone must finish the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
