/*
 * Builds a selectable menu button with optional icon. The text is wrapped into lines once, in the
 * constructor. getHeight sizes the button from the line count and the icon, and paint uses that
 * height to tile a background from MenuScreen2.uiImage, place the icon and center the text. The
 * game action checked in onKey leads to Game.menuScreen.handleKey(53), the same call the inherited
 * onPress makes, so a key and a touch activate the button alike.
 */
package unnamed;

import com.lorvitor.Game;
import com.lorvitor.Main;
import com.lorvitor.MenuScreen2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ButtonItem extends Item
{
	private int fontIndex;
	private String[] lines;
	private Image icon;
	private int iconOffsetX;
	private int iconOffsetY;
	private int iconWidth;
	private int iconHeight;
	
	public ButtonItem(String name, int type, String text, Image image)
	{
		this(name, type, text, image, 0, 0, image.getWidth(), image.getHeight());
	}
	
	/**
	 * offsetX and offsetY pick the top-left corner of the icon inside image, and iconWidth by
	 * iconHeight is the area shown, so one image can hold several icons.
	 */
	public ButtonItem(String name, int type, String text, Image image, int offsetX, int offsetY, int iconWidth, int iconHeight)
	{
		label = name;
		fontIndex = type;
		
		// width already holds the menu width from Item's field initializer, so the text wraps into
		// what is left after the icon and a 2 pixel margin.
		lines = MenuScreen2.splitLines(fontIndex, text, width - iconWidth - 2);
		
		icon = image;
		iconOffsetX = offsetX;
		iconOffsetY = offsetY;
		this.iconWidth = iconWidth;
		this.iconHeight = iconHeight;
	}
	
	public ButtonItem(String name, String text)
	{
		label = name;
		lines = MenuScreen2.splitLines(0, text, width - 2);
	}
	
	public ButtonItem(String text)
	{
		lines = MenuScreen2.splitLines(0, text, width - 2);
	}
	
	public final boolean isSelectable()
	{
		return true;
	}
	
	public final int getHeight()
	{
		// Example: line height 12 and 2 lines give 12 * 2 + 6 = 30; a 32 pixel tall icon makes the
		// result 32.
		int contentHeight = Game.lineHeights[fontIndex] * lines.length + 6;
		if (icon != null && contentHeight < iconHeight) {
			return iconHeight;
		}
		return contentHeight;
	}
	
	public final void onKey(int keyCode)
	{
		int gameAction;
		if ((gameAction = Main.screen.getGameAction(keyCode)) == 8) {
			Game.menuScreen.handleKey(53);
		}
	}
	
	public final void paint(Graphics graphics, int originX, int originY, boolean isSelected)
	{
		originX += 0;
		originY += y;
		int clipTop;
		int clipBottom = (clipTop = graphics.getClipY()) + graphics.getClipHeight();
		
		int contentHeight = getHeight();
		int visibleTop = Math.max(originY, clipTop);
		// Only the top 32 rows of a taller button get background, also cut to the caller's clip.
		int clipHeight = Math.min(originY + Math.min(contentHeight, 32), clipBottom) - visibleTop;
		
		int clipWidth = width;
		int startX = originX;

		// background is drawn in 32 pixel wide slices from the shared UI image
		while (startX < originX + width) {
			int drawWidth = clipWidth >= 32 ? 32 : clipWidth;
			graphics.setClip(startX, visibleTop, drawWidth, clipHeight);
			// Each slice shows uiImage from 64 pixels down; selection shifts the image 64 pixels
			// left, so the selected look comes from the area 64 pixels further right.
			graphics.drawImage(MenuScreen2.uiImage, startX - (((isSelected ? 1 : 0) << 5) << 1), originY - 64, 20);
			startX += 32;
			clipWidth -= 32;
		}
		
		if (isSelected) {
			originX += 2;
		}
		
		if (icon != null) {
			int iconClipHeight = Math.min(iconHeight, clipBottom - visibleTop);
			graphics.setClip(originX, visibleTop, iconWidth, iconClipHeight);
			graphics.drawImage(icon, originX - iconOffsetX, originY - iconOffsetY, 20);
			originX += iconWidth;
		}
		
		// Widens the clip to the full screen width while keeping the caller's vertical range, so
		// the text is not cut by the icon clip.
		graphics.setClip(0, clipTop, Game.screenWidth, clipBottom - clipTop);
		int textStartY = originY + (contentHeight - Game.lineHeights[fontIndex] * lines.length) / 2;
		graphics.setColor(isSelected ? 0xff40a040 : 0xff406040);
		graphics.setFont(Game.fonts[fontIndex]);
		for (int i = 0; i < lines.length; ++i) {
			graphics.drawString(lines[i], originX, textStartY + i * Game.lineHeights[fontIndex], 20);
		}
	}
}
