/*
 * Vertical list of items placed by their yOffset in content coordinates, viewed through the
 * left/top/width/height rectangle shifted by scroll pixels. Taps select the hit item, painting
 * skips hidden items, and scrollBy bounds scroll by the content.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollList {
    public Item[] items = null;

    public int left;
    public int top;
    public int width;
    public int height;

    public int selected;
    public int scroll;

    public final boolean pointerPressed(int x, int y) {
        x = x - left;
        y = y - top;

        if (x < 0 || y < 0 || x >= width || y >= height) {
            return false;
        }

        // convert to content coordinates
        y = y - -scroll;
        int i = -1;
        // Searches backwards from the last item; i ends at -1 when nothing matches.
        for (i = items.length - 1; i >= 0; i--) {
            if (x >= 0 && y >= items[i].yOffset && x < 0 + items[i].itemWidth && y < items[i].yOffset + items[i].getHeight()) {
                break;
            }
        }
        if (i == -1) {
            return false;
        }
        Item item = items[i];
        if (!item.isFocusable()) {
            return false;
        }
        selected = i;
        // x is relative to the list's left edge.
        item.onSelect(x);
        return true;
    }

    public final void paint(Graphics g) {
        int y = top - scroll;
        for (int i = 0; i < items.length; i++) {
            Item item = items[i];
            // Skips items wholly outside the viewport; each drawn item gets the same base y and
            // adds its own yOffset.
            if (item.yOffset + item.getHeight() < -scroll || item.yOffset - scroll >= height) continue;
            g.setClip(left, top, width, height);
            item.paint(g, left, y, selected == i);
        }
    }

    public final void scrollBy(int dy) {
        scroll = scroll + dy;
        if (scroll < 0) {
            scroll = 0;
        }
        if (items.length == 0) {
            return;
        }
        Item i = items[items.length - 1];
        // Runs after the zero clamp, so it wins: last item at 200, height 20, in a 100 pixel view
        // caps scroll at 120.
        if (scroll > i.yOffset + i.getHeight() - height) {
            scroll = i.yOffset + i.getHeight() - height;
        }
    }
}
