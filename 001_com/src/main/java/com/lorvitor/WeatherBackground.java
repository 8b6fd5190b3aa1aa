package com.lorvitor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WeatherBackground
{
	static boolean imagesEnabled = true;
	int color = -16777216;
	private Image tile;

	final void setWeather(int weatherType)
	{
		System.out.println("Weather.set " + weatherType);

		// Both -1 and 255 mean a flat colour with no tile.
		if ((weatherType == -1) || (weatherType == 255)) {
			this.color = -6237186;
			this.tile = null;
			return;
		}

		try
		{
			// Only types 0–4 index the table. Others throw before tile is reset, so the previous
			// colour and tile remain.
			this.color = new int[] { -6242096, -16777133, -14342788, -7313234, -16777216 }[weatherType];

			this.tile = null;

			if (imagesEnabled)
				this.tile = Image.createImage("/img/e" + weatherType + ".png");
		}
		catch (Exception e)
		{
		}
	}

	public final void drawTiles(Graphics g)
	{
		if (this.tile == null) return;
		try
		{
			// the image holds four animation frames in a 2x2 grid
			int i = (int)(System.currentTimeMillis() / 250L) % 4;

			int j = this.tile.getWidth() / 2;
			int k;
			// Start offsets lie in (-j, 0] so tiles cover the edge while following scrolling. For
			// example, j 32 and scrollY 40 give -8.
			if ((k = -(GameCanvas.scrollY % j)) > 0) {
				k -= j;
			}
			int m;
			if ((m = -(GameCanvas.scrollX % j)) > 0) {
				m -= j;
			}
			for (int n = k; n < GameCanvas2.height; n += j) {
				for (int i1 = m; i1 < GameCanvas2.width; i1 += j) {
					g.setClip(i1, n, j, j);
					// The clip shows one cell. Frame i takes column i%2 and row i/2. Anchor 20 is
					// TOP|LEFT.
					g.drawImage(this.tile, i1 - i % 2 * j, n - i / 2 * j, 20);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
