/*
 * Non-focusable block of wrapped text in a chosen font and color, optionally beside an icon cell
 * from the shared params image. Wrapping happens once in the constructor against itemWidth, so any
 * width must be set before wrapText runs. Paint centers the lines within the height, which an icon
 * can raise to the cell width; there is no background fill or two-line minimum.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextItem
        extends Item {
    private String[] lines;
    private int fontIndex;
    private int color;
    private int iconX;
    private int iconY;

    public TextItem(String label) {
        this.iconX = -1;
        // fontIndex is still 0 here, so font 0 is used.
        this.lines = com.lorvitor.DialogScreen.wrapText(this.fontIndex, label, this.itemWidth - 2);
        this.color = 15393492;
    }

    public TextItem(int fontIndex, String label) {
        this.iconX = -1;
        this.fontIndex = fontIndex;
        this.lines = com.lorvitor.DialogScreen.wrapText(fontIndex, label, this.itemWidth - 2);
        this.color = 15393492;
    }

    public TextItem(String label, int icon) {
        this.iconX = -1;
        this.lines = com.lorvitor.DialogScreen.wrapText(this.fontIndex, label, this.itemWidth - 2);
        this.color = 15393492;
    }

    public TextItem(int fontIndex, String label, int color) {
        this.iconX = -1;
        this.fontIndex = fontIndex;
        this.lines = com.lorvitor.DialogScreen.wrapText(fontIndex, label, this.itemWidth - 2);
        this.color = color;
    }

    public TextItem(String label, int color, int width) {
        this.iconX = -1;
        // Overrides the inherited width before wrapping, since wrapText reads itemWidth.
        this.itemWidth = width;
        this.lines = com.lorvitor.DialogScreen.wrapText(this.fontIndex, label, this.itemWidth - 2);
        this.color = color;
    }

    public TextItem(int fontIndex, String label, int color, int icon) {
        this.iconX = -1;
        this.fontIndex = fontIndex;
        // Reserves a fixed 32 pixels plus a 2 pixel margin for the icon.
        this.lines = com.lorvitor.DialogScreen.wrapText(fontIndex, label, this.itemWidth - 32 - 2);
        this.color = color;
        this.iconX = com.lorvitor.GameScreen.slotColumnX(icon);
        this.iconY = com.lorvitor.GameScreen.slotRowY(icon);
        System.out.println("Icon pos " + this.iconX + " " + this.iconY);
    }

    public final int getKind() {
        return 0;
    }

    public final int getHeight() {
        // A single empty line acts as a spacer half a line tall.
        if (this.lines.length == 1 && this.lines[0].length() == 0) {
            return com.lorvitor.GameCanvas.fontLineHeights[this.fontIndex] / 2;
        }
        int h = com.lorvitor.GameCanvas.fontLineHeights[this.fontIndex] * this.lines.length;
        // One 10 pixel line beside a 32 pixel cell gives 32, and paint then starts the text 11
        // pixels down.
        if (this.iconX != -1) {
            if (h < com.lorvitor.GameCanvas.paramsCellWidth) {
                h = com.lorvitor.GameCanvas.paramsCellWidth;
            }
        }
        return h;
    }

    public final void paint(Graphics g, int x, int y, boolean selected) {
        y += yOffset;

        int clipY = g.getClipY();
        int clipBottom = clipY + g.getClipHeight();

        int h = getHeight();
        if (iconX != -1) {
            // clip to a single cell of the icon sheet
            int iconHeight = Math.min(h, 32);
            // Icon clip is the overlap of the 32 pixel icon band and the incoming clip; the sheet
            // is drawn offset so only the cell at (iconX, iconY) shows.
            int iconTop = Math.max(y, clipY);
            int iconClipHeight = Math.min(y + iconHeight, clipBottom) - iconTop;
            g.setClip(x, iconTop, com.lorvitor.GameCanvas.paramsCellWidth, Math.min(com.lorvitor.GameCanvas.paramsCellWidth, iconClipHeight));
            g.drawImage(com.lorvitor.GameCanvas.paramsImage, x - iconX, y - iconY, Graphics.LEFT | Graphics.TOP);
            x += com.lorvitor.GameCanvas.paramsCellWidth;
        }
        y += (h - com.lorvitor.GameCanvas.fontLineHeights[this.fontIndex] * this.lines.length) / 2;
        // Restores full canvas width over the original band before drawing text.
        g.setClip(0, clipY, com.lorvitor.GameCanvas.canvasWidth, clipBottom - clipY);
        g.setColor(this.color);
        for (int i = 0; i < this.lines.length; i++) {
            g.drawString(this.lines[i], x, y + i * com.lorvitor.GameCanvas.fontLineHeights[this.fontIndex], Graphics.LEFT | Graphics.TOP);
        }
    }
}
