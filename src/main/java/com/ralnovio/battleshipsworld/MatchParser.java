/*
 * Turns one pipe-delimited row of seven fields into a MatchInfo, and returns null when the row has
 * any other number of fields.
 */
package com.ralnovio.battleshipsworld;

public class MatchParser {

    public static MatchInfo parse(String source) {

	MatchInfo match = null;

	String[] tokens = source.split("\\|");

	if (AppConstants.DEBUG_ENABLED) {
	    System.out.println("tokens.length: " + tokens.length);
	}

	if (tokens.length == 7) {
	    match = new MatchInfo();
	    match.setId(Integer.parseInt(tokens[0]));
	    match.setTitle(tokens[1]);
	    match.setOpponent(tokens[2]);
	    match.setDate(tokens[3]);
	    match.setStatus(tokens[4]);
	    match.setResult(tokens[5]);
	    // Tokens 0 and 6 must be integers, and a non-numeric value throws NumberFormatException
	    // instead of returning null.
	    match.setScore(Integer.parseInt(tokens[6]));
	}

	return match;
    }
}
