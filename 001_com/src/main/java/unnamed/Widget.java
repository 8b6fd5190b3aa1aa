/*
 * Base for all widgets: a position relative to the parent panel, a size, a label used for lookups,
 * and a focused flag that Panel's pointer slots set. Every input hook does nothing by default.
 * Because isFocusable returns false, a plain Widget is never hit by widgetAt.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget {

  public int x;
  public int y;
  protected int width2;
  protected int height2;
  public String label;
  public boolean focused;
  /**
   * Null for a root; getAbsX and getAbsY add up positions along this chain.
   */
  public Panel parent;

  public Widget() {
    this.label = "";
  }

  public void release() {
  }

  public int findPrevIndex() {
    return -1;
  }

  /**
   * Subclasses return true to receive touches and keyboard focus.
   */
  public boolean isFocusable() {
    return false;
  }

  public final void setPosition(int px, int py) {
    this.x = px;
    this.y = py;
  }

  /**
   * Width goes first because subclasses such as LabelWidget derive a height in setWidth, and
   * setHeight then overrides it.
   */
  public void setBounds(int w, int h) {
    this.setWidth(w);
    this.setHeight(h);
  }

  public final int getWidth() {
    return this.width2;
  }

  public void setWidth(int w) {
    this.width2 = w;
  }

  public final int getHeight() {
    return this.height2;
  }

  public void setHeight(int h) {
    this.height2 = h;
  }

  public String getValue() {
    return null;
  }

  public final int getAbsX() {
    // Recursive: a widget at x 10 in a panel at x 40, inside a root at x 5, is at 55.
    return this.parent != null ? this.x + this.parent.getAbsX() : this.x;
  }

  public int getAbsY() {
    return this.parent != null ? this.y + this.parent.getAbsY() : this.y;
  }

  // Returns this widget if the absolute point lies inside it
  public Widget widgetAt(int x, int y) {
    if (!this.isFocusable()) {
      return null;
    } else {
      int xx = this.getAbsX();
      int yy = this.getAbsY();
      return x >= xx && y >= yy && x < xx + this.width2 && y < yy + this.height2 ? this : null;
    }
  }

  public void onKeyPressed(int keyCode) {
  }

  public void onKeyReleased(int keyCode) {
  }

  public void onPointerPressed(int x, int y) {
  }

  public void onLongPress() {
  }

  public void onPointerReleased(int x, int y) {
  }

  public void paint2(Graphics g, int offsetX, int offsetY, boolean focused) {
    // The default paint only fills the bounds with the highlight color when focused.
    if (focused) {
      g.setColor(-2312593);
      g.fillRect(offsetX + this.x, offsetY + this.y, this.width2, this.height2);
    }

  }
}
