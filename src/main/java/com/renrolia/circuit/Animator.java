/*
 * Keeps a list of up to 20 rows, each with a label, an open flag and a star count, filled by
 * addItem. Each frame, update moves the selection from keys or a tap, sets done when a row is
 * confirmed, and scrolls so the selection stays in view. draw then paints only the visible rows,
 * clipped to the list's box.
 */
package com.renrolia.circuit;

import unnamed.CanvasPainter;

/**
 * The scrolling level list: one row per level with its label, a mark for the levels that are open and the rating.
 */
final class Animator
{
	/**
	 * Set by update on a confirm key, a button tap or a second tap on the selected row, and never
	 * cleared in this class.
	 */
	boolean done;
	
	private int x, y, width, height, rowHeight, visibleRows, selected, scroll, count;
	
	private boolean[] open = new boolean[20];
	private String[] labels = new String[20];
	private byte[] ratings = new byte[20];
	
	Animator(int x, int y, int width, int height, int columns, int selected)
	{
		this.x = x;
		this.y = y;
		// Each column gets an equal share of the given width, and rowHeight is font 0's line
		// height plus 4.
		this.width = width / columns;
		this.height = height;
		this.selected = selected;
		rowHeight = FontManager.getLineHeight(0) + 4;
		// At least one row counts as visible even when the box is shorter than a row.
		visibleRows = Math.max(1, height / rowHeight);
	}
	
	/**
	 * The arrays hold 20 entries, so a 21st call throws ArrayIndexOutOfBoundsException.
	 */
	void addItem(boolean done, String label, byte rating)
	{
		open[count] = done;
		labels[count] = label;
		ratings[count] = rating;
		count++;
	}
	
	int currentIndex()
	{
		return selected;
	}
	
	void update()
	{
		// Up wraps from the first row to the last: with count 5, selected 0 becomes (0 + 5 - 1) %
		// 5 = 4. count must be nonzero before update runs, or the modulo throws.
		if (GameState.consumeKey((byte) 0, true) || GameState.consumeKey((byte) 12, true))
			selected = (selected + count - 1) % count;
		else if (GameState.consumeKey((byte) 1, true) || GameState.consumeKey((byte) 18, true))
			selected = (selected + 1) % count;
		else if (GameState.consumeKey((byte) 4, true) || GameState.consumeKey((byte) 15, true)
				|| GameState.consumeKey((byte) 5, true) || GameState.isButtonTapped(0))
			done = true;
		else if (GameState.pointerInRect(x, y, x + width, y + height, false, false) && GameState.consumePointerTap(true, false))
		{
			// The row is counted from the top of the box plus the scroll, and a tap below the last
			// item changes nothing.
			int row = scroll + (GameState.pointerY[0] - y) / rowHeight;
			if (row == selected)
				done = true;
			else if (row < count)
				selected = row;
		}
		// Keeps the selection in view: with 5 visible rows and scroll 0, selecting row 7 sets
		// scroll to 3.
		if (selected < scroll)
			scroll = selected;
		else if (selected >= scroll + visibleRows)
			scroll = selected - visibleRows + 1;
	}
	
	void draw(CanvasPainter g, int offset)
	{
		g.setClip(x, y + offset, width, height);
		// rowY is the vertical centre of the current row, where the mark, the label and the stars
		// are anchored.
		int rowY = y + offset + (rowHeight >> 1);
		for (int i = scroll; i < count && i < scroll + visibleRows; i++)
		{
			if (i == selected)
			{
				g.setArgbColor(0xFF27FFFF);
				g.fillRect(x, rowY - (rowHeight >> 1), width, rowHeight);
			}
			// Sprite 55 is 10 wide, so the mark's centre lands at x + 7 and the label starts at x
			// + 14.
			int markWidth = Sprites.spriteInfo[Sprites.markIds[0]][3];
			Sprites.drawSprite(Sprites.markIds[open[i] ? 1 : 0], x + 2 + (markWidth >> 1), rowY, 0);
			FontManager.drawText(g, i == selected ? 1 : 0, labels[i], x + 4 + markWidth, rowY, 2, -1);
			// Sets the list's clip again before the stars are drawn.
			g.setClip(x, y + offset, width, height);
			int starWidth = Sprites.spriteInfo[Sprites.markIds[2]][3];
			// Stars run right to left from the right edge, each one a star width apart.
			for (int star = 0; star < ratings[i]; star++)
				Sprites.drawSprite(Sprites.markIds[2], x + width - 2 - (starWidth >> 1) - star * starWidth, rowY, 0);
			rowY += rowHeight;
		}
		// Leaves the clip at the full 128 by 160 screen.
		g.setClip(0, 0, 128, 160);
	}
}
