/*
 * Holds four Android animations for an ad: two AnimationSet values for coming in and going out,
 * and two single Animation values for expanding and collapsing. Each has its own getter and
 * setter. The no-argument constructor leaves all four null until they are set, while the
 * four-argument one fills them in the order in, out, expand, collapse.
 */
package com.bellemex.internal.entity;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

public class AdAnimationObject
{
	private AnimationSet inAnimation;
	private AnimationSet outAnimation;
	private Animation expandAnimation;
	private Animation collapseAnimation;

	public AdAnimationObject()
	{
	}

	public AdAnimationObject(AnimationSet inAnimation, AnimationSet outAnimation, Animation expandAnimation, Animation collapseAnimation)
	{
		this.inAnimation = inAnimation;
		this.outAnimation = outAnimation;
		this.expandAnimation = expandAnimation;
		this.collapseAnimation = collapseAnimation;
	}

	public Animation getCollapseAnimation()
	{
		return collapseAnimation;
	}

	public Animation getExpandAnimation()
	{
		return expandAnimation;
	}

	public AnimationSet getInAnimation()
	{
		return inAnimation;
	}

	public AnimationSet getOutAnimation()
	{
		return outAnimation;
	}

	public void setCollapseAnimation(Animation collapseAnimation)
	{
		this.collapseAnimation = collapseAnimation;
	}

	public void setExpandAnimation(Animation expandAnimation)
	{
		this.expandAnimation = expandAnimation;
	}

	public void setInAnimation(AnimationSet inAnimation)
	{
		this.inAnimation = inAnimation;
	}

	public void setOutAnimation(AnimationSet outAnimation)
	{
		this.outAnimation = outAnimation;
	}
}
