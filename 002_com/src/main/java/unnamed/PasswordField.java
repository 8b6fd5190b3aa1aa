/*
 * Single-line text field whose paint draws a bordered box with either the text or asterisks from
 * maskText, while getValue always returns the unmasked text.
 */
package unnamed;

import com.lorvitor.Game;

import javax.microedition.lcdui.Graphics;

public final class PasswordField extends Item
{
	public int maxLength;
	public String text;
	
	public boolean masked;
	
	public PasswordField(String text, int maxLength, boolean masked)
	{
		System.out.println(new StringBuffer().append("Edit ").append(text).toString());
		
		this.text = text;
		this.maxLength = maxLength;
		this.masked = masked;
	}
	
	public final boolean isSelectable()
	{
		return true;
	}
	
	public final int getHeight()
	{
		return Game.lineHeights[0];
	}
	
	public final String getValue()
	{
		return text;
	}
	
	public final void paint(Graphics graphics, int originX, int originY, boolean isSelected)
	{
		originX += 0;
		originY += y;
		graphics.setColor(0xff000000);
		// A black rectangle with a lighter one inset by 1 pixel leaves a 1 pixel border; selection
		// turns the inside white.
		graphics.fillRect(originX, originY, width, Game.lineHeights[0]);
		graphics.setColor(isSelected ? 0xffffffff : 0xffd0d0d0);
		graphics.fillRect(originX + 1, originY + 1, width - 2, Game.lineHeights[0] - 2);
		
		String displayText = maskText(text, masked);
		
		graphics.setColor(0xff0000a0);
		graphics.drawString(displayText, originX + 1, originY, 20);
	}
	
	public static final String maskText(String text, boolean isMasked)
	{
		if (isMasked) {
			// Masked text becomes one asterisk per character, up to 24; example: "secret" shows 6,
			// a 30 character text shows 24.
			if (text.length() < "************************".length()) {
				return "************************".substring(0, text.length());
			} else {
				return "************************";
			}
		} else {
			return text;
		}
	}
}
