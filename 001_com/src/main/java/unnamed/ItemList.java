/*
 * ChoiceList that shows ImageSprite items side by side, each centred in a cell itemHeight wide,
 * with an optional text label at each item's lower right. The list text is wrapped by
 * MenuScreen.wrapText into choices, and the second constructor takes the caller's selection array
 * so both sides see the same index.
 */
package unnamed;

import com.lorvitor.GameCanvas2;
import com.lorvitor.MenuScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList extends ChoiceList {
    private ImageSprite[] items;
    private String[] itemLabels;

    public ItemList(String title, String text, ImageSprite[] items, int width) {
        this.label = title;
        choices = MenuScreen.wrapText(0, text, 10000);
        this.items = items;
        itemHeight = width;
        // Total width is the cell width times the item count; for example, 4 items of 48 give 192.
        width2 = width * items.length;
        setHeight(items[0].height);
    }

    public ItemList(String title, String text, Image[] items, int[] offsets, String[] itemLabels, int width, int[] selected) {
        ImageSprite[] items2 = new ImageSprite[items.length];
        for (int i = 0; i<items2.length; i++){
            // offsets holds four values per item (x, y, width, height), so item 2 uses entries 8
            // to 11.
            items2[i] = new ImageSprite( items[i], offsets[i<<2], offsets[(i<<2)+1], offsets[(i<<2)+2], offsets[(i<<2)+3]);
        }
        this.label = title;
        choices = MenuScreen.wrapText(0, text, 10000);
        this.items = items2;
        this.itemLabels = itemLabels;
        itemHeight = width;
        width2 = width * items2.length;
        // The caller's array replaces the default, so the caller can read or set the selection.
        this.selected = selected;
        setHeight(items2[0].height);
    }

    public final void release() {
        // Each item returns its loader slot.
        for (int i = 0; i < items.length; i++) {
            items[i].release();
        }
    }

    /**
     * Sets the row height, since the items' own height is 0 until their images arrive.
     */
    public final void setCellSize(int size) {
        setHeight(size);
    }



    public final void paint2(Graphics g, int x, int y, boolean focus) {
        super.clampSelection(focus);
        x += this.x;
        y += this.y;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The vertical clip is worked out once from the list height and the current clip; the
        // horizontal clip is set for each item.
        int top = Math.max(y, clipY);
        int bottom = Math.min(y + height2, clipY + clipH);
        for (int i = 0; i < items.length; i++) {
            boolean hl = focus && selected[0] == i;
            int xbak = items[i].offsetX;
            // Centres the item in its cell; for example, a 48 cell and a 40-wide image put the
            // item at cell start + 4.
            int cx = x + i * itemHeight + (itemHeight - items[i].width) / 2;
            int right = Math.min(cx + items[i].width, clipX + clipW);
            int left = Math.max(cx, clipX);
            g.setClip(left, top, right - left, bottom - top);
            if (hl) {
                // The highlight fill is drawn behind the item only while the list has focus.
                g.setColor(0xffdcb66f);
                g.fillRect(cx, y, items[i].width, items[i].height);
                g.setColor(0xff000000);
            }
            items[i].paint(g, cx, y, hl);
            items[i].offsetX = xbak;
            g.setFont(GameCanvas2.fonts[0]);
            if (itemLabels != null) {
                g.setColor(hl ? 0xffffffff : 0xffe8ce9f);
                // The label is right-aligned to the item's right edge, and its top sits one font
                // height above the item's bottom, so it stays inside the item.
                g.drawString("" + itemLabels[i], cx + items[i].width, y + items[i].height - GameCanvas2.fontHeights[0],  Graphics.TOP | Graphics.RIGHT);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    protected final int getCount() {
        return items.length;
    }
}
