/*
 * Draws a one-line selector of kind 3 whose wrapped string holds alternating value and label
 * entries. It shows the current label centered between arrows. navigate steps through the pairs
 * within bounds and reports each move, with its direction, to the UI manager.
 */
package unnamed;

import com.lorvitor.ConsoleInputScreen;
import com.lorvitor.GameCanvas;

import javax.microedition.lcdui.Graphics;

public final class OptionPicker extends Item
{
    // alternating entries: value at even index, display label at odd index
    private String[] options;
    private int opt;


    public OptionPicker(String t, int v)
    {
        options = ConsoleInputScreen.wrapText(t, 10000);
        opt = v;
    }


    public final int getKind()
    {
        return 3;
    }


    public final int getHeight()
    {
        return GameCanvas.fontHeights[0];
    }


    public final String getText()
    {
        // The value for pair opt sits at index 2 * opt, and its label at the next index.
        return options[opt * 2];
    }


    public final void navigate(boolean down)
    {
        if (down)
        {
            // The last pair index is the entry count halved, minus one. For example, 6 entries
            // give 3 pairs, so opt stops at 2. The manager is called only when opt actually
            // changes.
            if (opt < options.length / 2 - 1)
            {
                opt++;
                GameCanvas.uiManager.handleAction(true);
            }
        }
        else
        {
            if (opt > 0)
            {
                opt--;
                GameCanvas.uiManager.handleAction(false);
            }
        }
    }


    public final void paint(Graphics g, int x, int y, boolean active)
    {
        g.setClip(0, ConsoleInputScreen.contentY, GameCanvas.screenWidth, ConsoleInputScreen.contentHeight);

        g.setColor(active ? 0x354753 : 0x000000);
        // The label is centered on the middle of the content width, not on x alone.
        g.drawString("< " + options[opt * 2 + 1] + " >", x + ConsoleInputScreen.contentWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
    }
}
