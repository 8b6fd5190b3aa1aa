/*
 * ChoiceList shown as one horizontal row of colour swatches, one per colors entry; the selection
 * counts over the colours, not over choices.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorSelector extends ChoiceList {
    private int[] colors;

    public ColorSelector(String label, String[] choices, int[] colors) {
        this.choices = choices;
        this.colors = colors;
        this.label = label;
    }

    public final void setWidth(int i) {
        // Here itemHeight is the width of a swatch: the width is split evenly, so 200 over 6
        // colours gives 33 and the 2 pixels left over stay empty.
        itemHeight = i / colors.length;
        super.setWidth(i);
    }


    public final void paint2(Graphics g, int i, int j, boolean focus) {
        super.clampSelection(focus);
        i += x;
        j += y;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Clips to the part of the widget inside the current clip; the old clip is restored after
        // drawing.
        int left = Math.max(i, clipX);
        int top = Math.max(j, clipY);
        int right = Math.min(i + width2, clipX + clipW);
        int bottom = Math.min(j + getHeight(), clipY + clipH);
        g.setClip(left, top, right - left, bottom - top);

        for (int index = 0; index < colors.length; index++) {
            if (selected[0] == index) {
                // The white backing shows only as a 2-pixel frame around the inset swatch, which
                // marks the selection.
                g.setColor(0xffffffff);
                g.fillRect(i + index * itemHeight, j, itemHeight, getHeight());
            }
            // Alpha is forced to opaque whatever the colour value holds.
            g.setColor(0xff000000 | colors[index]);
            g.fillRect(i + index * itemHeight + 2, j + 2, itemHeight - 4, getHeight() - 4);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    protected final int getCount() {
        return colors.length;
    }
}
