package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A static map object: kind 8 floor, 9 wall, 16 placed object, any other kind a decoration.
 * Record after the kind byte: i32 id, u16 x, u16 y, u16 spriteId, u16 flags, u8 z.
 */
public final class TileObject extends WorldObject implements LoadCallback
{
    /**
     * Footprint of an orientation index (flags bits 8 to 15): low four bits width - 1, high four
     * bits height - 1.
     */
    static int[] orientTableX = new int[256];
    static int[] orientTableY = new int[256];

    private Image image;

    static
    {
        for (int i = 0; i < 256; i++)
        {
            orientTableX[i] = (i & 15) + 1;
            orientTableY[i] = (i >> 4) + 1;
        }
    }

    TileObject() {}

    /**
     * An inventory item code: 60672 floor, 60928 wall, 61184 kind 11, 61312 kind 14, 65536 kind
     * 16, each plus the sprite id.
     */
    TileObject(int code)
    {
        if (code >= 65536)
            kind = 16;
        else if (code >= 61312)
            kind = 14;
        else if (code >= 61184)
            kind = 11;
        else if (code >= 60928)
            kind = 9;
        else
            kind = 8;
        setState(code - (kind == 16 ? 65536 : kind == 14 ? 61312 : kind == 11 ? 61184 : kind == 9 ? 60928 : 60672));
    }

    public void load(InputStream is) throws IOException
    {
        id = DataIo.readInt(is);
        x = DataIo.readUnsignedShort(is);
        y = DataIo.readUnsignedShort(is);
        spriteId = DataIo.readUnsignedShort(is);
        flags = DataIo.readUnsignedShort(is);
        z = DataIo.readUnsignedByte(is);
        setState(spriteId);
    }

    /**
     * Takes the sprite id and asks the loader for its image (floor, wall) or sprite.
     */
    public void setState(int i)
    {
        spriteId = i;
        footprint();
        ObjectLoader.requestLoad(resourceType(), spriteId, spriteId, this);
    }

    private int resourceType()
    {
        return kind == 8 ? 0 : kind == 9 ? 1 : kind == 16 ? 4 : kind == 14 ? 3 : 2;
    }

    private void footprint()
    {
        if (kind == 8)
        {
            orientX = orientTableX[flags >> 8 & 255];
            orientY = orientTableY[flags >> 8 & 255];
        }
        else if (kind == 9)
        {
            // Length in bits 0 to 5; turns 0 and 2 run along x, 1 and 3 along y.
            orientX = (flags >> 6 & 1) == 0 ? flags & 63 : 0;
            orientY = (flags >> 6 & 1) == 0 ? 0 : flags & 63;
        }
        else if (sprite != null)
            updateOrientation();
    }

    public void onObjectLoaded(int typeIndex, int objectId, Object data)
    {
        if (data instanceof Image)
            image = (Image) data;
        else
            sprite = (Sprite) data;
        footprint();
        sorted = false;
        GameCanvas2.needsSort = true;
    }

    /**
     * The second placement step: the piece stretches from its cell to the cursor cell.
     */
    final void setPosition(int cellX, int cellY)
    {
        int w = Math.max(0, Math.min(15, cellX - x));
        int h = Math.max(0, Math.min(15, cellY - y));
        if (kind == 8)
            flags = flags & 255 | (w | h << 4) << 8;
        else if (kind == 9)
            flags = w >= h ? w + 1 : h + 1 | 64;
        else
        {
            orientX = w + 1;
            orientY = h + 1;
            return;
        }
        footprint();
    }

    public void applyModification(InputStream is) throws IOException
    {
        x = DataIo.readUnsignedShort(is);
        y = DataIo.readUnsignedShort(is);
        flags = DataIo.readUnsignedShort(is);
        footprint();
        sorted = false;
        GameCanvas2.needsSort = true;
    }

    public int getRange()
    {
        return kind == 8 ? 0 : 128;
    }

    public void release()
    {
        ObjectLoader.requestLoadWithKey(resourceType(), spriteId, this);
    }

    public void paint(Graphics g)
    {
        int turn = kind == 9 ? flags >> 6 & 3 : flags & 255;
        for (int i = 0; i < Math.max(1, orientX); i++)
            for (int j = 0; j < Math.max(1, orientY); j++)
            {
                // top vertex of the cell, as the hover diamond is placed
                int sx = (x + i - y - j << 4) - GameCanvas2.scrollX;
                int sy = (x + i + y + j << 4) / 2 - GameCanvas2.scrollY;
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (image != null)
                    g.drawImage(image, sx, sy + (kind == 8 ? 0 : 8), kind == 8 ? Graphics.TOP | Graphics.HCENTER : Graphics.BOTTOM | Graphics.HCENTER);
                else if (sprite != null && i == 0 && j == 0)
                    sprite.paintRegion(g, 0, sx, sy + 8, turn == 1 || turn == 3 ? 2 : 0);
            }
    }
}
