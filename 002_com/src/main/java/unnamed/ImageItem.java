/*
 * Shows one image requested from ResourceLoader with this item as listener; until onLoad stores
 * it, paint draws nothing and the item keeps height 0 and the menu width, after which both take
 * the image's size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends Item implements com.lorvitor.ImageListener
{
	private Image image;
	
	public ImageItem(int imageId)
	{
		com.lorvitor.ResourceLoader.requestLoad(24, imageId, imageId, this);
	}
	
	public final void paint(Graphics graphics, int originX, int originY, boolean isSelected)
	{
		if (image == null) {
			return;
		}
		originX += 0;
		originY += y;
		int clipTop;
		int clipBottom = (clipTop = graphics.getClipY()) + graphics.getClipHeight();
		// Clips to the part of the item inside the caller's vertical clip; anchor 20 places the
		// image by its top-left corner.
		graphics.setClip(originX, Math.max(originY, clipTop), width, Math.min(clipBottom, originY + height) - Math.max(originY, clipTop));
		graphics.drawImage(image, originX, originY, 20);
	}
	
	public final void onLoad(int id, int localId, Object imageData)
	{
		System.out.println(new StringBuffer().append("Image loaded ").append(imageData).toString());
		image = (Image)imageData;
		width = image.getWidth();
		height = image.getHeight();
	}
}
