package com.ralnovio.battleshipsworld;

/**
 * One player line of the game server's player lists (friends, blocked users, previous opponents,
 * search results and rankings): the user id, nickname, e-mail, country code and rank (in a
 * ranking list the number shown beside the name).
 */
public class RankingEntry {

    private final int id;
    private final String name;
    private final String email;
    private final String country;
    private final int rank;

    public RankingEntry(int id, String name, String email, String country, int rank) {
	this.id = id;
	this.name = name;
	this.email = email;
	this.country = country;
	this.rank = rank;
    }

    public int getId() {
	return this.id;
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

    public int getRank() {
	return this.rank;
    }
}
