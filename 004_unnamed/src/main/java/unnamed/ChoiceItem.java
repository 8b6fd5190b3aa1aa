/*
 * Left/right selector showing one caption at a time from wrapped value/caption pairs, with arrows
 * at both edges. Key presses and pointer taps move index within the pairs and notify the overlay
 * through sendResult, true for a step right and false for a step left; getText exposes the value
 * half of the current pair.
 */
package unnamed;

import com.lorvitor.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ChoiceItem
        extends Item {
    // pairs: value at even index, caption at the following odd index
    private String[] lines;

    private int index;

    public ChoiceItem(String text, int index) {
        lines = com.lorvitor.DialogScreen.wrapText(0, text, 10000);
        this.index = index;
    }

    public final int getKind() {
        return 3;
    }

    public final boolean isFocusable() {
        return true;
    }

    public final int getHeight() {
        return com.lorvitor.GameCanvas.fontLineHeights[0] + 4;
    }

    public final String getText() {
        return this.lines[this.index << 1];
    }

    public final void onKey(int key) {
        // Stays -1 if the lookup throws, so neither branch runs.
        int gameAction = -1;
        try {
            gameAction = Main.gameCanvas.getGameAction(key);
        } catch (Exception e) {
            System.out.println("Cannot get gameAction.");
        }
        if (gameAction == Canvas.RIGHT) {
            // Six lines hold three pairs, so index tops out at 2; at either end the key is ignored
            // and no result is sent.
            if (this.index < this.lines.length / 2 - 1) {
                this.index++;
                com.lorvitor.GameCanvas.overlay.sendResult(true);
                return;
            }
        } else if (gameAction == Canvas.LEFT && this.index > 0) {
            this.index--;
            com.lorvitor.GameCanvas.overlay.sendResult(false);
            return;
        }
    }

    public final void onSelect(int x) {
        // Taps in the left half become KEY_NUM4, the rest KEY_NUM6, relying on getGameAction
        // mapping them to LEFT and RIGHT.
        if ((x = x < this.itemWidth / 2 ? 1 : 0) != 0) {
            onKey(Canvas.KEY_NUM4);
        } else {
            onKey(Canvas.KEY_NUM6);
        }
        return;
    }

    public final void paint(Graphics g, int x, int y, boolean selected) {
        y += yOffset;
        // Replaces the clip set by the list, so this item is not confined to the list's rectangle.
        g.setClip(0, 0, com.lorvitor.GameCanvas.canvasWidth, com.lorvitor.GameCanvas.canvasHeight);
        g.setColor(selected ? 13414263 : 11308887);
        g.fillRect(x, y, this.itemWidth, com.lorvitor.GameCanvas.fontLineHeights[0] + 4);
        g.setColor(selected ? 16777215 : 15393492);
        y += 4;
        g.drawString(this.lines[(this.index << 1) + 1], x + this.itemWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
        g.drawString("<", x, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(">", x + this.itemWidth, y, Graphics.RIGHT | Graphics.TOP);
    }

}
