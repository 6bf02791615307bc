/*
 * Holds one player's statistics, which it reads from a single pipe-delimited string of twelve
 * fields, and exposes them through getters and setters. The constructor is the only place that
 * parses; after that, callers read or overwrite the values field by field. The KEY_ constants are
 * string names declared next to the fields, and the shown code does not read them.
 */
package com.ralnovio.battleshipsworld;

public class ExtendedUserStats {
    
    public static final String KEY_WON_GAMES = "USER_WON_GAMES";
    public static final String KEY_LOST_GAMES = "USER_LOST_GAMES";
    public static final String KEY_TIE_GAMES = "USER_TIE_GAMES";
    public static final String KEY_PLAYED_GAMES = "USER_PLAYED_GAMES";
    public static final String KEY_HIGHEST_SCORE = "USER_HIGHEST_SCORE";
    public static final String KEY_HIGHEST_MAXI_SCORE = "USER_HIGHEST_MAXI_SCORE";
    public static final String KEY_COUNTRY_CODE = "USER_COUNTRY_CODE";
    public static final String KEY_TOTAL_SCORE = "USER_TOTAL_SCORE";
    public static final String KEY_TOTAL_POINTS = "USER_TOTAL_POINTS";
    public static final String KEY_CURR_TITLE = "USER_CURR_TITLE";
    public static final String KEY_CURR_LEVEL = "USER_CURR_LEVEL";
    
    private int wonGames;
    private int lostGames;
    private int tieGames;
    private int playedGames;
    private int highestScore;
    private int totalScore;
    private int totalPoints;
    private int currentLevel;
    /**
     * Has no KEY_ constant; it is filled only from token 9 or through setRank.
     */
    private int rank;
    private String title;
    private int highestMaxiScore;
    private String countryCode;
    
    /**
     * Splits on a literal '|', which is escaped because String.split takes a regex. Fields are
     * filled only when exactly twelve tokens result; any other count leaves every field at 0 or
     * null and raises no error. Because split drops trailing empty strings, a row whose country
     * code is empty yields eleven tokens and is ignored. Example:
     * "5|3|1|9|120|800|40|Captain|2|17|300|US" gives wonGames 5, playedGames 9, title "Captain",
     * currentLevel 2, rank 17, highestMaxiScore 300 and countryCode "US".
     */
    public ExtendedUserStats(String params) {
	
	String[] tokens = params.split("\\|");
	if (tokens.length == 12) {
	    setWonGames(Integer.parseInt(tokens[0]));
	    setLostGames(Integer.parseInt(tokens[1]));
	    setTieGames(Integer.parseInt(tokens[2]));
	    setPlayedGames(Integer.parseInt(tokens[3]));
	    setHighestScore(Integer.parseInt(tokens[4]));
	    setTotalScore(Integer.parseInt(tokens[5]));
	    setTotalPoints(Integer.parseInt(tokens[6]));
	    // The token order here differs from the order of the field declarations: title comes at
	    // index 7, level at 8 and rank at 9.
	    setTitle(tokens[7]);
	    // A token that is not an integer throws NumberFormatException part-way, and the object is
	    // never returned.
	    setCurrentLevel(Integer.parseInt(tokens[8]));
	    setRank(Integer.parseInt(tokens[9]));
	    setHighestMaxiScore(Integer.parseInt(tokens[10]));
	    setCountryCode(tokens[11]);
	}
    }

    /**
     * This setter is private, like setHighestMaxiScore, so only the constructor can set these two
     * values; the other fields have public setters.
     */
    private void setCountryCode(String countryCode) {
	this.countryCode = countryCode;
    }

    private void setHighestMaxiScore(int highestMaxiScore) {
	this.highestMaxiScore = highestMaxiScore;
    }
    
    public String getCountryCode() {
	return this.countryCode;
    }

    public void setWonGames(int wonGames) {
	this.wonGames = wonGames;
    }
    
    public void setTitle(String title) {
	this.title = title;
    }
    
    public int getHighestMaxiScore() {
	return this.highestMaxiScore;
    }
    
    public void setLostGames(int lostGames) {
	this.lostGames = lostGames;
    }
    
    public int getWonGames() {
	return this.wonGames;
    }

    public void setTieGames(int tieGames) {
	this.tieGames = tieGames;
    }
    
    public int getLostGames() {
	return this.lostGames;
    }
    
    public void setPlayedGames(int playedGames) {
	this.playedGames = playedGames;
    }
    
    public int getTieGames() {
	return this.tieGames;
    }
    
    public void setHighestScore(int highestScore) {
	this.highestScore = highestScore;
    }
    
    public int getPlayedGames() {
	return this.playedGames;
    }
    
    public void setTotalPoints(int totalPoints) {
	this.totalPoints = totalPoints;
    }
 
    public int getHighestScore() {
	return this.highestScore;
    }
    
    public void setCurrentLevel(int currentLevel) {
	this.currentLevel = currentLevel;
    }
    
    public int getTotalPoints() {
	return this.totalPoints;
    }
    
    public void setTotalScore(int totalScore) {
	this.totalScore = totalScore;
    }
    
    public int getCurrentLevel() {
	return this.currentLevel;
    }

    public void setRank(int rank) {
	this.rank = rank;
    }
    
    public int getTotalScore() {
	return this.totalScore;
    }
    
    public String getTitle() {
	return this.title;
    }
    
    public int getRank() {
	return this.rank;
    }
}
