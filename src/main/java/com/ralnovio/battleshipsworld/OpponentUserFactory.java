package com.ralnovio.battleshipsworld;

/**
 * Reads one opponent record, email,wins,losses,draws, into an OpponentUser. The fields are split
 * on commas, because the opponent list (GetMyOpponents.php) separates its records with '|'.
 */
public class OpponentUserFactory {

    /**
     * Returns the record, or null when the text does not hold four fields with numeric counts.
     */
    public static OpponentUser parse(String source) {

	OpponentUser user = null;

	String[] tokens = source.split(",");

	if (tokens.length == 4) {
	    try {
		user = new OpponentUser(tokens[0], Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]),
			Integer.parseInt(tokens[3]));
	    } catch (NumberFormatException e) {
		user = null;
	    }
	}

	return user;
    }
}
