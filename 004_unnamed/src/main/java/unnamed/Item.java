package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Item {
    public String label = "";

    /**
     * Read when each item is constructed, so overlay.list must already exist before any item is
     * created.
     */
    public int itemWidth = com.lorvitor.GameCanvas.overlay.list.width;

    public int yOffset;

    public int getKind() {
        return -1;
    }

    public boolean isFocusable() {
        return false;
    }

    public int getHeight() {
        return 0;
    }

    public void paint(Graphics g, int x, int y, boolean selected) {
    }

    public void onKey(int key) {
    }

    public void onSelect(int x) {
        // By default, selecting an item forwards number key 5 to the overlay.
        com.lorvitor.GameCanvas.overlay.handleKey(Canvas.KEY_NUM5);
    }

    public String getText() {
        return null;
    }
}
