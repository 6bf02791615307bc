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
    
    public String getTitle() {
	return this.title;
    }
    
    public void setScore(int score) {
	this.score = score;
    }
    
    public void setOpponent(String opponent) {
	this.opponent = opponent;
    }
    
    public String getOpponent() {
	return this.opponent;
    }
    
    public void setDate(String date) {
	this.date = date;
    }
    
    public String getDate() {
	return this.date;
    }

    public void setStatus(String status) {
	this.status = status;
    }
    
    public String getStatus() {
	return this.status;
    }
    
    public void setResult(String result) {
	this.result = result;
    }
    
    public String getResult() {
	return this.result;
    }
    
    public int getScore() {
	return this.score;
    }
}
