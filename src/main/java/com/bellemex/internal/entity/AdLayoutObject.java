/*
 * Carries an ad's layout settings: width, height, shadow colour and shadow size, kept as strings
 * exactly as given, plus an auto-scale flag.
 */
package com.bellemex.internal.entity;

public class AdLayoutObject
{
	private String height;
	private String shadowColor;
	private String shadowSize;
	private String width;
	/**
	 * The constructor overwrites this false initializer. setAutoScale is the only public setter,
	 * so the four strings cannot change after construction.
	 */
	private boolean autoScale = false;

	public AdLayoutObject(String width, String height, String shadowColor, String shadowSize, boolean autoScale)
	{
		this.setWidth(width);
		this.setHeight(height);
		this.setShadowColor(shadowColor);
		this.setShadowSize(shadowSize);
		this.setAutoScale(autoScale);
	}

	private void setHeight(String height)
	{
		this.height = height;
	}

	private void setShadowColor(String shadowColor)
	{
		this.shadowColor = shadowColor;
	}

	private void setShadowSize(String shadowSize)
	{
		this.shadowSize = shadowSize;
	}

	private void setWidth(String width)
	{
		this.width = width;
	}

	public String getHeight()
	{
		return this.height;
	}

	public String getShadowColor()
	{
		return this.shadowColor;
	}

	public String getShadowSize()
	{
		return this.shadowSize;
	}

	public String getWidth()
	{
		return this.width;
	}

	public boolean isAutoScaleEnabled()
	{
		return this.autoScale;
	}

	public void setAutoScale(boolean autoScale)
	{
		this.autoScale = autoScale;
	}
}
