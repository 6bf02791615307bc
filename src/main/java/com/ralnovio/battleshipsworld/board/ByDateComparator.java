/*
 * Sorts ScoreEntry objects by their date strings, newest first: compare swaps the operands, and
 * the order is plain lexical String order.
 */
package com.ralnovio.battleshipsworld.board;

import java.util.Comparator;

public class ByDateComparator implements Comparator
{
	public int compareByDate(ScoreEntry scoreEntry1, ScoreEntry scoreEntry2)
	{
		return scoreEntry2.getDate().compareTo(scoreEntry1.getDate());
	}

	@Override
	public int compare(Object scoreEntry1, Object scoreEntry2)
	{
		return compareByDate((ScoreEntry) scoreEntry1, (ScoreEntry) scoreEntry2);
	}
}
