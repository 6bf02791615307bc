package com.ralnovio.battleshipsworld;

import java.util.Comparator;

/**
 * Orders opponent records by the opponent's e-mail, ignoring case.
 */
public class OpponentUserEmailComparator implements Comparator<OpponentUser> {

    @Override
    public int compare(OpponentUser first, OpponentUser second) {
	return first.getEmail().compareToIgnoreCase(second.getEmail());
    }
}
