/*
 * Cycles through a fixed list of named choices and shows the selected entry's display text
 * centered between "<" and ">" arrows. The constructors fill the inherited choices and selected
 * arrays. A tap on either half steps the index and reports action -2 to Panel.listener.
 */
package unnamed;

import com.lorvitor.GameCanvas2;
import com.lorvitor.MenuScreen;

import javax.microedition.lcdui.Graphics;

public final class ChoicePicker extends ChoiceList {

  /**
   * Display text for each choice, parallel to the inherited choices array of keys.
   */
  private String[] values;
  private LabelWidget valueLabel;

  // choicesStr holds alternating key and display text pairs
  public ChoicePicker(String label, String choicesStr, int selectedIndex) {
    this.label = label;
    String[] parts = MenuScreen.wrapText(0, choicesStr, 10000);
    // An odd trailing part is dropped, so five parts give two entries.
    this.values = new String[parts.length >> 1];
    this.choices = new String[this.values.length];

    int i;
    for (i = 0; i < this.values.length; ++i) {
      this.choices[i] = parts[i << 1];
      this.values[i] = parts[(i << 1) + 1];
    }

    this.valueLabel = new LabelWidget("", -1519969, 0);
    this.valueLabel.selectedColor = -1;
    this.valueLabel.alignment = 1;
    this.selected[0] = selectedIndex;
  }

  public ChoicePicker(String choicesStr, int selectedIndex) {
    this("", choicesStr, selectedIndex);
  }

  public ChoicePicker(String choicesStr, String selectedValue) {
    this("", choicesStr, 0);
    String target = selectedValue;
    ChoicePicker self = this;

    // Selects the first choice whose key equals selectedValue; with no match the index stays 0.
    for (int i = 0; i < self.choices.length; ++i) {
      if (self.choices[i].equals(target)) {
        self.selected[0] = i;
        return;
      }
    }

  }

  public final void setWidth(int w) {
    super.setWidth(w);
    // The value label is inset one cell from each side, which leaves room for the arrows.
    this.valueLabel.x = GameCanvas2.gridHeight;
    this.valueLabel.setWidth(w - (GameCanvas2.gridHeight << 1));
    this.setHeight(this.valueLabel.getHeight() + GameCanvas2.gridHeight / 4);
    this.valueLabel.y = GameCanvas2.gridHeight / 8;
  }

  public final void setHeight(int h) {
    super.setHeight(h);
    this.valueLabel.setHeight(h);
  }

  public final void onPointerPressed(int x, int y) {
  }

  /**
   * Taps act on release only. The index stops at either end without wrapping, and the listener
   * hears nothing when the index cannot move.
   */
  public final void onPointerReleased(int x, int y) {
    if (x < this.getWidth() / 2) {
      if (this.selected[0] > 0) {
        this.selected[0]--;
        Panel.listener.onAction(this, -2);
      }
    } else if (this.selected[0] < this.getCount() - 1) {
      this.selected[0]++;
      Panel.listener.onAction(this, -2);
    }

  }

  public final void paint2(Graphics g, int offsetX, int offsetY, boolean focused) {
    super.paint2(g, offsetX, offsetY, focused);
    this.valueLabel.normalColor = !this.focused && !focused ? -1519969 : -1;
    // The label is refilled and rewrapped on every paint, so the shown text follows selected[0].
    this.valueLabel.setText(this.values[this.selected[0]]);
    this.valueLabel.paint2(g, offsetX + this.x, offsetY + this.y, focused);
    int y = offsetY + this.y + this.valueLabel.y;
    g.drawString(" <", offsetX + this.x, y, 20);
    g.drawString("> ", offsetX + this.x + this.width2, y, 24);
  }
}
