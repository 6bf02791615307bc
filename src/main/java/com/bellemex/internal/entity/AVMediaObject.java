package com.bellemex.internal.entity;

/**
 * An audio or video medium of an ad: its source URL, its name in the ad and whether it plays by
 * itself when the ad is shown.
 */
public abstract class AVMediaObject
{
	private String src, name;
	private boolean autoPlay;

	public String getSrc()
	{
		return src;
	}

	public void setSrc(String src)
	{
		this.src = src;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isAutoPlay()
	{
		return autoPlay;
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}
}
