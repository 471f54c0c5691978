/*
 * Checks drawing in a game started with an English locale: the start-up images, a whole menu
 * frame, sprite anchoring, particle motion and expiry, CanvasPainter colours and anchors, font
 * measuring and wrapping, and the paths of the sparks. The methods run in name order, and the
 * second pauses the app and leaves it paused. The later ones therefore attach GameState.buffer to
 * new mutable images, which start all white. Each test reads pixels back with getRGB.
 */
package com.renrolia.circuit;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CanvasPainter;
import unnamed.TextFont;

/**
 * The images, the loading bar, the sprite table and the particles, in the running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpritesTest
{
	/**
	 * Every pixel of a new mutable image is opaque white, so any other value means something was
	 * drawn there.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	
	@BeforeClass
	public static void start()
	{
		Player.start("en");
	}
	
	private static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}
	
	@Test
	public void a_theLoadingBarReachesTheEndAndTheSplashAppears()
	{
		// The load count reaches its total of 10, yet image 2 is still null, so the start-up load
		// does not fill every slot.
		assertEquals(10, Sprites.totalCount);
		assertEquals(Sprites.totalCount, Sprites.loadedCount);
		assertFalse(Sprites.loadingBarShown);
		assertNotNull(Sprites.images[0]);
		assertNull(Sprites.images[2]);
	}
	
	@Test
	public void b_aMenuFrameIsDrawnToTheEnd()
	{
		Player.waitFor(4);
		Player.press(Player.FIRE);
		Player.waitFor(5);
		Player.press(Player.FIRE);
		Player.waitFor(6);
		// Pausing before painting by hand keeps the game loop from drawing at the same time.
		Circuit.instance.pauseApp();
		Image frame = Image.createImage(128, 160);
		GameState.instance.paint(frame.getGraphics());
		// the soft key, drawn last, covers the panel's corner
		assertTrue(pixel(frame, 10, 150) != pixel(frame, 45, 120));
		// the focused menu button above the background
		assertTrue(pixel(frame, 64, OptionMenu.menuTopY) != pixel(frame, 2, 2));
		// the game loop stays suspended: the tests below draw on its buffer
	}
	
	@Test
	public void c_aSpriteIsDrawnWithItsAnchorAtThePoint()
	{
		Image image = Image.createImage(128, 160);
		GameState.buffer.attach(image.getGraphics());
		// sprite 0: 108 x 120 of image 6, anchored at its centre
		Sprites.drawSprite(0, 64, 80, 0);
		// Sprite 0 is 108 wide and 120 high, centred at (64, 80), so it covers x 10 to 117 and y
		// 20 to 139. The pixels on those edges are drawn, and those one step outside stay white.
		assertTrue(pixel(image, 10, 20) != WHITE);
		assertTrue(pixel(image, 117, 139) != WHITE);
		assertEquals(WHITE, pixel(image, 9, 20));
		assertEquals(WHITE, pixel(image, 118, 139));
	}
	
	@Test
	public void d_particlesMoveAndExpire()
	{
		Image image = Image.createImage(128, 160);
		GameState.buffer.attach(image.getGraphics());
		// Positions and speeds are in 256ths of a pixel, so 10 << 8 is pixel 10 and 3 << 8 is 3
		// pixels per step. The second particle starts at x 1 moving 4 pixels left, so it soon
		// leaves the screen.
		Sprites.spawnParticle(10 << 8, 10 << 8, 3 << 8, 0, 0, 0, 2, 2, (byte) 9, 0xFFFF0000, (byte) 1);
		Sprites.spawnParticle(1 << 8, 30 << 8, -4 << 8, 0, (byte) 9, 0xFF00FF00);
		Sprites.drawParticles(GameState.buffer, 9, true);
		assertEquals(0xFFFF0000, pixel(image, 14, 11));
		assertEquals(WHITE, pixel(image, 14, 13));
		// Eight draws in all, enough for the first particle to be spent by the time row 10 is
		// checked below.
		for (int i = 0; i < 7; i++)
			Sprites.drawParticles(GameState.buffer, 9, true);
		image = Image.createImage(128, 160);
		GameState.buffer.attach(image.getGraphics());
		// Drawing once more on a fresh image shows only what is left. Rows 10 and 30, where the
		// two particles started, must be all white.
		Sprites.drawParticles(GameState.buffer, 9, false);
		for (int x = 0; x < 128; x++)
		{
			assertEquals("the spent particle is gone", WHITE, pixel(image, x, 10));
			assertEquals("the particle off the screen is gone", WHITE, pixel(image, x, 30));
		}
	}
	
	@Test
	public void e_thePainterDrawsTheColoursAndAnchorsItIsGiven()
	{
		Image image = Image.createImage(128, 160);
		CanvasPainter painter = new CanvasPainter(128, 160);
		painter.attach(image.getGraphics());
		painter.setRGB(0, 255, 0);
		painter.fillRect(0, 0, 1, 1);
		assertEquals(0xFF00FF00, pixel(image, 0, 0));
		// A weight of 128 between black and white gives 127 in each channel, the 0xFF7F7F7F read
		// back at (0, 1).
		painter.fadeColor(0xFF000000, WHITE, 128);
		painter.fillRect(0, 1, 1, 1);
		assertEquals(0xFF7F7F7F, pixel(image, 0, 1));
		painter.setArgbColor(0xFF000000);
		// Anchored at TOP | RIGHT on x 64, every inked pixel of the text must lie left of 64.
		painter.drawText("MMMM", 64, 2, Graphics.TOP | Graphics.RIGHT);
		boolean left = false, right = false;
		for (int x = 0; x < 128; x++)
			for (int y = 2; y < 20; y++)
				if (pixel(image, x, y) != WHITE)
				{
					left |= x < 64;
					right |= x > 64;
				}
		assertTrue("the text ends at its anchor", left && !right);
		// At zero opacity the image drawn next must leave the white pixel unchanged.
		painter.resetAlpha(0);
		painter.drawImageAnchored(Sprites.images[6], 0, 100, 0);
		assertEquals("nothing is drawn at no opacity", WHITE, pixel(image, 0, 100));
	}
	
	/**
	 * Returns the first x in row y that has exactly this colour, or -1 when the row has none.
	 */
	private static int leftmost(Image image, int y, int colour)
	{
		for (int x = 0; x < 128; x++)
			if (pixel(image, x, y) == colour)
				return x;
		return -1;
	}
	
	@Test
	public void f_textIsDrawnInTheFontFaceAndPlaceGiven()
	{
		assertEquals("an empty text is measured", 0, FontManager.measureText(1, ""));
		Image image = Image.createImage(128, 160);
		GameState.buffer.attach(image.getGraphics());
		FontManager.lineCount = FontManager.wrapText(new String[] {"MM"}, 120, 0);
		// the dark font's glyphs are flat blocks of its colour, 7 pixels high
		FontManager.drawWrappedText(GameState.buffer, 0, null, null, 10, 40, 120, FontManager.getLineHeight(0), 0, 2, -1, false);
		assertEquals("wrapped text, centred on its line", 10, leftmost(image, 38, 0xFF202030));
		FontManager.drawTextLimited(GameState.buffer, 0, null, 10, 100, 120, FontManager.getLineHeight(0), 0, 0, -1, false);
		assertEquals("text limited to a count of letters", 10, leftmost(image, 103, 0xFF202030));
		TextFont monospace = TextFont.createFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// A monospace face gives "MMMM" and "iiii" the same width.
		assertEquals(monospace.measureWidth("MMMM"), monospace.measureWidth("iiii"));
	}
	
	@Test
	public void g_sparksComeFromTheScreensEdgesToTheBannerAndDrift() throws Exception
	{
		// lastSparkTime is private, so it is set through reflection. Setting it to 0 before each
		// call makes every call see the same long gap since the last spark.
		Field lastSpark = CircuitGame.class.getDeclaredField("lastSparkTime");
		lastSpark.setAccessible(true);
		// Field 4 of the first banner's spriteInfo row is its height.
		int bannerHeight = Sprites.spriteInfo[Sprites.bannerIds[0]][4];
		boolean drifts = false;
		for (int i = 0; i < 200; i++)
		{
			lastSpark.setLong(null, 0);
			// A different frameCount on each of the 200 passes lets the spark's side and drift
			// vary, so the check on drift can find a non-zero value.
			GameState.frameCount = i;
			CircuitGame.updateSparks();
			int[] start = (int[]) Player.field(CircuitGame.class, "sparkStart");
			int[] end = (int[]) Player.field(CircuitGame.class, "sparkEnd");
			assertTrue("starts on the screen", start[1] >= 0 && start[1] <= 160);
			if (((Integer) Player.field(CircuitGame.class, "sparkSide")).intValue() >= 3)
				assertEquals("from below, ends on the banner's lower edge", 80 + (bannerHeight >> 1), end[1]);
			drifts |= ((Integer) Player.field(CircuitGame.class, "sparkDrift")).intValue() != 0;
		}
		assertTrue(drifts);
	}
}
