/*
 * Wraps an ImageSprite as a widget. It is one cell square for type 17, sized from the image once
 * loaded for type 24, or sized by the caller for a given Image.
 */
package unnamed;

import com.lorvitor.GameCanvas2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconWidget extends Widget {

  private ImageSprite sprite;

  public IconWidget(int id, boolean cellSized) {
    this(cellSized ? 17 : 24, id);
  }

  private IconWidget(int type, int id) {
    this.sprite = new ImageSprite(type, id);
    if (type == 17) {
      this.setBounds(GameCanvas2.gridHeight, GameCanvas2.gridHeight);
    }

  }

  public IconWidget(Image image, int normal, int pressed, int w, int h) {
    this.sprite = new ImageSprite(image, normal, pressed, w, h);
    this.width2 = w;
    this.setHeight(h);
  }

  /**
   * Called by Panel.clearItems; passes the release on to the sprite.
   */
  public final void release() {
    this.sprite.release();
  }

  public final void paint2(Graphics g, int offsetX, int offsetY, boolean focused) {
    // Size is taken from the image once it has been loaded
    if (this.getHeight() == 0 && this.sprite.group == 24 && this.sprite.image != null) {
      this.setBounds(this.sprite.image.getWidth(), this.sprite.image.getHeight());
      GameCanvas2.menu.setMenuWidth(Math.max(this.width2, GameCanvas2.menu.dialogMenu.getWidth()));
      GameCanvas2.menu.layout();
    }

    this.sprite.paint(g, offsetX + this.x, offsetY + this.y, focused);
  }
}
