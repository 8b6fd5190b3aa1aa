/*
 * Non-selectable block of wrapped text in a settable color, optionally beside an icon. Lines are
 * wrapped once in the constructor, getHeight derives the height from them and the icon, and paint
 * draws the icon and the lines downward from the item's top.
 */
package unnamed;

import com.lorvitor.Game;
import com.lorvitor.MenuScreen2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextItem extends Item
{
	private int fontIndex = 0;
	public String[] lines;
	public int color;
	
	private Image icon;
	private int offsetX;
	private int offsetY;
	private int iconWidth;
	private int iconHeight;
	
	public TextItem(int x, String text, int color, Image image)
	{
		fontIndex = 0;
		// The wrap width leaves 32 pixels for the icon plus a 2 pixel margin, whatever the image's
		// real width; image must not be null.
		lines = MenuScreen2.splitLines(0, text, width - 32 - 2);
		this.color = color;
		
		icon = image;
		offsetX = 0;
		offsetY = 0;
		iconWidth = image.getWidth();
		iconHeight = image.getHeight();
	}
	
	public TextItem(String text, int color)
	{
		lines = MenuScreen2.splitLines(fontIndex, text, width - 2);
		this.color = color;
	}
	
	public TextItem(String text, int color, int itemWidth)
	{
		// Set before wrapping so the lines fit this width rather than the menu width.
		width = itemWidth;
		
		lines = MenuScreen2.splitLines(fontIndex, text, width - 2);
		this.color = color;
	}
	
	public final int getHeight()
	{
		// A single empty line acts as a half-line spacer; example: line height 12 gives 6.
		if (lines.length == 1 && lines[0].length() == 0) {
			return Game.lineHeights[fontIndex] / 2;
		}
		
		int contentHeight = Game.lineHeights[fontIndex] * lines.length;
		if (icon != null && contentHeight < iconHeight) {
			return iconHeight;
		}
		return contentHeight;
	}
	
	public final void paint(Graphics graphics, int originX, int originY, boolean isSelected)
	{
		originX += 0;
		originY += y;
		
		int clipTop;
		int clipBottom = (clipTop = graphics.getClipY()) + graphics.getClipHeight();
		
		if (icon != null) {
			int contentHeight = getHeight();
			int visibleTop = Math.max(originY, clipTop);
			
			// The icon clip ends at the caller's clip bottom, so the icon does not spill below the
			// view.
			int iconClipHeight = Math.min(iconHeight, clipBottom - visibleTop);
			graphics.setClip(originX, visibleTop, iconWidth, iconClipHeight);
			graphics.drawImage(icon, originX, originY, 20);
			
			originX += iconWidth;
			// center the text lines vertically beside the icon
			originY += (contentHeight - Game.lineHeights[fontIndex] * lines.length) / 2;
		}
		
		graphics.setClip(0, clipTop, Game.screenWidth, clipBottom - clipTop);
		graphics.setColor(color);
		for (int i = 0; i < lines.length; ++i) {
			graphics.drawString(lines[i], originX, originY + i * Game.lineHeights[fontIndex], 20);
		}
	}
}
