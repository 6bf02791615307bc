/*
 * Parses one pipe-separated text line into eleven score fields that getters then expose. The
 * constructor does all the work: it splits the line, and if there are exactly eleven pieces it
 * converts the numeric ones and lowercases both email addresses.
 */
package com.ralnovio.battleshipsworld.board;

import java.util.Locale;

/**
 * One games-list row parsed from a pipe-separated line.
 */
public class ScoreEntry
{
	private int rank;
	private int score;
	private String playerName;
	private String playerEmail;
	private String opponent;
	private String opponentEmail;
	private String date;
	private String startTime;
	private String endTime;
	private String notes;
	private int level;

	public ScoreEntry(String divided)
	{
		String[] temp = divided.split("\\|");

		// Any other field count leaves every field at its default (0 or null) with no error, so
		// callers may get an empty entry. String.split also drops trailing empty pieces, so a line
		// whose last field is empty yields ten pieces and parses nothing.
		if (temp.length == 11)
		{
			// Integer.parseInt throws NumberFormatException if rank, score or level is not a whole
			// number.
			rank = Integer.parseInt(temp[0]);
			score = Integer.parseInt(temp[1]);
			playerName = temp[2];
			// ROOT locale keeps lowercasing the same under any device language, so emails compare
			// consistently.
			playerEmail = temp[3].toLowerCase(Locale.ROOT);
			opponent = temp[4];
			opponentEmail = temp[5].toLowerCase(Locale.ROOT);
			date = temp[6];
			startTime = temp[7];
			endTime = temp[8];
			notes = temp[9];
			level = Integer.parseInt(temp[10]);
		}
	}

	public int getRank()
	{
		return rank;
	}

	public int getScore()
	{
		return score;
	}

	public String getPlayerEmail()
	{
		return playerEmail;
	}

	public String getPlayerName()
	{
		return playerName;
	}

	public String getOpponentEmail()
	{
		return opponentEmail;
	}

	public String getOpponent()
	{
		return opponent;
	}

	public String getDate()
	{
		return date;
	}

	public String getStartTime()
	{
		return startTime;
	}

	public String getEndTime()
	{
		return endTime;
	}

	public String getNotes()
	{
		return notes;
	}

	public int getLevel()
	{
		return level;
	}
}
