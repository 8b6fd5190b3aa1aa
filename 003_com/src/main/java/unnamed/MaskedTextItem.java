/*
 * Draws a one-line input field of kind 1 as a black-bordered box. It shows its text inside, or
 * asterisks in place of the text when masked.
 */
package unnamed;

import com.lorvitor.ConsoleInputScreen;
import com.lorvitor.GameCanvas;

import javax.microedition.lcdui.Graphics;

public final class MaskedTextItem extends Item
{
    /**
     * This field hides Item.text, and getText returns this field rather than the inherited one.
     */
    public String text;
    public int maxChars;
    public boolean masked;


    public MaskedTextItem(String t, int maxLength, boolean shouldMask)
    {
        text = t;
        maxChars = maxLength;
        masked = shouldMask;
    }


    public final int getKind()
    {
        return 1;
    }


    public final int getHeight()
    {
        return GameCanvas.fontHeights[0];
    }


    public final String getText()
    {
        return text;
    }


    public final void paint(Graphics g, int x, int y, boolean active)
    {
        g.setColor(0x000000);
        g.fillRect(x, y, ConsoleInputScreen.contentWidth, GameCanvas.fontHeights[0]);

        // The inset fill leaves a 1-pixel black border and turns white when the item is active.
        g.setColor(active ? 0xffffff : 0xc0c0c0);
        g.fillRect(x + 1, y + 1, ConsoleInputScreen.contentWidth - 2, GameCanvas.fontHeights[0] - 2);

        g.setColor(active ? 0x354753 : 0x000000);

        String str;
        if (masked)
        {
            // There is one asterisk per character, capped at twelve. For example, "secret" shows 6
            // asterisks, and a 20-character text shows 12.
            String str2 = "************";

            if (text.length() < str2.length())
                str2 = str2.substring(0, text.length());

            str = str2;
        }
        else
        {
            str = text;
        }

        g.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
    }
}
