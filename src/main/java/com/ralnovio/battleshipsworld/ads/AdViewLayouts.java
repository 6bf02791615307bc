package com.ralnovio.battleshipsworld.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Simple class to help with Ad views
 * 
 * These methods should only be used to position the Ad view in a container,
 * they do not alter the View of the Ad
 */
public class AdViewLayouts {

    /**
     * Does nothing when layout is null. adView and closeListener must not be null. Replaces
     * everything in layout with a full-screen black page: the message at bottom left, the close
     * control at bottom right, and the ad across the full width.
     */
    public static void showTakeover(Context context, final RelativeLayout layout, View adView, String message, String closeButtonText, boolean isClosable, final CloseListener closeListener) {
        if (layout != null) {

            // The ad view may be reused, so remove it from its old parent first
            if (adView.getParent() instanceof FrameLayout) {
                // Only FrameLayout and RelativeLayout parents are detached. A view still held by
                // any other parent makes addView below throw IllegalStateException.
                FrameLayout parent = (FrameLayout) adView.getParent();
                if (parent != null) {
                    parent.removeView(adView);
                }
            } else if (adView.getParent() instanceof RelativeLayout) {
                RelativeLayout parent = (RelativeLayout) adView.getParent();
                if (parent != null) {
                    parent.removeView(adView);
                }
            }


            // Clear the container and make it a full screen black background
            layout.removeAllViews();
            layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT ));
            layout.setBackgroundColor(Color.BLACK);

            // Add the message
            TextView textView = new TextView(context);
            textView.setPadding(10, 10, 10, 10);

            textView.setText(message);

            textView.setTextColor(Color.WHITE);
            // add a message
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // -1 is RelativeLayout.TRUE, which turns the rule on.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);

            textView.setTextColor(Color.WHITE);
            layout.addView(textView, layoutParams);


            // add close button
            layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);

            final TextView closeButton = new TextView(context);
            closeButton.setText(closeButtonText);
            closeButton.setPadding(10, 10, 10, 10);
            //we disable the close button, when we allow input it is enabled
            closeButton.setEnabled(false);
            // Closing hides the layout but leaves the ad view inside it.
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    layout.setVisibility(View.GONE);

                    closeListener.onClose();
                }
            });

            // enable the close button after a delay to prevent clicks through
            final Handler handler = new Handler();
            // The Handler binds to the calling thread's Looper, so showTakeover must be called on
            // a thread with one, normally the UI thread. The close control stays disabled for 3000
            // ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeButton.setEnabled(true);
                }
            }, 3000);

            layout.addView(closeButton, layoutParams);


            // Add Full screen ad
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

            // When centring is off, the top offset is read in dp and converted to pixels. For
            // example, 50 dp at density 2.0 gives 100 px. The cast truncates any fraction.
            boolean centerVertical = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("android_takeover_center_vertical", false);
            if (centerVertical) {
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL,-1);
            }
            else {
                // start offset is given in dp
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                int y = PreferenceManager.getDefaultSharedPreferences(context).getInt("android_takeover_start_y",0);
                layoutParams.topMargin = (int) (metrics.density * y);
            }

            layout.addView(adView, layoutParams);

            // bring the add to the front to ensure it is visible
            layout.requestLayout();
            layout.bringToFront();
            layout.setVisibility(View.VISIBLE);
            layout.forceLayout();
        }
    }

    /**
     * The view is moved into the Frame, replacing any views already in it
     */
    public static void placeInFrame(FrameLayout frame, View adView, int height) {
        //if the either argument is null do nothing
        if (frame == null || adView == null) return;


        // Assumes any current parent is a FrameLayout. Any other parent type makes this cast throw
        // ClassCastException.
        FrameLayout parent = (FrameLayout)adView.getParent();
        if(parent != null) parent.removeView(adView);

        frame.removeAllViews();


        // These RelativeLayout params are set on frame itself, so frame's own parent is expected
        // to be a RelativeLayout. height is in pixels or a LayoutParams constant.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        frame.setLayoutParams(layoutParams);

        //Make sure the adView is visible and on top
        adView.bringToFront();
        frame.addView(adView, layoutParams);

        frame.requestLayout();
    }


    /**
     * The view is moved into the layout, centred on a black background
     */
    public static void placeInLayout(RelativeLayout layout, View adView) {
        // Does nothing when layout is null. adView must not be null. It detaches adView from its
        // old parent in the same way as showTakeover.
        if (layout != null) {

            // The ad view may be reused, so remove it from its old parent first
            if (adView.getParent() instanceof FrameLayout) {
                FrameLayout parent = (FrameLayout) adView.getParent();
                if (parent != null) {
                    parent.removeView(adView);
                }
            } else if (adView.getParent() instanceof RelativeLayout) {
                RelativeLayout parent = (RelativeLayout) adView.getParent();
                if (parent != null) {
                    parent.removeView(adView);
                }
            }


            layout.removeAllViews();

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            layout.setLayoutParams(params);

            layout.setBackgroundColor(Color.BLACK);

            // Add the adView
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );

            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

            layout.addView(adView, layoutParams);


            // bring the add to the front to ensure it is visible
            layout.requestLayout();
            layout.bringToFront();
            layout.setVisibility(View.VISIBLE);
        }
    }

    public interface CloseListener{
        public void onClose();
    }


}
