package com.renrolia.circuit;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet under MicroEmulator, as the phone does, and plays it with keys and taps.
 */
final class Player
{
	static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
	/**
	 * Soft key codes sent to the canvas unchanged.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	
	static void start(String locale)
	{
		System.setProperty("microedition.locale", locale);
		// The system class loader puts the game's classes in the test's loader, so the tests read
		// and set the same static fields as the game.
		Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "128", "160", "com.renrolia.circuit.Circuit"});
		waitFor(1);
	}
	
	/** Starts the game and goes through the splash, the intro and the title to the main menu. */
	static void toMainMenu()
	{
		start("en");
		waitFor(4);
		press(FIRE);
		waitFor(5);
		press(FIRE);
		waitFor(6);
	}
	
	static void waitFor(int state)
	{
		// Fails after 20 s, naming the state it is stuck in.
		long end = System.currentTimeMillis() + 20000;
		while (GameState.state != state)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state " + GameState.state + " never became " + state);
			sleep(20);
		}
		sleep(700);
	}
	
	/** Presses and releases a key: a game action, a soft key (-6, -7) or a digit ('0'..'9'). */
	static void press(int key)
	{
		// Game actions become the canvas key code; digits, from '0' (48, above every game action)
		// up, and negative soft keys are sent as they are.
		int code = key >= '0' || key < 0 ? key : GameState.instance.getKeyCode(key);
		GameState.instance.keyPressed(code);
		sleep(200);
		GameState.instance.keyReleased(code);
		sleep(100);
	}
	
	static void tap(int x, int y)
	{
		GameState.instance.pointerPressed(x, y);
		sleep(150);
		GameState.instance.pointerReleased(x, y);
		sleep(150);
	}
	
	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e) {}
	}
	
	static Object field(Class owner, String name)
	{
		try
		{
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			// Reads a static field only; any failure fails the test.
			return f.get(null);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
	
	/** The board of the level being played. */
	static byte[][] grid()
	{
		return (byte[][]) field(CircuitGame.class, "grid");
	}
	
	/** The shortest free way from the dot of a colour to its other dot, first found going up, down, left, right. */
	static int[][] route(int colour)
	{
		byte[][] grid = grid();
		int n = grid.length;
		// from[] holds each reached cell's predecessor, -1 at the dot and -2 where not reached;
		// cells are numbered y * n + x.
		int[] from = new int[n * n];
		Vector queue = new Vector();
		int start = -1, end = -1;
		for (int i = 0; i < n * n; i++)
		{
			from[i] = -2;
			if (grid[i / n][i % n] == colour) start = i;
			if (grid[i / n][i % n] == colour * 10) end = i;
		}
		from[start] = -1;
		queue.addElement(new Integer(start));
		int[][] steps = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
		// Breadth first, stopping once the other end is reached; only empty cells, cells over 10
		// ending in 1, and the end itself are entered.
		while (!queue.isEmpty() && from[end] == -2)
		{
			int cell = ((Integer) queue.elementAt(0)).intValue();
			queue.removeElementAt(0);
			for (int s = 0; s < 4; s++)
			{
				int x = cell % n + steps[s][0], y = cell / n + steps[s][1];
				if (x >= 0 && y >= 0 && x < n && y < n && from[y * n + x] == -2
						&& (grid[y][x] == 0 || grid[y][x] > 10 && grid[y][x] % 10 == 1 || y * n + x == end))
				{
					from[y * n + x] = cell;
					queue.addElement(new Integer(y * n + x));
				}
			}
		}
		int length = 0;
		for (int cell = end; cell != -1; cell = from[cell]) length++;
		int[][] route = new int[length][];
		// Pairs are {x, y} from the dot to the other end, both included: dot (0,0) and end (2,0)
		// with an empty cell between give {{0,0},{1,0},{2,0}}.
		for (int cell = end; cell != -1; cell = from[cell]) route[--length] = new int[] {cell % n, cell / n};
		return route;
	}
	
	/** Taps a cell of the board. */
	static void tapCell(int x, int y)
	{
		int n = grid().length;
		// Cells are 128 / (n + 1) by 147 / (n + 1) pixels, counted from one cell in: for n = 5 the
		// steps are 21 and 24, so cell (0,0) is tapped at (21,24).
		tap((x + 1) * (128 / (n + 1)), (y + 1) * (147 / (n + 1)));
	}
	
	/** Lays the wire of one colour along its route, in connect mode. */
	static void connect(int colour)
	{
		int[][] route = route(colour);
		for (int i = 0; i < route.length; i++)
			tapCell(route[i][0], route[i][1]);
	}
	
	/** Joins every colour of the level being played, in order. */
	static void solve()
	{
		// Colours are numbered from 1, one per entry of completed.
		int colours = CircuitGame.completed.length;
		for (int c = 1; c <= colours; c++)
			connect(c);
	}
}
