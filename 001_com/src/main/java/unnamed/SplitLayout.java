/*
 * Lays out child widgets in a row, giving each a width from its weight and all of them the height
 * of the tallest. The factories build an icon one cell wide followed by one or two labels.
 */
package unnamed;

import com.lorvitor.GameCanvas2;

import javax.microedition.lcdui.Graphics;

public final class SplitLayout extends Widget {

  private Widget[] children;
  private int[] sizes;

  public static SplitLayout createIconLabel(int icon, String text, int color) {
    IconWidget iconWidget = new IconWidget(icon, true);
    LabelWidget textLabel;
    (textLabel = new LabelWidget(text, -1, 0)).selectedColor = -1;
    // The label takes all the width left after the icon.
    return new SplitLayout(new Widget[]{iconWidget, textLabel}, new int[]{GameCanvas2.gridHeight, -100});
  }

  public static SplitLayout createIconTwoLabels(int icon, String text1, String text2, int color) {
    IconWidget iconWidget = new IconWidget(icon, true);
    LabelWidget firstLabel;
    (firstLabel = new LabelWidget(text1, -1, 0)).selectedColor = -1;
    LabelWidget secondLabel;
    (secondLabel = new LabelWidget(text2, -1, 0)).selectedColor = -1;
    return new SplitLayout(new Widget[]{iconWidget, firstLabel, secondLabel}, new int[]{GameCanvas2.gridHeight, -100, GameCanvas2.gridHeight * 3 / 2});
  }

  // Positive weights are fixed widths, negative ones are percentages of the remaining width
  public SplitLayout(Widget[] children, int[] weights) {
    this.children = children;
    this.sizes = weights;
  }

  public final void setWidth(int w) {
    super.setWidth(w);
    int width2 = this.sizes.length;
    int[] sizes = new int[width2];
    int n = w;

    int i;
    for (i = 0; i < sizes.length; ++i) {
      // First pass: fixed widths are handed out and subtracted from what remains.
      if (this.sizes[i] > 0) {
        sizes[i] = this.sizes[i];
        n -= this.sizes[i];
      }
    }

    for (i = 0; i < sizes.length; ++i) {
      if (this.sizes[i] < 0) {
        // Example: width 200, gridHeight 32 and weights {32, -100, 48} leave 120, so the middle
        // child gets 120 * 100 / 100 = 120.
        sizes[i] = -n * this.sizes[i] / 100;
      }
    }

    int offsetX = 0;
    width2 = 0;

    // Children are placed left to right; sizes must have an entry for every child.
    for (i = 0; i < this.children.length; ++i) {
      this.children[i].setPosition(offsetX, 0);
      this.children[i].setWidth(sizes[i]);
      width2 = Math.max(width2, this.children[i].getHeight());
      offsetX += sizes[i];
    }

    this.setHeight(width2);

    // Every child is stretched to the row height, which lets labels center their text.
    for (i = 0; i < this.children.length; ++i) {
      this.children[i].setHeight(width2);
    }

  }

  public final void paint2(Graphics g, int offsetX, int offsetY, boolean focused) {
    int x = offsetX + this.x;
    int y = offsetY + this.y;

    for (int i = 0; i < this.children.length; ++i) {
      this.children[i].paint2(g, x, y, focused);
    }

  }
}
