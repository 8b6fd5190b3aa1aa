/*
 * Holds a left/right selector over value/label pairs: even entries of options are values, odd
 * entries labels. onKey moves index and tells Game.menuScreen the direction, onPress maps each
 * half of the row to a key, and paint shows the current label between arrows.
 */
package unnamed;

import com.lorvitor.Game;
import com.lorvitor.Main;
import com.lorvitor.MenuScreen2;

import javax.microedition.lcdui.Graphics;

public final class ChoiceItem extends Item
{
	private String[] options;
	
	private int index;

	public ChoiceItem(String choicesData, int initialSelection)
	{
		options = MenuScreen2.splitLines(0, choicesData, 10000);
		
		index = initialSelection;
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
		// Example: with index 1, getValue returns options[2] while paint shows options[3].
		return options[index << 1];
	}

	public final void onKey(int keyCode)
	{
		int gameAction = -1;
		// If the game action cannot be read, gameAction stays -1 and the key is ignored.
		try {
			gameAction = Main.screen.getGameAction(keyCode);
		} catch (Exception exception) {
			System.out.println("Cannot get gameAction.");
		}

		if (gameAction == 5) {
			// finishSelection runs only when index really changes, so a key past either end has no
			// effect.
			if (index < options.length / 2 - 1) {
				++index;
				Game.menuScreen.finishSelection(true);
			}
		} else if (gameAction == 2) {
			if (index > 0) {
				--index;
				Game.menuScreen.finishSelection(false);
			}
		}
	}

	public final void onPress(int x)
	{
		if (x < width / 2) {
			onKey(52);
		} else {
			onKey(54);
		}
	}

	public final void paint(Graphics graphics, int originX, int originY, boolean isSelected)
	{
		originX += 0;
		originY += y;

		graphics.setClip(0, graphics.getClipY(), Game.screenWidth, graphics.getClipHeight());

		graphics.setColor(isSelected ? 0xff40a040 : 0xff406040);
		graphics.drawString(new StringBuffer().append("< ").append(options[(index << 1) + 1]).append(" >").toString(), originX + width / 2, originY, 17);
	}
}
