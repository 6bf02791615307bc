/*
 * Holds one int value, fixed by the constructor.
 */
package com.ralnovio.battleshipsworld.board;

public class Counter {

	private final int value;

	public Counter(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

}
