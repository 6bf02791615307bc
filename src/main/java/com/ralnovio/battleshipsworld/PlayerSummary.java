package com.ralnovio.battleshipsworld;

/**
 * One row of a win-ratio ranking list: the player's nickname, e-mail, country code, win ratio in
 * percent and number of played games.
 */
public class PlayerSummary {

    private final String name;
    private final String email;
    private final String country;
    private final double rating;
    private final int playedGames;

    public PlayerSummary(String name, String email, String country, double rating, int playedGames) {
	this.name = name;
	this.email = email;
	this.country = country;
	this.rating = rating;
	this.playedGames = playedGames;
    }

    public String getName() {
	return this.name;
    }

    public String getEmail() {
	return this.email;
    }

    public String getCountry() {
	return this.country;
    }

    /**
     * The share of won games in percent, 0 to 100.
     */
    public double getRating() {
	return this.rating;
    }

    public int getPlayedGames() {
	return this.playedGames;
    }
}
