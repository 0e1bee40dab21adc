/*
 * Builds a portrait screen listing 15 rows. Each row holds two stacked tile images and a
 * description, and all rows are added in code to lettereLayout. Every size is derived from 90% of
 * the screen width. The best score across the highest2 to highest5 preferences decides which rows
 * are shown, and the last three rows are always shown.
 */
package com.pelteria.app.misterkthetile;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

public class LettereActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_lettere);
        //Ottenere dalle dimensioni dello schermo la larghezza
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        //Occupa il 90% della schermo
        width = (int)(width * 0.9);
        //Imposta colori e titolo dell'ActionBar
        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorBack)));
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"" + getResources().getColor(R.color.colorPrimaryDark) + "\">" + getResources().getString(R.string.lettere) + "</font>"));
        // setNavigationBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        LinearLayout linearLayout = findViewById(R.id.lettereLayout);
        LinearLayout [] hl = new LinearLayout[15];
        RelativeLayout [] rl = new RelativeLayout[15];
        ImageView [] iv1 = new ImageView[15];
        ImageView [] iv2 = new ImageView[15];
        TextView[] tvl = new TextView[15];
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(width / 30, width / 60, width / 30, width / 60);
        // A single params object is shared by every tile image, so changing it resizes all of
        // them.
        LinearLayout.LayoutParams tileDimens = new LinearLayout.LayoutParams(width / 5, width / 5);
        tileDimens.setMarginEnd(width / 20);
        //Ottengo il punteggio migliore
        int best = Collections.max(Arrays.asList(MainActivity.SP.getInt("highest2", 0),
                MainActivity.SP.getInt("highest3", 0), MainActivity.SP.getInt("highest4", 0), MainActivity.SP.getInt("highest5", 0)));
        //Prendo i nomi dalle risorse
        String[] descrizioni = getResources().getStringArray(R.array.descrizioneLettere);
        //Aggiungere al layout
        for (int i = 0; i < 15; i++){
            hl[i] = new LinearLayout(this);
            rl[i] = new RelativeLayout(this);
            iv1[i] = new ImageView(this);
            iv2[i] = new ImageView(this);
            tvl[i] = new TextView(this);
            hl[i].setOrientation(LinearLayout.HORIZONTAL);
            hl[i].setGravity(Gravity.CENTER_VERTICAL);
            hl[i].setLayoutParams(layoutParams);
            //Mostra l'elemento solo se il best supera 14 - i (gli ultimi tre sono sempre visibili)
            if (best > 15-i-1 || i == 14 || i == 13 | i == 12)
                hl[i].setVisibility(View.VISIBLE);
            else
                hl[i].setVisibility(View.GONE);
            // Row i uses tiles 15-i and 30-i and description 14-i, so i=0 takes tiles 15 and 30
            // and the last description, which puts the rows in descending order.
            iv1[i].setImageDrawable(MainActivity.tiles.get(-i + 15));
            iv1[i].setLayoutParams(tileDimens);
            tvl[i].setText(descrizioni[-i + 15 - 1]);
            iv2[i].setImageDrawable(MainActivity.tiles.get(-i + 30));
            iv2[i].setLayoutParams(tileDimens);
            // The RelativeLayout has no positioning rules, so both images sit at its top-left and
            // iv2 is drawn over iv1.
            rl[i].addView(iv1[i]);
            rl[i].addView(iv2[i]);
            hl[i].addView(rl[i]);
            hl[i].addView(tvl[i]);
            linearLayout.addView(hl[i]);
        }
    }
}
