/*
 * Describes one video item. Source, name and autoplay go through setters inherited from
 * AVMediaObject. Full-screen, closable, width and height are kept here and cannot change after
 * construction, because their setters are private.
 */
package com.bellemex.internal.entity;

public class VideoObject extends AVMediaObject
{
	private boolean fullScreen, closable;
	private String width, height;

	public VideoObject(String src, boolean fullscreen, String width, String height, boolean closeButton, boolean autoplay, String name)
	{
		this.setSrc(src);
		this.setFullScreen(fullscreen);
		this.setWidth(width);
		this.setHeight(height);
		// The closeButton argument is what isClosable later reports.
		this.setClosable(closeButton);
		this.setAutoPlay(autoplay);
		this.setName(name);
	}

	private void setClosable(boolean closable)
	{
		this.closable = closable;
	}

	private void setFullScreen(boolean fullscreen)
	{
		this.fullScreen = fullscreen;
	}

	private void setHeight(String height)
	{
		this.height = height;
	}

	private void setWidth(String width)
	{
		this.width = width;
	}

	public String getHeight()
	{
		return this.height;
	}

	public String getWidth()
	{
		return this.width;
	}

	public boolean isClosable()
	{
		return this.closable;
	}

	public boolean isFullScreen()
	{
		return this.fullScreen;
	}
}
