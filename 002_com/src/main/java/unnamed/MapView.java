/*
 * Shows a 3 by 3 window of 32 pixel map tiles with a marker at the point given by
 * MapCanvas.worldWidth and worldHeight. The constructor picks the window's first tile column and
 * row from that point and requests each tile from ResourceLoader; onLoad decodes which slot an
 * arriving image fills, and paint draws the filled slots and the marker.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView extends Item implements com.lorvitor.ImageListener
{
	private Image[] tiles;
	private int tileCol;
	private int tileRow;
	private int tileSize;
	
	public MapView()
	{
		tileSize = 32;
		System.out.println("Map");
		// One tile covers 16 world units, and the window starts one tile before the marker's;
		// example: worldWidth 40 gives (40 - 16) / 16 = 1, so tile 2 is the middle column.
		tileCol = (com.lorvitor.MapCanvas.worldWidth - 16) / 16;
		if (tileCol < 0) {
			tileCol = 0;
		}
		tileRow = (com.lorvitor.MapCanvas.worldHeight - 16) / 16;
		if (tileRow < 0) {
			tileRow = 0;
		}
		System.out.println(new StringBuffer().append("Map ").append(com.lorvitor.MapCanvas.worldWidth).append(" ").append(com.lorvitor.MapCanvas.worldHeight).toString());
		width = tileSize * 3;
		height = tileSize * 3;
		tiles = new Image[3 * 3];
		loadTiles();
	}
	
	public final void paint(Graphics graphics, int originX, int originY, boolean isSelected)
	{
		originY += y;
		graphics.setClip(0 + originX, 0 + originY, width, height);
		for (int x = 0; x < 3; ++x) {
			for (int y = 0; y < 3; ++y) {
				// Slot x + y * 3 holds row x and column y, the same layout loadTiles and onLoad
				// use.
				if (tiles[x + y * 3] != null) {
					graphics.drawImage(tiles[x + y * 3], 0 + originX + y * tileSize, 0 + originY + x * tileSize, 20);
				}
			}
		}
		
		// World units are doubled to pixels; example: worldWidth 40 with tileCol 1 gives 80 - 32 =
		// 48, inside the middle tile.
		int playerScreenX = originX + ((com.lorvitor.MapCanvas.worldWidth << 1) - (tileCol << 5));
		int playerScreenY = originY + ((com.lorvitor.MapCanvas.worldHeight << 1) - (tileRow << 5));
		
		graphics.setColor(0, 255, 0);
		graphics.fillRect(playerScreenX - 1, playerScreenY - 1, 3, 3);
		
		graphics.setColor(0, 0, 0);
		graphics.fillRect(playerScreenX, playerScreenY, 1, 1);
	}
	
	private synchronized void loadTiles()
	{
		for (int x = 0; x < 3; ++x) {
			for (int y = 0; y < 3; ++y) {
				if (tiles[x + y * 3] == null) {
					// column in the low bits, row shifted left by 12
					int tileId = (tileCol + y & 0xffff) | ((tileRow + x & 0xffff) << 12);
					com.lorvitor.ResourceLoader.requestLoad(31, tileId, tileId, this);
				}
			}
		}
	}
	
	public final void onLoad(int id, int localId, Object imageData)
	{
		int tileX;
		// Example: column 2, row 3 with tileCol 1 and tileRow 2 is requested as 12290, decoded to
		// offsets 1 and 1, so slot 4, the centre.
		if ((tileX = localId & 0xfff) >= 32768) {
			tileX -= 65536;
		}
		tileX -= tileCol;
		int tileY;
		if ((tileY = localId >> 12 & 0xfff) >= 32768) {
			tileY -= 65536;
		}
		tileY -= tileRow;
		
		System.out.println(new StringBuffer().append("Map.onLoad ").append(tileX).append(" ").append(tileY).toString());
		
		// Tiles outside the window are dropped.
		if (tileY >= 0 && tileX >= 0 && tileY < 3 && tileX < 3) {
			tiles[tileY + tileX * 3] = (Image) imageData;
		}
	}
}
