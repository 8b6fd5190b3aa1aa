/*
 * Non-focusable spacer one font-0 line tall that draws a black horizontal rule across the item
 * width at its vertical middle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SeparatorItem extends Item {
    public final int getKind() {
        return 0;
    }

    public final int getHeight() {
        return com.lorvitor.GameCanvas.fontLineHeights[0];
    }

    public final void paint(Graphics g, int x, int y, boolean selected) {
        y += yOffset;
        g.setColor(0);
        int lineY = y + com.lorvitor.GameCanvas.fontLineHeights[0] / 2;
        g.drawLine(x, lineY, x + itemWidth, lineY);
    }

}
