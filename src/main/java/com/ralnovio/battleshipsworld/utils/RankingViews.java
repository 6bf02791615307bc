/*
 * Builds one ranking row per call by inflating a layout, sizing its avatar for the screen class,
 * filling text fields from a PlayerSummary or RankingEntry and appending the row to a
 * LinearLayout. Each row is tagged with the player's email so later code can tell rows apart, and
 * a null entry adds nothing.
 */
package com.ralnovio.battleshipsworld.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.PlayerSummary;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.RankingEntry;

public class RankingViews {

    /**
     * index is zero-based; the shown position is index + 1.
     */
    public static void addPlayerRankingView(Activity activity, LinearLayout layout, int index, PlayerSummary p, Bitmap playerBitmap) {
        if (p != null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View myTempLayout = inflater.inflate(R.layout.rankingratiolayout, null);
            ImageView image = (ImageView) myTempLayout.findViewById(R.id.image);

            // Avatar scale is 1.2 on extra-large screens, 1.1 on large ones and 1.0 otherwise;
            // extra-large is tested first.
            double factor = 1.0;

            if (UiUtils.isExtraLargeScreen(activity)) {
                factor += 0.2;
            } else if (UiUtils.isLargeScreen(activity)) {
                factor += 0.1;
            }

            final ViewGroup.LayoutParams params = image.getLayoutParams();
            // 60 dp converted to pixels and scaled, e.g. density 2.0 on a large screen gives 60 ×
            // 2.0 × 1.1 = 132 px after truncation.
            params.height = (int) (60 * ViewLayoutHelper.getDisplayMetrics(activity).density * factor);
            params.width = (int) (60 * ViewLayoutHelper.getDisplayMetrics(activity).density * factor);

            image.setLayoutParams(params);
            image.requestLayout();

            if (playerBitmap != null) {
                image.setImageBitmap(playerBitmap);
            } else {
                // Without a player bitmap the shared "user" drawable is shown.
                image.setImageDrawable(DrawableCache.getInstance().getDrawable2(activity, "user"));
            }

            TextView name = (TextView) myTempLayout.findViewById(R.id.nickname);
            TextView rating = (TextView) myTempLayout.findViewById(R.id.totalscore);
            TextView country = (TextView) myTempLayout.findViewById(R.id.title);
            TextView wins = (TextView) myTempLayout.findViewById(R.id.gamePlayed);

            name.setText(String.format(activity.getString(R.string.current_title_format), index + 1, p.getName()));
            // Rounded to a whole percentage, e.g. a rating of 73.6 shows as "74%".
            rating.setText(String.format("%.0f%%", p.getRating()));
            country.setText(p.getCountry());
            wins.setText(String.format(activity.getString(R.string._played_games), p.getPlayedGames()));

            // The email tag identifies the player behind the row.
            myTempLayout.setTag(p.getEmail());

            layout.addView(myTempLayout);
        }
    }


    /**
     * Builds the row like addPlayerRankingView, but with the score layout, the rank shown as an
     * integer and no played-games field.
     */
    public static void addScoreRankingView(Activity activity, LinearLayout layout, int index, RankingEntry e, Bitmap playerBitmap) {

        if (e != null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View myTempLayout = inflater.inflate(R.layout.rankinglayout, null);
            ImageView image = (ImageView) myTempLayout.findViewById(R.id.image);

            final ViewGroup.LayoutParams params = image.getLayoutParams();

            double factor = 1.0;
            if (UiUtils.isExtraLargeScreen(activity)) {
                factor += 0.2;
            } else if (UiUtils.isLargeScreen(activity)) {
                factor += 0.1;
            }

            params.height = (int) (60 * ViewLayoutHelper.getDisplayMetrics(activity).density * factor);
            params.width = (int) (60 * ViewLayoutHelper.getDisplayMetrics(activity).density * factor);
            image.setLayoutParams(params);
            image.requestLayout();

            if (playerBitmap != null) {
                image.setImageBitmap(playerBitmap);
            } else {
                image.setImageDrawable(DrawableCache.getInstance().getDrawable2(activity, "user"));
            }

            TextView name = (TextView) myTempLayout.findViewById(R.id.nickname);
            TextView rating = (TextView) myTempLayout.findViewById(R.id.totalscore);
            TextView country = (TextView) myTempLayout.findViewById(R.id.title);


            name.setText(String.format(activity.getString(R.string.current_title_format), index + 1, e.getName()));
            // "%d" needs getRank to return an integer type.
            rating.setText(String.format("%d", e.getRank()));
            country.setText(e.getCountry());
            myTempLayout.setTag(e.getEmail());

            layout.addView(myTempLayout);
        }
    }
}
