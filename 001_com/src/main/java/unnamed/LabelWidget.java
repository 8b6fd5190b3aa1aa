/*
 * Draws wrapped text in one font, clipped to its bounds and centered vertically. setWidth wraps
 * the text and sets the height to fit. It must run before paint2, which reads the wrapped lines;
 * it can be called directly or through setText or setBounds.
 */
package unnamed;

import com.lorvitor.GameCanvas2;
import com.lorvitor.MenuScreen;

import javax.microedition.lcdui.Graphics;

public final class LabelWidget extends Widget {

  /**
   * Graphics anchor bits for horizontal placement: 4 is left, and bit 1 centers the text on the
   * widget's middle.
   */
  public int alignment;
  public String[] lines;
  private String text;
  private int fontIndex;
  public int normalColor;
  public int selectedColor;

  public LabelWidget(String text, int categoryIndex) {
    this(text, categoryIndex, 0);
  }

  public LabelWidget(String text, int categoryIndex, int fontIndex) {
    this.alignment = 4;
    this.text = text;
    // The second argument is used as the color for both states.
    this.normalColor = categoryIndex;
    this.selectedColor = categoryIndex;
    this.fontIndex = fontIndex;
  }

  public final void setWidth(int w) {
    super.setWidth(w);
    this.lines = MenuScreen.wrapText(this.fontIndex, this.text, this.width2 - 2);
    this.setHeight(GameCanvas2.fontHeights[this.fontIndex] * this.lines.length);
  }

  public final void setText(String text) {
    this.text = text;
    this.setWidth(this.width2);
  }

  public final void paint2(Graphics g, int offsetX, int offsetY, boolean focused) {
    int x = offsetX + this.x;
    int y = offsetY + this.y;
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    int nx = Math.max(x, cx);
    int ny = Math.max(y, cy);
    // The clip becomes the overlap of the current clip and the widget, and is restored after
    // drawing.
    g.setClip(nx, ny, Math.min(x + this.width2, cx + cw) - nx, Math.min(y + this.getHeight(), cy + ch) - ny);
    g.setColor(focused ? this.selectedColor : this.normalColor);
    g.setFont(GameCanvas2.fonts[this.fontIndex]);
    if ((this.alignment & 1) != 0) {
      x += this.width2 / 2;
    }
    // Example: a height of 30 with two 12-pixel lines starts the text 3 pixels down.
    y += (this.height2 - GameCanvas2.fontHeights[this.fontIndex] * this.lines.length) / 2;

    for (int i = 0; i < this.lines.length; ++i) {
      g.drawString(this.lines[i], x, y + i * GameCanvas2.fontHeights[this.fontIndex], 16 | this.alignment);
    }

    g.setClip(cx, cy, cw, ch);
  }
}
