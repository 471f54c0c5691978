package com.renrolia.circuit;

/**
 * Fixed places on the screen: the world list inside image 16, and the About screen's lines.
 */
final class Layout
{
	// x, y, width, height of the world list inside image 16
	static final int[] bounds = {4, 10, 112, 105};
	
	static final String[] labels = {Circuit.ms_zMIDletName, "v" + Circuit.ms_zMIDletVersion};
}
