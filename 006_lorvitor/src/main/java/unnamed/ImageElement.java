package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One cell of an image, shown only. */
public class ImageElement extends UiElement {

  private Image image;
  private int srcX;
  private int srcY;

  public ImageElement(Image image, int srcX, int srcY, int w, int h) {
    super(null, null);
    this.image = image;
    this.srcX = srcX;
    this.srcY = srcY;
    this.width = w;
    this.height = h;
  }

  final void paint(Graphics g) {
    // The clip shows the cell at srcX, srcY of the image.
    g.setClip(x, y, width, height);
    g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
  }
}
