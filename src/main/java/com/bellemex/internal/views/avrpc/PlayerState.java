package com.bellemex.internal.views.avrpc;

import java.util.Locale;

/**
 * The state of an ad's Wisper media player; its lower-case name is the "state" the page is sent.
 */
public enum PlayerState {
	WAITING, BUFFERING, PREPARED, PLAYING, PAUSED, STOPPED, FINISHED, CLOSED, ERROR;

	@Override
	public String toString() {
		return name().toLowerCase(Locale.ENGLISH);
	}
}
