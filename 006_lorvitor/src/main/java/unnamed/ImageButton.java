package unnamed;

import javax.microedition.lcdui.Image;

/** A cell of an image that reports a tap to UiManager.listener. */
public final class ImageButton extends ImageElement {

  private ImageButton(Image image, int srcX, int srcY, int w, int h) {
    super(image, srcX, srcY, w, h);
  }

  public static ImageButton create(String name, Image image, int srcX, int srcY, int w, int h) {
    ImageButton b = new ImageButton(image, srcX, srcY, w, h);
    b.name = name;
    return b;
  }
}
