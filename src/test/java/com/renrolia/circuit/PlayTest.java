/*
 * Plays through one run in name order from the main menu: the world and level lists, the tutorial,
 * solving and rating levels, the rules for wires, pausing and retrying, and the endings of the
 * first and sixth worlds. Each test depends on the screen and progress the previous one left, and
 * some set the progress arrays directly to skip levels. Moves on the board come from Player, which
 * finds routes by a breadth-first search over the live grid.
 */
package com.renrolia.circuit;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Worlds, levels and play, driven as a player does through one run of the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	@BeforeClass
	public static void start()
	{
		Player.toMainMenu();
	}
	
	private static int tutorialStep()
	{
		return intField("tutorialStep");
	}
	
	/**
	 * Reads a private static int of CircuitGame by reflection.
	 */
	private static int intField(String name)
	{
		return ((Integer) Player.field(CircuitGame.class, name)).intValue();
	}
	
	private static int count(byte value)
	{
		byte[][] grid = Player.grid();
		int n = 0;
		// Assumes a square board, using grid.length for both sides.
		for (int y = 0; y < grid.length; y++)
			for (int x = 0; x < grid.length; x++)
				if (grid[y][x] == value) n++;
		return n;
	}
	
	@Test
	public void a_worldSelectOpensOnlyUnlockedWorlds()
	{
		Player.press(Player.FIRE);
		Player.waitFor(12);
		assertEquals(1, Background.unlocked[0]);
		assertEquals(0, Background.unlocked[1]);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
				// Fire on the locked second world leaves the world list open.
				assertEquals("a locked world does not open", 12, GameState.state);
		Player.press(Player.RIGHT_SOFT);
		Player.waitFor(6);
		Player.press(Player.FIRE);
		Player.waitFor(12);
		Player.press(Player.FIRE);
		Player.waitFor(13);
		assertEquals(0, Background.worldIndex);
	}
	
	@Test
	public void b_levelListOpensOnlyUnlockedLevels()
	{
		Player.press(Player.DOWN);
		// The level list is Background.animator, so its selection can be checked directly.
		assertEquals(1, Background.animator.currentIndex());
		Player.press(Player.FIRE);
		assertEquals("a locked level does not open", 13, GameState.state);
		Player.press(Player.RIGHT_SOFT);
		Player.waitFor(12);
		Player.press(Player.FIRE);
		Player.waitFor(13);
		Player.press(Player.FIRE);
		Player.waitFor(40);
		assertEquals(0, Background.levelIndex);
	}
	
	@Test
	public void c_tutorialFollowsTheMovesAndCanBeSkipped()
	{
		assertEquals(41, tutorialStep());
		Player.press(Player.FIRE);
		assertEquals(42, tutorialStep());
		Player.tapCell(1, 1);
		// The sleeps give each tutorial step's animation time to finish before the next check.
		Player.sleep(4500);
		assertEquals(43, tutorialStep());
		Player.press(Player.FIRE);
		assertEquals(44, tutorialStep());
		int[] dot = Player.route(1)[0];
		Player.tapCell(dot[0], dot[1]);
		Player.sleep(1500);
		assertEquals(45, tutorialStep());
		// The right soft key skips the tutorial ahead to step 59.
		Player.press(Player.RIGHT_SOFT);
		assertEquals(59, tutorialStep());
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.waitFor(103);
	}
	
	@Test
	public void d_solvingALevelRatesItAndOpensTheNext()
	{
		Player.sleep(300);
		Player.solve();
		Player.waitFor(105);
		int empty = count((byte) 0);
		int cells = Player.grid().length * Player.grid().length;
		// Works out the expected stars from the empty cells left. On a 7 by 7 board cells / 5 is
		// 9, so 0 or 1 empty cells give 3 stars, 2 to 8 give 2, and 9 or more give 1.
		int stars = empty <= 1 ? 3 : empty >= cells / 5 ? 1 : 2;
		assertEquals(stars, Background.levelRatings[0][0]);
		assertTrue(CircuitGame.bestMoves[0][0] > 0);
		// Solving the first level opens the second.
		assertEquals(1, Background.levelStates[0][1]);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		Player.waitFor(102);
		assertEquals(1, Background.levelIndex);
	}
	
	@Test
	public void e_wiresGrowThroughFreeNeighboursOnly()
	{
		Player.sleep(700);
		byte[][] grid = Player.grid();
		int[][] route = Player.route(1);
		Player.tapCell(route[0][0], route[0][1]);
		// route[2] is two steps from the dot rather than next to it, so this tap must leave the
		// cell empty.
		Player.tapCell(route[2][0], route[2][1]);
		assertEquals("a wire does not jump", 0, grid[route[2][1]][route[2][0]]);
		Player.tapCell(route[0][0], route[0][1]);
		int blocked = count((byte) 127);
		// Taps every blocked cell; none of them may change.
		for (int y = 0; y < grid.length; y++)
			for (int x = 0; x < grid.length; x++)
				if (grid[y][x] == 127)
			Player.tapCell(x, y);
		assertEquals(blocked, count((byte) 127));
		Player.tapCell(route[1][0], route[1][1]);
		assertEquals(12, grid[route[1][1]][route[1][0]]);
		// The left soft key switches into erase mode, and the second press switches back.
		Player.press(Player.LEFT_SOFT);
		Player.tapCell(route[1][0], route[1][1]);
		assertEquals("erase mode cuts the wire", 0, grid[route[1][1]][route[1][0]]);
		Player.press(Player.LEFT_SOFT);
		Player.connect(1);
		assertTrue(CircuitGame.completed[0]);
		assertEquals(1, CircuitGame.completedCount);
		int[] wire = Player.route(2)[0];
		Player.tapCell(wire[0], wire[1]);
		// route[1] now belongs to colour 1's finished wire, so growing colour 2's wire into it
		// must leave the cell unchanged.
		Player.tapCell(route[1][0], route[1][1]);
		assertEquals("another colour's wire stops it", 15, grid[route[1][1]][route[1][0]]);
	}
	
	@Test
	public void f_pauseKeepsTheBoardAndRetryReplays()
	{
		Player.press(Player.RIGHT_SOFT);
		Player.waitFor(110);
		byte[][] before = Player.grid();
		Player.press(Player.FIRE);
		Player.waitFor(102);
		// The pause must keep the same board array, not build a new one.
		assertSame(before, Player.grid());
		assertTrue(CircuitGame.completed[0]);
		Player.solve();
		Player.waitFor(105);
		assertEquals(1, Background.levelStates[0][2]);
		Player.press(Player.FIRE);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.waitFor(102);
		assertEquals("retry plays the same level", 1, Background.levelIndex);
		// Retrying clears the first colour's completion.
		assertFalse(CircuitGame.completed[0]);
		Player.sleep(700);
		Player.press(Player.RIGHT_SOFT);
		Player.waitFor(110);
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		Player.waitFor(6);
	}
	
	/** Opens the last level of the world chosen in the world list, solves it and goes on to the world's ending. */
	private static void finishTheWorld()
	{
		Player.press(Player.FIRE);
		Player.waitFor(13);
		// Up from the first row wraps to the last one, level index 19, because the list wraps its
		// selection.
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		Player.waitFor(102);
		assertEquals(19, Background.levelIndex);
		Player.sleep(700);
		Player.solve();
		Player.waitFor(105);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		Player.waitFor(106);
		assertEquals("the chips spiral in first", 0, intField("endingPhase"));
		// Waits until the ending has run past 60 frames before fire moves it on.
		while (intField("endingFrames") <= 60)
			Player.sleep(50);
		Player.press(Player.FIRE);
	}
	
	@Test
	public void g_lastLevelEndsTheWorldAndOpensTheNext() throws Exception
	{
		// Opens the first world's last level directly instead of playing through every level.
		Background.levelStates[0][19] = 1;
		Player.press(Player.FIRE);
		Player.waitFor(12);
		finishTheWorld();
		Player.waitFor(12);
		assertEquals(1, Background.unlocked[1]);
		assertEquals(1, Background.levelStates[1][0]);
		assertEquals(1, Background.worldIndex);
		// each world opens a list of its own levels
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		Player.waitFor(13);
		Player.press(Player.RIGHT_SOFT);
		Player.waitFor(12);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.waitFor(13);
		// Reads the level list's private open flags by reflection.
		Field open = Animator.class.getDeclaredField("open");
		open.setAccessible(true);
		assertFalse("the second world's level 2 is not open", ((boolean[]) open.get(Background.animator))[1]);
		Player.press(Player.RIGHT_SOFT);
		Player.waitFor(12);
	}
	
	@Test
	public void h_sixthWorldEndsWithTheCredits()
	{
		// Unlocks the sixth world and its last level; from the second world, four presses down
		// reach it.
		Background.unlocked[5] = 1;
		Background.levelStates[5][19] = 1;
		for (int i = 0; i < 4; i++)
			Player.press(Player.DOWN);
		finishTheWorld();
		assertEquals(5, Background.worldIndex);
		Player.waitFor(107);
		// Skipping 18 s lets the credits run out, so the game returns to the main menu.
		GameState.pauseOffset -= 18000;
		Player.waitFor(6);
	}
}
