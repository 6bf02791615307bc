package com.ralnovio.battleshipsworld;

/**
 * Reads one player line, id|nickname|email|country|rank, into a RankingEntry.
 */
public class RankingEntryParser {

    /**
     * Returns the entry, or null when the line does not hold five fields with a numeric id and rank.
     */
    public static RankingEntry parse(String source) {

	RankingEntry entry = null;

	String[] tokens = source.split("\\|");

	if (tokens.length == 5) {
	    try {
		entry = new RankingEntry(Integer.parseInt(tokens[0]), tokens[1], tokens[2], tokens[3],
			Integer.parseInt(tokens[4]));
	    } catch (NumberFormatException e) {
		entry = null;
	    }
	}

	return entry;
    }
}
