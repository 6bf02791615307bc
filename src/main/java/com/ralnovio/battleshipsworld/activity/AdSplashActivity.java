/*
 * Shows a timed interstitial. onCreate builds the views, shows a random tip from the stored
 * delay_tip_list preference and starts SplashCountdown, whose ticks step a countdown image from 5
 * down to 1. onFinish then hides that image and reveals the premium and close buttons. Until then
 * the close button stays disabled, and the back press, key-release and window-attach handlers all
 * branch on closeButton.isEnabled(). The premium button opens the store activity and closes the
 * splash.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;

import org.apache.commons.lang.math.RandomUtils;

public class AdSplashActivity extends Activity {
    private static final int TICK_MS = 1000;
    private RelativeLayout rootLayout;
    private ImageView diceImage;
    /**
     * Runs 6000 ms in 1000 ms steps; SplashCountdown shows one countdown image per tick.
     */
    private SplashCountdown countdownTimer = new SplashCountdown(5000 + TICK_MS, TICK_MS);
    private Button premiumButton, closeButton;
    private TextView tipText;

    /**
     * Tips are stored as one string separated by "|", so "a|b" gives two tips. Any exception while
     * picking or setting a tip falls back to the fixed upgrade text.
     */
    private void showRandomTip() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String tipList = prefs.getString("delay_tip_list", "");
        String[] tips = tipList.split("\\|");
        if (tips.length > 0) {
            try {
                tipText.setText(tips[RandomUtils.nextInt(tips.length + 1)]);
            } catch (Exception e) {
                tipText.setText("Visit the Store to purchase an upgrade that removes this delay. In the store you also have the ability to unlock more features of the game.");
            }
        }
    }

    private void startCountdown() {
        countdownTimer.start();
    }

    private void initViews() {
        setContentView(R.layout.adsplash);
        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        diceImage = (ImageView) findViewById(R.id.dice_countdowni);
        tipText = (TextView) findViewById(R.id.upgrade_info);

        premiumButton = (Button) findViewById(R.id.upgrade_premium);
        // Both buttons start disabled and invisible; SplashCountdown.onFinish enables them, and
        // the other handlers read closeButton.isEnabled() as the sign that the countdown is over.
        premiumButton.setEnabled(false);
        premiumButton.setVisibility(View.INVISIBLE);
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store through its intent action, naming this screen in FROM_ACTIVITY,
                // and finishes so the splash is not returned to.
                Intent intent = new Intent("com.ralnovio.battleshipsworld.activity.MAINSTORE");
                intent.putExtra("FROM_ACTIVITY", "AdSplashActivity");
                startActivity(intent);
                finish();
            }
        });

        closeButton = (Button) findViewById(R.id.close);
        closeButton.setEnabled(false);
        closeButton.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Widths follow the screen width: on a 1080 px wide screen the tip gets 972 px and each
        // button 982 px.
        DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(this);
        ViewLayoutHelper.setTextViewRelativeWidth(tipText, (int) (metrics.widthPixels * 0.9));
        ViewLayoutHelper.setButtonWidth(premiumButton, (int) (metrics.widthPixels * 0.91));
        ViewLayoutHelper.setButtonWidth(closeButton, (int) (metrics.widthPixels * 0.91));
    }

    @Override
    public void onAttachedToWindow() {
        // While the countdown runs, releases before Honeycomb switch the window type to
        // TYPE_KEYGUARD_DIALOG; an IllegalArgumentException from that call is printed only in
        // debug builds.
        if (!closeButton.isEnabled()) {
            try {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                    getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
                }
            } catch (IllegalArgumentException e) {
                if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
            }
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the countdown has enabled the close button.
        if (closeButton.isEnabled()) super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        showRandomTip();
        startCountdown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared drawable cache and unbinds drawables, then nulls the fields; with
        // diceImage null, any later timer callback changes nothing.
        DrawableCache.getInstance().clearCache();
        UiUtils.unbindDrawables(rootLayout);

        diceImage = null;
        rootLayout = null;
        premiumButton = null;
        closeButton = null;
        countdownTimer = null;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Before the countdown ends, nothing is handled here. Afterwards Home is consumed by
        // returning true, Back finishes the activity, and false is returned for every other key
        // and for Back.
        if (closeButton.isEnabled()) {
            if (keyCode == KeyEvent.KEYCODE_HOME) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public class SplashCountdown extends CountDownTimer {
        /**
         * Number of the next countdown image. Each tick shows "countdown_" plus this value and
         * decrements it, so the images go 5, 4, 3, 2, 1, and ticks after it reaches 0 change
         * nothing.
         */
        int remaining = 5;

        public SplashCountdown(long total, long step) {
            super(total, step);
        }

        @Override
        public void onFinish() {
            // The isFinishing and diceImage checks keep the callback from touching views after
            // finish or onDestroy.
            if (!isFinishing()) {
                if (diceImage != null) {
                    diceImage.setVisibility(View.INVISIBLE);
                    premiumButton.setEnabled(true);
                    premiumButton.setVisibility(View.VISIBLE);
                    closeButton.setEnabled(true);
                    closeButton.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (!isFinishing()) {
                if (diceImage != null) {
                    switch (remaining) {
                        case 5:
                            diceImage.setBackgroundDrawable(DrawableCache.getInstance().getDrawable2(getApplicationContext(), "countdown_5"));
                            remaining--;
                            break;
                        case 4:
                            diceImage.setBackgroundDrawable(DrawableCache.getInstance().getDrawable2(getApplicationContext(), "countdown_4"));
                            remaining--;
                            break;
                        case 3:
                            diceImage.setBackgroundDrawable(DrawableCache.getInstance().getDrawable2(getApplicationContext(), "countdown_3"));
                            remaining--;
                            break;
                        case 2:
                            diceImage.setBackgroundDrawable(DrawableCache.getInstance().getDrawable2(getApplicationContext(), "countdown_2"));
                            remaining--;
                            break;
                        case 1:
                            diceImage.setBackgroundDrawable(DrawableCache.getInstance().getDrawable2(getApplicationContext(), "countdown_1"));
                            remaining--;
                            break;
                    }
                }
            }
        }
    }
}
