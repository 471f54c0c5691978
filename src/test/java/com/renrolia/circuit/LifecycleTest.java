/*
 * Runs its tests in name order on one MIDlet started once, each test picking up the game where the
 * previous one left it. It covers suspending in the intro, suspending during a level, and quitting
 * through the exit question.
 */
package com.renrolia.circuit;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The phone suspends, resumes and ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest
{
	@BeforeClass
	public static void start()
	{
		Player.start("en");
	}
	
	@Test
	public void a_suspendStopsTheLoopAndMovesTheIntroToTheTitle()
	{
		Player.waitFor(4);
		Circuit.instance.pauseApp();
		int frames = GameState.frameCount;
		Player.sleep(500);
		// While the app is paused, the frame count must not advance.
		assertEquals("the game loop stands still", frames, GameState.frameCount);
		assertEquals(4, GameState.state);
		Circuit.instance.startApp();
		Player.waitFor(5);
	}
	
	@Test
	public void b_suspendDuringALevelOpensThePauseMenu()
	{
		Player.press(Player.FIRE);
		Player.waitFor(6);
		Player.press(Player.FIRE);
		Player.waitFor(12);
		Player.press(Player.FIRE);
		Player.waitFor(13);
		Player.press(Player.FIRE);
		Player.waitFor(40);
		Player.press(Player.RIGHT_SOFT);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.waitFor(103);
		// A pause and resume alone, with no key pressed, must bring up the pause menu.
		Circuit.instance.pauseApp();
		Circuit.instance.startApp();
		Player.waitFor(110);
	}
	
	@Test
	public void c_yesToTheExitQuestionSavesAndEnds()
	{
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		Player.waitFor(6);
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		Player.waitFor(11);
		GameState.vibrationEnabled = false;
		// These values are changed in memory just before exiting. After quitting they are
		// overwritten, and reading the two stores back must restore them, which shows that the
		// exit saved them.
		Background.levelRatings[2][3] = 2;
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		Player.sleep(1000);
		assertTrue(GameState.quitting);
		GameState.vibrationEnabled = true;
		Background.levelRatings[2][3] = 0;
		Loader.accessStore("CIRCUITSYS", 1);
		Loader.accessStore("CIRCUITPLY", 1);
		assertFalse(GameState.vibrationEnabled);
		assertEquals(2, Background.levelRatings[2][3]);
	}
}
