/*
 * Holds the game's images, loaded on request by number from /sprites/<n>.png, and a table that
 * maps each sprite id to a region of one image and an anchor point. Callers mark images with
 * addSprite; loadRequested then fetches them, repainting after each one so a loading bar can
 * follow loadedCount against totalCount. Particles and sparks live in fixed pools: the spawn
 * methods fill free slots, and drawAll or drawParticles move and draw them each frame. The ray,
 * star and lightning effects work out their points from a 512-step sine table.
 */
package com.renrolia.circuit;

import java.util.Random;

import unnamed.CanvasPainter;
import unnamed.PixelImage;

/**
 * The game's images and sprite table, the loading bar's counters, the particles and sparks,
 * and the effects drawn with the painter's primitives.
 */
public final class Sprites
{
	/**
	 * Indexed by the image number in column 0 of spriteInfo; a null slot makes drawSprite skip
	 * every sprite on that image.
	 */
	static PixelImage[] images = new PixelImage[34];
	
	/**
	 * Marks the images the next loadRequested should fetch; only freeSprite clears a mark.
	 */
	private static boolean[] requested = new boolean[34];
	
	static boolean loadingBarShown;
	
	/**
	 * totalCount is fixed before loading starts, and loadedCount rises by one for each image
	 * tried, so a bar can show loadedCount out of totalCount.
	 */
	static int loadingBarFrames, loadedCount, totalCount;
	
	// one row per sprite id: {image, srcX, srcY, width, height, anchorX, anchorY}
	static final short[][] spriteInfo =
	{
		{6, 0, 0, 108, 120, 54, 60},	// 0: soft-key panel (left) and level list box
		{6, 0, 0, 34, 18, 34, 18},		// 1: soft-key panel (right)
		{12, 0, 0, 24, 24, 0, 0},		// 2-4: level list corners
		{12, 0, 0, 24, 24, 24, 24},
		{12, 0, 24, 16, 16, 16, 16},
		{24, 0, 0, 96, 32, 48, 16},		// 5: title banner
		{0, 0, 0, 0, 0, 0, 0},
		{7, 0, 0, 30, 14, 0, 0},		// 7-17: soft keys, pressed / released
		{7, 0, 14, 30, 14, 0, 0},
		{7, 30, 0, 30, 14, 0, 0},
		{7, 30, 14, 30, 14, 0, 0},
		{7, 60, 0, 30, 14, 0, 0},
		{7, 60, 14, 30, 14, 0, 0},
		{7, 90, 0, 30, 14, 0, 0},
		{7, 90, 14, 30, 14, 0, 0},
		{7, 0, 28, 30, 14, 0, 0},
		{7, 30, 28, 30, 14, 0, 0},
		{7, 60, 28, 30, 14, 0, 0},
		{27, 0, 0, 6, 6, 3, 3},		// 18-21: pop frames
		{27, 6, 0, 10, 10, 5, 5},
		{27, 16, 0, 14, 14, 7, 7},
		{27, 30, 0, 18, 18, 9, 9},
		{3, 0, 0, 8, 8, 4, 4},			// 22-23: board socket, wire joint
		{3, 8, 0, 6, 6, 3, 3},
		{4, 0, 0, 12, 12, 6, 6},		// 24-26: blocked cells
		{4, 12, 0, 12, 12, 6, 6},
		{4, 24, 0, 12, 12, 6, 6},
		{17, 0, 0, 12, 12, 0, 0},		// 27-29: erase cursor, flashing
		{17, 12, 0, 12, 12, 0, 0},
		{17, 24, 0, 12, 12, 0, 0},
		{8, 0, 0, 24, 16, 0, 0},		// 30-33: tutorial pointers
		{8, 24, 0, 24, 16, 0, 0},
		{8, 0, 16, 24, 16, 0, 0},
		{8, 24, 16, 24, 16, 0, 0},
		{9, 0, 0, 24, 12, 0, 0},		// 34-37: tutorial key hints
		{9, 24, 0, 24, 12, 0, 0},
		{9, 0, 12, 24, 12, 0, 0},
		{9, 24, 12, 24, 12, 0, 0},
		{26, 0, 0, 80, 16, 40, 8},		// 38-40: ratings
		{26, 0, 16, 80, 16, 40, 8},
		{26, 0, 32, 80, 16, 40, 8},
		{23, 0, 0, 16, 16, 8, 8},		// 41-44: stars, [2] empty, [3] full
		{23, 16, 0, 16, 16, 8, 8},
		{23, 0, 16, 16, 16, 8, 8},
		{23, 16, 16, 16, 16, 8, 8},
		{11, 0, 0, 24, 20, 0, 20},		// 45-47: score meter, low / blinking / high
		{11, 24, 0, 24, 20, 0, 20},
		{11, 48, 0, 24, 20, 0, 20},
		{11, 0, 20, 24, 20, 0, 20},		// 48: meter
		{0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0},
		{24, 0, 32, 64, 24, 32, 12},	// 51-54: logo frames
		{24, 0, 56, 64, 24, 32, 12},
		{24, 0, 80, 64, 24, 32, 12},
		{24, 0, 104, 64, 24, 32, 12},
		{18, 0, 0, 10, 10, 5, 5},		// 55-58: lock, open, rating star, total star
		{18, 10, 0, 10, 10, 5, 5},
		{18, 20, 0, 8, 8, 4, 4},
		{18, 28, 0, 10, 10, 5, 5},
		{19, 0, 0, 60, 20, 30, 10},	// 59-64: world map and its lit worlds
		{19, 0, 20, 10, 10, 25, 5},
		{19, 10, 20, 10, 10, 13, 5},
		{19, 20, 20, 10, 10, 0, 5},
		{19, 30, 20, 10, 10, -12, 5},
		{19, 40, 20, 10, 10, -24, 5},
		{20, 0, 0, 16, 16, 8, 8},		// 65-71: chips of the world ending
		{20, 16, 0, 16, 16, 8, 8},
		{20, 32, 0, 16, 16, 8, 8},
		{20, 48, 0, 16, 16, 8, 8},
		{20, 64, 0, 16, 16, 8, 8},
		{20, 80, 0, 16, 16, 8, 8},
		{20, 96, 0, 16, 16, 8, 8},
		{21, 0, 0, 24, 24, 12, 12},	// 72-78: world chips
		{21, 24, 0, 24, 24, 12, 12},
		{21, 48, 0, 24, 24, 12, 12},
		{21, 72, 0, 24, 24, 12, 12},
		{21, 96, 0, 24, 24, 12, 12},
		{21, 120, 0, 24, 24, 12, 12},
		{21, 144, 0, 24, 24, 12, 12},
	};
	
	/**
	 * Groups of sprite ids by use, each an index into spriteInfo.
	 */
	static final int[] spriteIndex = {0, 1, 2, 3, 4};
	static final int[] bannerIds = {5};
	static final int[] pieceIds = {22, 23};
	static final int[] blockIds = {24, 25, 26};
	static final int[] cursorIds = {27, 28, 29};
	static final int[] tutorialIds = {30, 31, 32, 33};
	static final int[] tutorialHintIds = {34, 35, 36, 37};
	static final int[] ratingIds = {38, 39, 40};
	static final int[] starIds = {41, 42, 43, 44};
	static final int[] starIndices = {0, 1, 2, 3};
	static final int[] meterIds = {45, 46, 47};
	static final int[] markIds = {55, 56, 57, 58};
	static final int[] worldMapIds = {59, 60, 61, 62, 63, 64};
	static final int[] chipIds = {65, 66, 67, 68, 69, 70, 71};
	static final int[] worldChipIds = {72, 73, 74, 75, 76, 77, 78};
	
	// a full turn in 512 steps, 16.16 fixed point
	static final int[] sin = new int[512];
	static
	{
		// sin[i] is the sine of i/512 of a turn times 65536. sin[(a + 128) & 511] gives the
		// cosine, because 128 steps make a quarter turn. The & 511 wraps any angle, and a negative
		// one such as -1 becomes 511.
		for (int i = 0; i < 512; i++)
			sin[i] = (int) (Math.sin(i * Math.PI / 256) * 65536);
	}
	
	static Random random = new Random();
	
	// particles: position, speed and pull in 8.8 fixed point, size, type, colour, shrink every 4 moves, age
	private static final int MAX_PARTICLES = 96;
	/**
	 * A slot is reused only after drawParticles has marked it dead.
	 */
	private static int[][] particles = new int[MAX_PARTICLES][12];
	private static boolean[] particleLive = new boolean[MAX_PARTICLES];
	
	// sparks: from, to, drift, width, jagged, expiry
	private static int[][] sparks = new int[4][7];
	/**
	 * A spark slot is free once its end time in milliseconds has passed, and an end time of 0
	 * makes it free at once.
	 */
	private static long[] sparkEnds = new long[4];
	
	static void load()
	{
		FontManager.loadFont(0);
		FontManager.loadFont(1);
	}
	
	static void addSprite(int n)
	{
		requested[n] = true;
	}
	
	static void loadRequested(boolean showBar)
	{
		// The counters are reset and totalCount is found in its own pass, so the total is known
		// before the first image arrives.
		totalCount = loadedCount = loadingBarFrames = 0;
		for (int i = 0; i < images.length; i++)
		{
			if (requested[i] && images[i] == null)
				totalCount++;
		}
		loadingBarShown = showBar && totalCount > 0;
		for (int i = 0; i < images.length; i++)
		{
			if (requested[i] && images[i] == null)
			{
				try
				{
					// A failed load is swallowed: the slot stays null but still counts as loaded,
					// and it stays requested, so a later call tries it again.
					images[i] = PixelImage.load("/sprites/" + i + ".png");
				}
				catch (Exception e) {}
				loadedCount++;
				// serviceRepaints makes the pending paint happen before the next image is loaded,
				// so the bar shows each step.
				if (loadingBarShown && GameState.instance != null)
				{
					GameState.instance.repaint();
					GameState.instance.serviceRepaints();
				}
			}
		}
		loadingBarShown = false;
	}
	
	static void freeSprite(int n)
	{
		images[n] = null;
		// Clearing the request as well keeps loadRequested from fetching the image again.
		requested[n] = false;
	}
	
	static void clearSprites()
	{
		for (int i = 0; i < images.length; i++)
			freeSprite(i);
	}
	
	static void drawSprite(int id, int x, int y, int flags)
	{
		short[] info = spriteInfo[id];
		if (images[info[0]] != null)
			GameState.buffer.drawImageRegion(images[info[0]], info[1], info[2], info[3], info[4], flags, x - info[5], y - info[6], 20);
	}
	
	static void spawnParticle(int x, int y, int speedX, int speedY, byte type, int color)
	{
		// Spawns a one-pixel particle with no pull and no shrinking.
		spawnParticle(x, y, speedX, speedY, 0, 0, 1, 1, type, color, (byte) 0);
	}
	
	static void spawnParticle(int x, int y, int speedX, int speedY, int pullX, int pullY, int width, int height, byte type, int color, byte shrink)
	{
		// When all 96 slots are live, the new particle is dropped.
		for (int i = 0; i < MAX_PARTICLES; i++)
		{
			if (!particleLive[i])
			{
				int[] p = particles[i];
				p[0] = x; p[1] = y; p[2] = speedX; p[3] = speedY; p[4] = pullX; p[5] = pullY;
				p[6] = width; p[7] = height; p[8] = type; p[9] = color; p[10] = shrink; p[11] = 0;
				particleLive[i] = true;
				return;
			}
		}
	}
	
	static void spawnSpark(int x1, int y1, int x2, int y2, int driftX, int driftY, int width, boolean jagged, int millis)
	{
		// When all four sparks are still running, the new one is dropped.
		for (int i = 0; i < sparks.length; i++)
		{
			if (sparkEnds[i] < System.currentTimeMillis())
			{
				int[] s = sparks[i];
				s[0] = x1; s[1] = y1; s[2] = x2; s[3] = y2; s[4] = driftX; s[5] = driftY;
				// A smooth spark stores 0, so drawLightning adds no random offset.
				s[6] = jagged ? width : 0;
				sparkEnds[i] = System.currentTimeMillis() + millis;
				return;
			}
		}
	}
	
	static void clearParticles()
	{
		for (int i = 0; i < MAX_PARTICLES; i++)
			particleLive[i] = false;
		for (int i = 0; i < sparks.length; i++)
			sparkEnds[i] = 0;
	}
	
	static void drawAll(CanvasPainter g)
	{
		// Draws image 1 at the origin as the backdrop, then moves and draws the effects.
		g.drawImageAnchored(images[1], 0, 0, 0);
		drawAll(g, true);
	}
	
	static void drawAll(CanvasPainter g, boolean move)
	{
		drawParticles(g, -1, move);
		long now = System.currentTimeMillis();
		for (int i = 0; i < sparks.length; i++)
		{
			if (sparkEnds[i] >= now)
			{
				int[] s = sparks[i];
				if (move)
				{
					// Only the end point drifts; the start point stays where it was.
					s[2] += s[4];
					s[3] += s[5];
				}
				// Each frame redraws the spark in four segments with a fresh colour: blue for
				// random draws below 2 out of 10, otherwise white.
				drawLightning(g, s[0], s[1], s[2], s[3], s[6], 4, randomColor());
			}
		}
	}
	
	static void drawParticles(CanvasPainter g, int type, boolean move)
	{
		for (int i = 0; i < MAX_PARTICLES; i++)
		{
			int[] p = particles[i];
			// A type of -1 draws every live particle; any other value draws only that type.
			if (!particleLive[i] || (type != -1 && p[8] != type))
				continue;
			if (move)
			{
				// Speed is added to position and pull to speed, all in 8.8, so a pull of 256
				// raises the speed by one pixel per frame on each frame.
				p[0] += p[2];
				p[1] += p[3];
				p[2] += p[4];
				p[3] += p[5];
				// With shrink 1, the particle loses a pixel of width and height at ages 4, 8, 12
				// and so on.
				if (p[10] > 0 && (++p[11] & 3) == 0)
				{
					p[6] -= p[10];
					p[7] -= p[10];
				}
			}
			int x = p[0] >> 8, y = p[1] >> 8;
			// A particle dies, without being drawn, when it has shrunk to nothing or its top-left
			// corner leaves the 128 by 160 screen by more than its size.
			if (p[6] <= 0 || p[7] <= 0 || x < -p[6] || x > 128 || y < -p[7] || y > 160)
			{
				particleLive[i] = false;
				continue;
			}
			g.setArgbColor(p[9]);
			// The line back by one frame's speed draws a short trail.
			g.drawLine(x - (p[2] >> 8), y - (p[3] >> 8), x, y);
			g.fillRect(x, y, p[6], p[7]);
		}
	}
	
	private static int randomColor()
	{
		return GameState.randomBelow(10) < 2 ? 0xFF3CBEF3 : 0xFFFFFFFF;
	}
	
	static void drawRays(CanvasPainter g, int color, int centerX, int centerY, int count, int x, int y, int width, int height)
	{
		g.saveClip();
		g.intersectClip(x, y, width, height);
		g.setArgbColor(color);
		// width + height is at least the diagonal of the clip box, so from a centre inside the box
		// each sector reaches its edges.
		int radius = width + height;
		// Only even sectors are filled, so a count of 8 gives four rays, covering 0 to 64, 128 to
		// 192, 256 to 320 and 384 to 448 in 512ths.
		for (int i = 0; i < count; i += 2)
			fillSector(g, centerX, centerY, radius, (i << 9) / count, ((i + 1) << 9) / count);
		g.restoreClip();
	}
	
	static void drawRays(CanvasPainter g, int[] colors, int centerX, int centerY, int first, int shown, int count,
			int x, int y, int width, int height, int angle)
	{
		// A count of 0 falls back to 16 sectors, all of them shown.
		if (count == 0)
			count = shown = 16;
		g.saveClip();
		g.intersectClip(x, y, width, height);
		int radius = width + height;
		for (int i = first; i < shown; i++)
		{
			// Sectors alternate between colours[0] and colours[1]; first and shown pick which
			// sectors to draw, and angle turns the whole fan.
			g.setArgbColor(colors[i & 1]);
			fillSector(g, centerX, centerY, radius, angle + (i << 9) / count, angle + ((i + 1) << 9) / count);
		}
		g.restoreClip();
	}
	
	private static void fillSector(CanvasPainter g, int x, int y, int radius, int from, int to)
	{
		// Each corner is radius times the cosine and sine of its angle, shifted right by 16 to
		// drop the fixed-point fraction, so angle 0 gives the point (x + radius, y).
		g.fillTriangle(x, y,
				x + (radius * sin[(from + 128) & 511] >> 16), y + (radius * sin[from & 511] >> 16),
				x + (radius * sin[(to + 128) & 511] >> 16), y + (radius * sin[to & 511] >> 16));
	}
	
	static void drawStar(CanvasPainter g, int x, int y, int outer, int inner, int points, int angle, int color)
	{
		g.setArgbColor(color);
		// With 5 points, step is 102, so the tips fall at angle, angle + 102, angle + 204 and so
		// on.
		int step = 512 / points;
		for (int i = 0; i < points; i++)
		{
			int tip = angle + i * step;
			// The base corners sit half a step on either side of the tip, on the inner radius.
			int left = tip - (step >> 1), right = tip + (step >> 1);
			int lx = x + (inner * sin[(left + 128) & 511] >> 16), ly = y + (inner * sin[left & 511] >> 16);
			int rx = x + (inner * sin[(right + 128) & 511] >> 16), ry = y + (inner * sin[right & 511] >> 16);
			g.fillTriangle(x + (outer * sin[(tip + 128) & 511] >> 16), y + (outer * sin[tip & 511] >> 16), lx, ly, rx, ry);
			// The second triangle fills from the centre to the base, so the star's body has no
			// gaps.
			g.fillTriangle(x, y, lx, ly, rx, ry);
		}
	}
	
	static void drawFlash(CanvasPainter g, int x, int y, int radius)
	{
		// A radius of 0 or less draws nothing.
		if (radius <= 0)
			return;
		g.setArgbColor(0xFFFFFFFF);
		g.fillRoundRect(x - radius, y - radius, radius << 1, radius << 1);
	}
	
	static void drawLightning(CanvasPainter g, int x1, int y1, int x2, int y2, int amplitude, int segments, int color)
	{
		g.setArgbColor(color);
		int lastX = x1, lastY = y1;
		for (int i = 1; i <= segments; i++)
		{
			// Segment ends are spaced evenly along the straight line: 0, 0 to 40, 0 in 4 segments
			// gives x = 10, 20, 30, 40.
			int nextX = x1 + (x2 - x1) * i / segments, nextY = y1 + (y2 - y1) * i / segments;
			// The last point never moves, so the bolt always ends at x2, y2, and an amplitude of 0
			// gives a straight line.
			if (i < segments && amplitude > 0)
			{
				nextX += GameState.randomBelow(-amplitude - 1);
				nextY += GameState.randomBelow(-amplitude - 1);
			}
			g.drawLine(lastX, lastY, nextX, nextY);
			lastX = nextX;
			lastY = nextY;
		}
	}
}
