package com.ralnovio.battleshipsworld;

/**
 * Reads one win-ratio line, nickname|email|country|rating|playedGames, into a PlayerSummary. The
 * rating is a decimal number of percent, e.g. 57.6.
 */
public class PlayerSummaryParser {

    /**
     * Returns the summary, or null when the line does not hold five fields with a numeric rating and
     * game count.
     */
    public static PlayerSummary parse(String source) {

	PlayerSummary summary = null;

	String[] tokens = source.split("\\|");

	if (tokens.length == 5) {
	    try {
		summary = new PlayerSummary(tokens[0], tokens[1], tokens[2], Double.parseDouble(tokens[3]),
			Integer.parseInt(tokens[4]));
	    } catch (NumberFormatException e) {
		summary = null;
	    }
	}

	return summary;
    }
}
