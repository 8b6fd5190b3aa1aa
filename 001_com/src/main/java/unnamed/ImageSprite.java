/*
 * Holds an image region drawn through a clip. The image is either passed in with a source offset
 * and size, or requested from Loader by group and slot and delivered later through onLoaded.
 * release returns a loader slot through Loader.loadDefault. Until an image arrives, paint draws
 * nothing.
 */
package unnamed;

import com.lorvitor.Listener;
import com.lorvitor.Loader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSprite implements Listener {
    int group = -1;
    private int slot = -1;
    public Image image;
    public int offsetX;
    private int offsetY;
    public int width, height;

    public ImageSprite(int slot, boolean big) {
        // Uses group 17 whatever big is.
        this(17, slot);
    }

    public ImageSprite(int group, int slot) {
        setFrame(group, slot);
    }

    public ImageSprite(Image image, int x, int y, int width, int height) {
        this.image = image;
        offsetX = x;
        offsetY = y;
        this.width = width;
        this.height = height;
    }

    public final void setFrame(int group, int slot) {
        this.group = group;
        this.slot = slot;
        Loader.load(group, slot, slot, this);
    }

    public final void release() {
        // A group of -1 means the image was passed in directly, so there is no loader slot to
        // return.
        if (group != -1)
            Loader.loadDefault(group, slot, (Listener) this);
    }

    public void paint(Graphics g, int i, int j, boolean flag) {
        if (image == null) return;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int left = Math.max(i, clipX);
        int top = Math.max(j, clipY);
        int right = Math.min(i + width, clipX + clipW);
        int bottom = Math.min(j + height, clipY + clipH);
        g.setClip(left, top, right - left, bottom - top);

        // The image is shifted back by the offsets and clipped to width by height, so only the
        // region starting at offsetX,offsetY shows at i,j.
        g.drawImage(image, i - offsetX, j - offsetY, Graphics.TOP | Graphics.LEFT);

        g.setClip(clipX, clipY, clipW, clipH);
    }


    public void onLoaded(int flags, int id, Object data) {
        this.image = (Image)data;
        // The image's size is used only if no size was set, so a preset region keeps its size.
        if (width == 0 || height == 0) {
            width = image.getWidth();
            height = image.getHeight();
        }
    }
}
