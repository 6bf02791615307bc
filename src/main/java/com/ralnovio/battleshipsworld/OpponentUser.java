package com.ralnovio.battleshipsworld;

/**
 * A player's record against one opponent: the opponent's e-mail and the games won, lost and tied.
 */
public class OpponentUser {

    private final String email;
    private final int wins;
    private final int losses;
    private final int draws;

    public OpponentUser(String email, int wins, int losses, int draws) {
	this.email = email;
	this.wins = wins;
	this.losses = losses;
	this.draws = draws;
    }

    public String getEmail() {
	return this.email;
    }

    public int getWins() {
	return this.wins;
    }

    public int getLosses() {
	return this.losses;
    }

    public int getDraws() {
	return this.draws;
    }
}
