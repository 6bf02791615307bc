package com.ralnovio.battleshipsworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** An app row of the more-games lists: seven '|' fields, the first and the last an int. */
public class MatchParserTest {

	@Test
	public void parsesSevenFieldsAndRejectsOtherRows() {
		MatchInfo app = MatchParser.parse("4|Dice|Roll <b>five</b>|http://a.example/dice|http://a.example/dice.png|android|1");
		assertEquals("Dice", app.getName());
		assertEquals("Roll <b>five</b>", app.getDescription());
		assertEquals("http://a.example/dice", app.getUrl());
		assertEquals("http://a.example/dice.png", app.getIconUrl());
		assertEquals(1, app.getCaption());
		assertNull(MatchParser.parse("4|Dice|Roll five|http://a.example/dice|http://a.example/dice.png|1"));
		assertNull(MatchParser.parse(""));
	}
}
