/*
 * Holds an integer width, height and scaling factor for two states of an ad, default and expanded.
 * Each value is set and read on its own, and all six are 0 until set.
 */
package com.bellemex.internal.entity;

public class AdDimensionObject
{
	/**
	 * These give positions 0, 1 and 2 for width, height and scale. Nothing in this class reads
	 * them, so they serve callers that keep these three values in an array.
	 */
	public static final int WIDTH_INDEX = 0;
	public static final int HEIGHT_INDEX = 1;
	public static final int SCALE_INDEX = 2;

	private int defaultAdWidth;
	private int defaultAdHeight;
	private int defaultScalingFactor;

	private int expandedAdWidth;
	private int expandedAdHeight;
	private int expandedScalingFactor;

	public int getDefaultAdHeight()
	{
		return defaultAdHeight;
	}

	public int getDefaultAdWidth()
	{
		return defaultAdWidth;
	}

	public int getDefaultScalingFactor()
	{
		return defaultScalingFactor;
	}

	public int getExpandedAdHeight()
	{
		return expandedAdHeight;
	}

	public int getExpandedAdWidth()
	{
		return expandedAdWidth;
	}

	public int getExpandedScalingFactor()
	{
		return expandedScalingFactor;
	}

	public void setDefaultAdHeight(int defaultAdHeight)
	{
		this.defaultAdHeight = defaultAdHeight;
	}

	public void setDefaultAdWidth(int defaultAdWidth)
	{
		this.defaultAdWidth = defaultAdWidth;
	}

	public void setDefaultScalingFactor(int defaultScalingFactor)
	{
		this.defaultScalingFactor = defaultScalingFactor;
	}

	public void setExpandedAdHeight(int expandedAdHeight)
	{
		this.expandedAdHeight = expandedAdHeight;
	}

	public void setExpandedAdWidth(int expandedAdWidth)
	{
		this.expandedAdWidth = expandedAdWidth;
	}

	public void setExpandedScalingFactor(int expandedScalingFactor)
	{
		this.expandedScalingFactor = expandedScalingFactor;
	}
}
