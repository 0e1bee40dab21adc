/*
 * Runs a sliding-tile merge game on a square board of 2 to 5 cells per side, where the player
 * swipes one tile at a time rather than the whole board. newGame builds cell backgrounds and a
 * grid of ImageViews whose drawable, an index into the static tiles list, is the cell's value, and
 * moveTile gives each tile a touch listener that finds the target cell and hands off to move. move
 * animates the slide and either settles the tile or merges it through bump, which scores the
 * merge; after either, newTile spawns one tile and runs checkGameOver. Score, records, statistics,
 * board size and the board itself live in the default SharedPreferences: onStop saves the board
 * and onResume restores it after each new creation.
 */
package com.pelteria.app.misterkthetile;

import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * All board state lives in this activity's fields and the shared preferences; every method here
 * runs on the UI thread, reached through lifecycle, menu, touch, animation and dialog callbacks.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * width is the board's side in pixels, nCaselle the number of cells per side, and
     * larghezzaCaselle the pixel step from one cell's origin to the next.
     */
    private int width, nCaselle, larghezzaCaselle;
    /**
     * Set per axis by checkGameOver only when the board is full, true when no two neighbours along
     * that axis hold the same tile; newGame resets both to false.
     */
    private boolean gameOverX, gameOverY;
    /**
     * Touch-down point in the touched tile's own coordinates; it is shared by all tile listeners
     * and read again on the matching ACTION_UP.
     */
    private float x0Coordinate, y0Coordinate;
    private TextView punteggio, record;
    private RelativeLayout layoutGame;
    /**
     * Both grids are indexed [row][column]; casella holds the cell backgrounds and tileImg the
     * tiles drawn over them, with the same positions.
     */
    private View[][] casella;
    private ImageView[][] tileImg;
    /**
     * Gap between cells as a fraction of larghezzaCaselle; newGame sets it to 0.05 before any
     * position is computed.
     */
    private double margin;
    /**
     * Target column and row computed by a tile listener and passed on to move.
     */
    private int x0new, y0new;
    /**
     * Set when a move or merge starts and cleared once its follow-up tile has been spawned, so a
     * move or merge spawns at most one new tile.
     */
    private boolean newTileControl = false;
    /**
     * Default preferences holding the score, per-size records, best tiles and statistics, the size
     * under "dim", and the saved board under numeric keys.
     */
    static SharedPreferences SP;
    /**
     * A tile's value is its index in this list, with 0 as the empty cell; saved boards and best
     * tiles are stored as these indices, so reordering the list would change what saved data
     * shows.
     */
    static ArrayList<Drawable> tiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is kept in portrait, and the board side is taken from the display width only
        // once, in onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorBack));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"" + getResources().getColor(R.color.colorPrimaryDark) + "\">" + getResources().getString(R.string.app_name) + "</font>"));
        getSupportActionBar().getThemedContext().setTheme(R.style.AppTheme);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Set on every creation so that the next onResume builds the board and restores the saved
        // cells; onResume clears the flag afterwards, so later resumes reuse the board on screen.
        SP.edit().putBoolean("firstRun", true).apply();
        System.out.println("onCreate");
        // Views from activity_main: the score, the record and the container the board is built
        // into.
        punteggio = findViewById(R.id.punteggio);
        record = findViewById(R.id.record);
        layoutGame = findViewById(R.id.layoutGame);
        punteggio.setText(String.valueOf(SP.getInt("punteggio", 0)));
        // The record shown is the one for the stored size, which defaults to 4; any other stored
        // value leaves the record view's text unchanged.
        switch (SP.getInt("dim", 4)) {
            case 2:
                record.setText(String.valueOf(SP.getInt("record2", 0)));
                break;
            case 3:
                record.setText(String.valueOf(SP.getInt("record3", 0)));
                break;
            case 4:
                record.setText(String.valueOf(SP.getInt("record4", 0)));
                break;
            case 5:
                record.setText(String.valueOf(SP.getInt("record5", 0)));
                break;
        }


        // Builds the 31 tile drawables, index 0 first; the same instances are set on every cell,
        // which lets the code compare cells with equals and == and map a cell back to its value
        // with indexOf.
        tiles = new ArrayList<>();
        tiles.add(getResources().getDrawable(R.drawable.vuota));
        tiles.add(getResources().getDrawable(R.drawable.a));
        tiles.add(getResources().getDrawable(R.drawable.b));
        tiles.add(getResources().getDrawable(R.drawable.c));
        tiles.add(getResources().getDrawable(R.drawable.d));
        tiles.add(getResources().getDrawable(R.drawable.e));
        tiles.add(getResources().getDrawable(R.drawable.f));
        tiles.add(getResources().getDrawable(R.drawable.g));
        tiles.add(getResources().getDrawable(R.drawable.h));
        tiles.add(getResources().getDrawable(R.drawable.i));
        tiles.add(getResources().getDrawable(R.drawable.j));
        tiles.add(getResources().getDrawable(R.drawable.k));
        tiles.add(getResources().getDrawable(R.drawable.l));
        tiles.add(getResources().getDrawable(R.drawable.m));
        tiles.add(getResources().getDrawable(R.drawable.n));
        tiles.add(getResources().getDrawable(R.drawable.o));
        tiles.add(getResources().getDrawable(R.drawable.aa));
        tiles.add(getResources().getDrawable(R.drawable.bb));
        tiles.add(getResources().getDrawable(R.drawable.cc));
        tiles.add(getResources().getDrawable(R.drawable.dd));
        tiles.add(getResources().getDrawable(R.drawable.ee));
        tiles.add(getResources().getDrawable(R.drawable.ff));
        tiles.add(getResources().getDrawable(R.drawable.gg));
        tiles.add(getResources().getDrawable(R.drawable.hh));
        tiles.add(getResources().getDrawable(R.drawable.ii));
        tiles.add(getResources().getDrawable(R.drawable.jj));
        tiles.add(getResources().getDrawable(R.drawable.kk));
        tiles.add(getResources().getDrawable(R.drawable.ll));
        tiles.add(getResources().getDrawable(R.drawable.mm));
        tiles.add(getResources().getDrawable(R.drawable.nn));
        tiles.add(getResources().getDrawable(R.drawable.oo));


        // The board takes 90% of the display width; a display 1080 pixels wide gives a width of
        // 972.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = (int) (size.x * 0.90);

        // inizializzo AdMob
        MobileAds.initialize(this);
        // Loads a banner into the layout's ad view; the listener only logs the load, open and
        // failure events.
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                System.out.println("tutto ok ad caricato");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                System.out.println("tutto ok ad aperto");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                System.out.println("errore ad: " + i);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu item is handled in place and returns true; unknown ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.newGame:
                // Confirmation dialog before restarting; since both cancel and outside touches end
                // up turned off, it closes only through its two buttons.
                final AppCompatDialog newgame = new AppCompatDialog(MainActivity.this, R.style.DialogTheme);
                newgame.setContentView(R.layout.dialog_ricominciamo);
                newgame.setCanceledOnTouchOutside(true);
                newgame.setCancelable(false);
                newgame.setCanceledOnTouchOutside(false);
                TextView startSi = newgame.findViewById(R.id.startSi);
                TextView startNo = newgame.findViewById(R.id.startNo);
                startNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        newgame.dismiss();
                    }
                });
                startSi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // clean must run before newGame: it walks the current arrays at the old
                        // nCaselle to remove their views, while newGame replaces the arrays with
                        // new ones.
                        clean();
                        newGame();
                        newgame.dismiss();
                    }
                });
                newgame.show();

                return true;
            case R.id.size:
                final AppCompatDialog dim = new AppCompatDialog(MainActivity.this, R.style.DialogTheme);
                dim.setCancelable(false);
                dim.setCanceledOnTouchOutside(false);
                dim.setContentView(R.layout.dialog_dim);
                // One-element array so the anonymous listener can record the chosen button id; it
                // stays 0 until the user changes the selection.
                final int[] checkedDim = new int[1];
                final RadioGroup tipoGroup = dim.findViewById(R.id.radioDimGroup);
                final RadioButton x2 = dim.findViewById(R.id.dim2);
                final RadioButton x3 = dim.findViewById(R.id.dim3);
                final RadioButton x4 = dim.findViewById(R.id.dim4);
                final RadioButton x5 = dim.findViewById(R.id.dim5);
                // Pre-selects the stored size; this runs before the change listener is attached,
                // so it never writes checkedDim.
                switch (SP.getInt("dim", 4)) {
                    case 2:
                        x2.setChecked(true);
                        break;
                    case 3:
                        x3.setChecked(true);
                        break;
                    case 4:
                        x4.setChecked(true);
                        break;
                    case 5:
                        x5.setChecked(true);
                        break;
                }
                // Records the id of each newly checked button, read when OK is pressed.
                tipoGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        checkedDim[0] = checkedId;
                    }
                });
                TextView ok = dim.findViewById(R.id.okDim);
                TextView cancel = dim.findViewById(R.id.cancelDim);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the selection was never changed checkedDim is still 0, the default
                        // branch leaves "dim" as it was, and the board is still restarted below.
                        switch (checkedDim[0]) {
                            case R.id.dim2:
                                SP.edit().putInt("dim", 2).apply();
                                break;
                            case R.id.dim3:
                                SP.edit().putInt("dim", 3).apply();
                                break;
                            case R.id.dim4:
                                SP.edit().putInt("dim", 4).apply();
                                break;
                            case R.id.dim5:
                                SP.edit().putInt("dim", 5).apply();
                                break;
                            default:
                                break;
                        }
                        // clean reads "dim" after the new size has just been written, so the
                        // played count goes to the newly chosen size.
                        clean();
                        newGame();
                        dim.dismiss();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dim.dismiss();
                    }
                });
                dim.show();
                return true;

            case R.id.lettere:
                Intent lettere = new Intent(this, LettereActivity.class);
                startActivity(lettere);
                return true;

            case R.id.credits:
                AlertDialog.Builder creditsDialog = new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme2);
                creditsDialog.setTitle(getResources().getString(R.string.credits));
                creditsDialog.setMessage(getResources().getString(R.string.creditsText));
                // The empty handler means the button only closes the dialog.
                creditsDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                creditsDialog.show();
                return true;

            case R.id.help:
                AlertDialog.Builder helpDialog = new AlertDialog.Builder(MainActivity.this, R.style.DialogTheme2);
                helpDialog.setMessage(getResources().getString(R.string.helpText));
                helpDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                helpDialog.show();
                return true;
            case R.id.Privacy:
                // The privacy and cookie items open a fixed web page through ACTION_VIEW.
                Intent privacy = new Intent(Intent.ACTION_VIEW);
                privacy.setData(Uri.parse("https://www.iubenda.com/privacy-policy/00000000"));
                startActivity(privacy);
                return true;
            case R.id.Coockie:
                Intent coockie = new Intent(Intent.ACTION_VIEW);
                coockie.setData(Uri.parse("https://www.iubenda.com/privacy-policy/00000000/cookie-policy"));
                startActivity(coockie);
                return true;
            case R.id.getProVersion:
                // Tries the store app's market: scheme first; when no activity handles it,
                // startActivity throws ActivityNotFoundException and the same listing opens as a
                // web page instead.
                try {
                    Intent pro = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelteria.app.misterkthetilepro"));
                    // NO_HISTORY keeps the store screen out of the back stack once the user leaves
                    // it, and NEW_DOCUMENT with MULTIPLE_TASK opens it in a task of its own.
                    pro.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(pro);
                } catch (ActivityNotFoundException anfe) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelteria.app.misterkthetilepro"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                }
                return true;
            case R.id.statistiche:
                // Statistics dialog, which closes on back or on a touch outside it.
                final AppCompatDialog stat = new AppCompatDialog(MainActivity.this, R.style.DialogTheme);
                stat.setCancelable(true);
                stat.setCanceledOnTouchOutside(true);
                stat.setContentView(R.layout.dialog_stat);

                TextView statPlayed2 = stat.findViewById(R.id.playedx2);
                TextView statPlayed3 = stat.findViewById(R.id.playedx3);
                TextView statPlayed4 = stat.findViewById(R.id.playedx4);
                TextView statPlayed5 = stat.findViewById(R.id.playedx5);
                TextView statWon2 = stat.findViewById(R.id.wonx2);
                TextView statWon3 = stat.findViewById(R.id.wonx3);
                TextView statWon4 = stat.findViewById(R.id.wonx4);
                TextView statWon5 = stat.findViewById(R.id.wonx5);
                TextView statRecord2 = stat.findViewById(R.id.recordx2);
                TextView statRecord3 = stat.findViewById(R.id.recordx3);
                TextView statRecord4 = stat.findViewById(R.id.recordx4);
                TextView statRecord5 = stat.findViewById(R.id.recordx5);
                ImageView statHighest2 = stat.findViewById(R.id.highx2);
                ImageView statHighest3 = stat.findViewById(R.id.highx3);
                ImageView statHighest4 = stat.findViewById(R.id.highx4);
                ImageView statHighest5 = stat.findViewById(R.id.highx5);

                // Each size has its own played, won, record and best-tile keys, all read with a
                // default of 0.
                statPlayed2.setText(String.valueOf(SP.getInt("played2", 0)));
                statPlayed3.setText(String.valueOf(SP.getInt("played3", 0)));
                statPlayed4.setText(String.valueOf(SP.getInt("played4", 0)));
                statPlayed5.setText(String.valueOf(SP.getInt("played5", 0)));

                statWon2.setText(String.valueOf(SP.getInt("vittoria2", 0)));
                statWon3.setText(String.valueOf(SP.getInt("vittoria3", 0)));
                statWon4.setText(String.valueOf(SP.getInt("vittoria4", 0)));
                statWon5.setText(String.valueOf(SP.getInt("vittoria5", 0)));

                statRecord2.setText(String.valueOf(SP.getInt("record2", 0)));
                statRecord3.setText(String.valueOf(SP.getInt("record3", 0)));
                statRecord4.setText(String.valueOf(SP.getInt("record4", 0)));
                statRecord5.setText(String.valueOf(SP.getInt("record5", 0)));

                // Best tiles are stored as indices into tiles, so a size never played shows the
                // empty tile.
                statHighest2.setImageDrawable(tiles.get(SP.getInt("highest2", 0)));
                statHighest3.setImageDrawable(tiles.get(SP.getInt("highest3", 0)));
                statHighest4.setImageDrawable(tiles.get(SP.getInt("highest4", 0)));
                statHighest5.setImageDrawable(tiles.get(SP.getInt("highest5", 0)));
                stat.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("onResume");

        // True only after onCreate; newGame builds a fresh board of the stored size, and the loop
        // below then replaces every cell with the value saved by onStop, a missing key giving the
        // empty tile.
        if (SP.getBoolean("firstRun", false)) {
            System.out.println("firstRun");
            newGame();
            // restore the board saved in onStop
            for (int j = 0; j < nCaselle; j++) {
                for (int i = 0; i < nCaselle; i++) {
                    // The key is row + column * nCaselle, the same layout onStop writes; with
                    // nCaselle 4, row 1 and column 2 give key "9".
                    tileImg[i][j].setImageDrawable(tiles.get(SP.getInt(String.valueOf(i + j * nCaselle), 0)));
                }
            }
            SP.edit().putBoolean("firstRun", false).apply();
        }

        // An all-empty board here, as on the very first launch when no board was saved, is
        // replaced by a new game with the score reset; clean also counts one more played game for
        // the current size.
        if (contaVuoti() == (nCaselle * nCaselle)) {
            clean();
            newGame();
            SP.edit().putInt("punteggio", 0).apply();
            System.out.println("punteggio azzerato da contavuoti resume");
        }
        // The score view is refreshed from preferences on every resume.
        punteggio.setText(String.valueOf(SP.getInt("punteggio", 0)));
    }


    /**
     * Places a new tile on a random empty cell and then checks for game over. nextInt needs a
     * positive bound, so at least one cell must be empty; its callers run it after emptying the
     * moved tile's source cell or on an empty board.
     */
    private void newTile() {
        Random r = new Random();
        List<Pair<Integer, Integer>> tileVuote = new ArrayList<>();
        for (int j = 0; j < nCaselle; j++) {
            for (int i = 0; i < nCaselle; i++) {
                if (tiles.indexOf(tileImg[i][j].getDrawable()) == 0) {
                    // Each pair holds (row, column) in tileImg's index order.
                    tileVuote.add(new Pair<>(i, j));
                }
            }
        }
        // x0 is the column and y0 the row of the chosen empty cell, so the cell is
        // tileImg[y0][x0].
        int pos = r.nextInt(tileVuote.size());
        int x0 = tileVuote.get(pos).second;
        int y0 = tileVuote.get(pos).first;

        // weighted choice of the new tile's letter
        int prob = new Random().nextInt(101);
        int tipo;
        // prob is uniform over 0 to 100: 92 to 100 (9 of 101 values, about 9%) give index 3, 70 to
        // 91 (22 values, about 22%) give index 2, and 0 to 69 (70 values, about 69%) give index 1.
        if (prob >= 92) {
            tipo = 3;
        } else if (prob >= 70 && prob < 92) {
            tipo = 2;
        } else {
            tipo = 1;
        }
        tileImg[y0][x0].setImageDrawable(tiles.get(tipo));
        // Fades the tile in; checkGameOver then sees the board with the new tile included.
        Animation a = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        tileImg[y0][x0].startAnimation(a);
        checkGameOver();
    }


    /**
     * Gives the tile at column x0, row y0 a listener that stays for the whole game; it reads the
     * cell's drawable on each touch, because the view stays in its cell and only drawables move
     * between cells.
     */
    private void moveTile(final int x0, final int y0) {
        // a swipe on a tile slides it until the border, another tile, or an equal tile to merge with
        tileImg[y0][x0].setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, final MotionEvent event) {
                // Touches on empty cells are ignored, but true is still returned below so the view
                // keeps receiving the rest of the gesture.
                if (tileImg[y0][x0].getDrawable() != tiles.get(0)) {
                    // getActionMasked strips the pointer index, so only the action type is
                    // compared.
                    int action = event.getActionMasked();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // Raises the touched tile above its siblings so it draws over other
                            // tiles while sliding.
                            view.bringToFront();
                            x0Coordinate = event.getX();
                            y0Coordinate = event.getY();
                            break;

                        case MotionEvent.ACTION_UP:
                            // Finger travel is the up point minus the stored down point, both in
                            // the view's own coordinates; the view has not moved yet, since the
                            // slide starts only after this event.
                            float x0temp = event.getX();
                            float y0temp = event.getY();
                            boolean coincidono = false;
                            // The axis with the larger travel wins and a tie goes to the vertical
                            // branch; a tap with no travel matches neither vertical test and does
                            // nothing.
                            if (Math.abs(x0Coordinate - x0temp) > Math.abs(y0Coordinate - y0temp)) {
                                if (x0Coordinate < x0temp) {
                                    y0new = y0;
                                    // A tile already in the last column cannot move right; this
                                    // break leaves the switch and ends the gesture.
                                    if (x0 == (nCaselle - 1)) {
                                        break;
                                    }
                                    x0new = x0 + 1;
                                    // Scans right over empty cells: an equal tile stops the scan
                                    // on its cell as a merge, and any other tile steps it back one
                                    // cell. At size 4, row [A, _, _, B] moves A to column 2, and
                                    // with A instead of B it merges at column 3; a taken neighbour
                                    // brings x0new back to x0, so move shows nothing.
                                    while (x0new < nCaselle) {
                                        // Drawable does not override equals, so this is an
                                        // identity test, which works because every cell shows
                                        // shared instances from tiles.
                                        if (tileImg[y0][x0new].getDrawable().equals(tileImg[y0][x0].getDrawable())) {
                                            coincidono = true;
                                            break;
                                        } else {
                                            // An empty cell lets the scan go one step further.
                                            if (tileImg[y0][x0new].getDrawable() == tiles.get(0)) {
                                                x0new++;
                                                continue;
                                            }
                                            x0new--;
                                            break;
                                        }
                                    }
                                    // The scan ran off the edge through empty cells only, so the
                                    // target is the last column.
                                    if (x0new == nCaselle) {
                                        x0new = nCaselle - 1;
                                    }
                                    // The tile's value is its index in tiles, passed on so move
                                    // can write either that value or its successor.
                                    move(x0, y0, x0new, y0new, tiles.indexOf(tileImg[y0][x0].getDrawable()), coincidono, view);
                                }
                                // Mirror of the rightward case, scanning toward column 0 and
                                // stepping back by one with x0new++.
                                if (x0Coordinate > x0temp) {
                                    y0new = y0;
                                    if (x0 == 0) {
                                        break;
                                    }
                                    x0new = x0 - 1;
                                    while (x0new >= 0) {
                                        if (tileImg[y0][x0new].getDrawable().equals(tileImg[y0][x0].getDrawable())) {
                                            coincidono = true;
                                            break;
                                        } else {
                                            if (tileImg[y0][x0new].getDrawable() == tiles.get(0)) {
                                                x0new--;
                                                continue;
                                            }
                                            x0new++;
                                            break;
                                        }
                                    }
                                    // After an all-empty scan to the left the target is column 0.
                                    if (x0new < 0) {
                                        x0new = 0;
                                    }
                                    move(x0, y0, x0new, y0new, tiles.indexOf(tileImg[y0][x0].getDrawable()), coincidono, view);
                                }
                            } else {
                                // The vertical cases work the same way on rows, where a larger y
                                // is further down the board.
                                if (y0Coordinate < y0temp) {
                                    x0new = x0;
                                    if (y0 == (nCaselle - 1)) {
                                        break;
                                    }
                                    y0new = y0 + 1;
                                    while (y0new < nCaselle) {
                                        if (tileImg[y0new][x0].getDrawable().equals(tileImg[y0][x0].getDrawable())) {
                                            coincidono = true;
                                            break;
                                        } else {
                                            if (tileImg[y0new][x0].getDrawable() == tiles.get(0)) {
                                                y0new++;
                                                continue;
                                            }
                                            y0new--;
                                            break;
                                        }
                                    }
                                    if (y0new == nCaselle) {
                                        y0new = nCaselle - 1;
                                    }
                                    move(x0, y0, x0new, y0new, tiles.indexOf(tileImg[y0][x0].getDrawable()), coincidono, view);
                                }
                                if (y0Coordinate > y0temp) {
                                    x0new = x0;
                                    if (y0 == 0) {
                                        break;
                                    }
                                    y0new = y0 - 1;
                                    while (y0new >= 0) {
                                        if (tileImg[y0new][x0].getDrawable().equals(tileImg[y0][x0].getDrawable())) {
                                            coincidono = true;
                                            break;
                                        } else {
                                            if (tileImg[y0new][x0].getDrawable() == tiles.get(0)) {
                                                y0new--;
                                                continue;
                                            }
                                            y0new++;
                                            break;
                                        }
                                    }
                                    if (y0new < 0) {
                                        y0new = 0;
                                    }
                                    move(x0, y0, x0new, y0new, tiles.indexOf(tileImg[y0][x0].getDrawable()), coincidono, view);

                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Animates the touched view to the target cell, then moves the value by swapping drawables and
     * returns the view to its own cell; when the target equals the source nothing is animated.
     */
    private void move(final int x0, final int y0, final int x0new, final int y0new, final int tipo, final boolean coincidono, final View view) {
        newTileControl = true;
        if (!(x0 == x0new && y0 == y0new)) {
            // block touches while the tile slides, so that the next swipe reads the board after
            // this move; a merge keeps them blocked until bump ends
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // The target pixel position uses the same formula as newGame: with larghezzaCaselle
            // 240, column 2 sits at (2 + 0.05) * 240 = 492; the slide lasts 150 ms.
            view.animate().x((float) ((x0new + margin) * larghezzaCaselle)).y((float) ((y0new + margin) * larghezzaCaselle)).setDuration(150).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // the view goes back to its cell; only the drawables move
                    view.setX((float) ((x0 + margin) * larghezzaCaselle));
                    view.setY((float) ((y0 + margin) * larghezzaCaselle));
                    // On a merge the target gets the next index and bump scores it, keeping
                    // touches blocked; the source is emptied right after, before any of bump's
                    // animation callbacks run.
                    if (coincidono) {
                        tileImg[y0new][x0new].setImageDrawable(tiles.get(tipo + 1));
                        bump(x0new, y0new, tipo);
                        tileImg[y0][x0].setImageDrawable(tiles.get(0));
                    } else {
                        tileImg[y0new][x0new].setImageDrawable(tiles.get(tipo));
                        tileImg[y0][x0].setImageDrawable(tiles.get(0));
                        // A plain slide ends the touch block here and spawns one tile, guarded by
                        // newTileControl.
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        if (newTileControl) {
                            newTile();
                            System.out.println("newtile da move");
                            newTileControl = false;
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }


    /**
     * Counts cells showing index 0, the empty tile; a fresh board gives nCaselle * nCaselle.
     */
    private int contaVuoti() {
        int vuote = 0;
        for (int j = 0; j < nCaselle; j++) {
            for (int i = 0; i < nCaselle; i++) {
                if (tiles.indexOf(tileImg[i][j].getDrawable()) == 0)
                    vuote++;
            }
        }
        return vuote;
    }

    /**
     * Runs after each spawned tile; the game is lost only when no cell is empty and no two
     * neighbours in any row or column hold the same tile.
     */
    private void checkGameOver() {
        //controllo x
        if (contaVuoti() == 0) {
            gameOverX = true;
            // tileImg[i][j] against tileImg[i][j + 1] compares each horizontal neighbour pair in
            // row i.
            for (int i = 0; i < nCaselle; i++) {
                for (int j = 0; j < nCaselle - 1; j++) {
                    if (tileImg[i][j].getDrawable().equals(tileImg[i][j + 1].getDrawable()))
                        gameOverX = false;
                }
            }
        }

        //controllo y
        if (contaVuoti() == 0) {
            gameOverY = true;
            // Swapping the indices walks the vertical neighbour pairs down each column.
            for (int i = 0; i < nCaselle; i++) {
                for (int j = 0; j < nCaselle - 1; j++) {
                    if (tileImg[j][i].getDrawable().equals(tileImg[j + 1][i].getDrawable()))
                        gameOverY = false;
                }
            }
        }
        // Both flags keep their last values while the board has empty cells, since they are
        // recomputed only when it is full, and newGame clears them.
        if (gameOverX && gameOverY) {
            // Loss dialog, closable only through its restart button, which clears the board and
            // starts a new game.
            final AppCompatDialog dialog = new AppCompatDialog(MainActivity.this, R.style.DialogTheme);
            dialog.setContentView(R.layout.dialog_perso);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            TextView ricomincia = dialog.findViewById(R.id.ricominciaPerso);
            ricomincia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clean();
                    newGame();
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }


    /**
     * Scores a merge into the cell at column x, row y, where tipo is the value before
     * merging. It adds 10 * (tipo + 1), so two 3s make a 4 and add 40. It then updates the best
     * tile and the record for the current size and pulses the tile. Finally it either spawns the
     * next tile or, when the result is 11, counts a win.
     */
    private void bump(final int x, final int y, final int tipo) {
        newTileControl = true;
        // apply updates the in-memory preferences at once, so the reads below already see the new
        // score.
        SP.edit().putInt("punteggio", (SP.getInt("punteggio", 0) + 10 * (tipo + 1))).apply();

        // Scales the merged tile to 110% and back in two 5 ms steps; the best tile, record and
        // score view are updated when the first step starts.
        tileImg[y][x].animate().scaleX(1.1f).setDuration(5).scaleY(1.1f).setDuration(5).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // block touches while the merge animation runs
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // The best tile and the record are kept per board size; a stored size outside 2 to
                // 5 updates neither.
                switch (SP.getInt("dim", 4)) {
                    case 2:
                        if ((tipo + 1) > SP.getInt("highest2", 0)) {
                            SP.edit().putInt("highest2", (tipo + 1)).apply();
                        }
                        if (SP.getInt("punteggio", 0) > SP.getInt("record2", 0)) {
                            SP.edit().putInt("record2", SP.getInt("punteggio", 0)).apply();
                            record.setText(String.valueOf(SP.getInt("record2", 0)));
                        }
                        break;
                    case 3:
                        if ((tipo + 1) > SP.getInt("highest3", 0)) {
                            SP.edit().putInt("highest3", (tipo + 1)).apply();
                        }
                        if (SP.getInt("punteggio", 0) > SP.getInt("record3", 0)) {
                            SP.edit().putInt("record3", SP.getInt("punteggio", 0)).apply();
                            record.setText(String.valueOf(SP.getInt("record3", 0)));
                        }
                        break;
                    case 4:
                        if ((tipo + 1) > SP.getInt("highest4", 0)) {
                            SP.edit().putInt("highest4", (tipo + 1)).apply();
                        }
                        if (SP.getInt("punteggio", 0) > SP.getInt("record4", 0)) {
                            SP.edit().putInt("record4", SP.getInt("punteggio", 0)).apply();
                            record.setText(String.valueOf(SP.getInt("record4", 0)));
                        }
                        break;
                    case 5:
                        if ((tipo + 1) > SP.getInt("highest5", 0)) {
                            SP.edit().putInt("highest5", (tipo + 1)).apply();
                        }
                        if (SP.getInt("punteggio", 0) > SP.getInt("record5", 0)) {
                            SP.edit().putInt("record5", SP.getInt("punteggio", 0)).apply();
                            record.setText(String.valueOf(SP.getInt("record5", 0)));
                        }
                        break;
                }
                punteggio.setText(String.valueOf(SP.getInt("punteggio", 0)));

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The second step returns the tile to normal size, and its end callback chooses
                // between the win dialog and the next tile.
                tileImg[y][x].animate().scaleX(1).setDuration(5).scaleY(1).setDuration(5).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // After a merge, touches come back only here, after the scale-down ends.
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        // tipo 10 means the merge produced index 11, the winning tile; no new tile
                        // is spawned and the win count for the current size goes up by one.
                        if (tipo == 10) {
                            newTileControl = false;
                            final AppCompatDialog dialog = new AppCompatDialog(MainActivity.this, R.style.DialogTheme);
                            switch (SP.getInt("dim", 4)) {
                                case 2:
                                    SP.edit().putInt("vittoria2", (SP.getInt("vittoria2", 0) + 1)).apply();
                                    break;
                                case 3:
                                    SP.edit().putInt("vittoria3", (SP.getInt("vittoria3", 0) + 1)).apply();
                                    break;
                                case 4:
                                    SP.edit().putInt("vittoria4", (SP.getInt("vittoria4", 0) + 1)).apply();
                                    break;
                                case 5:
                                    SP.edit().putInt("vittoria5", (SP.getInt("vittoria5", 0) + 1)).apply();
                                    break;
                                default:
                                    break;
                            }

                            dialog.setContentView(R.layout.dialog_vittoria);
                            // Touching outside closes the win dialog and leaves the board as it
                            // is, with no new tile spawned.
                            dialog.setCanceledOnTouchOutside(true);
                            TextView ricomincia = dialog.findViewById(R.id.Ricomincia);
                            TextView prosegui = dialog.findViewById(R.id.Prosegui);
                            prosegui.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Continuing restarts the board and then offers the store
                                    // listing; either button of that dialog closes it together
                                    // with the win dialog still behind it.
                                    final AppCompatDialog pro = new AppCompatDialog(MainActivity.this, R.style.DialogTheme);
                                    pro.setCanceledOnTouchOutside(false);
                                    pro.setContentView(R.layout.dialog_pro);
                                    TextView download = pro.findViewById(R.id.download);
                                    TextView cancel = pro.findViewById(R.id.cancel);
                                    download.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                // Same store-app-then-web fallback as the menu item.
                                                Intent pro = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelteria.app.misterkthetilepro"));
                                                pro.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                                startActivity(pro);
                                            } catch (ActivityNotFoundException anfe) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelteria.app.misterkthetilepro"));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                                startActivity(intent);
                                            }
                                            dialog.dismiss();
                                            pro.dismiss();
                                        }
                                    });
                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            pro.dismiss();
                                        }
                                    });
                                    // The restart happens before the store dialog appears, so the
                                    // board is already new when it shows.
                                    clean();
                                    newGame();
                                    pro.show();
                                }
                            });
                            ricomincia.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    clean();
                                    newGame();
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        } else {
                            // Spawns the tile owed for this merge, then clears the flag so it is
                            // not spawned twice.
                            if (newTileControl) {
                                newTile();
                                System.out.println("newtile da bump");
                                newTileControl = false;
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // A cancelled scale-down still spawns a tile, without checking
                        // newTileControl.
                        newTile();
                        System.out.println("newtile da cancel bump");
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Resets the score, removes every cell and tile view of the current board from layoutGame and
     * counts one played game for the stored size; nCaselle and both arrays must still describe the
     * board on screen.
     */
    private void clean() {
        SP.edit().putInt("punteggio", 0).apply();
        for (int i = 0; i < nCaselle; i++) {
            for (int j = 0; j < nCaselle; j++) {
                ((ViewManager) casella[i][j].getParent()).removeView(casella[i][j]);
                tileImg[i][j].setImageDrawable(tiles.get(0));
                if (tileImg[i][j].getParent() != null) {
                    ((ViewManager) tileImg[i][j].getParent()).removeView(tileImg[i][j]);
                }
            }
        }

        switch (SP.getInt("dim", 4)) {
            case 2:
                SP.edit().putInt("played2", (SP.getInt("played2", 0) + 1)).apply();
                break;
            case 3:
                SP.edit().putInt("played3", (SP.getInt("played3", 0) + 1)).apply();
                break;
            case 4:
                SP.edit().putInt("played4", (SP.getInt("played4", 0) + 1)).apply();
                break;
            case 5:
                SP.edit().putInt("played5", (SP.getInt("played5", 0) + 1)).apply();
                break;
            default:
                break;
        }
    }

    /**
     * Builds an empty board of the stored size in layoutGame and spawns two tiles; a board already
     * on screen must be removed with clean first, or its views stay in layoutGame.
     */
    private void newGame() {
        System.out.println("new game");
        switch (SP.getInt("dim", 4)) {
            case 2:
                record.setText(String.valueOf(SP.getInt("record2", 0)));
                break;
            case 3:
                record.setText(String.valueOf(SP.getInt("record3", 0)));
                break;
            case 4:
                record.setText(String.valueOf(SP.getInt("record4", 0)));
                break;
            case 5:
                record.setText(String.valueOf(SP.getInt("record5", 0)));
                break;
        }
        // nCaselle follows the stored size, which defaults to 4.
        nCaselle = SP.getInt("dim", 4);
        // The board is a square of width pixels centred in its parent.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(width, width);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layoutGame.setLayoutParams(relativeParams);
        layoutGame.setBackground(ContextCompat.getDrawable(this, R.drawable.rectangle));


        // Each step is width / (nCaselle + margin) pixels and each view 95% of a step; for width
        // 972 and size 4 the step is 240, views are 228 wide and sit at 12, 252, 492 and 732, so
        // the last ends 12 pixels from the edge like the first.
        margin = 0.05;
        larghezzaCaselle = (int) Math.round(width / (nCaselle + margin));
        RelativeLayout.LayoutParams relativeParams2 = new RelativeLayout.LayoutParams((int) (larghezzaCaselle * (1 - margin)), (int) (larghezzaCaselle * (1 - margin)));

        casella = new View[nCaselle][nCaselle];
        // Cell backgrounds are added before the tiles so the tiles draw on top; casella[j][i] is
        // row j, column i.
        for (int i = 0; i < nCaselle; i++) {
            for (int j = 0; j < nCaselle; j++) {
                casella[j][i] = new View(this);
                casella[j][i].setBackground(ContextCompat.getDrawable(this, R.drawable.casella));
                casella[j][i].setX((int) (larghezzaCaselle * (i + margin)));
                casella[j][i].setY((int) (larghezzaCaselle * (j + margin)));
                casella[j][i].setLayoutParams(relativeParams2);
                layoutGame.addView(casella[j][i]);
            }
        }
        gameOverX = false;
        gameOverY = false;
        // tileImg[i][j] is row i, column j, and moveTile receives (column, row).
        tileImg = new ImageView[nCaselle][nCaselle];
        for (int j = 0; j < nCaselle; j++) {
            for (int i = 0; i < nCaselle; i++) {
                tileImg[i][j] = new ImageView(this);
                tileImg[i][j].setX((int) (larghezzaCaselle * (j + margin)));
                tileImg[i][j].setY((int) (larghezzaCaselle * (i + margin)));
                tileImg[i][j].setLayoutParams(relativeParams2);
                tileImg[i][j].setImageDrawable(tiles.get(0));
                layoutGame.addView(tileImg[i][j]);
                moveTile(j, i);
            }
        }
        // A fresh board has every cell empty, so two starting tiles are placed; onResume may then
        // overwrite them with the saved board.
        if (contaVuoti() == (nCaselle * nCaselle)) {
            newTile();
            newTile();
            System.out.println("newtile da contaVuoti");
        }
        punteggio.setText(String.valueOf(SP.getInt("punteggio", 0)));
    }

    /**
     * Saves every cell's tile index under key row + column * nCaselle, the layout onResume reads
     * back after the next creation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("onStop");
        for (int j = 0; j < nCaselle; j++) {
            for (int i = 0; i < nCaselle; i++) {
                SP.edit().putInt(String.valueOf(i + j * nCaselle), tiles.indexOf(tileImg[i][j].getDrawable())).apply();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this activity and every activity below it in the task; onStop still runs and
        // saves the board.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            this.finishAffinity();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
