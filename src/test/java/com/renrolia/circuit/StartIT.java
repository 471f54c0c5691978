/*
 * Launches the jar named by the midlet.jar property in a headless 128 x 160 emulated device, then
 * follows the game by reflection. It polls up to 100 times, 100 ms apart, for the current MIDlet.
 * It then polls up to 200 times, 50 ms apart, for state 4, noting whether state 1 was seen on the
 * way. Finally it reads the MIDlet class's version field.
 */
package com.renrolia.circuit;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built jar as the phone does: MicroEmulator reads its manifest and loads the game with its own class loader.
 */
public class StartIT
{
	@Test
	public void theJarStartsTheSplashAndMovesOn() throws Exception
	{
		System.setProperty("microedition.locale", "en");
		Headless.main(new String[] {"--resizableDevice", "128", "160", System.getProperty("midlet.jar")});
		MIDlet midlet = null;
		for (int i = 0; i < 100 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++)
			Player.sleep(100);
		Class circuit = midlet.getClass();
		assertEquals("com.renrolia.circuit.Circuit", circuit.getName());
		// GameState is loaded through the MIDlet's class loader, because the copy that loader
		// holds is a different class from the test's own GameState.
		Field state = circuit.getClassLoader().loadClass("com.renrolia.circuit.GameState").getDeclaredField("state");
		state.setAccessible(true);
		boolean splash = false;
		for (int i = 0; i < 200 && state.getInt(null) != 4; i++)
		{
			splash |= state.getInt(null) == 1;
			Player.sleep(50);
		}
		assertTrue(splash);
		assertEquals(4, state.getInt(null));
		assertEquals("1.0.8", circuit.getField("ms_zMIDletVersion").get(null));
	}
}
