/*
 * Two orientations, each storing a private code that the enum never reads.
 */
package com.ralnovio.battleshipsworld.board;

public enum Orientation
{
	HORIZONTAL(0),
	VERTICAL(1);

	@SuppressWarnings("unused")
	private int code;

	private Orientation(int code)
	{
		this.code = code;
	}
}
