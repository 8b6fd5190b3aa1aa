/*
 * Single-line text field drawn as a bordered box; selecting it or pressing any key hands text,
 * maxLength and the password flag to overlay.openEditor rather than editing in place. Painting
 * masks password text with asterisks and, while selected, slides the text horizontally to follow
 * the caret.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextFieldItem
        extends Item {
    public String text;
    private int maxLength;
    private boolean password;
    private int scrollOffset = 0;
    private int caret = 0;

    public TextFieldItem(String text, int maxLength, boolean password) {
        System.out.println("Edit " + text);

        this.text = text;
        this.maxLength = maxLength;
        // Caret starts after the last character; text must be non-null here.
        this.caret = text.length();
        this.password = password;
    }

    public final int getKind() {
        return 1;
    }

    public final boolean isFocusable() {
        return true;
    }

    public final int getHeight() {
        return com.lorvitor.GameCanvas.fontLineHeights[0];
    }

    public final String getText() {
        return this.text;
    }

    public final void onKey(int key) {
        com.lorvitor.GameCanvas.overlay.openEditor(this.text, this.maxLength, this.password);
    }

    public final void onSelect(int x) {
        onKey(0);
    }

    public final void paint(Graphics g, int x, int y, boolean selected) {
        y += yOffset;
        g.setColor(selected ? 13414263 : 11308887);
        g.fillRect(x, y, this.itemWidth, com.lorvitor.GameCanvas.fontLineHeights[0]);
        g.setColor(selected ? 16777215 : 12632256);
        g.fillRect(x + 1, y + 1, this.itemWidth - 2, com.lorvitor.GameCanvas.fontLineHeights[0] - 2);
        String t = this.text;
        if (this.password) {
            // mask with as many asterisks as characters, capped at the mask length
            t = t.length() >= "************************".length() ? "************************" : "************************".substring(0, t.length());
        }
        int ww;
        if (selected) {
            // scrollOffset shifts drawing only while selected, so an unselected field shows its
            // start.
            x -= this.scrollOffset;
            // Clamped first, since masking can shorten t below the caret.
            if (this.caret > t.length()) {
                this.caret = t.length();
            }
            // scroll one pixel per paint to keep the caret visible
            int caretX = com.lorvitor.GameCanvas.fonts[0].stringWidth(t.substring(0, this.caret));
            // With the caret 130 pixels in, a 120 pixel item and offset 0, ww is 130, so the
            // offset grows by one per paint until ww drops below 120.
            ww = caretX - this.scrollOffset;
            if (ww >= this.itemWidth) {
                this.scrollOffset += 1;
            } else if (ww < 0) {
                this.scrollOffset -= 1;
            }
        }
        g.setColor(selected ? 0 : 8421504);
        g.drawString(t, x + 1, y, Graphics.LEFT | Graphics.TOP);
    }
}
