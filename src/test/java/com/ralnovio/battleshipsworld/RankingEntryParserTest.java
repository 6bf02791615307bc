/*
 * Checks that a five-field '|' line becomes a RankingEntry with id, name, e-mail, country and
 * rank, that malformed lines give null, and that the name comparator orders entries with a null
 * placed last.
 */
package com.ralnovio.battleshipsworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RankingEntryParserTest {

	@Test
	public void playerLineIsReadAndOtherLinesGiveNull() {
		RankingEntry entry = RankingEntryParser.parse("7|Anna|anna@example.com|SE|120");
		assertEquals(7, entry.getId());
		assertEquals("Anna", entry.getName());
		assertEquals("anna@example.com", entry.getEmail());
		assertEquals("SE", entry.getCountry());
		assertEquals(120, entry.getRank());

		assertNull(RankingEntryParser.parse(""));
		// Only four fields, one short of a record, so the line is rejected.
		assertNull(RankingEntryParser.parse("7|Anna|anna@example.com|SE"));
		assertNull(RankingEntryParser.parse("x|Anna|anna@example.com|SE|120"));
	}

	@Test
	public void namesSortWithoutCaseAndUnreadLinesLast() {
		// The null in the middle stands for a line the parser rejected; the comparator has to
		// accept it without failing.
		List<RankingEntry> entries = new ArrayList<RankingEntry>(Arrays.asList(
				RankingEntryParser.parse("1|carl|c@x|US|0"), null, RankingEntryParser.parse("2|Bob|b@x|GB|0")));
		Collections.sort(entries, new RankingEntryNameComparator());
		assertEquals("Bob", entries.get(0).getName());
		assertEquals("carl", entries.get(1).getName());
		assertNull(entries.get(2));
	}
}
