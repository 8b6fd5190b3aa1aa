/*
 * Base menu entry whose defaults give kind -1, zero height, null text and no drawing. Navigation
 * in either direction sends key 53 to the shared UI manager.
 */
package unnamed;

import com.lorvitor.GameCanvas;

import javax.microedition.lcdui.Graphics;

public class Item
{
    public String text = "";

    public int getKind()
    {
        return -1;
    }

    public int getHeight()
    {
        return 0;
    }

    public String getText()
    {
        return null;
    }

    public void paint(Graphics g, int x, int y, boolean active)
    {

    }

    public void navigate(boolean down)
    {
        GameCanvas.uiManager.handleKey(53);
    }
}
