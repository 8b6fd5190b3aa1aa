/*
 * Draws a text item of kind 0 as wrapped lines in a fixed color, with an optional 32-pixel icon
 * from the shared UI image on their left. The wrap width shrinks by 32 when an icon is set, and
 * paint moves the text right by the same amount.
 */
package unnamed;

import com.lorvitor.ConsoleInputScreen;
import com.lorvitor.GameCanvas;
import com.lorvitor.GameView;

import javax.microedition.lcdui.Graphics;

public final class TextItem extends Item
{
    private String[] text;
    private int color;
    /**
     * An iconX of -1 means no icon, and both getHeight and paint check for it.
     */
    private int iconX = -1, iconY;


    public TextItem(String s, int color, int icon)
    {
        text = ConsoleInputScreen.wrapText(s, ConsoleInputScreen.contentWidth - 32 - 2);
        this.color = color;
        iconX = GameView.cellX(icon);
        iconY = GameView.cellY(icon);
        System.out.println("Icon pos " + iconX + " " + iconY);
    }


    public TextItem(String s, int color)
    {
        text = ConsoleInputScreen.wrapText(s, ConsoleInputScreen.contentWidth - 2);
        this.color = color;
    }


    public final int getKind()
    {
        return 0;
    }


    public final int getHeight()
    {
        // A single empty line counts as a spacer half a font height tall.
        if (text.length == 1 && text[0].length() == 0)
            return GameCanvas.fontHeights[0] / 2;

        int h = GameCanvas.fontHeights[0] * text.length;

        // An icon needs the full 32 pixels even when there is only one short line of text.
        if (iconX != -1 && h < 32)
            h = 32;

        return h;
    }


    public final void paint(Graphics g, int x, int y, boolean active)
    {
        if (iconX != -1)
        {
            // The icon clip is at most 32 pixels tall and starts no higher than contentY. For
            // example, an item starting 10 pixels above the content area shows only the icon's
            // bottom 22 rows.
            int h = Math.min(getHeight(), 32);

            int clipY = Math.max(y, ConsoleInputScreen.contentY);
            g.setClip(x, clipY, 32, Math.min(32, Math.min(y + h, ConsoleInputScreen.contentY + ConsoleInputScreen.contentHeight) - clipY));
            g.drawImage(ConsoleInputScreen.uiImage, x - iconX, y - iconY, Graphics.TOP | Graphics.LEFT);

            x += 32;
        }

        // The full content clip is restored so the text is not cut to the icon's box.
        g.setClip(0, ConsoleInputScreen.contentY, GameCanvas.screenWidth, ConsoleInputScreen.contentHeight);
        g.setColor(color);

        for (int i = 0; i < text.length; ++i)
            g.drawString(text[i], x, y + GameCanvas.fontHeights[0] * i, Graphics.TOP | Graphics.LEFT);
    }
}
