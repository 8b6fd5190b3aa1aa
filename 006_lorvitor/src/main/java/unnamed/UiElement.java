package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An item of the HUD or a row of a dialog. A row with a name can be chosen; a row without one is
 * text only.
 */
public class UiElement {

  public String name;
  /** The shown text: a caption, or the value of an input */
  public String text;
  /** 0: no input; 1: a text input; 2: a password input */
  public int input;
  /** The values of a picker, or null */
  public String[] choices;
  public int selected;
  int x;
  int y;
  int width;
  int height;

  public UiElement(String name, String text) {
    this.name = name;
    this.text = text;
  }

  public final void setPosition(int px, int py) {
    this.x = px;
    this.y = py;
  }

  // The bounds are half-open, so a point on the right or bottom edge misses.
  final boolean contains(int px, int py) {
    return px >= x && py >= y && px < x + width && py < y + height;
  }

  void paint(Graphics g) {
  }
}
