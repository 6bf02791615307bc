/*
 * Five ship types, each storing a private size from 5 down to 1.
 */
package com.ralnovio.battleshipsworld.board;

public enum ShipType
{
	AIRCRAFT_CARRIER(5),
	BATTLESHIP(4),
	SUBMARINE(3),
	DESTROYER(2),
	PATROL_BOAT(1);

	private int size;

	private ShipType(int size)
	{
		this.size = size;
	}
}
