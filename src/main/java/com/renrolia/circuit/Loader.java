/*
 * Saves and loads two record stores, each as one record built with data streams, and reads
 * language text resources into string arrays. The settings store holds the last selection and the
 * vibration flag. Every other store name gets the progress layout: the unlocked bytes, then each
 * level's state, rating and best-move bytes. Loading reads the fields back in the same order and
 * fills the existing arrays exactly, so array lengths must match those at save time. Any failure
 * is swallowed and keeps current values.
 */
package com.renrolia.circuit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * The record stores that keep the settings ("CIRCUITSYS") and the progress ("CIRCUITPLY"),
 * and the language files.
 */
public final class Loader
{
	/**
	 * Mode 1 loads the record store, mode 0 saves it. A store that does not exist yet leaves the defaults.
	 */
	static void accessStore(String name, int mode)
	{
		RecordStore store = null;
		try
		{
			// Creates the store only when saving, so loading a store that does not exist throws,
			// and the values stay untouched.
			store = RecordStore.openRecordStore(name, mode == 0);
			boolean settings = name.equals("CIRCUITSYS");
			if (mode == 0)
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				if (settings)
				{
					out.writeInt(GameState.lastSelection);
					out.writeBoolean(GameState.vibrationEnabled);
				}
				else
				{
					out.write(Background.unlocked);
					for (int i = 0; i < Background.levelStates.length; i++)
					{
						out.write(Background.levelStates[i]);
						out.write(Background.levelRatings[i]);
						out.write(CircuitGame.bestMoves[i]);
					}
				}
				byte[] data = bytes.toByteArray();
				// A fresh store's first record gets ID 1, which later saves overwrite.
				if (store.getNumRecords() == 0)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
			}
			else if (store.getNumRecords() > 0)
			{
				// Field order here must mirror the write order above, or values shift into the
				// wrong fields.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				if (settings)
				{
					GameState.lastSelection = in.readInt();
					GameState.vibrationEnabled = in.readBoolean();
				}
				else
				{
					in.readFully(Background.unlocked);
					for (int i = 0; i < Background.levelStates.length; i++)
					{
						in.readFully(Background.levelStates[i]);
						in.readFully(Background.levelRatings[i]);
						in.readFully(CircuitGame.bestMoves[i]);
					}
				}
			}
		}
		catch (Exception e) {}
		// Kept apart from the first try so the store is still closed after a read or write
		// failure.
		try
		{
			if (store != null)
				store.closeRecordStore();
		}
		catch (Exception e) {}
	}
	
	/**
	 * Reads a language file, UTF-8 with one string a line, into into[first..].
	 */
	static void loadStrings(String file, int first, String[] into)
	{
		try
		{
			InputStream in = Circuit.instance.getClass().getResourceAsStream(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1)
				bytes.write(b);
			in.close();
			String text = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			// "a\r\nb" gives "a" then "b"; "a\n" gives "a" then an empty string, because start
			// equals the length.
			for (int i = first; i < into.length && start <= text.length(); i++)
			{
				int end = text.indexOf('\n', start);
				if (end == -1)
					end = text.length();
				String line = text.substring(start, end);
				into[i] = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
				start = end + 1;
			}
		}
		catch (Exception e) {}
	}
}
