/*
 * Edits an integer between a minimum and a maximum, through a TextField in the middle with arrows
 * on either side. Left and right keys, or taps on the side strips, step the value. Other keys and
 * middle taps go to the field. Each change passes through adjustValue, which keeps the text a
 * clamped decimal number.
 */
package unnamed;

import com.lorvitor.GameCanvas2;
import com.lorvitor.Main;

import javax.microedition.lcdui.Graphics;

public final class NumberPicker extends ChoiceList {

  private TextField editField;
  private int minValue;
  private int maxValue;

  public NumberPicker(String text, int value, int min, int max) {
    this.label = text;
    this.minValue = min;
    this.maxValue = max;
    // The field length is the longer of min and max written out, plus one, so min -10 and max 100
    // give 4.
    this.editField = new TextField(new StringBuffer().append(value).toString(), Math.max(new StringBuffer().append(min).toString().length(), new StringBuffer().append(max).toString().length()) + 1, false);
    // A single empty choice for the inherited list.
    this.choices = new String[]{""};
  }

  public final void setWidth(int w) {
    super.setWidth(w);
    ((TextField) this.editField).x = GameCanvas2.gridHeight;
    this.editField.setWidth(w - (GameCanvas2.gridHeight << 1));
    this.setHeight(this.editField.getHeight());
  }

  public final void setHeight(int h) {
    super.setHeight(h);
    this.editField.setHeight(h);
  }

  public final String getValue() {
    return this.editField.text;
  }

  public final void onKeyPressed(int keyCode) {
    int action = Main.game.getGameAction(keyCode);
    // Game actions 2 and 5 are the left and right directions.
    if (action == 2) {
      this.adjustValue(-1);
    } else if (action == 5) {
      this.adjustValue(1);
    } else {
      this.editField.onKeyPressed(keyCode);
      // Typed input is reclamped at once, so typing 150 with a maximum of 100 leaves 100.
      this.adjustValue(0);
    }

  }

  public final void onKeyReleased(int keyCode) {
    int action = Main.game.getGameAction(keyCode);
    // Arrow releases are kept from the field, matching onKeyPressed.
    if (action == 2 || action == 5) {
      return;
    }

    this.editField.onKeyReleased(keyCode);
  }

  // Taps on the arrows at either side step the value; the middle goes to the edit field
  public final void onPointerPressed(int x, int y) {
    if (x >= GameCanvas2.gridHeight << 1 && x < this.getWidth() - (GameCanvas2.gridHeight << 1)) {
      this.editField.onPointerPressed(x - ((TextField) this.editField).x, y);
    } else if (x < this.getWidth() / 2) {
      this.adjustValue(-1);
    } else {
      this.adjustValue(1);
    }

  }

  public final void onPointerReleased(int x, int y) {
    // Only middle taps reach the field; the side strips act on press alone.
    if (x >= GameCanvas2.gridHeight << 1 && x < this.getWidth() - (GameCanvas2.gridHeight << 1)) {
      this.editField.onPointerReleased(x - ((TextField) this.editField).x, y);
    }

  }

  public final void paint2(Graphics g, int offsetX, int offsetY, boolean focused) {
    super.paint2(g, offsetX, offsetY, focused);
    this.editField.paintText(g, offsetX + this.x, offsetY + this.y, focused);
    g.setColor(!this.focused && !focused ? -1519969 : -1);
    int y = offsetY + this.y + (this.getHeight() - GameCanvas2.fontHeights[0]) / 2;
    g.drawString(" <", offsetX + this.x, y, 20);
    g.drawString("> ", offsetX + this.x + this.width2, y, 24);
  }

  // Clamps the current value plus delta to [minValue, maxValue]; unparsable text counts as 0
  private void adjustValue(int delta) {
    // Example: text "abc" with delta 1 and minimum 5 gives 0 + 1 = 1, which is raised to 5.
    int n = 0;
    try {
      TextField field;
      n = Integer.parseInt((field = this.editField).text);
    } catch (Exception e) {
    }

    n = Math.max(this.minValue, Math.min(this.maxValue, n + delta));
    this.editField.text = new StringBuffer().append(n).toString();
  }
}
