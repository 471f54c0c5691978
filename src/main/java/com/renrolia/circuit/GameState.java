/*
 * Runs the game on its own thread at a fixed frame rate, and routes each frame's update, paint and
 * state entry by state number: PageSequence below 6, Background below 40, CircuitGame otherwise.
 * requestState only records a target; the loop applies it through initState before the next update
 * and resets the frame counters. Key events are gathered into a bitmask and pointer events into
 * static fields, which update code polls with consumeKey, consumePointerTap, pointerInRect and
 * isButtonTapped. While Sprites.loadingBarShown is set, paint draws a loading bar instead of the
 * state.
 */
package com.renrolia.circuit;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import unnamed.CanvasPainter;
import unnamed.TextFont;

public final class GameState extends Canvas implements Runnable 
{
	/**
	 * Index of the left panel being drawn, or -1 for none; it changes only when the old panel has
	 * fully slid out.
	 */
	private static int leftIndex = -1;
	
	private static int rightIndex = -1;
	
	static int leftShown = -1, lastRightShown = -1, state;
	
	/**
	 * Target state set by requestState and applied at the top of the next loop pass.
	 */
	private static int pendingState;
	
	static int previousState;
	
	/**
	 * Grows by frameDelta, so it counts elapsed frame periods including dropped ones, while
	 * frameCount counts loop passes; initState clears both.
	 */
	static int stateFrames;
	
	static int s_loadLeavePoint;
	
	static int frameCount;
	
	private static boolean stateChangePending;
	
	static int fps = 15;
	
	/**
	 * Integer division: at 15 fps one frame period is 66 ms.
	 */
	private static int frameMillis = 1000/fps;
	
	private static boolean paused;
	
	static boolean quitting = false;
	
	public static GameState instance;
	
	private static Circuit midlet;

	private static int[] maxSlots = new int[] {64};
	
	static int lastSelection = -1;
	
	static String[] languageFiles = {"/en.lng", "/es.lng", "/br.lng"};
	static String[] languageStrings = new String[maxSlots[0]], languageNames = new String[] {"English", "Español", "Brasileiro", "Choose a language", "Elige un idioma", "Escolha um idioma"};
	
	public static int FONT_SMALL = 0, FONT_LARGE = 1;
	
	private static int leftSlideStage;
	
	private static int rightSlideStage;
	
	/**
	 * Full extent of a panel slide in 16.16 fixed point, taken from the panel sprite's width; the
	 * Y value uses its height.
	 */
	private static int leftSlideTargetX = Sprites.spriteInfo[Sprites.spriteIndex[0]][3] << 16;
	
	private static int leftSlideTargetY = Sprites.spriteInfo[Sprites.spriteIndex[0]][4] << 16;
	
	/**
	 * One twelfth of the extent per frame at 30 fps, scaled by 30/fps; at 15 fps the factor is 2,
	 * so a slide out or in takes about 6 frames.
	 */
	private static final int slideStepX = ((leftSlideTargetX/12)*(30/fps));
	
	private static final int slideStepY = ((leftSlideTargetY/12)*(30/fps));
		
	/**
	 * Y at which a panel's button label sprite is drawn: 158 plus the panel height minus the
	 * height of sprite 7.
	 */
	public static final int panelBaseline = 158 + Sprites.spriteInfo[Sprites.spriteIndex[0]][4] - Sprites.spriteInfo[7][4];
		
	/**
	 * Both panels start fully extended, so no slide runs at startup.
	 */
	private static int	leftSlideX = leftSlideTargetX, leftSlideY = leftSlideTargetY;
		
	private static int	rightSlideX = leftSlideTargetX, rightSlideY = leftSlideTargetY;
	
	public static int blinkCounter;
	
	private static int frameDelta;
	
	/**
	 * pauseOffset adds up the milliseconds spent paused, measured by showNotify.
	 */
	static long lastFrameTime, nextFrameTime, pauseOffset;
	
	private static long pauseStartMillis;
	
	static CanvasPainter buffer = new CanvasPainter(128, 160);
	
	private static TextFont font = TextFont.createFont(0, 1, 8);
	
	private static int lineHeight = font.getHeight() - 2;
	
	/**
	 * Centres the loading bar and its text on y = 80.
	 */
	private static int barTop = 80 - (lineHeight >> 1);
		
	/**
	 * Held-key bits: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 and 6 for key codes -6 and -7, 10 to
	 * 19 for digits '0' to '9'. It is read and written only under this canvas's monitor.
	 */
	private static int keyMask;
	
	static boolean pointerEnabled = false;
	
	static int[] pointerX = new int[2], pointerY = new int[2];

	private static int[]  pointerDownX = new int[2];
	
	static int[] pointerDownY = new int[2];
	
	/**
	 * Pointer phase for touch 0: 0 up, 1 pressed, 2 dragged.
	 */
	private static int[] pointerState =
	{
	0, 0
	};
	
	/**
	 * Counts press and drag events since the last release; at 5 or more a drag no longer counts as
	 * a tap, and consumePointerTap sets it to 5 to end the tap.
	 */
	private static int pointerHoldCount = 0;
	
	/**
	 * On-screen button size comes from sprite 15; buttons occupy the bottom corners and the bottom
	 * centre of the 128x160 screen.
	 */
	private static int buttonWidth = Sprites.spriteInfo[15][3];
	
	final static int buttonHeight = Sprites.spriteInfo[15][4];
		
	static boolean leftButtonDown, rightButtonDown;
	
	private static boolean centerButtonDown;
	
	static boolean vibrationEnabled = true, vibrationSupported = false;
	
	private static char[] charTable = new char[100];
	static
	{
		for (int i = 0; i < 100; i++)
			charTable[i] = (char) i;
	}
	
	/**
	 * A fixed seed of 0 makes the random sequence the same on every launch.
	 */
	public static Random random = new Random(0L);

	public GameState(Circuit midlet)
	{
		GameState.midlet = midlet;
		
		pointerEnabled = false;
		// Touch input is used only when the device reports both press and motion pointer events.
		pointerEnabled = hasPointerEvents() && hasPointerMotionEvents();
		
		
		Sprites.load();
		
		FontManager.setTextMode(0);
		FontManager.setTextMode(FONT_LARGE);
		
		Loader.accessStore("CIRCUITSYS", 1);
		
		System.gc();
		
		// Full screen mode with no title gives the game the whole 128x160 area it draws into.
		setFullScreenMode(true);
		
		setTitle(null);
	}

	/**
	 * Main loop: it applies any pending state, updates, repaints and then waits for the next frame
	 * time, until quitting is set. It exits the app when done.
	 */
	public final void run()
	{
	
		instance = this;
		
		buffer.initialized = false;
		
		frameDelta = 1;
		
		nextFrameTime = System.currentTimeMillis();
		
		// MIDP's vibrate returns false when the device cannot vibrate, so a zero-length call
		// detects support without shaking the device.
		vibrationSupported = Display.getDisplay(midlet).vibrate(0);
		
		frameMillis = 1000 / (fps = 15);
		
		// Only queues state 1; the first loop pass enters it through initState.
		requestState(1);
		
		while (!quitting)
		{
		
			// Run logic
			if (!paused)
			{
				try {
					// stateChangePending also lets a state be re-entered when requested while
					// already active.
					if (stateChangePending || state != pendingState)
					{
						initState(pendingState);
						
						// Restarts the schedule so time spent setting up the new state is not
						// treated as lag.
						nextFrameTime = System.currentTimeMillis();
					}
					
					if (state < 6)
					{
						PageSequence.updateState();
					}
					else if (state < 40)
					{
						Background.updateState();
					}
					else
					{
						CircuitGame.updateScene();
					}
				}
				catch (Exception e)
				{
				}

				// update common counters
				//
				stateFrames += frameDelta;

				frameCount++;
				
				blinkCounter++;
				
				instance.repaint();
			}
			
			// frameDelta is the number of whole frame periods the loop is behind schedule, capped
			// at 5. Example: at 66 ms per frame, 200 ms late gives 3, and 400 ms gives 6, which is
			// capped to 5.
			lastFrameTime = System.currentTimeMillis();
			if ((frameDelta = (int) ((lastFrameTime - nextFrameTime) / frameMillis)) > 5)
				frameDelta = 5;
			// If the loop is ahead of schedule, it yields until one full period has passed and
			// counts a single frame.
			if (frameDelta == 0)
			{
				frameDelta = 1;
				while (System.currentTimeMillis() - nextFrameTime < frameMillis)
					Thread.yield();
			}
			
			// yield to system
			//
			try {
				Thread.sleep(5);
			}
			catch (InterruptedException ie)
			{
			}
			
			// Moves the schedule forward by the frames counted, so lag is skipped rather than made
			// up with extra updates.
			nextFrameTime += frameDelta*frameMillis;
		}
		
		(Circuit.instance).quitApp();
	}

	/**
	 * Animates and draws the two softkey panels. Each side cycles through stage 0 (idle), stage 1
	 * (slide out toward 0) and stage 2 (slide back to full extent). A new index is picked up at
	 * stage 0, but the panel only changes once it is fully out.
	 */
	static void drawSlideScreen(CanvasPainter gVis, int newLeft, int newRight)
	{
		if (leftSlideStage == 0 && leftIndex != newLeft) leftSlideStage = 1;
		else if (leftSlideStage == 1)
		{
			if (leftSlideX > 0) leftSlideX -= slideStepX;
			if (leftSlideY > 0) leftSlideY -= slideStepY;
			// The X position alone ends the phase; Y is snapped to 0 with it, so the two axes
			// finish together.
			if (leftSlideX <= 0)
			{
				leftSlideY = leftSlideX = 0;
				leftSlideStage = 2;
				leftIndex = newLeft;
			}
		}
		else if (leftSlideStage == 2)
		{
			// leftShown takes the new index during the slide in; the right side has no such field.
			leftShown = newLeft;
			if (leftSlideX < leftSlideTargetX) leftSlideX += slideStepX;
			if (leftSlideY < leftSlideTargetY) leftSlideY += slideStepY;
			if (leftSlideX >= leftSlideTargetX)
			{
				leftSlideX = leftSlideTargetX;
				leftSlideY = leftSlideTargetY;
				leftSlideStage = 0;
			}
		}
	
		if (rightSlideStage == 0 && rightIndex != newRight) rightSlideStage = 1;
		else if (rightSlideStage == 1)
		{
			if (rightSlideX > 0) rightSlideX -= slideStepX;
			if (rightSlideY > 0) rightSlideY -= slideStepY;
			if (rightSlideX <= 0)
			{
				rightSlideY = rightSlideX = 0;
				rightSlideStage = 2;
				rightIndex = newRight;
			}
		}
		else if (rightSlideStage == 2)
		{
			if (rightSlideX < leftSlideTargetX) rightSlideX += slideStepX;
			if (rightSlideY < leftSlideTargetY) rightSlideY += slideStepY;
			if (rightSlideX >= leftSlideTargetX)
			{
				rightSlideX = leftSlideTargetX;
				rightSlideY = leftSlideTargetY;
				rightSlideStage = 0;
			}
		}
	
		gVis.setClip(0, 0, 128, 160);
	
		int leftXPx, leftYPx;
	
		// At full extent the left panel starts at x = 0; as the slide value falls to 0 it moves
		// left by its width and down by its height.
		if (leftIndex != -1)
		{
			leftXPx = leftSlideX >> 16;
			leftYPx = leftSlideY >> 16;
		
			// Left indices 9 and 10 are drawn as a single sprite sitting on the bottom edge,
			// without a panel.
			if (leftIndex == 9 || leftIndex == 10)
			{
				Sprites.drawSprite(7 + leftIndex, leftXPx - Sprites.spriteInfo[Sprites.spriteIndex[0]][3], 160 - Sprites.spriteInfo[7 + leftIndex][4], 0);
			}
			else
			{
				Sprites.drawSprite(Sprites.spriteIndex[0], -Sprites.spriteInfo[Sprites.spriteIndex[0]][3] + leftXPx, 160 + Sprites.spriteInfo[Sprites.spriteIndex[0]][4] - leftYPx, 0);
		
				// The label sprite is 7 + index while the left button is held and the next sprite
				// otherwise, so each label has a pressed frame followed by a normal one.
				Sprites.drawSprite(7 + leftIndex + (leftButtonDown ? 0 : 1), leftXPx + 2 - Sprites.spriteInfo[Sprites.spriteIndex[0]][3],  panelBaseline - leftYPx, 0);
			}
		}
	
		if (rightIndex != -1)
		{
			int rightWidth = Sprites.spriteInfo[Sprites.spriteIndex[1]][3];
			// The offset is 0 when the right panel is fully in and grows to its width when it is
			// fully out, pushing it off the right edge.
			int rightXPx = rightWidth - (rightSlideX >> 16);
			int rightYPx = rightSlideY >> 16;
		
			// Right index 8 is a single sprite with no panel.
			if (rightIndex == 8)
			{
				Sprites.drawSprite(7 + rightIndex, 130 + rightXPx, 160 - Sprites.spriteInfo[7 + rightIndex][4], 0);
			}
			else
			{
				Sprites.drawSprite(Sprites.spriteIndex[1], 128 + rightXPx, 160 + Sprites.spriteInfo[Sprites.spriteIndex[1]][4] - rightYPx, 0);
		
				Sprites.drawSprite(7 + rightIndex + (rightButtonDown ? 0 : 1), 128 - Sprites.spriteInfo[7 + rightIndex][3] + 2 + rightXPx,  panelBaseline - rightYPx, 0);
			}
		}
	}
	
	/**
	 * Draws the frame through the shared CanvasPainter; exceptions are swallowed, so a failed
	 * paint leaves the frame partly drawn.
	 */
	public final void paint(Graphics g)
	{
		try {
			buffer.attach(g);
		
			final CanvasPainter canvas = buffer;
		
			if (Sprites.loadingBarShown)
			{
				Sprites.loadingBarFrames++;
			
				canvas.resetAlpha(0xff);
			
			 	// The dark box, white rules and outline are drawn only on the first loading frame;
			 	// later frames redraw just the bar interior.
			 	if (Sprites.loadingBarFrames == 1)
			   	{
					canvas.setArgbColor(0xDD000000);
				
					canvas.fillRect(0, 70, 128, 20);
				
					canvas.resetAlpha(0xff);
				
					canvas.setArgbColor(0xFFFFFF);
					canvas.fillRect(0, 70, 128, 1);
					canvas.fillRect(0, 89, 128, 1);
				
					canvas.drawRect(41, barTop - 2, 46, lineHeight + 3);
				}
			
				canvas.setArgbColor(0xFF000000);
				canvas.fillRect(43, barTop, 43, lineHeight);
			
				canvas.setArgbColor(0xFF8ACCC6);
				// Fill width is 43 * loaded / total px; totalCount must be non-zero here.
				canvas.fillRect(43, barTop, 43*Sprites.loadedCount/Sprites.totalCount, lineHeight);
				
				// Percent goes through a 0..360 scale: with 3 of 8 loaded, 360*3/8 = 135, and
				// 135*100/360 = 37, giving "37%".
				int percentNum = 360 * Sprites.loadedCount / Sprites.totalCount;
				String percentText = (percentNum*100 / 360) + "%";
				
				canvas.setFont(font);
				
				canvas.setArgbColor(0xFF8ACCC6);
				canvas.drawText(percentText, 85 - font.measureWidth(percentText), 80 - (font.getBaseline() >> 1) - 1, 0);
				// The text is drawn in cyan, then drawn again in black clipped to the filled part,
				// so the part over the bar shows in black.
				canvas.setClip(43, barTop, 43*Sprites.loadedCount/Sprites.totalCount, lineHeight);
				
				canvas.setArgbColor(0xFF000000);
				
				canvas.drawText(percentText, 85 - font.measureWidth(percentText), 80 - (font.getBaseline() >> 1) - 1, 0);
				
				canvas.setClip(0, 0, 160, 160);
				return;
			}
		
			// update general state rendering
			//
			if (state < 6)
			{
				PageSequence.render(canvas);
			}
			else if (state < 40)
			{
				Background.paintState(canvas);
			}
			else
			{
				CircuitGame.drawScene(canvas);
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * Sets the key's bit in keyMask. Digit and soft key codes are matched before game actions, so
	 * digits 2, 4, 6, 8 and 5 set only their digit bits and never direction or fire bits.
	 */
	public final synchronized void keyPressed(int keyCode)
	{
		int gameAction = 0;
		
		try
		{
			// getGameAction can throw for a code with no mapping; gameAction then stays 0, which
			// matches no action.
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {}
		
		if (keyCode == -6)
		{
			keyMask |= 1 << 5;
			return;
		}
		if (keyCode == -7)
		{
			keyMask |= 1 << 6;
			return;
		}
		
		if (keyCode == '0')
		{
			keyMask |= 1 << 10;
			return;
		}
		if (keyCode == '1')
		{
			keyMask |= 1 << 11;
			return;
		}
		if (keyCode == '2')
		{
			keyMask |= 1 << 12;
			return;
		}
		if (keyCode == '3')
		{
			keyMask |= 1 << 13;
			return;
		}
		if (keyCode == '4')
		{
			keyMask |= 1 << 14;
			return;
		}
		if (keyCode == '5')
		{
			keyMask |= 1 << 15;
			return;
		}
		if (keyCode == '6')
		{
			keyMask |= 1 << 16;
			return;
		}
		if (keyCode == '7')
		{
			keyMask |= 1 << 17;
			return;
		}
		if (keyCode == '8')
		{
			keyMask |= 1 << 18;
			return;
		}
		if (keyCode == '9')
		{
			keyMask |= 1 << 19;
			return;
		}
		
		if (gameAction == Canvas.LEFT)
		{
			keyMask |= 1 << 2;
		}
		else if (gameAction == Canvas.RIGHT)
		{
			keyMask |= 1 << 3;
		}
		else if (gameAction == Canvas.UP)
		{
			keyMask |= 1 << 0;
		}
		else if (gameAction == Canvas.DOWN)
		{
			keyMask |= 1 << 1;
		}
		else if (gameAction == Canvas.FIRE && keyCode != '5')
		{
			keyMask |= 1 << 4;
		}
	}

	/**
	 * Clears the same bit that keyPressed set for this key code.
	 */
	public final synchronized void keyReleased(int keyCode)
	{
		int gameAction = 0;
		
		try
		{
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {}
		
		if (keyCode == -6)
		{
			keyMask &= ~(1 << 5);
			return;
		}
		if (keyCode == -7)
		{
			keyMask &= ~(1 << 6);
			return;
		}
		
		if (keyCode == '0')
		{
			keyMask &= ~(1 << 10);
			return;
		}
		if (keyCode == '1')
		{
			keyMask &= ~(1 << 11);
			return;
		}
		if (keyCode == '2')
		{
			keyMask &= ~(1 << 12);
			return;
		}
		if (keyCode == '3')
		{
			keyMask &= ~(1 << 13);
			return;
		}
		if (keyCode == '4')
		{
			keyMask &= ~(1 << 14);
			return;
		}
		if (keyCode == '5')
		{
			keyMask &= ~(1 << 15);
			return;
		}
		if (keyCode == '6')
		{
			keyMask &= ~(1 << 16);
			return;
		}
		if (keyCode == '7')
		{
			keyMask &= ~(1 << 17);
			return;
		}
		if (keyCode == '8')
		{
			keyMask &= ~(1 << 18);
			return;
		}
		if (keyCode == '9')
		{
			keyMask &= ~(1 << 19);
			return;
		}
		
		if (gameAction == Canvas.LEFT)
		{
			keyMask &= ~(1 << 2);
		}
		else if (gameAction == Canvas.RIGHT)
		{
			keyMask &= ~(1 << 3);
		}
		else if (gameAction == Canvas.UP)
		{
			keyMask &= ~(1 << 0);
		}
		else if (gameAction == Canvas.DOWN)
		{
			keyMask &= ~(1 << 1);
		}
		else if (gameAction == Canvas.FIRE && keyCode != '5')
		{
			keyMask &= ~(1 << 4);
		}
	}

	/**
	 * Returns whether the key bit is held; with consume, a set bit is flipped off, so a held key
	 * is reported once until it is pressed again. This needs instance, which run sets.
	 */
	static boolean consumeKey(byte keyCode, boolean consume)
	{
		boolean ret = false;
		
		synchronized (instance)
		{
			if ((ret = (keyMask & (1 << keyCode)) != 0) && consume)
				keyMask ^= (1 << keyCode);
		}
		
		return ret;
	}

	/**
	 * Records where the touch began; isButtonTapped uses this to require the press to start on the
	 * same button.
	 */
	protected final void pointerPressed(int x, int y)
	{
		pointerState[0] = 1;
		pointerX[0] = x;
		pointerY[0] = y;
		pointerHoldCount++;
		
		pointerDownX[0] = pointerX[0];
		pointerDownY[0] = pointerY[0];
	}

	protected final void pointerDragged(int x, int y)
	{
		pointerState[0] = 2;
		pointerX[0] = x;
		pointerY[0] = y;
		pointerHoldCount++;
	}

	protected final void pointerReleased(int x, int y)
	{
		pointerState[0] = 0;
		pointerX[0] = x;
		pointerY[0] = y;
		pointerHoldCount = 0;
	}

	/**
	 * True while the pointer is just pressed, during a drag of fewer than 5 events, or during any
	 * drag when whileDragging is set, and only if touch is enabled. Consuming ends the tap by
	 * clearing the phase and saturating the hold count, but only when whileDragging is false.
	 */
	static boolean consumePointerTap(boolean consume, boolean whileDragging)
	{
		boolean ret = pointerState[0] == 1 || ((pointerState[0] == 2) && pointerHoldCount < 5)
			|| (pointerState[0] == 2 && whileDragging);
		
		ret = ret && pointerEnabled;
		
		if (ret && consume && !whileDragging)
		{
			pointerState[0] = 0;
			pointerHoldCount = 5;
		}
		
		return ret;
	}

	/**
	 * True while the pointer is down, pressed or dragged, strictly inside the bounds; points on an
	 * edge do not count.
	 */
	static boolean pointerInRect(int l, int t, int r, int b, boolean consume, boolean whileDragging)
	{
		return (pointerState[0] == 1 || ((pointerState[0] == 2) && pointerHoldCount < 5)
			|| pointerState[0] == 2) && pointerEnabled && pointerX[0] > l && pointerX[0] < r
			&& pointerY[0] > t && pointerY[0] < b;
	}

	/**
	 * While the pointer is down, this updates the held flag of button id: 0 is left, 1 is right, 2
	 * is centre. It returns true once, after release, for a button that was held; it must be
	 * polled while the pointer is down for the flag to be set.
	 */
	static boolean isButtonTapped(int id)
	{	
		boolean ret = false;
		
		if (pointerState[0] == 1 || pointerState[0] == 2)
		{
			if (id == 2)
				centerButtonDown = (pointerX[0] > buttonWidth) && (pointerX[0] < 128 - buttonWidth) && pointerY[0] > 160 - buttonHeight;
			else if (id == 0)
				leftButtonDown = (pointerX[0] < buttonWidth) && pointerY[0] > 160 - buttonHeight && pointerDownX[0] < buttonWidth && pointerDownY[0] > 160 - buttonHeight;
			else if (id == 1)
				rightButtonDown = (pointerX[0] > 128 - buttonWidth) && pointerY[0] > 160 - buttonHeight && pointerDownX[0] > 128 - buttonWidth && pointerDownY[0] > 160 - buttonHeight;
		}
		else if (pointerState[0] == 0)
		{
			if (id == 2 && centerButtonDown)
			{
				centerButtonDown = false;
				ret = true;
			}
			else if (id == 0 && leftButtonDown)
			{
				leftButtonDown = false;
				ret = true;
			}
			else if (id == 1 && rightButtonDown)
			{
				rightButtonDown = false;
				ret = true;
			}
		}
		
		return ret;
	}

	static void vibrate(int duration) 
	{
		try
		{
			if (vibrationSupported && vibrationEnabled)
			{
				Display.getDisplay(midlet).vibrate(duration);
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Pauses the loop when the canvas is hidden and records when, so showNotify can add the paused
	 * time to pauseOffset. States 4, 102 and 103 are moved to other states on hiding.
	 */
	protected final void hideNotify()
	{
		if (paused) return;
		
		paused = true;
		
		pauseStartMillis = System.currentTimeMillis();
		while (System.currentTimeMillis() - pauseStartMillis >= 30*50)
		{
			try
			{
				Thread.sleep(30*5);
			} catch (Exception e) {}
		}
		
		if (state == 4) requestState(5);
		if (state == 102 || state == 103) requestState(110);
		
	}

	/**
	 * Resumes after hiding; buffer.initialized is cleared before the next paint.
	 */
	protected final void showNotify()
	{
		if (!paused) return;
		
		buffer.initialized = false;
		
		paused = false;
		
		pauseOffset += System.currentTimeMillis() - pauseStartMillis;
	}

	/**
	 * Returns a value from start to end inclusive: for 4..8, nextInt() % 5 lies in -4..4, its
	 * absolute value in 0..4, giving 4..8.
	 */
	static int randomRange(int start, int end)
	{
		return start + Math.abs(random.nextInt()%(end + 1 - start));
	}
	
	/**
	 * A negative range gives a signed result: -10 yields -9..9. A range of 0 throws
	 * ArithmeticException, which is caught and returns 0.
	 */
	static int randomBelow(int range)
	{
		if (range < 0)
		{
			return random.nextInt() % (-range);
		}
		
		try
		{
			return Math.abs(random.nextInt()) % range;
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	static void requestState(int newState)
	{
		pendingState = newState;
		stateChangePending = true;
	}
	
	/**
	 * Makes newState current, keeps the old one in previousState, clears the frame counters, then
	 * calls the owning module's enterState. The state is already switched if enterState throws.
	 */
	private static void initState(int newState)
	{
		try
		{
			System.gc();
		
			// set as currently active
			//
			previousState = state;
		
			pendingState = newState;
			state = newState;
		
			// clear common counters
			//
			frameCount = stateFrames = 0;
		
			// reset change notice
			//
			stateChangePending = false;
		
			System.gc();
		
			// scene setup
			//
			if (state < 6)
			{
				PageSequence.enterState(newState);
			}
			else if (state < 40)
			{
				Background.enterState(newState);
			}
			else
			{
				CircuitGame.enterState(newState);
			}
		}
		catch (Exception e)
		{
		}    	
	}
}
