package com.bellemex.internal.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;

import com.bellemex.internal.interfaces.NoneAnimatedAdViewSwitchListener;

/**
 * @hide
 * 
 * Based on {@link ViewAnimator}
 *
 */
public class WSViewSwitcher extends FrameLayout {

	/* Viewchange Hadler used for posting changes on UI thread */
	private Handler viewChangeHandler;
	// this is used in order to allow ad event publishing when view switching
	private NoneAnimatedAdViewSwitchListener noneAnimatedAdViewSwitchListerner;
	/* Animations that are running if view is animatable */
	private Animation mInAnimation;
	private Animation mOutAnimation;
	private int currentChildIndex = 0;
	private static final long ANIMATION_BUFFER_INTERVAL = 30;
	private boolean isFirstTime = true;
	private boolean isMeasureAllChildren = true;
	private boolean isAnimateFirstTime = true;

	/**
	 * NO external references, use this constructor only when creating WSViewSwitcher at runtime
	 * 
	 * @param context
	 * @param viewChangeHandler
	 */
	public WSViewSwitcher(Context context, Handler viewChangeHandler) {
		super(context);
		this.viewChangeHandler = viewChangeHandler;
		initViewAnimator(context, null);
	}

	/**
	 * Listener events are published only on the non-animated path of showOnly.
	 */
	private boolean canCallNoneAnimatedAdViewSwitchListerner() {
		return (this.noneAnimatedAdViewSwitchListerner != null);
	}

	private void initViewAnimator(Context context, AttributeSet attrs) {
		if (attrs == null) {
			isMeasureAllChildren = true;
		} else {

			setMeasureAllChildren(isMeasureAllChildren);
		}
	}

	private void publisheAdDismissedEvent() {
		if (canCallNoneAnimatedAdViewSwitchListerner()) {
			noneAnimatedAdViewSwitchListerner.onAdDismissed();
		}
	}

	private void publisheAdDismissingEvent() {
		if (canCallNoneAnimatedAdViewSwitchListerner()) {
			noneAnimatedAdViewSwitchListerner.onAdDismissing();
		}
	}

	private void publisheAdPresentedEvent() {
		if (canCallNoneAnimatedAdViewSwitchListerner()) {
			noneAnimatedAdViewSwitchListerner.onAdPresented();
		}
	}

	private void publisheAdPresentingEvent() {
		if (canCallNoneAnimatedAdViewSwitchListerner()) {
			noneAnimatedAdViewSwitchListerner.onAdPresenting();
		}
	}

	/**
	 * Only the first child added starts visible. Later children stay GONE until shown.
	 */
	@Override
	public void addView(View child, int index,
			android.view.ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		if (getChildCount() == 1) {
			child.setVisibility(VISIBLE);
		} else {
			child.setVisibility(GONE);
		}

		// Inserting at or before the displayed position shifts it up by one, so the index follows
		// the same view. Appending passes -1 and skips this.
		if (index >= 0 && currentChildIndex >= index) {
			setDisplayedChild(currentChildIndex + 1);
		}
	}

	public boolean getAnimateFirstView() {
		return isAnimateFirstTime;
	}

	@Override
	public int getBaseline() {
		return (getCurrentView() != null) ? getCurrentView().getBaseline() : super
				.getBaseline();
	}

	/**
	 * @return The {@link View} that is currently visible.
	 */
	public View getCurrentView() {
		// Returns null when there are no children.
		return getChildAt(currentChildIndex);
	}

	/**
	 * @return The current view index
	 */
	public int getDisplayedChild() {
		return currentChildIndex;
	}

	/**
	 * @return The current {@link Animation} that is used to animate Views
	 *         entering the
	 *         ViewAnimator.
	 */
	public Animation getInAnimation() {
		return mInAnimation;
	}

	/**
	 * @return The next {@link View} that will be shown.
	 */
	public View getNextView() {
		// Assumes two children: index 1 is next when 0 is shown, and 0 otherwise.
		int which = (currentChildIndex == 0) ? 1 : 0;
		return getChildAt(which);
	}

	/**
	 * @return The current {@link Animation} that is used to animate Views
	 *         exiting the
	 *         ViewAnimator.
	 */
	public Animation getOutAnimation() {
		return mOutAnimation;
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		// Reports itself to accessibility services as the platform ViewAnimator.
		event.setClassName(ViewAnimator.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(ViewAnimator.class.getName());
	}

	public void recycleWsViewSwitcher() {
		if (mInAnimation != null) {
			mInAnimation = null;
		}
		if (mOutAnimation != null) {
			mOutAnimation = null;
		}
		// The handler is passed in by the caller. Clearing it drops every pending callback and
		// message on it, including delayed in-animations posted by showOnly.
		viewChangeHandler.removeCallbacksAndMessages(null);
		this.removeAllViews();
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		currentChildIndex = 0;
		isFirstTime = true;
	}

	@Override
	/**
	 * Routes the removal through removeViewAt
	 */
	public void removeView(View v) {
		// Routed through removeViewAt so the displayed index is adjusted. A view that is not a
		// child is ignored.
		int index = indexOfChild(v);
		if (index >= 0) {
			removeViewAt(index);
		}
	}

	@Override
	public void removeViewAt(int index) {
		super.removeViewAt(index);
		int childCount = getChildCount();
		// With no children left, the index resets and the first-view state is restored. If the
		// index fell past the end it moves to the last child. If the shown child was removed, the
		// view now at that index is shown.
		if (childCount == 0) {
			currentChildIndex = 0;
			isFirstTime = true;
		} else if (currentChildIndex >= childCount) {
			setDisplayedChild(childCount - 1);
		} else if (currentChildIndex == index) {
			setDisplayedChild(currentChildIndex);
		}
	}

	@Override
	public void removeViewInLayout(View view) {
		// Routed through removeView so the index bookkeeping also runs for in-layout removals.
		removeView(view);
	}

	@Override
	public void removeViews(int start, int count) {
		super.removeViews(start, count);
		if (getChildCount() == 0) {
			currentChildIndex = 0;
			isFirstTime = true;
		} else if ((currentChildIndex >= start)
				&& (currentChildIndex < start + count)) {
			setDisplayedChild(currentChildIndex);
		}
	}

	@Override
	public void removeViewsInLayout(int start, int count) {
		removeViews(start, count);
	}

	/**
	 * should call it before adding any views to the switcher since it's only used
	 * for first view
	 * 
	 * @param animateFirstTime
	 */
	public void setAnimateFirstView(boolean animateFirstTime) {
		isAnimateFirstTime = animateFirstTime;
	}

	/**
	 * Controls whether the current child of this {@link ViewAnimator} is
	 * marked
	 * "again
	 * displayed", which can in turn cancel or restart a transition animation.
	 * 
	 * @param whichChild
	 *            the index of the child to be displayed
	 */
	public void setDisplayedChild(int whichChild) {
		currentChildIndex = whichChild;
		// Out-of-range indexes wrap. With 2 children, showNext from 1 asks for 2 and shows 0, and
		// showPrevious from 0 asks for -1 and shows 1.
		if (whichChild >= getChildCount()) {
			currentChildIndex = 0;
		} else if (whichChild < 0) {
			currentChildIndex = getChildCount() - 1;
		}
		// Focus is sampled before showOnly hides the old child, so it can be requested again
		// afterwards.
		boolean hasFocus = getFocusedChild() != null;
		// This will clear old focus if we had it
		showOnly(currentChildIndex);
		if (hasFocus) {
			// Try to retake focus if we had it
			requestFocus(FOCUS_FORWARD);
		}
	}

	/**
	 * Sets which animation to use to animate a View that enters the
	 * ViewAnimator.
	 * 
	 * @see #setInAnimation(Animation)
	 * @param context
	 * @param resourceID
	 *            The ID of an animation resource file.
	 */
	public void setInAnimation(Context context, int resourceID) {
		setInAnimation(AnimationUtils.loadAnimation(context, resourceID));
	}

	/**
	 * Sets which animation to use to animate a View that enters the
	 * ViewAnimator.
	 * This animation is triggerd when calling showPrevious() or
	 * showNext() to bring into the ViewAnimator a View that was previously in it.
	 * 
	 * @see #setInAnimation(Context, int)
	 * @see #showNext()
	 * @see #showPrevious()
	 * @param inAnimation
	 *            The Animation to use.
	 */
	public void setInAnimation(Animation inAnimation) {
		mInAnimation = inAnimation;
	}

	public void setNoneAnimatedAdViewSwitchListerner(
			NoneAnimatedAdViewSwitchListener noneAnimatedAdViewSwitchListerner) {
		this.noneAnimatedAdViewSwitchListerner = noneAnimatedAdViewSwitchListerner;
	}

	/**
	 * Sets which animation to use to animate a View that exits the
	 * ViewAnimator.
	 * 
	 * @see #setOutAnimation(Animation)
	 * @param context
	 * @param resourceID
	 *            The ID of an animation resource file.
	 */
	public void setOutAnimation(Context context, int resourceID) {
		setOutAnimation(AnimationUtils.loadAnimation(context, resourceID));
	}

	/**
	 * Sets which animation to use to animate a View that exits the
	 * ViewAnimator.
	 * This animation is triggerd when calling showPrevious() or
	 * showNext() to make a View exit the ViewAnimator.
	 * 
	 * @see #setOutAnimation(Context, int)
	 * @see #showNext()
	 * @see #showPrevious()
	 * @param outAnimation
	 *            The Animation to use.
	 */
	public void setOutAnimation(Animation outAnimation) {
		mOutAnimation = outAnimation;
	}

	/**
	 * Displays the next View in the ViewAnimator using the current
	 * in and out animations (see {@link #setInAnimation(android.view.animation.Animation)}
	 * and
	 * {@link #setOutAnimation(android.view.animation.Animation)}).
	 */
	public void showNext() {
		setDisplayedChild(currentChildIndex + 1);
	}

	/**
	 * Manages the in and out animations and grabs the child to show.
	 * 
	 * @param childIndex
	 */
	void showOnly(int childIndex) {
		// Animation is skipped only while isFirstTime is set and setAnimateFirstView(false) was
		// called.
		boolean shouldAnimate = !isFirstTime || isAnimateFirstTime;
		isFirstTime = false;
		showOnly(childIndex, shouldAnimate);
	}

	/**
	 * Manages the in and out animations and grabs the child to show.
	 * 
	 * @param childIndex
	 * @param animate
	 */
	void showOnly(int childIndex, boolean animate) {
		// The outgoing view is taken to be the other of positions 0 and 1, and may be missing.
		final int indexOfLastChild = (childIndex == 0) ? 1 : 0;
		final View currentlyUsedView = getChildAt(indexOfLastChild);
		final View viewToBeShown = getChildAt(childIndex);

		// Checking to see if there is an out animation and animating the view out
		if (animate && mOutAnimation != null && currentlyUsedView != null) {
			currentlyUsedView.startAnimation(mOutAnimation);
		}

		// Checking to see if there is an in animation and animating the view in
		if (animate && mInAnimation != null) {
			// The in-animation waits until the out-animation ends, plus 30 ms. With a 300 ms
			// out-animation it starts at 330 ms. Until then both views keep their visibility.
			long outDuration = (mOutAnimation != null) ? mOutAnimation
					.getDuration() : 0;
			long durationWithBuffer = outDuration + ANIMATION_BUFFER_INTERVAL;
			viewChangeHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					viewToBeShown.startAnimation(mInAnimation);
					viewToBeShown.setVisibility(VISIBLE);
					if (currentlyUsedView != null) {
						currentlyUsedView.setVisibility(GONE);
					}

				}
			}, durationWithBuffer);
		} else {
			// Events fire in this order: dismissing, old view hidden, dismissed, presenting, new
			// view shown, presented.
			publisheAdDismissingEvent();
			if (currentlyUsedView != null) {
				currentlyUsedView.setVisibility(GONE);
			}
			publisheAdDismissedEvent();

			publisheAdPresentingEvent();

			viewToBeShown.setVisibility(VISIBLE);

			publisheAdPresentedEvent();
		}
	}

	/**
	 * Displays the previous View in the ViewAnimator using the current
	 * in and out animations (see {@link #setInAnimation(android.view.animation.Animation)}
	 * and
	 * {@link #setOutAnimation(android.view.animation.Animation)}).
	 */
	public void showPrevious() {
		setDisplayedChild(currentChildIndex - 1);
	}
}
