/*
 * Single-line text widget that shows its text, or asterisks when masked, in a boxed field and
 * hands real editing to GameCanvas2.menu.showTextBox on any key or pointer release. Left and right
 * actions only move a character cursor. Painting scrolls the field so the pixel position of that
 * cursor stays in view.
 */
package unnamed;

import com.lorvitor.GameCanvas2;
import com.lorvitor.Main;

import javax.microedition.lcdui.Graphics;

public final class TextField extends Widget {
    public String text;

    private int maxLength;
    private boolean masked;
    /**
     * Horizontal scroll in pixels, adjusted while painting with focus.
     */
    private int scrollX=0;
    /**
     * Character index, capped at the shown text length when painted.
     */
    private int cursor=0;

    /**
     * Starts with an empty label; the first argument is the initial text.
     */
    public TextField(String label, int maxStrLen, boolean masked) {
        this("", label, maxStrLen, masked);
    }

    /**
     * The second argument is the initial text, and the cursor starts after its last character.
     */
    public TextField(String label, String label2, int maxStrLen, boolean masked) {
        System.out.println("Edit " + label2);
        this.label = label;
        this.text = label2;
        maxLength = maxStrLen;
        cursor = label2.length();
        this.masked = masked;
    }

    public final int findPrevIndex() {
        return 1;
    }

    public final boolean isFocusable() {
        return true;
    }

    public final void setWidth(int i) {
        super.setWidth(i);
        // The height is always the font height plus gridHeight/4, whatever width is set.
        setHeight(GameCanvas2.fontHeights[0] + GameCanvas2.gridHeight / 4);
    }

    public final String getValue() {
        return text;
    }

    public final void onKeyPressed(int i) {
        i = Main.game.getGameAction(i);
        // Moving left stops at 0; moving right has no limit here, but paintText caps it to the
        // text length.
        if (i == 2 && cursor > 0) {
            cursor--;
            return;
        }
        if (i == 5) {
            cursor++;
            return;
        }
    }

    public final void onKeyReleased(int i) {
        // Any key release opens the text box, whatever the key code.
        GameCanvas2.menu.showTextBox(this, text, maxLength, masked);
    }

    public final void onPointerReleased(int i, int j) {
        onKeyReleased(0);
    }

    public final void paint2(Graphics g, int px, int py, boolean focus) {
        super.paint2(g, px, py, focus);
        paintText(g, px, py, focus);
    }

    public final void paintText(Graphics g, int i, int j, boolean focus) {
        i += x;
        j += y + (getHeight() - GameCanvas2.fontHeights[0]) / 2;

        // An outer box is drawn, then a fill 1 pixel inside it: white when focused, grey
        // otherwise.
        g.setColor(focus ? 0xffffffff : 0xffe8ce9f);
        g.fillRect(i, j, width2, GameCanvas2.fontHeights[0]);
        g.setColor(focus ? 0xffffffff : 0xffc0c0c0);
        g.fillRect(i + 1, j + 1, width2 - 2, GameCanvas2.fontHeights[0] - 2);
        g.setFont(GameCanvas2.fonts[0]);

        String s, s1;
        boolean mask = masked;
        s = text;
        s1 = "";
        if (mask) {
            // One asterisk per character up to 24, so "secret" shows 6, and longer text always
            // shows 24.
            if (s.length() < 24) {
                s1 = "************************".substring(0, s.length());
            } else {
                s1 = "************************";
            }
        } else {
            s1 = s;
        }
        s = s1;

        if (focus) {
            i -= scrollX;
            if (cursor > s.length()) {
                cursor = s.length();
            }
            // keep the cursor position inside the visible field
            int w = GameCanvas2.fonts[0].stringWidth(s.substring(0, cursor));
            // Steps scrollX one pixel at a time until the cursor's pixel x lies in [scrollX,
            // scrollX + width2); for example, w 130, width2 100 and scrollX 0 end at 31. The width
            // is measured on the shown string, so asterisks count when the field is masked.
            while (w - scrollX >= width2) {
                scrollX++;
            }
            while (w - scrollX < 0) {
                scrollX--;
            }
            System.currentTimeMillis();
        }
        // The text is black when focused and grey otherwise, drawn 1 pixel in from the left edge.
        g.setColor(focus ? 0xff000000 : 0xff808080);
        g.drawString(s, i + 1, j, Graphics.TOP | Graphics.LEFT);
    }
}
