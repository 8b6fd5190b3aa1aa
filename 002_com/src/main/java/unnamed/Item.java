/*
 * Base menu row: not selectable, no value, ignores keys and draws nothing, while a touch sends
 * handleKey(53) to Game.menuScreen.
 */
package unnamed;

import com.lorvitor.Game;

import javax.microedition.lcdui.Graphics;

public class Item
{
	public int y;
	/**
	 * Read at construction, so Game.menuScreen and its menu must exist before any item is created.
	 */
	public int width = Game.menuScreen.menu.width;
	
	protected int height;
	
	public String label = "";

	public boolean isSelectable()
	{
		return false;
	}
	
	public int getHeight()
	{
		return height;
	}

	public String getValue()
	{
		return null;
	}

	public void onKey(int keyCode)
	{
	}

	public void onPress(int x)
	{
		Game.menuScreen.handleKey(53);
	}

	public void paint(Graphics graphics, int originX, int originY, boolean isSelected)
	{
	}
}
