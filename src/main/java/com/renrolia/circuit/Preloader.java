/*
 * Loads the current comic page's images from PageSequence, filling only empty slots. A failed
 * image is skipped, so the rest still load.
 */
package com.renrolia.circuit;

import unnamed.PixelImage;

/**
 * Loads the intro comic's next page in the background.
 */
final class Preloader extends Thread
{
	public void run()
	{
		int page = PageSequence.getCurrentPage();
		String[] paths = PageSequence.getImagePaths()[page];
		PixelImage[] into = PageSequence.getPageImages()[page];
		for (int i = 0; i < paths.length; i++)
		{
			try
			{
				if (into[i] == null)
					into[i] = PixelImage.load(paths[i]);
			}
			catch (Exception e) {}
		}
	}
}
