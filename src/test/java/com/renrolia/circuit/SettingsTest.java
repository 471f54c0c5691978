/*
 * Drives one game from a Spanish device locale and checks the language it picks, the options
 * screen and what a restart reads back from the store. The methods run in name order and share
 * that game, so each starts where the one before stopped. The first reaches state 6. The second
 * changes vibration and language there and comes back to 6. The third saves the store, wipes the
 * fields and restarts at state 1, so its checks pass only if the values come back from the store.
 */
package com.renrolia.circuit;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The device language, the options screen, and what a second start finds.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest
{
	@BeforeClass
	public static void start()
	{
		// The first test expects this locale to have chosen language index 1, whose play label is
		// "Jugar".
		Player.start("es-ES");
	}
	
	@Test
	public void a_theDeviceLocalePicksTheLanguageAndNoStoreLeavesTheDefaults()
	{
		Player.waitFor(4);
		assertEquals(1, GameState.lastSelection);
		// Entry 11 holds the play label, so its text shows which language file was loaded, not
		// just which index was picked.
		assertEquals("Jugar", GameState.languageStrings[11]);
		Player.press(Player.FIRE);
		Player.waitFor(5);
		Player.press(Player.FIRE);
		Player.waitFor(6);
		assertTrue(GameState.vibrationEnabled);
		// No store has been read at this point, so progress is still at its initial zeros.
		assertEquals(0, Background.unlocked[1]);
		assertEquals(0, Background.levelStates[0][1]);
	}
	
	@Test
	public void b_optionsSetVibrationAndLanguage()
	{
		// a phone that can vibrate
		GameState.vibrationSupported = true;
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.waitFor(7);
		assertEquals(2, OptionMenu.itemCount);
		Player.press(Player.RIGHT);
		assertFalse(GameState.vibrationEnabled);
		Player.press(Player.DOWN);
		// Four steps to the left must keep the selection inside the language list, without going
		// below zero.
		for (int i = 0; i < 4; i++)
		{
			Player.press(Player.LEFT);
			assertTrue(GameState.lastSelection >= 0 && GameState.lastSelection < GameState.languageFiles.length);
		}
		Player.press(Player.FIRE);
		Player.waitFor(8);
		assertEquals(GameState.lastSelection, OptionMenu.focusedItem);
		// Focus moves to language 2, whose play label "Jogar" is checked after the screen returns
		// to state 7.
		while (OptionMenu.focusedItem != 2)
			Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.waitFor(7);
		assertEquals(2, GameState.lastSelection);
		assertEquals("Jogar", GameState.languageStrings[11]);
		Player.press(Player.RIGHT_SOFT);
		Player.waitFor(6);
	}
	
	@Test
	public void c_aSecondStartFindsTheSettingsAndProgressOfTheFirst()
	{
		Background.unlocked[1] = 1;
		Background.levelStates[1][0] = 1;
		Background.levelRatings[0][0] = 3;
		CircuitGame.bestMoves[0][0] = 9;
		// The values set above are written to the store before being cleared, so the checks after
		// the restart can only pass if they are read back.
		Loader.accessStore("CIRCUITPLY", 0);
		// what a new start has before it reads the stores
		GameState.lastSelection = -1;
		GameState.vibrationEnabled = true;
		Background.unlocked[1] = Background.levelStates[1][0] = Background.levelRatings[0][0] = CircuitGame.bestMoves[0][0] = 0;
		GameState.languageStrings[11] = null;
		// The locale is switched to English, so the Portuguese label found after the restart must
		// come from the store, not from the device.
		System.setProperty("microedition.locale", "en");
		// The flow restarts at state 1 and is then awaited at state 4, as in the first test.
		GameState.requestState(1);
		Player.waitFor(4);
		assertEquals(2, GameState.lastSelection);
		assertEquals("Jogar", GameState.languageStrings[11]);
		assertFalse(GameState.vibrationEnabled);
		Player.press(Player.FIRE);
		Player.waitFor(5);
		Player.press(Player.FIRE);
		Player.waitFor(6);
		assertEquals(1, Background.unlocked[1]);
		assertEquals(1, Background.levelStates[1][0]);
		assertEquals(3, Background.levelRatings[0][0]);
		assertEquals(9, CircuitGame.bestMoves[0][0]);
	}
}
