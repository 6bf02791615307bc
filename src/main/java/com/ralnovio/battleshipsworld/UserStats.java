/*
 * Holds one player's statistics, which it reads from a ten-field pipe-delimited string, and
 * exposes them through getters. Rank and maxLevel are not part of that string, so they stay 0
 * until their public setters are called. The KEY_ constants name the stored values, and the shown
 * code does not read them.
 */
package com.ralnovio.battleshipsworld;

public class UserStats {
    
    public static final String KEY_WON_GAMES = "USER_WON_GAMES";
    public static final String KEY_LOST_GAMES = "USER_LOST_GAMES";
    public static final String KEY_TIE_GAMES = "USER_TIE_GAMES";
    public static final String KEY_PLAYED_GAMES = "USER_PLAYED_GAMES";
    public static final String KEY_HIGHEST_SCORE = "USER_HIGHEST_SCORE";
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
    private String title;
    private String nickname;
    /**
     * This value is never parsed; it is set only through setMaxLevel.
     */
    private int maxLevel;
    
    /**
     * The constructor does not fill this field, so it reads 0 until setRank is called.
     */
    private int rank;
    
    /**
     * Prints the raw string to standard output before parsing it. Fields are set only when the
     * string splits into exactly ten tokens. A trailing empty nickname, as in
     * "1|2|0|3|50|90|10|Cadet|1|", is dropped by split, leaves nine tokens, and so leaves every
     * field unset.
     */
    public UserStats(String params) {
	
	System.out.println(params);
	
	String[] tokens = params.split("\\|");
	if (tokens.length == 10) {
	    setWonGames(Integer.parseInt(tokens[0]));
	    setLostGames(Integer.parseInt(tokens[1]));
	    setTieGames(Integer.parseInt(tokens[2]));
	    setPlayedGames(Integer.parseInt(tokens[3]));
	    setHighestScore(Integer.parseInt(tokens[4]));
	    setTotalScore(Integer.parseInt(tokens[5]));
	    setTotalPoints(Integer.parseInt(tokens[6]));
	    // Token 7 is the title and stays text; token 9, the nickname, is the only other string
	    // field.
	    setTitle(tokens[7]);
	    setCurrentLevel(Integer.parseInt(tokens[8]));
	    setNickname(tokens[9]);
	}
    }
    
    /**
     * Private, as is setCurrentLevel, so only the constructor sets the nickname and level; the
     * other stats have public setters.
     */
    private void setNickname(String nickname) {
	this.nickname = nickname;
    }

    private void setCurrentLevel(int currentLevel) {
	this.currentLevel = currentLevel;
    }
    
    public int getCurrentLevel() {
	return this.currentLevel;
    }

    public void setWonGames(int wonGames) {
	this.wonGames = wonGames;
    }
    
    public void setTitle(String title) {
	this.title = title;
    }
    
    public int getWonGames() {
	return this.wonGames;
    }
    
    public void setLostGames(int lostGames) {
	this.lostGames = lostGames;
    }
    
    public int getLostGames() {
	return this.lostGames;
    }

    public void setTieGames(int tieGames) {
	this.tieGames = tieGames;
    }
    
    public int getTieGames() {
	return this.tieGames;
    }
    
    public void setPlayedGames(int playedGames) {
	this.playedGames = playedGames;
    }
    
    public int getPlayedGames() {
	return this.playedGames;
    }
    
    public void setHighestScore(int highestScore) {
	this.highestScore = highestScore;
    }
    
    public int getHighestScore() {
	return this.highestScore;
    }
    
    public void setTotalPoints(int totalPoints) {
	this.totalPoints = totalPoints;
    }
    
    public int getTotalPoints() {
	return this.totalPoints;
    }
    
    public void setMaxLevel(int maxLevel) {
	this.maxLevel = maxLevel;
    }
    
    public int getMaxLevel() {
	return this.maxLevel;
    }
    
    public void setTotalScore(int totalScore) {
	this.totalScore = totalScore;
    }
    
    public int getTotalScore() {
	return this.totalScore;
    }

    public void setRank(int rank) {
	this.rank = rank;
    }
    
    public String getTitle() {
	return this.title;
    }
    
    public int getRank() {
	return this.rank;
    }
    
    public String getNickname() {
	return this.nickname;
    }
}
