package com.bellemex.internal.views.avrpc;

import java.util.Locale;

/**
 * How much of a medium a player has: nothing yet, its metadata, or something to play. The
 * lower-case name is the "readyState" the page is sent.
 */
public enum ReadyState {
	NOTHING, METADATA, SOMETHING;

	@Override
	public String toString() {
		return name().toLowerCase(Locale.ENGLISH);
	}
}
