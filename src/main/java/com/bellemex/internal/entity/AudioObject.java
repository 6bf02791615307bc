package com.bellemex.internal.entity;

/**
 * An audio medium of an ad.
 */
public class AudioObject extends AVMediaObject
{
	public AudioObject(String src, String name, boolean autoPlay)
	{
		this.setSrc(src);
		this.setName(name);
		this.setAutoPlay(autoPlay);
	}
}
