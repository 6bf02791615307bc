/*
 * Builds a Profile from a five-field pipe-delimited row (username, avatar, level, status, active
 * flag), or returns null for any other field count.
 */
package com.ralnovio.battleshipsworld.profile;

public class ProfileParser {

    public static Profile parse(String source) {

	Profile profile = null;

	String[] tokens = source.split("\\|");
	
	if (tokens.length == 5) {
	    profile = new Profile();

	    profile.setUsername(tokens[0]);
	    profile.setAvatar(tokens[1]);
	    profile.setLevel(Integer.parseInt(tokens[2]));
	    profile.setStatus(tokens[3]);
	    
	    // Only 1 gives true, so "0" and "2" both give false, and a non-numeric value throws
	    // NumberFormatException.
	    boolean active = (Integer.parseInt(tokens[4]) == 1);
	    
	    profile.setActive(active);
	}
	
	return profile;
    }
}
