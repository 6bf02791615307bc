package com.ralnovio.battleshipsworld.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralnovio.battleshipsworld.utils.DrawableCache;

/**
 * Manages background images for the game.
 * 
 */
public class BackgroundImageView extends ImageView {

	// Debug tag.
	private static final String TAG = "BackgroundImageView";

	/**
	 * Instantiates a new background image view.
	 * 
	 * @param context
	 *            the context
	 */
	public BackgroundImageView(Context context) {
		super(context);
		setBackGround(context);

	}

	/**
	 * Instantiates a new background image view.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public BackgroundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackGround(context);

	}

	/**
	 * Instantiates a new background image view.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	public BackgroundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackGround(context);
	}

	/**
	 * Sets the background image view.
	 * 
	 * @param context
	 *            the new back ground
	 */
	private void setBackGround(Context context) {
		// All three constructors load the drawable named "background" through DrawableCache, so
		// the image is set before the first measure.
		setImageDrawable(DrawableCache.getInstance().getDrawable2(context,
				"background"));
	}

	/**
	 * Sets the initial size of the imageview.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			Drawable d = getDrawable();
			if (d == null) {
				setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
						MeasureSpec.getSize(heightMeasureSpec));
			} else {

				int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
				int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
				if (parentHeight == 0 && parentWidth == 0) {
					setMeasuredDimension(parentWidth, parentHeight);
				} else if (parentHeight == 0) {
					// Derive the height from the width to keep the aspect
					// ratio
					parentHeight = MeasureSpec
							.getSize(heightMeasureSpec);
					// Height follows the drawable's proportions: width 400 with an 800x600
					// drawable gives 400 * 600 / 800 = 300. A zero intrinsic width throws here and
					// falls back to the default measure below.
					setMeasuredDimension(parentWidth, parentWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth());
				} else if (parentWidth == 0) {
					// Derive the width from the height to keep the aspect
					// ratio
					parentWidth = MeasureSpec.getSize(widthMeasureSpec);
					// Width follows the drawable's proportions: height 300 with an 800x600
					// drawable gives 300 * 800 / 600 = 400.
					setMeasuredDimension(parentHeight * d.getIntrinsicWidth() / d.getIntrinsicHeight(), parentHeight);

				} else {
					// Set the aspect ratio
					int contentWidth = this.getMeasuredWidth();
					int contentHeight = this.getMeasuredHeight();
					int originalWidth = d.getIntrinsicWidth();
					int originalHeight = d.getIntrinsicHeight();

					if (contentHeight > originalHeight
							&& contentWidth <= originalWidth) {
						setMeasuredDimension(originalWidth
								+ (contentHeight - originalHeight),
								contentHeight);
					} else if (contentWidth > originalWidth
							&& contentHeight <= originalHeight) {
						setMeasuredDimension(originalWidth
								+ (contentWidth - originalWidth),
								contentHeight);
					} else {

						// Fit to the available space keeping the aspect ratio
						float ratio = (float) d.getIntrinsicWidth()
								/ (float) d.getIntrinsicHeight();
						// The side whose ratio is larger is filled. With an 800x600 drawable
						// (ratio 1.33) in a 1000x500 space (ratio 2), the result is 1000x750. In a
						// 600x600 space it is 800x600, so one side can exceed the space.
						if (ratio < (float) (float) MeasureSpec
								.getSize(widthMeasureSpec)
								/ (float) MeasureSpec
										.getSize(heightMeasureSpec)) {
							parentWidth = MeasureSpec
									.getSize(widthMeasureSpec);
							setMeasuredDimension(parentWidth,
									(int) (parentWidth / ratio));
						} else {
							parentHeight = MeasureSpec
									.getSize(heightMeasureSpec);
							setMeasuredDimension((int) (ratio * parentHeight),
									parentHeight);
						}
					}
				}
			}
		} catch (Exception ex) {

			// Any failure in the custom sizing, such as a division by a zero intrinsic size, uses
			// ImageView's standard measuring instead.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		}
	}
}
