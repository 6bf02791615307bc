/*
 * Maps animation names to Android Animation objects and fills an AdAnimationObject with the in,
 * out, expand and collapse animations of an ad. Callers may first store numeric parameters with
 * addAnimationParams and set an expand direction. calculateAdAnimations always uses fade-in and
 * fade-out for the in and out animations. It builds expand and collapse from the expand direction
 * only when the object has no expand animation yet. getAnimation matches names without regard to
 * case, reads pixel offsets from the shared parameter map and takes every animation from the
 * static factories of AdAnimationsHolder.
 */
package com.bellemex.internal.animation;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.bellemex.AdInfo;
import com.bellemex.adspace.models.AnimationDirection;
import com.bellemex.internal.entity.AdAnimationObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Builds the in, out and expand animations of an ad from the following
 * pre-defined animation names:
 * left, right, up, down, zoomIn, zoomOut, rotateX, rotateY, fadeIn, fadeOut,
 * expandUp, expandDown, collapsedUp, collapsedDown, verticalSlide and their
 * "Out" variants. Unknown names give an animation that does nothing.
 */

public class AdAnimationController {

	public static final String ANIMATION_RIGHT = "right";
	public static final String ANIMATION_LEFT = "left";
	public static final String ANIMATION_UP = "up";
	public static final String ANIMATION_DOWN = "down";
	public static final String ANIMATION_ZOOMIN = "zoomIn";
	public static final String ANIMATION_ZOOMOUT = "zoomOut";

	public static final String ANIMATION_LEFT_OUT = "leftOut";
	public static final String ANIMATION_RIGHT_OUT = "rightOut";
	public static final String ANIMATION_UP_OUT = "upOut";
	public static final String ANIMATION_DOWN_OUT = "downOut";

	public static final String ANIMATION_ROTATEX = "rotateX";
	public static final String ANIMATION_ROTATEY = "rotateY";

	public static final String ANIMATION_FADEIN = "fadeIn";
	public static final String ANIMATION_FADEOUT = "fadeOut";

	public static final String ANIMATION_EXPAND_UP = "expandUp";
	public static final String ANIMATION_EXPAND_DOWN = "expandDown";

	public static final String ANIMATION_COLLAPSED_DOWN = "collapsedDown";
	public static final String ANIMATION_COLLAPSED_UP = "collapsedUp";
	
	public static final String ANIMATION_VERTICAL_SLIDE = "verticalSlide";
	
	/**
	 * Holds the ad given to the latest calculateAdAnimations call or setter; within this class
	 * only the getter reads it.
	 */
	private AdInfo currentAdInfo;
	
	
	/**
	 * Must be set before calculateAdAnimations runs on an object with no expand animation, because
	 * calculateExpandAnimation calls toString on it and a null value throws NullPointerException.
	 */
	private AnimationDirection expandDirection;

	/**
	 * Replaced on every calculateAdAnimations call; calculateExpandAnimation writes into it, so it
	 * has to be assigned before that call.
	 */
	private AdAnimationObject adAnimation;
	
	/**
	 * Shared by every getAnimation call of this instance, and entries persist across calls, so a
	 * deltaY stored for one ad still applies to later ads until it is overwritten.
	 */
	private Map<String, Object> animationParams = new HashMap<String, Object>();

	/**
	 * The direction's text picks the expand animation, for example "expandDown" gives
	 * AdAnimationsHolder.expandDown(), and getCollapsedDirections maps it to "collapsedUp". Any
	 * other direction gives an empty collapse name, which getAnimation turns into the no-op
	 * animation.
	 */
	private void calculateExpandAnimation() {
		adAnimation.setExpandAnimation(getAnimation(getExpandDirection()
				.toString(), animationParams));
		adAnimation.setCollapseAnimation(getAnimation(getCollapsedDirections(getExpandDirection().toString()), animationParams));
	}

	// Case-insensitive lookup of a key in the map.
	private Object findvalue(Map<?,?> map, String key) {
        // Scans the entries in order and returns the value of the first key equal ignoring case,
        // so "DeltaY" matches "deltaY". Every key must be a String or the cast throws
        // ClassCastException; null means no match, which callers read as 0.
        Set<?> entries = map.entrySet();
        Iterator<?> entriesIterator = entries.iterator();
        while (entriesIterator.hasNext()) {
            Object mapping = entriesIterator.next();
            if (key.equalsIgnoreCase((String)(((Entry<?,?>)mapping).getKey())))
                return ((Entry<?,?>)mapping).getValue();
        }
        return null;
    }
	/**
	 * Maps the four slide-in names to their "Out" names; any other name comes back unchanged.
	 */
	private String getAlternativeAnimation(String animation) {
		String alternateAnimation = animation;

		if (animation.equalsIgnoreCase(ANIMATION_LEFT))
			alternateAnimation = ANIMATION_LEFT_OUT;
		else if (animation.equalsIgnoreCase(ANIMATION_RIGHT))
			alternateAnimation = ANIMATION_RIGHT_OUT;
		else if (animation.equalsIgnoreCase(ANIMATION_UP))
			alternateAnimation = ANIMATION_UP_OUT;
		else if (animation.equalsIgnoreCase(ANIMATION_DOWN))
			alternateAnimation = ANIMATION_DOWN_OUT;

		return alternateAnimation;
	}

	/**
	 * Only expandDown and expandUp have a collapse counterpart; any other input returns an empty
	 * string.
	 */
	private String getCollapsedDirections(String expandDirection) {
		String collapsedDirections = "";
		if (expandDirection.equalsIgnoreCase(ANIMATION_EXPAND_DOWN))
			collapsedDirections = ANIMATION_COLLAPSED_UP;
		else if (expandDirection.equalsIgnoreCase(ANIMATION_EXPAND_UP))
			collapsedDirections = ANIMATION_COLLAPSED_DOWN;

		return collapsedDirections;
	}

	
	/**
	 * A second put with the same key replaces the earlier value. Values read by getAnimation must
	 * be Strings holding an integer.
	 */
	public void addAnimationParams(String key, Object val){
		if(animationParams == null){
			animationParams = new HashMap<String, Object>();
		}
		animationParams.put(key, val);
	}

	/**
	 * Calculates the transitions and the animations needed to be performed
	 * when showing current ad.
	 * 
	 * @param animationObject
	 * @param adInfo
	 * @return Animation information abstraction for the current AdInfo.
	 */
	public AdAnimationObject calculateAdAnimations(
			AdAnimationObject animationObject, AdInfo adInfo) {
		// Both fields are assigned first because calculateExpandAnimation below writes into
		// adAnimation.
		this.adAnimation = animationObject;
		this.currentAdInfo = adInfo;

		// The true flag makes the set share one interpolator with its child animation.
		AnimationSet inAnimationSet = new AnimationSet(true);

		inAnimationSet.addAnimation(getAnimation(ANIMATION_FADEIN,animationParams));

		AnimationSet outAnimationSet = new AnimationSet(true);
		outAnimationSet.addAnimation(getAnimation(ANIMATION_FADEOUT, animationParams));

		// Get the expand and collapsed animations
		if (this.adAnimation.getExpandAnimation() == null) {
			// If the custom animations were not specified, default them
			calculateExpandAnimation();
		}

		// In and out are replaced on every call, while an expand animation that is already present
		// is kept.
		this.adAnimation.setInAnimation(inAnimationSet);
		this.adAnimation.setOutAnimation(outAnimationSet);

		return this.adAnimation;
	}

	/**
	 * Compares the name against each constant ignoring case and returns the first match. An
	 * unknown or empty name gives AdAnimationsHolder.none(), so the result is not null for any
	 * non-null name.
	 */
	public Animation getAnimation(String animationType, Map<?, ?> params) {
		Animation animation = null;

		if (animationType.equalsIgnoreCase(ANIMATION_LEFT))
			animation = AdAnimationsHolder.leftIn();
		else if (animationType.equalsIgnoreCase(ANIMATION_LEFT_OUT))
			animation = AdAnimationsHolder.leftOut();
		else if (animationType.equalsIgnoreCase(ANIMATION_RIGHT))
			animation = AdAnimationsHolder.rightIn();
		else if (animationType.equalsIgnoreCase(ANIMATION_RIGHT_OUT))
			animation = AdAnimationsHolder.rightOut();
		else if (animationType.equalsIgnoreCase(ANIMATION_UP)){
			// A missing deltaY gives 0. "120" gives 120, so bottomToUp starts the view 120 pixels
			// below its place. Non-numeric text throws NumberFormatException, and a value that is
			// not a String throws ClassCastException.
			Object deltaYObj = findvalue(params, "deltaY");
			int deltaY = (deltaYObj == null) ? 0 :Integer.parseInt((String)deltaYObj);
			animation = AdAnimationsHolder.bottomToUp(deltaY);
		} else if (animationType.equalsIgnoreCase(ANIMATION_UP_OUT)){
			Object deltaYObj = findvalue(params, "deltaY");
			int deltaY = (deltaYObj == null) ? 0 :Integer.parseInt((String)deltaYObj);
			animation = AdAnimationsHolder.upToUp(deltaY);
		} else if (animationType.equalsIgnoreCase(ANIMATION_DOWN)){
			Object deltaYObj = findvalue(params, "deltaY");
			int deltaY = (deltaYObj == null) ? 0 : Integer.parseInt((String)deltaYObj);
			animation = AdAnimationsHolder.upToBottom(deltaY);
		} else if (animationType.equalsIgnoreCase(ANIMATION_DOWN_OUT)){
			Object deltaYObj = findvalue(params, "deltaY");
			int deltaY = (deltaYObj == null) ? 0: Integer.parseInt((String)deltaYObj) ;
			animation = AdAnimationsHolder.bottomToBottom(deltaY);}
		else if (animationType.equalsIgnoreCase(ANIMATION_ZOOMIN))
			animation = AdAnimationsHolder.zoomIn();
		else if (animationType.equalsIgnoreCase(ANIMATION_ZOOMOUT))
			animation = AdAnimationsHolder.zoomOut();
		else if (animationType.equalsIgnoreCase(ANIMATION_ROTATEX))
			animation = AdAnimationsHolder
					.rotateIn(Rotate3dAnimation.ReferenceAxis.XDirection);
		else if (animationType.equalsIgnoreCase(ANIMATION_ROTATEY))
			animation = AdAnimationsHolder
					.rotateIn(Rotate3dAnimation.ReferenceAxis.YDirection);
		else if (animationType.equalsIgnoreCase(ANIMATION_EXPAND_UP))
			animation = AdAnimationsHolder.expandUp();
		else if (animationType.equalsIgnoreCase(ANIMATION_EXPAND_DOWN))
			animation = AdAnimationsHolder.expandDown();
		else if (animationType.equalsIgnoreCase(ANIMATION_COLLAPSED_UP))
			animation = AdAnimationsHolder.collapseUp();
		else if (animationType.equalsIgnoreCase(ANIMATION_COLLAPSED_DOWN))
			animation = AdAnimationsHolder.collapseDown();
		else if (animationType.equalsIgnoreCase(ANIMATION_FADEIN))
			animation = AdAnimationsHolder.fadeIn();
		else if (animationType.equalsIgnoreCase(ANIMATION_FADEOUT))
			animation = AdAnimationsHolder.fadeOut();
		else if (animationType.equalsIgnoreCase(ANIMATION_VERTICAL_SLIDE)) {
			// Both offsets default to 0 when absent. fromYDelta "-50" and toYDelta "0" slide the
			// view from 50 pixels above into place.
			Object fromYDeltaObj = findvalue(params, "fromYDelta");
			int fromYDelta = (fromYDeltaObj == null) ? 0 :Integer.parseInt((String)fromYDeltaObj);
			Object toYDeltaObj = findvalue(params, "toYDelta");
			int toYDelta = (toYDeltaObj == null) ? 0 :Integer.parseInt((String)toYDeltaObj);
			animation = AdAnimationsHolder.verticalSlide(fromYDelta, toYDelta);			
		}else 
			animation = AdAnimationsHolder.none();

		return animation;
	}


	public AdInfo getCurrentAdInfo() {
		return currentAdInfo;
	}

	public AnimationDirection getExpandDirection() {
		return expandDirection;
	}

	public void setCurrentAdInfo(AdInfo currentAdInfo) {
		this.currentAdInfo = currentAdInfo;
	}

	public void setExpandDirection(AnimationDirection expandDirection) {
		this.expandDirection = expandDirection;
	}

	
}
