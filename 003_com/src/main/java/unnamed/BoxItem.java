/*
 * Draws a menu item of kind 5: a box of word-wrapped text with an optional 32-pixel icon, over a
 * background tiled in 64-pixel strips cut from the shared UI image. Each constructor wraps its
 * text to fit beside the icon or across the full content width. getHeight sizes the box from its
 * line count, and paint keeps every draw inside the content area.
 */
package unnamed;

import com.lorvitor.ConsoleInputScreen;
import com.lorvitor.GameCanvas;
import com.lorvitor.GameView;

import javax.microedition.lcdui.Graphics;

public final class BoxItem extends Item
{
    private String[] text;
    /**
     * An iconX of -1 means no icon, and both getHeight and paint check for it.
     */
    private int iconX = -1, iconY;

    public BoxItem(String name, String t, int icon)
    {
        super.text = name;
        // The wrap width leaves 32 pixels for the icon and 2 for the shift that paint applies to
        // the active item.
        this.text = ConsoleInputScreen.wrapText(t, ConsoleInputScreen.contentWidth - 32 - 2);
        iconX = GameView.cellX(icon);
        iconY = GameView.cellY(icon);
        System.out.println("Icon pos " + iconX + " " + iconY);
    }


    public BoxItem(String s, String t)
    {
        super.text = s;
        this.text = ConsoleInputScreen.wrapText(t, ConsoleInputScreen.contentWidth - 2);
    }

    public BoxItem(String t)
    {
        this.text = ConsoleInputScreen.wrapText(t, ConsoleInputScreen.contentWidth - 2);
    }

    public final int getKind()
    {
        return 5;
    }


    public final int getHeight()
    {
        // The 6 extra pixels give 3 of padding above and below the text. For example, 3 lines in a
        // 10-pixel font give 36.
        int h = (GameCanvas.fontHeights[0] * text.length) + 6;

        if (iconX != -1 && h < 32)
            h = 32;

        return h;
    }


    public final void paint(Graphics g, int x, int y, boolean active)
    {
        // The background strip taken from the image is 64 pixels tall, so the box is never filled
        // taller than that.
        int h = Math.min(getHeight(), 64);

        int clipTop = Math.max(y, ConsoleInputScreen.contentY);
        int clipH = Math.min(y + h, ConsoleInputScreen.contentY + ConsoleInputScreen.contentHeight) - clipTop;
        int w = ConsoleInputScreen.contentWidth;
        // Each pass draws one 64-wide slice, and the last slice is narrowed to what is left of w.
        // For example, a width of 150 gives slices of 64, 64 and 22.
        for (int _x = x; _x < x + ConsoleInputScreen.contentWidth; _x += 64)
        {
            g.setClip(_x, clipTop, w >= 64 ? 64 : w, clipH);
            // Placing the image at y - 64 puts image row 64 at the top of the box. The active
            // state shifts the image 64 pixels left, which selects the next tile.
            g.drawImage(ConsoleInputScreen.uiImage, _x - (((active ? 1 : 0) << 5) << 1), y - 64, Graphics.TOP | Graphics.LEFT);
            w -= 64;
        }

        g.setClip(0, ConsoleInputScreen.contentY, GameCanvas.screenWidth, ConsoleInputScreen.contentHeight);
        g.setColor(0xb9dff9);
        g.drawLine(x, y, x + ConsoleInputScreen.contentWidth, y);
        g.drawLine(x, clipTop + clipH, x + ConsoleInputScreen.contentWidth, clipTop + clipH);

        if (active)
            x += 2;

        if (iconX != -1)
        {
            g.setClip(x, clipTop, 32, Math.min(32, clipH));
            g.drawImage(ConsoleInputScreen.uiImage, x - iconX, y - iconY, Graphics.TOP | Graphics.LEFT);
            x += 32;
        }


        g.setClip(0, ConsoleInputScreen.contentY, GameCanvas.screenWidth, ConsoleInputScreen.contentHeight);

        // This matches the top half of the 6-pixel padding added in getHeight.
        y += 3;
        g.setColor(active ? 0x354753 : 0x000000);

        for (int i = 0; i < text.length; ++i)
            g.drawString(text[i], x, y + GameCanvas.fontHeights[0] * i, Graphics.TOP | Graphics.LEFT);
    }
}
