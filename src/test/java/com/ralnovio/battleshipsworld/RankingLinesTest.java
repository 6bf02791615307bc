package com.ralnovio.battleshipsworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The win-ratio and opponent lines the rankings and pair statistics read: a line that is not one
 * record is skipped (null), and opponents sort by e-mail.
 */
public class RankingLinesTest {

	@Test
	public void linesThatAreNoRecordAreSkipped() {
		PlayerSummary summary = PlayerSummaryParser.parse("Anna|anna@example.com|SE|53.1|179");
		assertEquals(53.1, summary.getRating(), 0.0);
		assertEquals(179, summary.getPlayedGames());
		assertNull(PlayerSummaryParser.parse("1|Anna|anna@example.com|SE|2090"));
		assertNull(PlayerSummaryParser.parse(""));

		OpponentUser opponent = OpponentUserFactory.parse("bob@example.com,79,97,4");
		assertEquals(97, opponent.getLosses());
		assertNull(OpponentUserFactory.parse("bob@example.com,79,97"));
		assertNull(OpponentUserFactory.parse("bob@example.com,x,97,4"));

		List<OpponentUser> opponents = new ArrayList<OpponentUser>(Arrays.asList(opponent,
				OpponentUserFactory.parse("Anna@example.com,1,0,0")));
		Collections.sort(opponents, new OpponentUserEmailComparator());
		assertEquals("Anna@example.com", opponents.get(0).getEmail());
	}
}
