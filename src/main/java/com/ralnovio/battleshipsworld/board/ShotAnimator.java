/*
 * Animates a shot marker flying up the board from a start y to a target row, and plays a firing
 * sound when the sound preference is on. The constructor loads the sound once. Each animateShot
 * call then places the image in the column, runs a move-and-shrink animation, hides the image,
 * restores its scale and calls the callback.
 */
package com.ralnovio.battleshipsworld.board;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.utils.SoundPlayer;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;

public class ShotAnimator
{
	private static final int FIRE_SOUND_ID = 1;
	private final Context context;
	private final ImageView image;
	private final int cellSize;
	private SoundPlayer soundPlayer;

	public ShotAnimator(Context context, ImageView image, int cellSize)
	{
		this.context = context;
		this.image = image;
		this.cellSize = cellSize;

		soundPlayer = new SoundPlayer();
		soundPlayer.init(this.context);
		soundPlayer.load(FIRE_SOUND_ID, R.raw.fire);
	}

	private void playFireSound()
	{
		// Sound plays only when the "sound" preference is true, and it defaults to off.
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sound", false))
		{
			try
			{
				soundPlayer.play(FIRE_SOUND_ID);
			}
			catch (OutOfMemoryError e)
			{
				if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
			}
		}
	}

	public void animateShot(
			int column,
			final float y,
			int row,
			final ImageShotAnimatorCallback callback)
	{
		// The marker is half a cell and is inset by a quarter cell. With cellSize 40 and column 2:
		// size 20, width 10, left 90.
		final int size = cellSize / 2;
		final int width = size / 2;
		final int left = (cellSize * column) + width;
		final float top = y + width;
		ViewLayoutHelper.setLayoutBounds(image, left, top, size, size);

		// A y above 6 runs 1800 ms, a y from 3 to 6 runs 1000 ms, and a smaller y keeps 600 ms.
		int duration = 600;

		if (y > 6.0f)
		{
			duration = 1800;
		}
		else if (y >= 3.0f && y <= 6.0f)
		{
			duration = 1000;
		}

		// Any running view animation is cleared first, so an earlier shot does not fight the new
		// one.
		image.clearAnimation();

		AnimatorSet animatorSet = new AnimatorSet();
		// The end y is y - (10 - row) * cellSize + size. With y 500, row 3 and cellSize 40, that
		// gives 500 - 280 + 20 = 240, while the scale shrinks to 0.4.
		animatorSet.playTogether(
		ObjectAnimator.ofFloat(image, "y", y, y - ((10 - row) * cellSize) + size),
		ObjectAnimator.ofFloat(image, "scaleX", image.getScaleX(), 0.4f),
		ObjectAnimator.ofFloat(image, "scaleY", image.getScaleY(), 0.4f));
		animatorSet.setDuration(duration);
		animatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
		animatorSet.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				image.setVisibility(View.VISIBLE);
				playFireSound();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				image.setVisibility(View.INVISIBLE);
				// The listener detaches itself so the finished set holds no reference to it.
				animation.removeListener(this);

				// Restore the original scale immediately
				AnimatorSet resetSet = new AnimatorSet();
				ObjectAnimator scaleX = ObjectAnimator.ofFloat(image, "scaleX", image.getScaleX(), 1.0f);
				ObjectAnimator scaleY = ObjectAnimator.ofFloat(image, "scaleY", image.getScaleY(), 1.0f);
				// A zero-duration set snaps the scale back to 1.0 for the next shot.
				resetSet.setDuration(0);
				resetSet.playTogether(scaleX, scaleY);
				resetSet.start();

				// The callback runs on every completed shot and must not be null.
				callback.onFinished();
				return;
			}

			@Override
			public void onAnimationCancel(Animator animation) {}
		});
		animatorSet.start();
	}

	public interface ImageShotAnimatorCallback
	{
		void onFinished();
	}
}
