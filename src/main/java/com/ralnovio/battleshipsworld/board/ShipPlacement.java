/*
 * Holds one ship's placement: its type, index, orientation, hit count and the ImageView that draws
 * it. Setters fill it in, and reveal later makes the image visible.
 */
package com.ralnovio.battleshipsworld.board;

import android.view.View;
import android.widget.ImageView;

public class ShipPlacement
{
	private ShipType ship;
	private int index;
	private Orientation orientation;
	private ImageView image;
	private boolean revealed;
	private int hits;

	public int getHits()
	{
		return hits;
	}

	public void setHits(int hits)
	{
		this.hits = hits;
	}

	public void setImage(ImageView image)
	{
		this.image = image;
	}

	public void setOrientation(Orientation orientation)
	{
		this.orientation = orientation;
	}

	public void setShip(ShipType ship)
	{
		this.ship = ship;
	}

	public ShipType getShip()
	{
		return this.ship;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public int getIndex()
	{
		return this.index;
	}

	public Orientation getOrientation()
	{
		return this.orientation;
	}

	/**
	 * setImage must be called first, because a null image makes this throw NullPointerException.
	 */
	public void reveal()
	{
		image.setVisibility(View.VISIBLE);
		revealed = true;
	}

	public ImageView getImage()
	{
		return this.image;
	}
}
