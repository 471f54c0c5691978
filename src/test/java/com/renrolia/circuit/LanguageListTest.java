package com.renrolia.circuit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageListTest
{
	@Test
	public void aLocaleWithNoFileOpensTheLanguageList()
	{
		// No language file matches fr_FR, so the start stops at the language list, state 2, until
		// a choice is made.
		Player.start("fr_FR");
		Player.waitFor(2);
		Player.press(Player.DOWN);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.waitFor(4);
		assertEquals(2, GameState.lastSelection);
		assertEquals("Jogar", GameState.languageStrings[11]);
		// Clearing the choice in memory and reading the store back shows the choice was written.
		GameState.lastSelection = -1;
		Loader.accessStore("CIRCUITSYS", 1);
		assertEquals("the choice is saved", 2, GameState.lastSelection);
		// the splash on a first start again, with the game loop suspended: no match loads no strings
		Circuit.instance.pauseApp();
		Player.sleep(200);
		GameState.lastSelection = -1;
		Loader.accessStore("CIRCUITSYS", 0);
		GameState.state = 1;
		PageSequence.updateState();
		assertEquals(-1, GameState.lastSelection);
	}
}
