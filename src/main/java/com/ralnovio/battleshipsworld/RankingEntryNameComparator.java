package com.ralnovio.battleshipsworld;

import java.util.Comparator;

/**
 * Orders RankingEntry objects by nickname, ignoring case. Null entries (lines the parser could not
 * read) sort last.
 */
public class RankingEntryNameComparator implements Comparator<RankingEntry> {
	public int compare(final RankingEntry entry1, final RankingEntry entry2) {
		if (entry1 == null) {
			return entry2 == null ? 0 : 1;
		}

		if (entry2 == null) {
			return -1;
		}

		return entry1.getName().compareToIgnoreCase(entry2.getName());
	}
}
