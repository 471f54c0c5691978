/*
 * Drives one game instance in name order from the splash to the main menu and through its screens,
 * each test starting where the previous one stopped. It uses key presses and taps, and checks the
 * results through static fields, reading some private ones by reflection.
 */
package com.renrolia.circuit;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From the splash to the main menu, and the menu's own screens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest
{
	/**
	 * The start time, used to measure how long the splash stays up.
	 */
	private static long started;
	
	@BeforeClass
	public static void start()
	{
		Player.start("en");
		started = System.currentTimeMillis();
	}
	
	@Test
	public void a_theSplashStaysThreeSeconds()
	{
		Player.waitFor(4);
		assertTrue(System.currentTimeMillis() - started > 2500);
	}
	
	@Test
	public void b_theIntroLoadsEachPageAheadAndEndsByItself()
	{
		for (int page = 1; page <= 7; page++)
		{
			long end = System.currentTimeMillis() + 5000;
			// For each page, waits up to 5 s until it is the current page and its first image is
			// loaded.
			while (PageSequence.getCurrentPage() < page || PageSequence.getPageImages()[page][0] == null)
			{
				assertTrue("page " + page + " is loaded ahead", System.currentTimeMillis() < end);
				Player.sleep(50);
			}
			assertEquals(4, GameState.state);
			// When a page is shown, the page two before it must have been freed.
			if (page > 1)
				assertNull("page " + (page - 2) + " is released", PageSequence.getPageImages()[page - 2][0]);
			// let the page's time run out
			GameState.pauseOffset -= 9000;
		}
		// One more skip ends the last page and leads on to the title.
		GameState.pauseOffset -= 9000;
		Player.waitFor(5);
	}
	
	@Test
	public void c_theTitleShowsTheLogoAndOpensTheMenu()
	{
		long end = System.currentTimeMillis() + 5000;
		// Waits up to 5 s for intro phase 2 with the private ribbonActive flag set before pressing
		// fire.
		while (CircuitGame.introPhase != 2 || !((Boolean) Player.field(PageSequence.class, "ribbonActive")).booleanValue())
		{
			assertTrue(System.currentTimeMillis() < end);
			Player.sleep(50);
		}
		Player.press(Player.FIRE);
		Player.waitFor(6);
	}
	
	@Test
	public void d_theMainMenuMovesItsFocusAndTapsOpenAnItem()
	{
		assertEquals(5, OptionMenu.itemCount);
		Player.press(Player.DOWN);
		assertEquals(1, OptionMenu.focusedItem);
		Player.press(Player.UP);
		assertEquals(0, OptionMenu.focusedItem);
		// Play, Options, Help, About, Exit
		Player.tap(64, OptionMenu.menuTopY + 3 * OptionMenu.rowHeight);
		Player.waitFor(9);
		assertEquals(3, OptionMenu.focusedItem);
	}
	
	@Test
	public void e_aboutShowsTheGameAndGoesBack()
	{
		assertEquals("Circuit", Layout.labels[0]);
		Player.press(Player.RIGHT_SOFT);
		Player.waitFor(6);
	}
	
	@Test
	public void f_helpTypesItsPagesAndReturnsToTheMenu()
	{
		assertEquals("the menu keeps the item last opened", 3, OptionMenu.focusedItem);
		// Up from About moves to Help.
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		Player.waitFor(10);
		int revealed = ((Integer) Player.field(Background.class, "revealedChars")).intValue();
		assertTrue("typed letter by letter", revealed < FontManager.totalWrapChars);
		// The first fire reveals the whole page at once, and the second turns to the next page.
		Player.press(Player.FIRE);
		assertTrue(((Integer) Player.field(Background.class, "revealedChars")).intValue() >= FontManager.totalWrapChars);
		Player.press(Player.FIRE);
		assertEquals(1, ((Integer) Player.field(Background.class, "pagePos")).intValue());
		Player.press(Player.LEFT);
		assertEquals(0, ((Integer) Player.field(Background.class, "pagePos")).intValue());
		// Four presses right from page 0 reach page 4.
		Player.press(Player.RIGHT);
		Player.press(Player.RIGHT);
		Player.press(Player.RIGHT);
		Player.press(Player.RIGHT);
		assertEquals(4, ((Integer) Player.field(Background.class, "pagePos")).intValue());
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		Player.waitFor(6);
	}
	
	@Test
	public void g_noToTheExitQuestionGoesBack()
	{
		// Two presses down from Help reach Exit, and fire on the question that follows answers no.
		Player.press(Player.DOWN);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.waitFor(11);
		Player.press(Player.FIRE);
		Player.waitFor(6);
		assertFalse(GameState.quitting);
	}
}
