package com.lorvitor;

import javax.microedition.lcdui.Image;

/**
 * The map background: a flat colour and, for weather types 0 to 4, a tile image holding four
 * animation frames in a 2x2 grid, which MapCanvas paints over the map.
 */
public final class Weather
{
	int color = -16777216;
	Image image;

	final void set(int weatherType)
	{
		System.out.println("Weather.set " + weatherType);

		// Both -1 and 255 mean a flat colour with no tile.
		if ((weatherType == -1) || (weatherType == 255)) {
			this.color = -6237186;
			this.image = null;
			return;
		}

		try
		{
			// Only types 0–4 index the table. Others throw before image is reset, so the previous
			// colour and image remain.
			this.color = new int[] { -6242096, -16777133, -14342788, -7313234, -16777216 }[weatherType];

			this.image = null;
			this.image = Image.createImage("/img/e" + weatherType + ".png");
		}
		catch (Exception e)
		{
		}
	}
}
