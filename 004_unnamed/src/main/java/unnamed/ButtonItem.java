/*
 * Focusable button whose info text is word-wrapped once, at construction, to the inherited item
 * width, optionally beside an icon cell cut from the shared params image. FIRE, or a tap routed
 * through onSelect, passes the overlay list's current selection and action 0 to the overlay's
 * menuListener if one is set, so the listener decides what the press does. Paint fills a
 * highlighted background and nudges content 2 pixels right when selected.
 */
package unnamed;

import com.lorvitor.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ButtonItem
        extends Item {
    private int fontIndex;

    private String[] lines;
    private int iconX;
    private int iconY;

    public ButtonItem(String label, String info) {
        // -1 means no icon; getHeight and paint test for it.
        this.iconX = -1;


        this.label = label;
        this.lines = com.lorvitor.DialogScreen.wrapText(0, info, this.itemWidth - 2);
    }

    public ButtonItem(String label, int fontIndex, String info, int icon) {
        this.iconX = -1;

        this.label = label;
        this.fontIndex = fontIndex;

        // Narrower wrap leaves room for the icon cell plus a 2 pixel margin.
        this.lines = com.lorvitor.DialogScreen.wrapText(fontIndex, info, this.itemWidth - com.lorvitor.GameCanvas.paramsCellWidth - 2);
        this.iconX = com.lorvitor.GameScreen.slotColumnX(icon);
        this.iconY = com.lorvitor.GameScreen.slotRowY(icon);
        System.out.println("Icon pos " + this.iconX + " " + this.iconY);
    }

    public ButtonItem(String label, int fontIndex, String info) {
        this.iconX = -1;

        this.fontIndex = fontIndex;
        this.label = label;
        this.lines = com.lorvitor.DialogScreen.wrapText(fontIndex, info, this.itemWidth - 2);
    }

    public ButtonItem(String info) {
        this.iconX = -1;
        this.lines = com.lorvitor.DialogScreen.wrapText(0, info, this.itemWidth - 2);
    }

    public final int getKind() {
        return 5;
    }

    public final boolean isFocusable() {
        return true;
    }

    public final int getHeight() {
        // With a 10 pixel font, one or two lines give 24 and three give 34; an icon raises
        // anything under the cell width up to it.
        int h = com.lorvitor.GameCanvas.fontLineHeights[this.fontIndex] * Math.max(2, this.lines.length) + 4;
        if (iconX != -1) {
            if (h < com.lorvitor.GameCanvas.paramsCellWidth) {
                h = com.lorvitor.GameCanvas.paramsCellWidth;
            }
        }
        return h;
    }

    public final void onKey(int key) {
        int action = Main.gameCanvas.getGameAction(key);
        if (action != Canvas.FIRE) {
            return;
        }

        onSelect(0);
    }

    public final void onSelect(int x) {
        if (com.lorvitor.GameCanvas.overlay.menuListener != null) {
            com.lorvitor.GameCanvas.overlay.menuListener.onMenuAction(com.lorvitor.GameCanvas.overlay.list.selected, 0);
        }
    }

    public final void paint(Graphics g, int x, int y, boolean selected) {
        y += yOffset;

        final int clipY = g.getClipY();
        final int clipBottom = clipY + g.getClipHeight();
        final int h = getHeight();
        g.setColor(selected ? 13414263 : 11308887);
        g.fillRect(x, y, this.itemWidth, h);
        if (selected) {
            x += 2;
        }

        if (iconX != -1) {
            // clip to a single cell of the icon sheet
            int iconHeight = Math.min(h, 32);
            // Icon clip is the overlap of the 32 pixel icon band with the incoming clip: y -10,
            // clipY 0 and h 40 limit it to at most 22 pixels from 0.
            int iconTop = Math.max(y, clipY);
            int iconClipHeight = Math.min(y + iconHeight, clipBottom) - iconTop;
            g.setClip(x, iconTop, com.lorvitor.GameCanvas.paramsCellWidth, Math.min(com.lorvitor.GameCanvas.paramsCellWidth, iconClipHeight));
            // The whole sheet is drawn shifted so the cell at (iconX, iconY) lands at (x, y).
            g.drawImage(com.lorvitor.GameCanvas.paramsImage, x - iconX, y - iconY, Graphics.LEFT | Graphics.TOP);
            x += com.lorvitor.GameCanvas.paramsCellWidth;
        }

        // Centers the text block, e.g. one 10 pixel line in a 24 pixel button starts 7 pixels
        // down.
        y += (h - com.lorvitor.GameCanvas.fontLineHeights[this.fontIndex] * this.lines.length) / 2;
        g.setClip(0, clipY, com.lorvitor.GameCanvas.canvasWidth, clipBottom - clipY);
        g.setColor(selected ? 16777215 : 15393492);
        for (int i = 0; i < this.lines.length; i++) {
            g.drawString(this.lines[i], x, y + i * com.lorvitor.GameCanvas.fontLineHeights[this.fontIndex], Graphics.LEFT | Graphics.TOP);
        }
    }
}
