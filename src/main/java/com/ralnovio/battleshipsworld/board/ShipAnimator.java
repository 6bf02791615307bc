/*
 * Moves a ship image sideways between board columns and reports the end of each move through
 * FinishCallback. slideTo runs a view animation that only draws the shift, then writes the same
 * shift into the RelativeLayout left margin. moveToColumn instead animates the view's x property
 * to the new x. Both read and update currentPosition, the column reached by the last call, and
 * both play the move sound at animation start when the sound preference is on.
 */
package com.ralnovio.battleshipsworld.board;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.utils.SoundPlayer;
import com.ralnovio.battleshipsworld.utils.UiUtils;

/**
 * This class is responsible for animating a ship
 */
public class ShipAnimator {

	/**
	 * Each movement method invokes this once the ship has reached its target column, or at once
	 * when it is already there.
	 */
	public static interface FinishCallback {
		public void onFinished();
	}

	private static final int SOUND_ID = 1;

	private int boardWidth = 0;
	private Context context = null;
	private ImageView shipView = null;
	private int cellSize = 0;
	private int previousPosition = 0;
	/**
	 * Column reached by the last call; both movement methods measure their distance from it and
	 * overwrite it with the target before animating, so a call made while another runs starts from
	 * the new target.
	 */
	private int currentPosition = 0;
	/**
	 * Number of columns covered by the latest slideTo, read again in the end listener to shift the
	 * left margin by the same amount.
	 */
	private int stepCount = 0;
	private int margin = 0;
	private int offset = 0;
	private float density = 1F;

	private SoundPlayer soundPlayer;

	public ShipAnimator(Context context, ImageView shipView, int cellSize,
			float density) {
		this.context = context;
		this.shipView = shipView;
		this.cellSize = cellSize;
		this.density = density;
		this.boardWidth = UiUtils.isLargeScreen(context) ? 125
				: 53;
		// Half the gap between the scaled board width and one cell, e.g. width 53, density 2 and
		// cell 40 give (106 - 40) / 2 = 33.
		this.offset = (int) ((this.boardWidth * density - this.cellSize) / 2.0F);

		this.soundPlayer = new SoundPlayer();
		this.soundPlayer.init(this.context);
		this.soundPlayer.load(SOUND_ID, R.raw.move_canon);
	}

	private void playSound() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this.context);
		boolean isOn = sp.getBoolean("sound", false);

		if (isOn) {
			try {
				this.soundPlayer.play(SOUND_ID);
			} catch (OutOfMemoryError e) {
				if (AppConstants.DEBUG_ENABLED) {
					e.printStackTrace();
				}
			}
		}
	}

	public int getCenterX() {

		return this.shipView.getLeft() + this.shipView.getWidth() / 2;
	}

	/**
	 * The view animation only draws the ship shifted; the real move is committed into the layout's
	 * left margin when the animation ends.
	 */
	public void slideTo(final int position, final int prevPosition,
			final FinishCallback callback) {
		final int startPosition = this.currentPosition;
		if (this.currentPosition == position) {
			callback.onFinished();
			return;
		}

		int move = 0;
		if (this.currentPosition > position) {
			move = this.cellSize * position * -1;
		} else if (this.currentPosition < position) {
			move = this.cellSize * position;
		}

		if (position == 0) {
			move = this.currentPosition * this.cellSize * -1;
		}

		this.previousPosition = this.currentPosition;
		// Since previousPosition was just set to currentPosition, this branch runs whenever the
		// ship starts from column 0, where the target equals the step count: 0 to 4 gives
		// stepCount 4 and a move of 4 cells.
		if (this.currentPosition == 0 && this.previousPosition == 0) {
			// first move away from the start position
			this.stepCount = position;
			if (position == 0) {
				this.stepCount = 1;
			}
		} else {
			// Otherwise the step count is the column difference and only the sign of the earlier
			// move is kept: from 6 to 2, move starts negative, stepCount becomes 4 and move
			// becomes -4 cells.
			if (position > this.previousPosition) {
				this.stepCount = position - this.previousPosition;

			} else {
				this.stepCount = this.previousPosition - position;
			}
			if (move < 0) {
				move = this.cellSize * (this.stepCount) * -1;
			} else {
				move = this.cellSize * (this.stepCount);
			}
		}

		this.currentPosition = position;

		// do animation
		TranslateAnimation anim = new TranslateAnimation(0F, move, 0F, 0F);
		anim.setDuration(1000L);
		anim.setInterpolator(new DecelerateInterpolator(1f));
		anim.setFillAfter(false);
		anim.setFillEnabled(false);
		anim.setFillBefore(false);

		final int distance = move;
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				ShipAnimator.this.playSound();
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// change the view location

				TranslateAnimation anim2 = new TranslateAnimation(0, 0, 0, 0);
				anim2.setDuration(1);
				ShipAnimator.this.shipView.startAnimation(anim2);

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ShipAnimator.this.shipView
						.getLayoutParams();
				// The margin shift must match the animated distance, or the ship would jump once
				// the animation's transform is dropped.
				if (distance > 0) {
					lp.leftMargin += ShipAnimator.this.cellSize
							* ShipAnimator.this.stepCount;
				} else {
					lp.leftMargin -= ShipAnimator.this.cellSize
							* ShipAnimator.this.stepCount;
				}

				if (ShipAnimator.this.currentPosition != 9
						&& startPosition == 9
						&& ShipAnimator.this.currentPosition == 0) {
				}
				lp.width = (int) (ShipAnimator.this.boardWidth * ShipAnimator.this.density);
				ShipAnimator.this.shipView.setLayoutParams(lp);
				ShipAnimator.this.shipView.requestLayout();
				callback.onFinished();
			}
		});

		this.shipView.startAnimation(anim);

	}

	/**
	 * The target is an absolute x: the current x plus or minus the column difference times
	 * cellSize, e.g. x 100, cell 40, column 1 to 4 gives 220. Because the view really ends at that
	 * x, no layout change follows.
	 */
	public void moveToColumn(final int position, final FinishCallback callback) {
		if (this.currentPosition == position) {
			this.currentPosition = position;
			callback.onFinished();
			return;
		}

		int move = this.cellSize;

		if (position > this.currentPosition) {
			move = this.cellSize * (position - this.currentPosition);
		} else {
			move = this.cellSize * (this.currentPosition - position);
		}

		if (this.currentPosition > position) {
			move = (int) (this.shipView.getX() - move);
		} else if (this.currentPosition < position) {
			move = (int) (move + this.shipView.getX());
		}

		this.currentPosition = position;
		final AnimatorSet animatorSetH = new AnimatorSet();
		ObjectAnimator mover = ObjectAnimator.ofFloat(this.shipView, "x",
				this.shipView.getX(), move);

		animatorSetH.play(mover);
		animatorSetH.setDuration(1000L);
		animatorSetH.setInterpolator(new DecelerateInterpolator(1f));
		animatorSetH.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				ShipAnimator.this.playSound();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				callback.onFinished();
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}

		});

		animatorSetH.start();

	}

	public float getViewY() {

		return this.shipView.getY();
	}
}
