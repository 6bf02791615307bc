package com.ralnovio.battleshipsworld;

public class MatchInfo {

    private int id;
    private String title;
    private String opponent;
    private String date;
    private String status;
    private String result;
    private int score;

    public int getId() {
	return this.id;
    }
    
    public void setId(int id) {
	this.id = id;
    }
    
    public void setTitle(String title) {
	this.title = title;
    }
    
    /** The app's name: the row's second field. */
    public String getName() {
	return this.title;
    }
    
    public void setScore(int score) {
	this.score = score;
    }
    
    public void setOpponent(String opponent) {
	this.opponent = opponent;
    }
    
    /** The app's description (HTML): the row's third field. */
    public String getDescription() {
	return this.opponent;
    }
    
    public void setDate(String date) {
	this.date = date;
    }
    
    /** Where the app is opened (its store page): the row's fourth field. */
    public String getUrl() {
	return this.date;
    }

    public void setStatus(String status) {
	this.status = status;
    }
    
    /** The URL of the app's icon: the row's fifth field. */
    public String getIconUrl() {
	return this.status;
    }
    
    public void setResult(String result) {
	this.result = result;
    }
    
    public String getResult() {
	return this.result;
    }
    
    /** 1 marks a new app (the star in its row): the row's last field. */
    public int getCaption() {
	return this.score;
    }
}
