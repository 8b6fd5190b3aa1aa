/*
 * Draws one cell of a 64x64 map as a loaded image frame, outlined when focused, with a pulsing
 * square at the selected creature. computeScroll sets the shared static offsets that the
 * constructor, packPosition and paint read. Paint reloads the frame whenever those offsets no
 * longer match the cell stored for its slot.
 */
package unnamed;

import com.lorvitor.Creature;
import com.lorvitor.GameCanvas;
import com.lorvitor.GameCanvas2;

import javax.microedition.lcdui.Graphics;

public final class CellCursor extends ImageSprite {
  /**
   * Local slot in the visible window; cellX and cellY hold the map cell whose frame is loaded for
   * that slot.
   */
  private int originY;
  private int originX;
  /**
   * True once onLoaded has run for the current frame; cleared when paint reloads the frame.
   */
  private boolean highlighted;
  public static int offsetX2;
  public static int offsetY;
  private int cellX;
  private int cellY;

  // Centers a cellsW x cellsH window on (x, y) within the 64x64 map; returns the local row, writes the local column to out[0]
  public static int computeScroll(int x, int y, int cellsW, int cellsH, int[] out) {
    // Example with cellsW 5: x 1000 gives (1000 - 32) / 16 = 60, which is above 58, so the offset
    // becomes 59 and out[0] is 62 - 59 = 3.
    if ((offsetX2 = (x - (cellsW / 2 << 4)) / 16) < 0) {
      offsetX2 = 0;
    } else if (offsetX2 > 63 - cellsW) {
      offsetX2 = 64 - cellsW;
    }

    out[0] = x / 16 - offsetX2;
    if ((offsetY = (y - (cellsH / 2 << 4)) / 16) < 0) {
      offsetY = 0;
    } else if (offsetY > 63 - cellsH) {
      offsetY = 64 - cellsH;
    }

    return y / 16 - offsetY;
  }

  public CellCursor(int x, int y) {
    super(31, packPosition(x, y));
    this.cellX = x + offsetX2;
    this.cellY = y + offsetY;
    this.originX = x;
    this.originY = y;
  }

  public final void paint(Graphics g, int x, int y, boolean focused) {
    // The map window scrolled: reload the frame for the new cell
    if (this.cellX != this.originX + offsetX2 || this.cellY != this.originY + offsetY) {
      this.cellX = this.originX + offsetX2;
      this.cellY = this.originY + offsetY;
      this.release();
      this.setFrame(31, packPosition(this.originX, this.originY));
      this.highlighted = false;
    }

    if (!this.highlighted) {
      focused = false;
    }

    super.paint(g, x, y, focused);
    // One sixteenth of the cell's width, used as the outline thickness and as the size of one tile
    // inside the cell.
    int s = this.width / 16;
    if (focused) {
      g.setColor(-2312593);
      g.fillRect(x, y, this.width, s);
      g.fillRect(x, y + this.height - s, this.width, s);
      g.fillRect(x, y + s, s, this.height - (s << 1));
      g.fillRect(x + this.width - s, y + s, s, this.height - (s << 1));
      g.setColor(-16777216);
    }

    // Position of the selected creature inside this cell
    int px = (GameCanvas.mapOffsetX + ((Creature) GameCanvas.selectedSprite).getX() / GameCanvas2.gridWidth - (this.cellX << 4)) * s;
    int py = (GameCanvas.mapOffsetY + ((Creature) GameCanvas.selectedSprite).getY() / GameCanvas2.gridWidth - (this.cellY << 4)) * s;
    int pulse;
    // Nothing is drawn when the creature lies more than one tile outside this cell.
    if (px < -s || py < -s || px >= this.width + s || py >= this.height + s) {
      return;
    }

    int x2 = x + px;
    int y2 = y + py;
    // Triangle wave from 0 to 255 and back over about 1022 ms; at pulse 255 the outline is black
    // and the fill is bright green.
    pulse = (int) Math.abs((System.currentTimeMillis() / 2L) % 511L - 255L);
    g.setColor(255 - pulse, 255 - pulse, 255 - pulse);
    g.fillRect(x2 - 1, y2 - 1, s + 2, s + 2);
    g.setColor(0, pulse, 0);
    g.fillRect(x2, y2, s, s);
    return;
  }

  public final void onLoaded(int width, int height, Object background) {
    super.onLoaded(width, height, background);
    this.highlighted = true;
  }

  // Encodes the map cell as column | row << 12
  private static final int packPosition(int x, int y) {
    // Example: offsets 59 and 10 with local slot (3, 2) give 62 | 12 << 12 = 49214.
    return offsetX2 + x & '\uffff' | (offsetY + y & '\uffff') << 12;
  }
}
