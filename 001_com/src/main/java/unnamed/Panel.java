/*
 * Holds a scrollable list of child widgets and routes input to them. The static roots form a stack
 * of top-level panels: paintAll draws them first to last and the pointer dispatchers search them
 * last to first, so later roots lie on top. Each press claims one of four slots that link a
 * pointer id to the touched widget. Drag, long press and release look the widget up by id, and key
 * input uses id 0 for the focused item.
 */
package unnamed;

import com.lorvitor.GameCanvas2;

import javax.microedition.lcdui.Graphics;

public class Panel extends Widget {

  public static Panel[] roots;
  private Widget[] items = null;
  public static ActionListener listener;
  /**
   * Index of the focused item, or -1 for none; widgetAt also moves it to the touched item.
   */
  public int focusIndex = -1;
  public int scrollOffset;
  public int contentHeight;
  public boolean transparent;
  // Widgets currently held by each pointer id
  private static int[] pointerIds = new int[]{-1, -1, -1, -1};
  private static Widget[] pointerTargets = new Widget[]{null, null, null, null};
  /**
   * dragY is the last pointer y of a press or drag. dragDistance sums the scroll moved since the
   * last press and decides whether a release counts as a tap.
   */
  private static int dragY;
  private static int dragDistance;

  public Panel() {
  }

  public void clearItems() {
    this.scrollOffset = 0;
    this.focusIndex = -1;
    if (this.items != null) {
      int length = this.items.length;

      for (int i = 0; i < length; ++i) {
        this.items[i].release();
        this.items[i] = null;
      }

      this.items = null;
    }

  }

  /**
   * Children add their y to this value, so they move up by the scroll offset while the panel's own
   * frame does not.
   */
  public final int getAbsY() {
    return super.getAbsY() - this.scrollOffset;
  }

  public final Widget widgetAt(int x, int y) {
    int xx = this.getAbsX();
    // The panel's own bounds use its unscrolled y.
    int yy = super.getAbsY();
    if (x >= xx && y >= yy && x < xx + this.width2 && y < yy + this.getHeight()) {
      for (int i = this.items.length - 1; i >= 0; --i) {
        Widget result;
        if ((result = this.items[i].widgetAt(x, y)) != null) {
          this.focusIndex = i;
          return result;
        }
      }

      // A transparent panel lets touches on its empty area fall through to lower roots.
      return this.transparent ? null : this;
    } else {
      return null;
    }
  }

  /**
   * Takes the first free slot, or the slot this id already holds; fails only when all four slots
   * belong to other ids.
   */
  private static boolean claimPointer(int id, Widget target) {
    for (int i = 0; i < pointerIds.length; ++i) {
      if (pointerIds[i] == -1 || pointerIds[i] == id) {
        pointerIds[i] = id;
        pointerTargets[i] = target;
        target.focused = true;
        return true;
      }
    }

    return false;
  }

  private static Widget releasePointer(int id, boolean clear) {
    for (int i = 0; i < pointerIds.length; ++i) {
      if (pointerIds[i] == id) {
        Widget result = pointerTargets[i];
        if (clear) {
          pointerIds[i] = -1;
          result.focused = false;
        }

        return result;
      }
    }

    return null;
  }

  public void onKeyPressed(int keyCode) {
    if (this.focusIndex != -1) {
      // Key input borrows pointer id 0, which marks the focused item as pressed.
      claimPointer(0, this.items[this.focusIndex]);
      this.items[this.focusIndex].onKeyPressed(keyCode);
    }

  }

  public void onKeyReleased(int keyCode) {
    if (this.focusIndex != -1) {
      releasePointer(0, true);
      this.items[this.focusIndex].onKeyReleased(keyCode);
    }

  }

  public static boolean dispatchPointerPressed(int id, int x, int y) {
    Widget result;
    for (int i = roots.length - 1; i >= 0; --i) {
      // If the slot claim fails, the search carries on to lower roots.
      if (roots[i].items != null && (result = roots[i].widgetAt(x, y)) != null && claimPointer(id, result)) {
        dragY = y;
        dragDistance = 0;
        result.onPointerPressed(x - result.getAbsX(), y - result.getAbsY());
        return true;
      }
    }

    return false;
  }

  public static boolean dispatchLongPress(int id) {
    // Frees the slot of id, so a following release for that id delivers nothing.
    Widget result = releasePointer(id, true);
    System.out.println(new StringBuffer("Long press ").append(result).toString());
    if (result != null) {
      result.onLongPress();
      return true;
    } else {
      return false;
    }
  }

  // Dragging scrolls the touched panel, or the parent of the touched widget
  public static boolean dispatchPointerDragged(int id, int x, int y) {
    Widget result;
    // The slot stays held, so later drags and the release still find the widget.
    if ((result = releasePointer(id, false)) != null) {
      if (result instanceof Panel) {
        ((Panel) result).scroll(dragY - y);
      } else {
        // Moving the finger up by 10 pixels scrolls the content down by 10.
        result.parent.scroll(dragY - y);
      }

      dragY = y;
      return true;
    } else {
      return false;
    }
  }

  // A release counts as a tap only if the content scrolled less than a quarter cell
  public static boolean dispatchPointerReleased(int id, int x, int y) {
    Widget result = releasePointer(id, true);
    System.out.println(new StringBuffer("Release ").append(result).toString());
    if (result != null) {
      // Example: with gridHeight 32, scrolling 8 pixels or more since the press suppresses the
      // release; the slot is freed either way.
      if (dragDistance < GameCanvas2.gridHeight / 4) {
        result.onPointerReleased(x - result.getAbsX(), y - result.getAbsY());
        return true;
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  public static void paintAll(Graphics g) {
    for (int i = 0; i < roots.length; ++i) {
      roots[i].paint2(g, 0, 0, false);
    }

  }

  public void paint2(Graphics g, int offsetX, int offsetY, boolean focused) {
    if (this.items == null) {
      return;
    }

    int x = offsetX + this.x;
    int y = offsetY + this.y;
    y -= this.scrollOffset;

    for (int i = 0; i < this.items.length; ++i) {
      Widget item;
      // Only items within the visible scroll range are drawn
      if ((item = this.items[i]).y + item.getHeight() >= this.scrollOffset && item.y - this.scrollOffset < this.getHeight()) {
        // The clip is reset for each item to the panel's visible area, because items may change
        // it.
        g.setClip(x, y + this.scrollOffset, this.width2, this.getHeight());
        g.setColor(-16777216);
        item.paint2(g, x, y, this.focusIndex == i);
      }
    }

  }

  public final int findPrevFocusable() {
    for (int i = this.focusIndex - 1; i >= 0; --i) {
      if (this.items[i].isFocusable()) {
        return i;
      }
    }

    return -1;
  }

  public final int findNextFocusable() {
    // The search starts at focusIndex + 1, so from -1 it begins at item 0; it returns -1 when no
    // focusable item follows.
    for (int i = this.focusIndex + 1; i < this.items.length; ++i) {
      if (this.items[i].isFocusable()) {
        return i;
      }
    }

    return -1;
  }

  public void scroll(int delta) {
    int previousOffset = this.scrollOffset;
    this.scrollOffset += delta;
    if (this.scrollOffset < 0) {
      this.scrollOffset = 0;
    }

    if (this.items == null) {
      return;
    }

    // Example: content 300, height 100, offset 180 and delta 50 give 230, which is cut to 200, and
    // dragDistance grows by 20.
    if (this.scrollOffset > this.contentHeight - this.getHeight()) {
      this.scrollOffset = this.contentHeight - this.getHeight();
    }

    dragDistance += Math.abs(previousOffset - this.scrollOffset);
  }

  public final void focusByLabel(String label) {
    for (int i = 0; i < this.items.length; ++i) {
      // Compares references, so only the same String instance matches, unlike findItem.
      if (this.items[i].label == label) {
        this.focusIndex = i;
        return;
      }
    }

  }

  public final void setBounds(int w, int h) {
    super.setBounds(w, h);
    // Content height starts equal to the visible height, which allows no scrolling until
    // contentHeight is raised.
    this.contentHeight = h;
  }

  public final Widget[] getItems() {
    return this.items;
  }

  public final void setItems(Widget[] items) {
    // Parent links let getAbsX and getAbsY walk up to the root.
    for (int i = 0; i < items.length; ++i) {
      items[i].parent = this;
    }

    this.items = items;
  }

  // Searches nested panels too
  public final Widget findItem(String label) {
    if (this.items == null) {
      return null;
    } else {
      for (int i = 0; i < this.items.length; ++i) {
        // Depth first and compared with equals; the first match in item order wins.
        if (this.items[i].label.equals(label)) {
          return this.items[i];
        }

        if (this.items[i] instanceof Panel) {
          Widget result;
          if ((result = ((Panel) this.items[i]).findItem(label)) != null) {
            return result;
          }
        }
      }

      return null;
    }
  }
}
