/*
 * Drives one menu at a time through static state. setupMenu stores the labels, each item's option
 * list and optional prefixes, and lays out rows around the screen centre. updateMenu runs once per
 * frame: it reads touch and keys through GameState, moves focus, cycles options, and raises the
 * selectionMade, focusChanged and optionChanged flags that callers read. drawMenu renders the
 * title band, the items sliding in from alternating sides, the option arrows and spark particles.
 * An item's text is labels[itemOptions[i][selectedOptions[i]]], so every item needs at least one
 * option.
 */
package com.renrolia.circuit;

import unnamed.CanvasPainter;

public final class OptionMenu 
{
	public static int tickCount = 0;
	
	/**
	 * Centre x and the y of the first row; row i sits at menuTopY + i * rowHeight.
	 */
	static int menuCenterX, menuTopY; 
	/**
	 * Horizontal slide-in offset per item in pixels; it starts at 128 + 128*i and shrinks each
	 * frame.
	 */
	private static short[] itemOffsets;
	/**
	 * visibleRows is set to itemCount by setupMenu, so the scrolling branches act only if it is
	 * lowered later.
	 */
	static int visibleRows, scrollOffset, itemCount, focusedItem;
	public static int rowHeight;
	
	static boolean titleShown;
	
	/**
	 * optionAdvanced and optionWentBack are only ever set true here; the per-frame reset covers
	 * the other flags.
	 */
	static boolean selectionMade, cyclesOptions, focusChanged, optionChanged, optionAdvanced, optionWentBack;
	
	private static byte[] itemPrefixes;
	private static int idleTicks = 0;
	static byte[][] itemOptions;
	private static int itemStyle, focusedStyle, unfocusedStyle;
	static byte[] selectedOptions;
	private static String[] labels;
	
	static int titleIndex;
	
	/**
	 * Tracks one touch on the rows: the row it started on, the row it is on now, and how many
	 * frames it has been held.
	 */
	private static boolean holdingFocus;
	private static int holdStartItem, holdCurrentItem, holdTicks;
	static int lastFocus = -1;
	/**
	 * Rolled 0..19 on each draw; 18 and 19 make the focused frame flicker and emit sparks.
	 */
	private static int flickerRoll;
	private static int spriteWidth = Sprites.images[13].getHalfWidth();
	private static int spriteHeight = Sprites.images[13].getHalfHeight();
	private static int totalHeight;
	
	/**
	 * rowHeight is kept between the sprite half-height and 1.5 times it, preferring
	 * 160/(numItems+2). Example: half-height 20 and 4 items gives 160/6 = 26, which lies within
	 * 20..30. menuTopY centres the block on y = 80, shifted down half a row, and another half row
	 * when there is a title: 80 + 13 + 13 - 52 = 54.
	 */
	public static void setupMenu(String[] labels, byte[][] options, byte[] itemPrefixes, byte iTitleIndex,
			short topMargin, short bottomMargin, int firstFocus, int numItems, int doDialog, int stLabel, int stUnfocused, int overrideSpacing)
	{
		OptionMenu.labels = labels;
		itemOptions = options;
		OptionMenu.itemPrefixes = itemPrefixes;

		titleIndex = iTitleIndex;
		
		menuCenterX = (128>>1);
		menuTopY = 80;
		
		if (overrideSpacing > 0)
			rowHeight = overrideSpacing;
		else
			rowHeight = Math.max(Sprites.images[13].getHalfHeight(), Math.min(((Sprites.images[13].getHalfHeight())*3)/2, 160/(numItems + 2)));
		
		itemCount = numItems;
		totalHeight = numItems*rowHeight;
		
		focusedItem = firstFocus;
		
		visibleRows = itemCount;
		
		menuTopY += (rowHeight>>1)
				+ (titleIndex == -1?0:rowHeight>>1) 
				- (totalHeight>>1);
		
		scrollOffset = 0;
		selectionMade = focusChanged = optionChanged = false;
		
		itemStyle = 3;
		focusedStyle = stLabel;
		unfocusedStyle = stUnfocused;
		
		selectedOptions = new byte[itemCount];
		for (int i = 0; i < itemCount; i++)
		{
			if (options[i] != null)
				selectedOptions[i] = 0;
		}
		
		itemOffsets = new short[itemCount];
		for (int i = 0; i < itemCount; i++)
			itemOffsets[i] = (short) (128 + (i<<7));
		
		tickCount = 0;
		
		titleShown = false;
	}
	
	public static void updateMenu() 
	{
		focusChanged = optionChanged = false;
		
		if (holdingFocus) holdTicks++;
		
		for (byte i = 0; i < itemCount; i++)
		{
			// A row's touch area is the sprite's half-width on each side of x = 64 and one row
			// high; the first row containing the pointer takes focus.
			if (GameState.pointerInRect(64 - Sprites.images[13].getHalfWidth(), menuTopY + i*rowHeight - (rowHeight>>1),
						64 + Sprites.images[13].getHalfWidth(), menuTopY + i*rowHeight + (rowHeight>>1), false, true)
						&& focusedItem < itemCount)
			{
				if (!holdingFocus)
				{
					holdStartItem = holdCurrentItem = i;
					holdingFocus = true;
				}
				if (focusedItem != i)
				{
					focusedItem = holdCurrentItem = i;
					focusChanged = true;
				}
				
				break;
			}
		}
		
		// When a touch ends, it counts as a tap only if it began and ended on the same row within
		// fps frames (one second).
		if (!GameState.consumePointerTap(false, true) && holdingFocus)
		{
			if (holdStartItem == holdCurrentItem && holdTicks < GameState.fps)
			{
				if (cyclesOptions && itemOptions[focusedItem].length != 1)
				{
					selectedOptions[focusedItem] = (byte) ((selectedOptions[focusedItem] + 1 + itemOptions[focusedItem].length) % itemOptions[focusedItem].length);
					optionChanged = true;
				}
				else
					selectionMade = true;
			}
			
			holdingFocus = false;
			holdTicks = 0;
		}
		
		if (!selectionMade)
		{
			// Up is key bit 0 or digit 2, and focus wraps: with 4 items, item 0 moves to (4 + 0 -
			// 1) % 4 = 3. Because || stops at the first set bit, the other key of a pair stays set
			// and acts on the next frame.
			if (GameState.consumeKey((byte) 0, true)
					|| GameState.consumeKey((byte) 12, true))
			{
				focusedItem = (byte) ((itemCount + focusedItem-1) % itemCount);
				
				if (visibleRows < itemCount)
				{
					if (focusedItem == itemCount - 1)
					{
						scrollOffset = itemCount - visibleRows;
					}
					else if (focusedItem - scrollOffset <= 0 && scrollOffset > 0)
					{
						scrollOffset--;
					}
				}
				
				focusChanged = true;
			}
			else if (GameState.consumeKey((byte) 1, true)
					|| GameState.consumeKey((byte) 18, true))
			{
				focusedItem = (byte) ((itemCount + focusedItem+1) % itemCount);
				
				if (visibleRows < itemCount)
				{
					if (focusedItem == 0)
					{
						scrollOffset = 0;
					}
					else if (focusedItem - scrollOffset >= visibleRows - 1 && scrollOffset < itemCount - visibleRows)
					{
						scrollOffset++;
					}
				}
				
				focusChanged = true;
			}
			else if (itemOptions[focusedItem].length > 0)
			{
					if (GameState.consumeKey((byte) 2, true)
							|| GameState.consumeKey((byte) 14, true))
					{
						selectedOptions[focusedItem] = (byte) ((itemOptions[focusedItem].length + selectedOptions[focusedItem] - 1)% itemOptions[focusedItem].length);
						optionChanged = optionWentBack = true;
					}
					else if (GameState.consumeKey((byte) 3, true)
							|| GameState.consumeKey((byte) 16, true))
					{
						selectedOptions[focusedItem] = (byte) ((itemOptions[focusedItem].length + selectedOptions[focusedItem] + 1)% itemOptions[focusedItem].length);
						optionChanged = optionAdvanced = true;
					}
			}
			
			// Select comes from key code -6, fire, digit 5 or a tap on the left on-screen button.
			// In state 3 it always selects; otherwise a cycling menu with several options advances
			// the option instead.
			if (GameState.consumeKey((byte) 5, true)
				|| GameState.consumeKey((byte) 4, true)
				|| GameState.consumeKey((byte) 15, true)
				|| GameState.isButtonTapped(0))
			{
				if (GameState.state != 3)
				{
					if (cyclesOptions && itemOptions[focusedItem].length != 1)
					{
						selectedOptions[focusedItem] = (byte) ((selectedOptions[focusedItem] + 1 + itemOptions[focusedItem].length)% 
								itemOptions[focusedItem].length);
						optionChanged = true;
					}
					else
						selectionMade = true;
				}
				else
					selectionMade = true;
			}
		}
		
			// Two eased steps per frame, each taking a third plus one, capped at 32: an offset of
			// 128 becomes 64 after one frame and 27 after two.
			for (byte i = 0; i < itemOffsets.length; i++)
			{
				if (itemOffsets[i] > 0)
				{
					itemOffsets[i] -= Math.min(32, (itemOffsets[i]/3 + 1));
					itemOffsets[i] -= Math.min(32, (itemOffsets[i]/3 + 1));
				}
			}
		
		// Counts frames since the last focus or option change.
		if (focusChanged || optionChanged) idleTicks = 0;
		
		idleTicks++;
		
		tickCount++;
	}
	
	public static void setSelectedOption(int index, int option)
	{
		selectedOptions[index] = (byte) option;
	}
	
	/**
	 * Draws the title, then every row; fancyStyle adds the row sprite and sparks.
	 */
	public static void drawMenu(CanvasPainter gVis, boolean fancyStyle)
	{
		if (titleIndex != -1)
		{
			if (GameState.state != 105 && GameState.state != 106)
			{
				// The title is wrapped only once per setup, and titleShown records that; the band
				// behind it is two line heights per wrapped line.
				if (!titleShown)
				{
					FontManager.wrapText(new String[]{labels[titleIndex]}, 112, 1);
					titleShown = true;
				}
				
				int h = (FontManager.displayHeights[1]*FontManager.lineCount)<<1;
				int top = menuTopY - rowHeight - ((FontManager.displayHeights[1] + h)>>1);
				
				gVis.setArgbColor(0x104553);
				gVis.fillRect(0, top, 128, h);
				gVis.setArgbColor(0x12FFFB);
				gVis.fillRect(0, top - 1, 128, 1);
				gVis.fillRect(0, top + h - 1, 128, 1);
			}
			if (GameState.state != 105 && GameState.state != 106)
				FontManager.drawTextLimited(gVis, 1, new String[] {labels[titleIndex]}
					, 64, menuTopY - rowHeight, 112, FontManager.getLineHeight(1), 3, 2, 999, false);
			else
			{
				final String s = labels[titleIndex] + " " + (Background.levelIndex + 1);
				final String t = labels[16];
				
				FontManager.drawText(gVis, 0, s, 64, menuTopY - rowHeight - (rowHeight>>2), 65, 0xffffffff);
				FontManager.drawText(gVis, 0, t, 64, menuTopY - rowHeight + (rowHeight>>2), 65, 0xffffffff);
			}
		}
		
		int y = menuTopY;
		flickerRoll = Math.abs(GameState.random.nextInt())%20;
		
		for (int i = 0; i < itemCount; i++)
		{
			// Even items slide in from the right and odd items from the left.
			final int x = menuCenterX + ((i%2 == 0 ? 1 : -1)*itemOffsets[i]);
			
			if (fancyStyle)
			{
				// The clip shows one half-height frame of the stacked sprite.
				gVis.setClip(0, y - (spriteHeight>>1), 128, spriteHeight);
				// the sprite holds the focused frame above the unfocused one
				gVis.drawImageAnchored(Sprites.images[13], x, (y - (spriteHeight>>1))
					 - (i == focusedItem && flickerRoll < 18 ? 0 : spriteHeight)
				, 1);
			}
			
			if (itemPrefixes != null && itemPrefixes[i] != -1)
				FontManager.drawText(gVis, i == focusedItem ? focusedStyle : unfocusedStyle,
					labels[itemPrefixes[i]] + " "
						+ labels[itemOptions[i][selectedOptions[i]]], x, y, itemStyle, 0xffffffff);
			else
				FontManager.drawText(gVis, i == focusedItem ? focusedStyle : unfocusedStyle,
								labels[itemOptions[i][selectedOptions[i]]], x, y, itemStyle, 0xffffffff);
			
			if (itemOptions[i].length > 1)
			{
				// Arrows sit just outside 7/8 of the sprite width; on the focused item they show
				// on 3 of every 4 frames, while blinkCounter & 3 is non-zero.
				final int arrowSpan = Sprites.images[13].getWidth() - (Sprites.images[13].getWidth() >> 3);
				final int leftArrowRight = x - (arrowSpan >> 1) - 5;
				final int leftArrowLeft = leftArrowRight - 4;
				final int rightArrowLeft = x + (arrowSpan >> 1) + 5;
				final int rightArrowRight = rightArrowLeft + 4;
				
				gVis.setArgbColor(0xFFFF4400);
				
				if (i == focusedItem && (GameState.blinkCounter & 3) > 0)
				{
							gVis.fillTriangle(leftArrowLeft, y, leftArrowRight, y - 4, leftArrowRight, y + 4);
							gVis.fillTriangle(rightArrowLeft, y - 4, rightArrowRight, y, rightArrowLeft, y + 4);		
				}
			}
			
			y += rowHeight;
		}
		
		// On flicker frames, 4 to 8 sparks spawn at the focused row, 80% of them at its right edge
		// and the rest at its left. Positions are in 8-bit fixed point, and 40% are yellow.
		if (fancyStyle && flickerRoll > 17)
		{
			int numSparks = GameState.randomRange(4, 8);
			
			for (int i = 0; i < numSparks; i++)
				Sprites.spawnParticle(GameState.randomBelow(10) < 8 ? 64 + spriteWidth - (spriteWidth>>3) << 8 : 64 - spriteWidth + (spriteWidth>>3) << 8,
						(menuTopY + focusedItem*rowHeight - (spriteHeight >> 2))<<8,
				Sprites.random.nextInt() % 1092, -GameState.randomRange(256, 1024), 0, 64, 2, 2, (byte) 7,
						GameState.randomBelow(10) < 4 ? 0xFFFDF401 : 0xffffffff, (byte) 1);
		}
	}
}
