package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A static map object: floor (type 8), wall (9), or any other decoration. Floors and walls are
 * images repeated over the tiles they cover; other objects are one sprite sheet frame.
 */
public final class GameObject extends WorldObject implements ImageListener {

    private Image image;


    /**
     * Id, tile x and tile y, then for a floor: image id (255 none), width and height in tiles; for
     * a wall: rotation in the low 2 bits and length above, then the image id; for others: for type
     * 16 a signed height in tiles, then rotation in the low 2 bits and frame above, then the sprite
     * id.
     */
    public void readFields(InputStream stream) throws IOException {
        id = DataIO.readInt(stream);
        setPosition(DataIO.readUnsignedShort(stream), DataIO.readUnsignedShort(stream), 0);
        if (typeId == 8) {
            auxValue = DataIO.readUnsignedByte(stream);
            primaryFrame = DataIO.readUnsignedByte(stream);
            secondaryFrame = DataIO.readUnsignedByte(stream);
        } else {
            if (typeId == 16) posZ = DataIO.readSignedByte(stream) << 5;
            int buf = DataIO.readUnsignedByte(stream);
            rotation = buf & 3;
            tempValue = buf >> 2;
            if (typeId == 9) {
                // The length lies along x for rotations 0 and 2, else along y.
                if (rotation == 0 || rotation == 2) primaryFrame = tempValue;
                else secondaryFrame = tempValue;
                auxValue = DataIO.readUnsignedByte(stream);
            } else {
                auxValue = DataIO.readUnsignedShort(stream);
            }
        }
        load();
    }

    /**
     * Loader banks: floors 0, walls 1, type 16 4, others 2 below id 64 and 3 from 64. unload()
     * must use the same bank.
     */
    private int bank() {
        return typeId == 8 ? 0 : typeId == 9 ? 1 : typeId == 16 ? 4 : auxValue < 64 ? 2 : 3;
    }

    public void load() {
        // A floor with image 255 has nothing to show.
        if (typeId != 8 || auxValue != 255) ResourceLoader.requestLoad(bank(), auxValue, auxValue, this);
    }

    public void unload() {
        if (typeId != 8 || auxValue != 255) ResourceLoader.release(bank(), auxValue, this);
    }

    public void paint(Graphics g) {
        if (image != null) {
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // one image per covered tile, its top corner at the tile's isometric origin
            for (int i = 0; i < primaryFrame; i++) {
                for (int j = 0; j < secondaryFrame; j++) {
                    int x = posX + (i << 5);
                    int y = posY + (j << 5);
                    g.drawImage(image, x - y - MapCanvas.scrollX, (x + y) / 2 - MapCanvas.scrollY, Graphics.HCENTER | Graphics.TOP);
                }
            }
        } else if (typeInfo != null) {
            // Frames animate every 100 ms of map time; odd rotations draw mirrored.
            int frame = typeInfo.userData == null ? tempValue : lookupFrame(rotation, tempValue, MapCanvas.elapsedTime / 100);
            typeInfo.drawFrameRegion(g, frame, posX - posY - MapCanvas.scrollX, (posX + posY) / 2 + 16 - MapCanvas.scrollY, rotation % 2 == 0 ? 0 : 2);
        }
    }

    /** Floors sort below everything else. */
    public int getFootprint() {
        return typeId == 8 ? 0 : super.getFootprint();
    }

    public void onLoad(int type, int tag, Object data) {
        if (data instanceof Image) {
            image = (Image) data;
        } else {
            typeInfo = (SpriteSheet) data;
            updateFrames();
        }
        settled = false;
        MapCanvas.needsSort = true;
    }
}
